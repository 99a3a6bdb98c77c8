/*
 * Two Swing dialogs are built from JFormDesigner forms and share one Gson instance and one helper
 * that makes marker appearances. EditMarkersDialog copies the caller's list and lets the user
 * rename, recolor, add and remove entries. Its selection listener and buttons keep that copy, the
 * visible list and the label field in step, and it writes the copy back only on OK.
 * InsertMarkerDialog offers the labels in a combo box and returns the chosen entry object from the
 * caller's own list. fromJson and toJson convert such lists to and from JSON text.
 */
package com.calmevo.gpd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// The marker dialogs of the monitoring and review windows: the markers' labels and colors, kept in the
// markers_appearance preference as a JSON list of {label, color (RGB int)}, and the marker to insert.
final class MarkerDialogs {
    /**
     * Colors are written as a plain RGB int with the alpha byte masked off, so opaque blue
     * 0xff0000ff becomes 255; new Color(int) reads it back as opaque.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Color.class, (JsonSerializer<Color>) (c, type, context) -> new JsonPrimitive(c.getRGB() & 0xffffff))
            .registerTypeAdapter(Color.class, (JsonDeserializer<Color>) (json, type, context) -> new Color(json.getAsInt()))
            .create();

    static final class EditMarkersDialog implements ActionListener, ListSelectionListener {
        private JDialog dialog;
        private JList markerList;
        private DefaultListModel listModel;
        private JTextField labelField;
        private JButton colorButton, addButton, removeButton, okButton, cancelButton;
        private List<GraphPanelCommon.MarkerAppearance> markers; // the copy being edited
        /**
         * Index of the marker the label field belongs to, or -1 when none is selected; applyLabel
         * writes only when it is 0 or more.
         */
        private int selected;
        /**
         * Set only by OK; Cancel or any other way of hiding the dialog leaves it false.
         */
        private boolean saved;

        EditMarkersDialog(JFrame owner) {
            try {
                // Components are looked up by their names in the form; if loading or lookup
                // throws, the exception is only logged.
                FormCreator creator = new FormCreator(FormLoader.load("com/calmevo/gpd/EditMarkersDialog.jfd"));
                dialog = creator.createDialog(owner);
                markerList = creator.getList("markerList");
                listModel = (DefaultListModel) markerList.getModel();
                labelField = creator.getTextField("labelField");
                colorButton = creator.getButton("colorButton");
                addButton = creator.getButton("addButton");
                removeButton = creator.getButton("removeButton");
                okButton = creator.getButton("okButton");
                cancelButton = creator.getButton("cancelButton");

                markerList.addListSelectionListener(this);
                for (JButton b: new JButton[] { colorButton, addButton, removeButton, okButton, cancelButton })
                    b.addActionListener(this);
                GUIUtils.attachEscapeCloseOperation(dialog);
            } catch (Exception e) {
                Utils.logger.log(Level.WARNING, "EditMarkersDialog()", e);
            }
        }

