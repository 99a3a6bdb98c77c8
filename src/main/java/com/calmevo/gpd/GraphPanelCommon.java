/*
 * Holds the drawing constants shared by the graph panels: fonts, colours and strokes, plus two
 * data format identifiers and two small public marker holders. Every member is static or a static
 * nested class, so other classes in the package use them without an instance.
 */
package com.calmevo.gpd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public final class GraphPanelCommon {

  static final Font channelNameFont = new Font("SansSerif", Font.BOLD, 15);
  static final Font channelScaleFont = channelNameFont.deriveFont(Font.PLAIN, 12);
  static final Font timelineFont = new Font("Monospaced", Font.BOLD, 14);
  static final Font timelineLabelFont = timelineFont.deriveFont(Font.BOLD, 12);
  /**
   * Rotated by one quadrant, a quarter turn, so text drawn with this font runs vertically.
   */
  static final Font markerFont = new Font("Monospaced", Font.BOLD, 13).deriveFont(AffineTransform.getQuadrantRotateInstance(1));

  static final Color panelBgColor = new Color(250, 247, 228);
  static final Color areaBorderColor = Color.BLACK;
  static final Color graphBgColor = new Color(224, 224, 224);
  static final Color labelAreaBgColor = new Color(188, 188, 188);
  static final Color gridColor = Color.GRAY;
  static final Color traceColor = new Color(63, 119, 197);
  static final Color timelineColor = Color.DARK_GRAY;
  static final Color channelLabelColor = Color.BLACK;

  static final Stroke traceStroke = new BasicStroke(1.5f);
  static final Stroke thinGridStroke = new BasicStroke(1.0f);
  static final Stroke thickGridStroke = new BasicStroke(2.0f);

  // data format identifiers
  static final int GPDT_DATA_FORMAT = 0x01;
  static final int MON_DATA_FORMAT = 0x02;
  public static final class MarkerAppearance {

    public Color color;
    public String label;
  }

  public static final class Marker implements Comparable<Marker> {

    public Color color;
    public String label;
    public int position;

    /**
     * Markers sort in ascending position order. Integer.compare avoids the overflow that
     * subtracting far-apart positions could cause; for example, positions 5 and 12 give a negative
     * result, so 5 sorts first.
     */
    @Override
    public int compareTo(Marker o) {
      // sort by position
      return Integer.compare(this.position, o.position);
    }

  }

}
