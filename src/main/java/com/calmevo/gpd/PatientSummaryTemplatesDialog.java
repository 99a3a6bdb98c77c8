package com.calmevo.gpd;

import java.nio.file.Path;
import java.util.List;

// Chooser and manager of the summary report templates. Placeholder until "The Patient List window".
final class PatientSummaryTemplatesDialog {
    private static final String TODO = "PatientSummaryTemplatesDialog: see issue \"The Patient List window\"";

    PatientSummaryTemplatesDialog(Path templateDir) {
        throw new UnsupportedOperationException(TODO);
    }

    List<String> show(boolean chooseMode) {
        throw new UnsupportedOperationException(TODO);
    }

    String getOutputExtension() {
        throw new UnsupportedOperationException(TODO);
    }
}
