package com.calmevo.gpd;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

// Shared GUI helpers. Only the bounds and font members read GPD.prefs; no static state depends on GPD or Utils.
final class GUIUtils {
    /**
     * All the editor shortcuts use Ctrl+Shift, so the letters D, M, T, L and F must stay distinct.
     */
    static final KeyStroke DEBUG_KEYSTROKE = KeyStroke.getKeyStroke("ctrl shift D");
    static final KeyStroke INSERT_TEMPLATE_KEY_STROKE = KeyStroke.getKeyStroke("ctrl shift M");
    static final KeyStroke INSERT_FIELD_KEY_STROKE = KeyStroke.getKeyStroke("ctrl shift T");
    static final KeyStroke COMPLETE_FIELD_KEY_STROKE = KeyStroke.getKeyStroke("ctrl shift L");
    private static final KeyStroke DISPLAY_FIELDS_KEY_STROKE = KeyStroke.getKeyStroke("ctrl shift F");

    private static final String DEFAULT_INFO_AREA_FONT = "Monospaced PLAIN 11";
    /**
     * Indexed by the Font style bits: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3. Font.decode reads
     * each of these names back.
     */
    private static final String[] STYLE_NAMES = {"PLAIN", "BOLD", "ITALIC", "BOLDITALIC"};

    private static WaitDialog waitDialog;
    private static int waitDepth;                                       // nested showWaitDialog calls not yet hidden
    private static final Deque<String[]> outerWaits = new ArrayDeque<>(); // {title, message} of the outer levels
    private static Image gpdIcon;
    private static EditTextFileDialog textEditor;
    private static AboutDialog aboutDialog;

    interface KeyboardActionListener {
        void keyboardActionPerformed(int tag, Object data);
    }

    // A copy of a PageFormat whose imageable area can be moved (Java's PageFormat has no setters).
    static class MutablePageFormat extends PageFormat {
        /**
         * Kept for the paper, size, orientation and matrix, which pass through unchanged.
         */
        private final PageFormat pf;
        private double ix, iy, iw, ih;

        MutablePageFormat(PageFormat pf) {
            this.pf = pf;
            ix = pf.getImageableX();
            iy = pf.getImageableY();
            iw = pf.getImageableWidth();
            ih = pf.getImageableHeight();
        }

        /**
         * Only the vertical imageable bounds can move; X and width stay those of the source.
         */
        void setImageableY(double y) {
            iy = y;
        }

        void setImageableHeight(double h) {
            ih = h;
        }

        @Override public double getImageableX() { return ix; }
        @Override public double getImageableY() { return iy; }
        @Override public double getImageableWidth() { return iw; }
        @Override public double getImageableHeight() { return ih; }
        @Override public double getWidth() { return pf.getWidth(); }
        @Override public double getHeight() { return pf.getHeight(); }
        @Override public int getOrientation() { return pf.getOrientation(); }
        @Override public double[] getMatrix() { return pf.getMatrix(); }
        @Override public Paper getPaper() { return pf.getPaper(); }
    }

    // One-time look setup: antialiased text where the toolkit honours it, longer tooltips.
    static void initGraphics() {
        // Set only when unset, so a -D value on the command line wins.
        if (System.getProperty("awt.useSystemAAFontSettings") == null) {
            System.setProperty("awt.useSystemAAFontSettings", "on");
        }
        if (System.getProperty("swing.aatext") == null) {
            System.setProperty("swing.aatext", "true");
        }
        // 20000 ms keeps tooltips up for 20 seconds.
        ToolTipManager.sharedInstance().setDismissDelay(20000);
        // Windows are laid out again while they are being resized.
        Toolkit.getDefaultToolkit().setDynamicLayout(true);
    }

    // Shows the shared wait dialog. Calls nest: each must be paired with hideWaitDialog().
    static WaitDialog showWaitDialog(String title, String msg) {
        if (waitDialog == null) {
            waitDialog = new WaitDialog();
        }
        // The outer title and message are saved before showDlg replaces them, so that
        // hideWaitDialog can restore them.
        if (waitDepth > 0) {
            outerWaits.push(new String[] {waitDialog.getTitle(), waitDialog.getMessage()});
        }
        waitDepth++;
        waitDialog.showDlg(title, msg);
        return waitDialog;
    }

    // Closes the wait dialog, or restores the outer title and message when nested. No-op if none is showing.
    static void hideWaitDialog() {
        // An unpaired extra hide does nothing, rather than driving the depth below zero.
        if (waitDepth == 0) {
            return;
        }
        if (--waitDepth == 0) {
            outerWaits.clear();
            waitDialog.closeDlg();
        } else {
            // Going from depth 2 to 1 brings back what the first showWaitDialog set.
            String[] outer = outerWaits.pop();
            waitDialog.setTitle(outer[0]);
            waitDialog.setMessage(outer[1]);
        }
    }

