package com.calmevo.gpd;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

// PDF post-processing. Placeholder until "Treatment charts, graphs, exports and printing".
final class PDF {
    private static final String TODO = "PDF: see issue \"Treatment charts, graphs, exports and printing\"";

    static void attachFiles(Path pdf, List<Path> files) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }
}
