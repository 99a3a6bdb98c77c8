package com.calmevo.gpd;

import java.io.IOException;

import javax.swing.JFrame;

// Service code maintenance helpers. Placeholder until "Program start, licence, login, user administration and shutdown".
final class ServiceUtils {
    private static final String TODO = "ServiceUtils: see issue \"Program start, licence, login, user administration and shutdown\"";

    static void deleteLicenseFile() throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    static void generateLicenseOnline(JFrame owner) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    static int fixSummaryNameAndProgram(GpdDAO dao, WaitDialog wd) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    static int processSummaryFields(GpdDAO dao) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }
}