    // Paints now, for use while the EDT is busy.
    static void repaintImmediately(JComponent c) {
        // Paints synchronously; a plain repaint() would wait for the busy EDT.
        c.paintImmediately(0, 0, c.getWidth(), c.getHeight());
    }

    // The application icon, at its natural size for (0,0), else scaled. Never null.
    static ImageIcon getGpdIcon(int width, int height) {
        if (gpdIcon == null) {
            URL url = GUIUtils.class.getResource("resources/gpd-icon.png");
            gpdIcon = url != null ? new ImageIcon(url).getImage() : null;
            // A missing resource, or an image that failed to load (width -1), falls back to a
            // blank transparent 64x64 image.
            if (gpdIcon == null || gpdIcon.getWidth(null) <= 0) {
                gpdIcon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            }
        }
        // A zero or negative width or height means natural size.
        if (width <= 0 || height <= 0) {
            return new ImageIcon(gpdIcon);
        }
        return new ImageIcon(gpdIcon.getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    // Pref "w, h" sizes and centres the window; "x, y, w, h" sets its bounds, kept on the screen.
    // Missing or malformed values leave the window as it is.
    static void setBoundsFromPrefs(Window w, String prefKey) {
        String s = GPD.prefs == null ? null : GPD.prefs.getProperty(prefKey);
        // split drops empty tokens, so "800,,600" counts as two values. An absent pref gives none
        // and is rejected below.
        String[] parts = StringUtils.split(StringUtils.defaultString(s), ',');
        int[] v = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                v[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return;
        }
        // In both forms the width and height are the last two values, and both must be positive.
        if ((v.length != 2 && v.length != 4) || v[v.length - 2] <= 0 || v[v.length - 1] <= 0) {
            return;
        }
        Rectangle r = v.length == 4 ? new Rectangle(v[0], v[1], v[2], v[3]) : new Rectangle(0, 0, v[0], v[1]);
        Rectangle screen = screenBounds();
        // The size is clamped before the position, so the position range below is never empty.
        r.width = Math.min(r.width, screen.width);
        r.height = Math.min(r.height, screen.height);
        if (v.length == 2) {
            // Centred in the usable area: an 800-wide window on a 1920-wide screen gets x = 560.
            r.x = screen.x + (screen.width - r.width) / 2;
            r.y = screen.y + (screen.height - r.height) / 2;
        } else {
            // Pulled back onto the screen: "1800, 50, 400, 300" on a 1920-wide area at x 0 gives x
            // = 1520.
            r.x = Math.max(screen.x, Math.min(r.x, screen.x + screen.width - r.width));
            r.y = Math.max(screen.y, Math.min(r.y, screen.y + screen.height - r.height));
        }
        w.setBounds(r);
    }

    // Saves the window bounds as "x, y, w, h".
    static void saveBoundsToPref(Window w, String prefKey) {
        Rectangle r = w.getBounds();
        // A window with no size yet leaves the saved bounds alone.
        if (GPD.prefs != null && r.width > 0 && r.height > 0) {
            GPD.prefs.setProperty(prefKey, r.x + ", " + r.y + ", " + r.width + ", " + r.height);
        }
    }

    static void showErrorMessage(Component parent, String title, String message) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    // Read on each call: the preference can change at run time.
    static Font getInfoAreaFont() {
        String s = GPD.prefs == null ? null : GPD.prefs.getProperty("info_area_font");
        // The default "Monospaced PLAIN 11" has the same format that fontString writes.
        return Font.decode(StringUtils.isBlank(s) ? DEFAULT_INFO_AREA_FONT : s.trim());
    }

    static void setInfoAreaFont(JTextArea area) {
        area.setFont(getInfoAreaFont());
    }

    // "Family STYLE size", which Font.decode reads back; '-' separates if the family has one.
    static String fontString(Font f) {
        // Monospaced plain 11 gives "Monospaced PLAIN 11". With a '-' in the family, every
        // separator becomes '-'.
        String sep = f.getFamily().indexOf('-') >= 0 ? "-" : " ";
        // & 3 keeps the index within STYLE_NAMES.
        return f.getFamily() + sep + STYLE_NAMES[f.getStyle() & 3] + sep + f.getSize();
    }

    static void editTextFile(Path p, Charset cs, boolean nativeLineSeparators) {
        textEditor().editFile(p, cs, nativeLineSeparators);
    }

    // Returns the edited text, or the original text if not saved.
    static String editText(String text, String title) {
        return textEditor().editText(text, title);
    }

    // Appends a Help menu: "About GPD..." and "Open Logs Folder"; the flag is not read (callers pass true).
    static void addHelpMenu(JMenuBar mb, boolean flag) {
        JMenu menu = new JMenu("Help");
        menu.add(new AbstractAction("About GPD...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (aboutDialog == null) {
                    aboutDialog = new AboutDialog();
                }
                // A null license text shows as empty.
                aboutDialog.show("Version " + GPD.VERSION, "", StringUtils.defaultString(GPD.licenseText));
            }
        });
        menu.add(new AbstractAction("Open Logs Folder") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    OS.openPath(GPD.directoryPaths.get("logs-dir"));
                } catch (IOException ex) {
                    // The menu bar's window is the parent of the error dialog.
                    showErrorMessage(SwingUtilities.getWindowAncestor(mb), "Error",
                            "Could not open the logs folder:\n" + ex.getMessage());
                }
            }
        });
        mb.add(menu);
    }

    // Ctrl-Shift-F in the area shows the fields parsed from its text, with their line locations.
    static void attachDisplayFieldsAction(JTextArea area) {
        bind(area, JComponent.WHEN_FOCUSED, DISPLAY_FIELDS_KEY_STROKE, "displayFields", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Map<String, String> fields = new LinkedHashMap<>();
                Map<String, List<Pair<Integer, Integer>>> locations = new LinkedHashMap<>();
                // Both maps keep the fields in parse order.
                Text.parseFields(area.getText(), fields, true, locations);
                JTextArea text = new JTextArea(fields.isEmpty() ? "(no fields)" : Text.formatFieldsMap(fields, locations));
                text.setEditable(false);
                setInfoAreaFont(text);
                JScrollPane scroll = new JScrollPane(text);
                scroll.setPreferredSize(new Dimension(500, 350));
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(area), scroll, "Fields",
                        JOptionPane.PLAIN_MESSAGE);
            }
        });
    }

    // A TemplateHelper for the area, its three actions bound to the template key strokes.
    static TemplateHelper attachTemplateHelper(JTextArea area, TemplateHelper.TemplateHelperListener l) {
        TemplateHelper helper = new TemplateHelper(area, l);
        bind(area, JComponent.WHEN_FOCUSED, INSERT_TEMPLATE_KEY_STROKE, "insertTemplate", helper.getInsertTemplateAction());
        bind(area, JComponent.WHEN_FOCUSED, INSERT_FIELD_KEY_STROKE, "insertField", helper.getInsertFieldAction());
        bind(area, JComponent.WHEN_FOCUSED, COMPLETE_FIELD_KEY_STROKE, "completeField", helper.getCompleteFieldAction());
        return helper;
    }

    // keyStroke anywhere in the window moves the focus to target.
    static void attachFocusAccelerator(JComponent target, String keyStroke, String actionName) {
        // WHEN_IN_FOCUSED_WINDOW fires wherever the focus is in the window, not only on target.
        bind(target, JComponent.WHEN_IN_FOCUSED_WINDOW, KeyStroke.getKeyStroke(keyStroke), actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                target.requestFocusInWindow();
            }
        });
    }

    // keyStroke on c (condition is the InputMap condition, 0 = WHEN_FOCUSED) clicks the menu item.
    static void addMenuEquivalentAccelerator(JComponent c, JMenuItem item, int condition, String keyStroke, String actionName) {
        bind(c, condition, KeyStroke.getKeyStroke(keyStroke), actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                item.doClick();
            }
        });
    }

    // ESCAPE closes the dialog as its close button would.
    static void attachEscapeCloseOperation(JDialog d) {
        bind(d.getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW, KeyStroke.getKeyStroke("ESCAPE"), "escapeClose", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // WINDOW_CLOSING runs the dialog's default close operation and its window
                // listeners, unlike setVisible(false).
                d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    // The key calls l.keyboardActionPerformed(keyCode, the ActionEvent).
    static void addKeyboardAction(InputMap im, ActionMap am, String actionName, KeyboardActionListener l, int keyCode, int modifiers) {
        im.put(KeyStroke.getKeyStroke(keyCode, modifiers), actionName);
        am.put(actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // keyCode is passed as the tag and the ActionEvent as data.
                l.keyboardActionPerformed(keyCode, e);
            }
        });
    }

    static BufferedImage createOpaqueImage(int w, int h) {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().createCompatibleImage(Math.max(w, 1), Math.max(h, 1), Transparency.OPAQUE);
    }

    static void syncToolkit() {
        // Flushes drawing that the toolkit may still be buffering to the screen.
        Toolkit.getDefaultToolkit().sync();
    }

    private static void bind(JComponent c, int condition, KeyStroke ks, String actionName, Action action) {
        // Reusing an actionName on the same component replaces the earlier action.
        c.getInputMap(condition).put(ks, actionName);
        c.getActionMap().put(actionName, action);
    }

    private static EditTextFileDialog textEditor() {
        // One editor dialog is shared by every caller and made on first use.
        if (textEditor == null) {
            textEditor = new EditTextFileDialog();
        }
        return textEditor;
    }

    // Usable area of the default screen.
    private static Rectangle screenBounds() {
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle b = gc.getBounds();
        Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Insets exclude taskbars and docks: 1920x1080 with a 40-pixel bottom bar gives 1920x1040.
        return new Rectangle(b.x + in.left, b.y + in.top, b.width - in.left - in.right, b.height - in.top - in.bottom);
    }
}
