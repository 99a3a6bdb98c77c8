package com.calmevo.gpd;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.nio.charset.Charset;
import java.nio.file.Path;

import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

// Shared GUI helpers. Placeholder until "The form runtime replacement, GUIUtils, OS and the small dialogs".
final class GUIUtils {
    private static final String TODO = "GUIUtils: see issue \"The form runtime replacement, GUIUtils, OS and the small dialogs\"";

    static final KeyStroke DEBUG_KEYSTROKE = null;
    static final KeyStroke INSERT_TEMPLATE_KEY_STROKE = null;
    static final KeyStroke INSERT_FIELD_KEY_STROKE = null;
    static final KeyStroke COMPLETE_FIELD_KEY_STROKE = null;

    interface KeyboardActionListener {
        void keyboardActionPerformed(int tag, Object data);
    }

    static class MutablePageFormat extends PageFormat {
        MutablePageFormat(PageFormat pf) {
            throw new UnsupportedOperationException(TODO);
        }

        void setImageableY(double y) {
            throw new UnsupportedOperationException(TODO);
        }

        void setImageableHeight(double h) {
            throw new UnsupportedOperationException(TODO);
        }
    }

    static void initGraphics() {
        throw new UnsupportedOperationException(TODO);
    }

    static WaitDialog showWaitDialog(String title, String msg) {
        throw new UnsupportedOperationException(TODO);
    }

    static void hideWaitDialog() {
        throw new UnsupportedOperationException(TODO);
    }

    static void repaintImmediately(JComponent c) {
        throw new UnsupportedOperationException(TODO);
    }

    static ImageIcon getGpdIcon(int width, int height) {
        throw new UnsupportedOperationException(TODO);
    }

    static void setBoundsFromPrefs(Window w, String prefKey) {
        throw new UnsupportedOperationException(TODO);
    }

    static void saveBoundsToPref(Window w, String prefKey) {
        throw new UnsupportedOperationException(TODO);
    }

    static void showErrorMessage(Component parent, String title, String message) {
        throw new UnsupportedOperationException(TODO);
    }

    static Font getInfoAreaFont() {
        throw new UnsupportedOperationException(TODO);
    }

    static void setInfoAreaFont(JTextArea area) {
        throw new UnsupportedOperationException(TODO);
    }

    static String fontString(Font f) {
        throw new UnsupportedOperationException(TODO);
    }

    static void editTextFile(Path p, Charset cs, boolean nativeLineSeparators) {
        throw new UnsupportedOperationException(TODO);
    }

    static String editText(String text, String title) {
        throw new UnsupportedOperationException(TODO);
    }

    static void addHelpMenu(JMenuBar mb, boolean flag) {
        throw new UnsupportedOperationException(TODO);
    }

    static void attachDisplayFieldsAction(JTextArea area) {
        throw new UnsupportedOperationException(TODO);
    }

    static TemplateHelper attachTemplateHelper(JTextArea area, TemplateHelper.TemplateHelperListener l) {
        throw new UnsupportedOperationException(TODO);
    }

    static void attachFocusAccelerator(JComponent target, String keyStroke, String actionName) {
        throw new UnsupportedOperationException(TODO);
    }

    static void addMenuEquivalentAccelerator(JComponent c, JMenuItem item, int condition, String keyStroke, String actionName) {
        throw new UnsupportedOperationException(TODO);
    }

    static void attachEscapeCloseOperation(JDialog d) {
        throw new UnsupportedOperationException(TODO);
    }

    static void addKeyboardAction(InputMap im, ActionMap am, String actionName, KeyboardActionListener l, int keyCode, int modifiers) {
        throw new UnsupportedOperationException(TODO);
    }

    static BufferedImage createOpaqueImage(int w, int h) {
        throw new UnsupportedOperationException(TODO);
    }

    static void syncToolkit() {
        throw new UnsupportedOperationException(TODO);
    }
}
