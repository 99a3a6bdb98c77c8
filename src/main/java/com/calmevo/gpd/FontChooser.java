package com.calmevo.gpd;

import java.awt.Component;
import java.awt.Font;

// Modal font picker. Placeholder until "Preferences, online preference storage (FTP) and the font chooser".
final class FontChooser {
    private static final String TODO = "FontChooser: see issue \"Preferences, online preference storage (FTP) and the font chooser\"";

    FontChooser(String[] fontSizeStrings) {
        throw new UnsupportedOperationException(TODO);
    }

    void setSelectedFont(Font f) {
        throw new UnsupportedOperationException(TODO);
    }

    int showDialog(Component parent) {
        throw new UnsupportedOperationException(TODO);
    }

    Font getSelectedFont() {
        throw new UnsupportedOperationException(TODO);
    }
}