        // Edits the list in place; true if the user saved it with OK.
        boolean show(List<GraphPanelCommon.MarkerAppearance> markersAppearance) {
            // Each entry is copied, so label and color edits do not reach the caller's objects
            // unless OK is pressed.
            markers = new ArrayList<>();
            for (GraphPanelCommon.MarkerAppearance m: markersAppearance)
                markers.add(appearance(m.label, m.color));
            // Selects the first row; on an empty list JList ignores the out-of-range index, so
            // selected stays -1.
            fillList(0);
            saved = false;
            // The code after this reads saved, so this call is expected to return only once the
            // dialog has been hidden.
            dialog.setVisible(true);

            if (saved) {
                // Clear and addAll update the caller's list object itself rather than handing back
                // a new list.
                markersAppearance.clear();
                markersAppearance.addAll(markers);
            }
            return saved;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == okButton) {
                // Commits text typed into the label field that no selection change has stored yet.
                applyLabel();
                saved = true;
                dialog.setVisible(false);
            } else if (source == cancelButton) {
                dialog.setVisible(false);
            } else if (source == addButton) {
                // Stores the current label first, because fillList resets selected to -1 and the
                // typed text would be lost; with 3 markers the new one is "Marker 4" in blue.
                applyLabel();
                markers.add(appearance("Marker " + (markers.size() + 1), Color.BLUE));
                fillList(markers.size() - 1);
                // Focus plus select-all let typing replace the default label at once.
                labelField.requestFocusInWindow();
                labelField.selectAll();
            } else if (source == removeButton && selected >= 0) {
                // No applyLabel here, so text typed for the removed marker is dropped with it.
                markers.remove(selected);
                // Removing index 2 of 3 leaves 2 entries and selects min(2, 1) = 1; removing the
                // only entry passes -1 and nothing is selected.
                fillList(Math.min(selected, markers.size() - 1));
            } else if (source == colorButton && selected >= 0) {
                // The chooser returns null on cancel, which keeps the old color.
                Color c = JColorChooser.showDialog(dialog, "Marker Color", markers.get(selected).color);
                if (c != null) {
                    markers.get(selected).color = c;
                    colorButton.setBackground(c);
                }
            }
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Skips intermediate events while the selection is still being dragged.
            if (e.getValueIsAdjusting())
                return;
            // Runs before selected is updated, so the text goes to the previously selected marker.
            applyLabel();
            selected = markerList.getSelectedIndex();
            // With nothing selected, the label field and color button keep their last contents.
            if (selected >= 0) {
                labelField.setText(markers.get(selected).label);
                colorButton.setBackground(markers.get(selected).color);
            }
        }

        // the label field's text into the selected marker
        private void applyLabel() {
            if (selected >= 0) {
                markers.get(selected).label = labelField.getText();
                // Rows read "n: label" with n counted from 1, matching fillList.
                listModel.set(selected, (selected + 1) + ": " + labelField.getText());
            }
        }

        private void fillList(int selectIndex) {
            // Reset first, so selection events fired while the model is cleared do not copy the
            // field's text into the wrong entry.
            selected = -1;
            listModel.clear();
            for (int i = 0; i < markers.size(); i++)
                listModel.addElement((i + 1) + ": " + markers.get(i).label);
            labelField.setText("");
            // Fires valueChanged, which sets selected and loads the label and color.
            markerList.setSelectedIndex(selectIndex);
        }

        static List<GraphPanelCommon.MarkerAppearance> fromJson(String json) {
            // The TypeToken carries the generic list type; Color fields pass through the adapters
            // above.
            return gson.fromJson(json, new TypeToken<List<GraphPanelCommon.MarkerAppearance>>() {}.getType());
        }

        static String toJson(List<GraphPanelCommon.MarkerAppearance> markersAppearance) {
            return gson.toJson(markersAppearance);
        }
    }

    static final class InsertMarkerDialog implements ActionListener {
        private JDialog dialog;
        private JComboBox markerCombo;
        private JButton okButton, cancelButton;
        /**
         * The caller's list, not a copy, so the marker returned is the same object.
         */
        private List<GraphPanelCommon.MarkerAppearance> markers;
        private GraphPanelCommon.MarkerAppearance chosen;

        InsertMarkerDialog(JFrame owner) {
            try {
                FormCreator creator = new FormCreator(FormLoader.load("com/calmevo/gpd/InsertMarkerDialog.jfd"));
                dialog = creator.createDialog(owner);
                markerCombo = creator.getComboBox("markerCombo");
                okButton = creator.getButton("okButton");
                cancelButton = creator.getButton("cancelButton");

                okButton.addActionListener(this);
                cancelButton.addActionListener(this);
                GUIUtils.attachEscapeCloseOperation(dialog);
            } catch (Exception e) {
                Utils.logger.log(Level.WARNING, "InsertMarkerDialog()", e);
            }
        }

        // The marker chosen, or null if canceled.
        GraphPanelCommon.MarkerAppearance show(List<GraphPanelCommon.MarkerAppearance> markersAppearance) {
            markers = markersAppearance;
            // The dialog is reused, so the previous showing's items are removed first.
            markerCombo.removeAllItems();
            for (GraphPanelCommon.MarkerAppearance m: markers)
                markerCombo.addItem(m.label);
            chosen = null;
            // Resizes the dialog to fit the current labels.
            dialog.pack();
            dialog.setVisible(true);
            return chosen;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Combo indexes match list indexes because the items were added in list order; with an
            // empty list the index is -1 and the result is null, as on cancel.
            if (e.getSource() == okButton && markerCombo.getSelectedIndex() >= 0)
                chosen = markers.get(markerCombo.getSelectedIndex());
            dialog.setVisible(false);
        }
    }

    private static GraphPanelCommon.MarkerAppearance appearance(String label, Color color) {
        GraphPanelCommon.MarkerAppearance m = new GraphPanelCommon.MarkerAppearance();
        m.label = label;
        m.color = color;
        return m;
    }
}
