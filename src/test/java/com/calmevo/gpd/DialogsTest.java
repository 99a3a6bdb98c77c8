/*
 * Drives the small Swing dialogs (text editor, date/time, date range, About, wait dialog) the way
 * a user would: components are found by name and clicked on the event thread. Modal calls are
 * started through later(), which leaves the test thread free. It can then wait for the dialog,
 * answer confirmation prompts through TestGPD, and finally collect the returned value with a
 * five-second timeout. Window bounds go through GPD.prefs, so the bounds test reads back exactly
 * what it wrote. Each test opens and closes the application environment in its own temporary
 * folder.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The small dialogs, the Help menu and the wait dialog, as the windows call them
class DialogsTest {
    @TempDir Path dir;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.tearDown();
    }

    // Calls a modal dialog's method on the event thread; the future completes when it returns
    static <T> CompletableFuture<T> later(Supplier<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // invokeLater, not invokeAndWait: a modal dialog blocks inside call.get() until it closes,
        // so waiting here would stall the test thread that has to click it. If call.get() throws,
        // the future never completes and the caller's timed get fails.
        SwingUtilities.invokeLater(() -> result.complete(call.get()));
        return result;
    }

    static void click(JDialog d, String name) throws Exception {
        // Tests use invokeLater instead of this when the click opens another modal prompt, because
        // the click would not return until that prompt is answered.
        TestGPD.onEDT(() -> TestGPD.find(d, name, JButton.class).doClick());
    }

    @Test
    void aboutFromTheHelpMenu() throws Exception {
        // Must be set before the menu is used, because the About dialog's license label shows this
        // text.
        GPD.licenseText = "Clinic A";
        JMenuBar mb = new JMenuBar();
        GUIUtils.addHelpMenu(mb, true);
        JMenuItem about = mb.getMenu(0).getItem(0);
        // Done with invokeLater because About is modal and a direct doClick would block until it
        // closed.
        SwingUtilities.invokeLater(about::doClick);
        JDialog d = TestGPD.awaitDialog("About GPD");
        assertEquals("Version 1.0.0", TestGPD.find(d, "versionLabel", JLabel.class).getText());
        assertEquals("Clinic A", TestGPD.find(d, "licenseLabel", JLabel.class).getText());
        click(d, "closeButton");
        assertFalse(d.isVisible());
        assertEquals("Open Logs Folder", mb.getMenu(0).getItem(1).getText());
    }

    @Test
    void editTextUndoSaveAndCloseWithoutSaving() throws Exception {
        // editText returns the saved text, or the original text when the dialog is closed without
        // saving.
        CompletableFuture<String> edited = later(() -> GUIUtils.editText("old", "Snippet"));
        JDialog d = TestGPD.awaitDialog("Edit: Snippet");
        JTextArea area = TestGPD.find(d, "textArea", JTextArea.class);
        TestGPD.onEDT(() -> area.setText("new"));
        // Undo asks for confirmation, so the click is queued and the "Undo all changes?" prompt is
        // answered with Yes; the area then reverts to "old".
        SwingUtilities.invokeLater(() -> TestGPD.find(d, "undoButton", JButton.class).doClick());
        TestGPD.answer("Undo all changes?", "Yes");
        TestGPD.onEDT(() -> assertEquals("old", area.getText()));
        TestGPD.onEDT(() -> area.setText("newer"));
        click(d, "saveButton");
        assertEquals("newer", edited.get(5, TimeUnit.SECONDS));
        // Saving also stores the editor window's bounds in the preferences.
        assertNotNull(GPD.prefs.getProperty("text_editor_window_bounds"), "bounds saved");

        edited = later(() -> GUIUtils.editText("kept", "Snippet"));
        TestGPD.awaitDialog("Edit: Snippet");
        TestGPD.onEDT(() -> area.setText("dropped"));
        // A WINDOW_CLOSING event stands in for the title-bar close. Answering No discards the
        // change, so the call returns the "kept" text it was given.
        SwingUtilities.invokeLater(() -> d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        TestGPD.answer("Text has been modified", "No");
        assertEquals("kept", edited.get(5, TimeUnit.SECONDS));
    }

    @Test
    void editTextFileSavesOnClosePrompt() throws Exception {
        Path file = Files.writeString(dir.resolve("template.txt"), "A: 1\n");
        CompletableFuture<Void> done = later(() -> {
            GUIUtils.editTextFile(file, StandardCharsets.UTF_8, false);
            return null;
        });
        JDialog d = TestGPD.awaitDialog("Edit: template.txt");
        TestGPD.onEDT(() -> TestGPD.find(d, "textArea", JTextArea.class).append("B: 2\n"));
        SwingUtilities.invokeLater(() -> d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        // Yes on the close prompt writes the edited text back, so the file ends with the appended
        // line.
        TestGPD.answer("Text has been modified", "Yes");
        done.get(5, TimeUnit.SECONDS);
        assertEquals("A: 1\nB: 2\n", Files.readString(file));
    }

    @Test
    void dateTimeNowAndAMalformedDateRefused() throws Exception {
        // A one-element array lets the lambda on the event thread hand the built dialog back to
        // the test thread.
        DateTimeDialog[] dialog = new DateTimeDialog[1];
        TestGPD.onEDT(() -> dialog[0] = new DateTimeDialog(null));
        CompletableFuture<LocalDateTime> picked = later(() -> dialog[0].showDialog(new LocalDateTime(2020, 5, 6, 7, 8)));
        JDialog d = TestGPD.awaitDialog("Date");
        JTextField field = TestGPD.find(d, "dateTimeField", JTextField.class);
        TestGPD.onEDT(() -> assertEquals("2020-05-06 07:08", field.getText()));
        // Month 13 cannot be parsed, so OK shows the "Date/Time Error" message instead of
        // returning.
        TestGPD.onEDT(() -> field.setText("2020-13-45"));
        SwingUtilities.invokeLater(() -> TestGPD.find(d, "okButton", JButton.class).doClick());
        TestGPD.answer("Date/Time Error", "OK");
        assertFalse(picked.isDone(), "a malformed date keeps the dialog open");
        click(d, "nowButton");
        click(d, "okButton");
        LocalDateTime now = picked.get(5, TimeUnit.SECONDS);
        // "Now" must fall within two minutes of the system clock, a margin that allows for a slow
        // run.
        assertTrue(Math.abs(now.toDate().getTime() - System.currentTimeMillis()) < 120_000);
    }

    @Test
    void dateRangeStartAfterEndRefused() throws Exception {
        DateRangeDialog[] dialog = new DateRangeDialog[1];
        TestGPD.onEDT(() -> dialog[0] = new DateRangeDialog(null));
        CompletableFuture<List<LocalDate>> range = later(() -> dialog[0].show());
        JDialog d = TestGPD.awaitDialog("Date Range");
        TestGPD.onEDT(() -> {
            // Only the custom choice uses the typed dates; a start of 2026-02-01 after an end of
            // 2026-01-01 is refused with "Date Error".
            TestGPD.find(d, "customRadioButton", javax.swing.JRadioButton.class).setSelected(true);
            TestGPD.find(d, "startDateField", JTextField.class).setText("2026-02-01");
            TestGPD.find(d, "endDateField", JTextField.class).setText("2026-01-01");
        });
        SwingUtilities.invokeLater(() -> TestGPD.find(d, "okButton", JButton.class).doClick());
        TestGPD.answer("Date Error", "OK");
        assertFalse(range.isDone(), "start after end keeps the dialog open");
        TestGPD.onEDT(() -> TestGPD.find(d, "startDateField", JTextField.class).setText("2025-12-01"));
        click(d, "okButton");
        // The result is the two dates as [start, end].
        assertEquals(List.of(new LocalDate(2025, 12, 1), new LocalDate(2026, 1, 1)), range.get(5, TimeUnit.SECONDS));
    }

    @Test
    void nestedWaitDialogsAndBounds() throws Exception {
        // Runs on the event thread because the wait dialogs and the frame are Swing components.
        TestGPD.onEDT(() -> {
            WaitDialog wd = GUIUtils.showWaitDialog("Outer", "outer work");
            GUIUtils.showWaitDialog("Inner", "inner work");
            // Hiding once after two shows leaves the outer dialog up with its own message back in
            // place.
            GUIUtils.hideWaitDialog();
            assertTrue(wd.isShowing(), "the outer dialog stays up");
            assertEquals("outer work", wd.getMessage());
            GUIUtils.hideWaitDialog();
            // A third hide, after both dialogs are already hidden, must not throw, and the outer
            // dialog stays hidden.
            GUIUtils.hideWaitDialog();
            assertFalse(wd.isShowing());

            JFrame f = new JFrame();
            // Bounds are stored as "x, y, width, height", separated by comma and space.
            GPD.prefs.setProperty("patient_list_bounds", "40, 50, 300, 200");
            GUIUtils.setBoundsFromPrefs(f, "patient_list_bounds");
            assertEquals(new java.awt.Rectangle(40, 50, 300, 200), f.getBounds());
            f.setBounds(60, 70, 320, 240);
            GUIUtils.saveBoundsToPref(f, "patient_list_bounds");
            GPD.prefs.setProperty("monitoring_window_bounds", "not, a size");
            // An unparsable value leaves the frame's current bounds as they were.
            GUIUtils.setBoundsFromPrefs(f, "monitoring_window_bounds");
            assertEquals(new java.awt.Rectangle(60, 70, 320, 240), f.getBounds(), "a malformed value leaves the window");
            // saveBoundsToPref writes back in the same "x, y, width, height" format that
            // setBoundsFromPrefs reads.
            assertEquals("60, 70, 320, 240", GPD.prefs.getProperty("patient_list_bounds"));
        });
    }
}
