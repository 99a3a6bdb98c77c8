/*
 * The constructor ties a family list, a style list and an editable size combo to one sample label:
 * any change in any of them rebuilds a Font from all three through getSelectedFont and sets it on
 * the label. setSelectedFont preselects the three inputs from an existing font, and showDialog
 * wraps the same panel in a confirm dialog, after which the caller reads getSelectedFont.
 * Selections live in the fields, so a reused chooser reopens as it was last left.
 */
package com.calmevo.gpd;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

// Modal font picker: family, style and size with a sample. showDialog returns JOptionPane.OK_OPTION
// (== JFileChooser.APPROVE_OPTION) on OK.
final class FontChooser {
    private static final String[] STYLES = {"Plain", "Bold", "Italic", "Bold Italic"}; // index = Font style

    /**
     * Family names are read once, when the chooser is built.
     */
    private final JList<String> familyList = new JList<>(
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    private final JList<String> styleList = new JList<>(STYLES);
    private final JComboBox<String> sizeCombo;
    private final JLabel sampleLabel = new JLabel("AaBbCc XxYyZz 0123456789", SwingConstants.CENTER);
    private final JPanel panel = new JPanel(new BorderLayout(8, 8));

    FontChooser(String[] fontSizeStrings) {
        sizeCombo = new JComboBox<>(fontSizeStrings);
        // Editable, so a size missing from fontSizeStrings can be typed; getSelectedFont reads the
        // editor text rather than the selected item.
        sizeCombo.setEditable(true);
        familyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        styleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        familyList.addListSelectionListener(e -> sampleLabel.setFont(getSelectedFont()));
        styleList.addListSelectionListener(e -> sampleLabel.setFont(getSelectedFont()));
        sizeCombo.addActionListener(e -> sampleLabel.setFont(getSelectedFont()));

        JScrollPane familyPane = new JScrollPane(familyList);
        familyPane.setPreferredSize(new Dimension(240, 200));
        JPanel right = new JPanel(new BorderLayout(8, 8));
        right.add(styleList, BorderLayout.NORTH);
        right.add(sizeCombo, BorderLayout.SOUTH);
        sampleLabel.setPreferredSize(new Dimension(360, 60));
        panel.add(familyPane, BorderLayout.CENTER);
        panel.add(right, BorderLayout.EAST);
        panel.add(sampleLabel, BorderLayout.SOUTH);
    }

    void setSelectedFont(Font f) {
        // Each of the three setters can fire its listener, so the sample may pass through mixed
        // fonts before it ends up matching f.
        familyList.setSelectedValue(f.getFamily(), true);
        styleList.setSelectedIndex(f.getStyle());
        sizeCombo.setSelectedItem(Integer.toString(f.getSize()));
    }

    int showDialog(Component parent) {
        return JOptionPane.showConfirmDialog(parent, panel, "Choose Font",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    }

    Font getSelectedFont() {
        // Editor text that does not parse as a number, such as "12pt", is meant to give size 11,
        // the fallback passed here.
        return new Font(familyList.getSelectedValue(), styleList.getSelectedIndex(),
            Utils.parseInt(sizeCombo.getEditor().getItem().toString().trim(), 11));
    }
}
