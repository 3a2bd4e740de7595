package com.zalreren.cashure.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * Painting helpers shared by the charts and the plan-event icons: the marker scale, which follows
 * the width of a chart's year slots, the round marker behind each icon, the x-axis year labels and
 * caption, and owners' names cut to their first words.
 */
final class ChartPainter {
    /** Marker fills, highlighted and plain, in the light and dark themes. */
    private static final Color markerHighlight = Theme.adaptiveColor(0xA5A5AA, 0x59606B);
    private static final Color markerFill = Theme.adaptiveColor(0xBEBEC3, 0x5A626D);
    /** Scale of the markers being painted; 1 draws them at their design size. */
    private static double scale = 1.0;

    private ChartPainter() {
    }

    /** The first word of a name: "Jane Smith" gives "Jane". Blank or null gives "". */
    static String firstWord(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        int space = trimmed.indexOf(' ');
        return space < 0 ? trimmed : trimmed.substring(0, space);
    }

    /** A household's name with each owner cut to a first word: "Jane Smith & John Smith" gives "Jane & John". */
    static String firstWordsOfOwners(String name) {
        if (name == null) return "";
        String[] owners = name.split("\\s*&\\s*");
        StringBuilder out = new StringBuilder();
        for (String owner : owners) {
            if (out.length() > 0) out.append(" & ");
            out.append(firstWord(owner));
        }
        return out.toString();
    }

    // ---- marker scale ----------------------------------------------------------------------------

    /** The current marker scale. */
    static double readScale() {
        return scale;
    }

    static void setScale(double newScale) {
        scale = newScale;
    }

    /** Sets the marker scale and returns the one it replaces, for a later {@link #setScale}. */
    static double swapScale(double newScale) {
        double previous = scale;
        scale = newScale;
        return previous;
    }

    /** Runs {@code paint} at the given marker scale, then restores the previous one. */
    static void withScale(double newScale, Runnable paint) {
        double previous = swapScale(newScale);
        try {
            paint.run();
        } finally {
            scale = previous;
        }
    }

    /** Runs {@code paint} with the graphics scaled by the marker scale about (cx, cy). */
    static void withScaledTransform(Graphics2D g, int cx, int cy, Runnable paint) {
        AffineTransform saved = g.getTransform();
        try {
            if (scale != 1.0) {
                g.translate(cx, cy);
                g.scale(scale, scale);
                g.translate(-cx, -cy);
            }
            paint.run();
        } finally {
            g.setTransform(saved);
        }
    }

    /**
     * The marker scale for year slots {@code slotWidth} pixels wide: full size from 22 px up, down
     * to half size in narrow slots. With {@code grow} wide slots enlarge the markers up to 1.25.
     */
    static double scaleFactor(double slotWidth, boolean grow) {
        return Math.max(0.5, Math.min(grow ? 1.25 : 1.0, slotWidth / 22.0));
    }

    /** Pixel size of a marker row at the given scale: 20 px at scale 1. */
    static int scaledSizeLarge(double markerScale) {
        return (int) Math.round(20.0 * markerScale);
    }

    /** A layout distance in pixels at the current marker scale. */
    static int scaledSizeSmall(double distance) {
        return (int) Math.round(distance * scale);
    }

    // ---- markers and labels ----------------------------------------------------------------------

    /**
     * The round marker behind an icon at (cx, cy): an 18 px disc in the highlight colour when
     * highlighted, else in the plain marker colour. Returns the disc's colour, for cut-outs in the glyph.
     */
    static Color drawMarker(Graphics2D g, int cx, int cy, boolean highlight) {
        Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fill = highlight ? markerHighlight : markerFill;
        g.setColor(fill);
        g.fillOval(cx - 9, cy - 9, 18, 18);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
        return fill;
    }

    /** An x-axis label centred on {@code cx}; a milestone year is drawn bold. */
    static void drawYearLabel(Graphics2D g, String label, int cx, int baseline, boolean milestone) {
        Font saved = g.getFont();
        if (milestone) g.setFont(saved.deriveFont(Font.BOLD));
        g.drawString(label, cx - g.getFontMetrics().stringWidth(label) / 2, baseline);
        g.setFont(saved);
    }

    /** The caption of the x-axis labels ("Age"), right-aligned just left of the plot. */
    static void drawCaption(Graphics2D g, String caption, Color color, FontMetrics fm, int plotLeft, int baseline) {
        if (caption == null || caption.isEmpty()) return;
        g.setColor(color);
        g.drawString(caption, plotLeft - fm.stringWidth(caption) - 6, baseline);
    }
}
