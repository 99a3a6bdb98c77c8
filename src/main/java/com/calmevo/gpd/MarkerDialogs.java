package com.calmevo.gpd;

import java.util.List;

import javax.swing.JFrame;

// The marker dialogs. Placeholder until "The device: monitoring collection, review and markers".
final class MarkerDialogs {
    private static final String TODO = "MarkerDialogs: see issue \"The device: monitoring collection, review and markers\"";

    static final class EditMarkersDialog {
        EditMarkersDialog(JFrame owner) {
            throw new UnsupportedOperationException(TODO);
        }

        boolean show(List<GraphPanelCommon.MarkerAppearance> markersAppearance) {
            throw new UnsupportedOperationException(TODO);
        }

        static List<GraphPanelCommon.MarkerAppearance> fromJson(String json) {
            throw new UnsupportedOperationException(TODO);
        }

        static String toJson(List<GraphPanelCommon.MarkerAppearance> markersAppearance) {
            throw new UnsupportedOperationException(TODO);
        }
    }

    static final class InsertMarkerDialog {
        InsertMarkerDialog(JFrame owner) {
            throw new UnsupportedOperationException(TODO);
        }

        GraphPanelCommon.MarkerAppearance show(List<GraphPanelCommon.MarkerAppearance> markersAppearance) {
            throw new UnsupportedOperationException(TODO);
        }
    }
}
