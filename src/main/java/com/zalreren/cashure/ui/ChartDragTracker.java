/*
 * Holds a crosshair position as fractions of a chart's plot area, converts it to pixels, and turns
 * mouse positions into fractions for a listener. Both fractions start as NaN, which means there is
 * no position. updateIfChanged stores new fractions, and mapX/mapY turn them into pixels with the
 * same axis geometry that notifyDrag uses to measure the mouse. drawCrosshair paints the marker at
 * a pixel point.
 */
package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.util.function.BiConsumer;

final class ChartDragTracker {
    double scaleX = Double.NaN;
    double scaleY = Double.NaN;
    BiConsumer<Double, Double> listener;

    boolean hasValue() {
        return !Double.isNaN(scaleX) && !Double.isNaN(scaleY);
    }

    boolean updateIfChanged(double x, double y) {
        // Double.compare treats NaN as equal to NaN, so storing NaN again while already cleared
        // reports no change, which == would not.
        boolean unchanged = Double.compare(x, scaleX) == 0 && Double.compare(y, scaleY) == 0;
        scaleX = x;
        scaleY = y;
        return !unchanged;
    }

    int mapX(int axisLeft, int rightEdgePixels, int axisRight) {
        // Example: axisLeft 40, rightEdgePixels 440, axisRight 20 give a plot width of 380, so
        // scaleX 0.5 maps to 40 + 190 = 230.
        return axisLeft + (int) Math.round(scaleX * (rightEdgePixels - axisLeft - axisRight));
    }

    int mapY(int axisTop, int axisHeight) {
        return axisTop + (int) Math.round(scaleY * axisHeight);
    }

    void notifyDrag(int x, int y, int axisLeft, int rightEdgePixels, int axisRight, int axisTop, int axisHeight) {
        if (listener == null) {
            return;
        }
        int w = rightEdgePixels - axisLeft - axisRight;
        // A zero-size plot or a point outside the plot sends NaN to the listener, which clears the
        // position.
        if (w <= 0 || axisHeight <= 0 || x < axisLeft || x > axisLeft + w || y < axisTop || y > axisTop + axisHeight) {
            listener.accept(Double.NaN, Double.NaN);
            return;
        }
        listener.accept((double) (x - axisLeft) / w, (double) (y - axisTop) / axisHeight);
    }

    void reset() {
        if (listener != null) {
            listener.accept(Double.NaN, Double.NaN);
        }
    }

    static void drawCrosshair(Graphics2D g, int cx, int cy) {
        // Changes to stroke, composite and colour are made on a copy, which is disposed in
        // finally, so the caller's graphics state is untouched.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setComposite(AlphaComposite.SrcOver);
            int size = 7;
            float[] dash = {2f, 2f};
            // A wide, translucent pass in the surface colour goes under the thin dashed guide
            // lines drawn next.
            g2.setStroke(new BasicStroke(3f));
            g2.setColor(UiTheme.withAlpha(UiTheme.getSurfaceColor(), 200));
            g2.drawLine(cx - size, cy, cx + size, cy);
            g2.drawLine(cx, cy - size, cx, cy + size);
            g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
            g2.setColor(Theme.guideColor);
            g2.drawLine(cx - size, cy, cx + size, cy);
            g2.drawLine(cx, cy - size, cx, cy + size);
        } finally {
            g2.dispose();
        }
    }
}
