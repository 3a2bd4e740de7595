package com.zalreren.cashure.ui;

import com.zalreren.cashure.Expense;
import com.zalreren.cashure.YearProjection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntSupplier;

/**
 * Quarter-circle corner-arc markers drawn beside labels and segments, plus a weakly held map of the
 * real row count each key stands in for and the currently active row supplier.
 *
 * A side value of 1 draws the left-hand arc, 2 the right-hand arc; any other value draws nothing.
 */
final class ListNumberer {

  /** Arc colour shared between marker arcs. */
  static Color arcColor() {
    return com.zalreren.cashure.Theme.isDark() ? new Color(0x7FA7E0)
        : Theme.themeColor(com.zalreren.cashure.Theme.TEAL);
  }

  /** Returns a copy of the given colour at the given alpha. */
  private static Color withAlpha(Color c, float alpha) {
    // Alpha is scaled to 0..255 and clamped, so an alpha outside 0..1 cannot make the Color
    // constructor throw. For example, 0.5 gives Math.round(127.5) = 128.
    return new Color(c.getRed(), c.getGreen(), c.getBlue(),
        Math.max(0, Math.min(255, Math.round(255 * alpha))));
  }

  /** The real row count recorded for each key, held weakly. */
  private static final Map<Expense, Integer> ownerRowCounts =
      Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * Records the real row count for each of the given keys, so {@link #getOwnerRows(Expense)} can
   * return it.
   *
   * @param keys  the keys to record ({@code null} entries are skipped)
   * @param count the real row count each key covers
   */
  static void number(List<Expense> keys, int count) {
    if (keys == null) {
      return;
    }
    for (Expense owner : keys) {
      if (owner != null) {
        // A later call for the same key overwrites its count. Entries disappear once a key is no
        // longer strongly reachable elsewhere.
        ownerRowCounts.put(owner, count);
      }
    }
  }

  /**
   * Returns whether the projection has any owner rows.
   *
   * @param projection the projection to test
   * @return {@code true} when its owner rows are present and not empty
   */
  static boolean hasOwnerRows(YearProjection projection) {
    return projection != null && projection.ownerRows != null && !projection.ownerRows.isEmpty();
  }

  /**
   * Returns the real row count recorded for the given key.
   *
   * @param owner the key (may be {@code null})
   * @return the recorded row count, or {@code 0} when unknown
   */
  static int getOwnerRows(Expense owner) {
    Integer rows = owner == null ? null : ownerRowCounts.get(owner);
    // Returns 0 for a null key, a key never recorded, or one whose entry has been collected.
    return rows == null ? 0 : rows;
  }

  /** The currently active row supplier, or {@code null} when none is set. */
  private static IntSupplier activeRowSupplier;

  /** Sets the currently active row supplier. */
  static void begin(IntSupplier supplier) {
    activeRowSupplier = supplier;
  }

  /** Clears the currently active row supplier. */
  static void end() {
    activeRowSupplier = null;
  }

  /** Returns the currently active row supplier. */
  static IntSupplier getActiveRowSupplier() {
    return activeRowSupplier;
  }

  /**
   * Draws a 90-degree corner-arc marker of radius 10.5 centred on the given point.
   *
   * @param g     the painter to draw on
   * @param x     the x of the arc's centre
   * @param y     the y of the arc's centre
   * @param side  1 (left) or 2 (right); other values draw nothing
   * @param alpha the opacity 0..1
   */
  static void drawArcMarkerAlpha(
      Graphics2D g, int x, int y, int side, float alpha) {
    if (side != 1 && side != 2) {
      return;
    }
    // The antialiasing hint and the stroke are saved here and put back at the end. A null hint is
    // restored as the default value instead.
    Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Stroke saved = g.getStroke();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g.setColor(withAlpha(arcColor(), alpha));
    double r = 10.5;
    // Angles run counter-clockwise from 3 o'clock. Side 1 spans 135 to 225 degrees, centred on 9
    // o'clock; side 2 spans -45 to 45, centred on 3 o'clock.
    g.draw(new Arc2D.Double(x - r, y - r, r * 2, r * 2,
        side == 1 ? 135 : -45, 90, Arc2D.OPEN));
    g.setStroke(saved);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        hint != null ? hint : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
  }

  /** {@link #drawArcMarkerAlpha} at full opacity, drawn through {@link ChartPainter#withScaledTransform}. */
  static void drawArcMarker(Graphics2D g, int x, int y, int side) {
    if (side != 1 && side != 2) {
      return;
    }
    // The side is checked here as well, so an invalid side never enters
    // ChartPainter.withScaledTransform.
    ChartPainter.withScaledTransform(g, x, y, () ->
        drawArcMarkerAlpha(g, x, y, side, 1f));
  }

  /**
   * Draws a corner-arc marker beside a label whose right edge lies 10 px left of
   * {@code labelRightX}.
   *
   * @param g           the painter to draw on
   * @param metrics     the label font metrics
   * @param text        the label text
   * @param labelY      the label baseline
   * @param side        1 (left) or 2 (right)
   * @param labelRightX the right edge the label's position is measured from
   */
  static void drawLabelArcMarker(Graphics2D g, FontMetrics metrics,
      String text, int labelY, int side, int labelRightX) {
    // The label's right edge sits 10 px inside labelRightX.
    drawLabelArc(g, metrics, text, labelY, side, (double) (labelRightX - 10));
  }

  /**
   * Returns how much horizontal space a label's corner arc needs: the arc's extent for a radius of
   * 0.7 times the font ascent (at least 4.5), plus 3 px.
   *
   * @param metrics the label font metrics
   */
  static int arcSpace(FontMetrics metrics) {
    // For example, ascent 10 gives radius 7, and arcExtent(7) = ceil(2.05 + 1.5) = 4, so the
    // result is 7.
    return 3 + arcExtent(Math.max(4.5, metrics.getAscent() * 0.7));
  }

  /**
   * Draws a corner arc beside a right-aligned label: just left of the text's left edge for side 1
   * (kept at least half an arc extent plus 1 px from the left edge), or just right of the text's
   * right edge for side 2. The arc is centred 0.4 of the ascent above the baseline.
   *
   * @param g           the painter to draw on
   * @param metrics     the label font metrics
   * @param text        the label text
   * @param labelY      the label baseline
   * @param side        1 (left) or 2 (right)
   * @param labelRightX the label's right edge (the text draws right-aligned to it)
   */
  static void drawLabelArc(Graphics2D g, FontMetrics metrics, String text,
      int labelY, int side, double labelRightX) {
    double radius = Math.max(4.5, metrics.getAscent() * 0.7);
    double textRight = labelRightX;
    double textLeft = textRight - metrics.stringWidth(text);
    double arcCx;
    if (side == 2) {
      arcCx = textRight + 3.0 + arcExtent(radius) / 2.0;
    } else {
      // The max keeps the arc's centre at least half an extent plus 1 px from x = 0, so a long
      // label cannot push the arc off the left edge.
      arcCx = Math.max(arcExtent(radius) / 2.0 + 1.0,
          textLeft - 4.0 - arcExtent(radius) / 2.0);
    }
    drawCornerArc(g, arcCx, labelY - metrics.getAscent() * 0.4,
        radius, side, arcColor());
  }

  /**
   * Returns the horizontal extent of a 90-degree arc of the given radius drawn by
   * {@link #drawCornerArc}, rounded up with 1.5 px to spare.
   *
   * @param r the arc's radius
   */
  static int arcExtent(double r) {
    // A 90-degree arc centred on 3 or 9 o'clock is r(1 - cos 45) deep horizontally. For example, r
    // = 10 gives 2.93 + 1.5, rounded up to 5.
    return (int) Math.ceil(r * (1 - Math.cos(Math.toRadians(45))) + 1.5);
  }

  /**
   * Draws a 90-degree arc of radius {@code r} in the given colour, its visible extent centred on
   * {@code cx} and its circle centred on {@code cy}; the quadrant is chosen by side (1 left, 2 right).
   */
  static void drawCornerArc(Graphics2D g, double cx, double cy,
      double r, int side, Color color) {
    if (side != 1 && side != 2) {
      return;
    }
    Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Stroke saved = g.getStroke();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g.setColor(color);
    // The circle is shifted so the arc's visible depth (the shoulder) is centred on cx. For side 1
    // its left point lands at cx - shoulder/2 and its ends at cx + shoulder/2. For example, r = 10
    // gives a shoulder of about 2.93, a circle centre of cx + 8.54 and a box left of cx - 1.46.
    double shoulder = r * (1 - Math.cos(Math.toRadians(45)));
    double boxLeft = (side == 1 ? cx + r - shoulder / 2
        : cx - r + shoulder / 2) - r;
    // Angles run counter-clockwise from 3 o'clock; the arc spans 90 degrees from the start.
    g.draw(new Arc2D.Double(boxLeft, cy - r, 2 * r, 2 * r,
        side == 1 ? 135 : -45, 90, Arc2D.OPEN));
    g.setStroke(saved);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        hint != null ? hint : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
  }

}
