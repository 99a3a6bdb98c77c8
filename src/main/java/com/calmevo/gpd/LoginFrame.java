package com.calmevo.gpd;

// The login window. Placeholder until "Program start, licence, login, user administration and shutdown".
final class LoginFrame {
    private static final String TODO = "LoginFrame: see issue \"Program start, licence, login, user administration and shutdown\"";

    LoginFrame(GpdDAO dao) {
        throw new UnsupportedOperationException(TODO);
    }

    void setVisible(boolean v) {
        throw new UnsupportedOperationException(TODO);
    }
}
