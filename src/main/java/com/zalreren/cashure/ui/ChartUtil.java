/*
 * Keeps a process-wide table of locked Y-axis ranges keyed by string, plus the per-chart control
 * that toggles them. A chart calls paintLockIcon while painting, and that records the icon's hit
 * rectangle. A left click inside the rectangle toggles the lock for the chart's current key, using
 * the chart's current values. setLockedRange then runs every registered refresh callback, so all
 * displayable charts repaint, including others that share the key. paintBreakMarks and
 * drawLockIcon only draw, each on a copy of the Graphics it is given.
 */
package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Shared chart-rendering helpers – the Y-axis lock control. */
final class ChartUtil {
    /**
     * A key being present is what "locked" means; its value is a copy of the range taken at lock
     * time.
     */
    private static final Map<String, double[]> lockedRanges = new HashMap<>();

    /** Registry of refresh callbacks so every chart repaints when any chart's lock state changes. */
    private static final java.util.List<Runnable> listeners = new CopyOnWriteArrayList<>();

    static boolean isLocked(String key) { return lockedRanges.containsKey(key); }

    static double[] getLockedRange(String key) { return lockedRanges.get(key); }

    /** Toggling: locks when unlocked, unlocks when locked. Repaints every registered chart. */
    static void setLockedRange(String key, double[] range) {
        // Toggle: remove returns the old range when the key was locked, which ends the lock and
        // ignores the range argument. Otherwise the range is cloned, so later changes to the
        // caller's array do not move the lock.
        if (lockedRanges.remove(key) == null)
            lockedRanges.put(key, range.clone());
        // Every registered chart is refreshed, not only the one clicked, so charts sharing the key
        // show the new state.
        for (Runnable l : listeners) l.run();
    }

    static int computeFontSize(int axisHeight, FontMetrics fm) {
        // The result is capped at 12. With axisHeight 20 and ascent 12: 20-6-2=12. With axisHeight
        // 14: 6. Smaller heights give smaller or negative results, which paintLockIcon rejects
        // below 6.
        return Math.min(12, axisHeight - fm.getAscent() / 2 - 2);
    }

    /**
     * Examples: 12 becomes 10 (10.2 rounded), and 6 becomes 5.
     */
    static int scaleSize(int size) { return Math.round(size * 0.85f); }

    /**
     * The Y-axis lock control for the top-left of a chart panel: wiring
     * (hierarchy listener, chart-wide registry, hit-testing) plus rendering
     * (clipped-range indicator, lock icon, break marks).
     */
    static final class YAxisLockControl {
        private final JComponent component;
        private final Supplier<String> keySupplier;
        private final Supplier<double[]> valuesSupplier;
        private final Runnable onChange;
        /**
         * Replaced on every paintLockIcon call. It is null when the icon was last skipped, which
         * disables clicks and tooltips.
         */
        private Rectangle hitBounds;
        /**
         * The clipped state from the last paint, used only to choose the tooltip text.
         */
        private boolean clipped;

        /**
         * @param onChange run after a lock toggle, before the chart repaints.
         *     May be null for charts with nothing to update.
         */
        YAxisLockControl(JComponent component,
                         Supplier<String> keySupplier,
                         Supplier<double[]> valuesSupplier,
                         Runnable onChange) {
            this.component = component;
            this.keySupplier = keySupplier;
            this.valuesSupplier = valuesSupplier;
            this.onChange = onChange;
            // The refresh callback is registered while the chart is displayable.
            Runnable refresh = () -> {
                if (this.onChange != null) this.onChange.run();
                component.repaint();
            };
            component.addHierarchyListener((java.awt.event.HierarchyEvent e) -> {
                if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                    if (component.isDisplayable()) {
                        // The contains check prevents a duplicate entry when the component becomes
                        // displayable again. Removing the entry once the chart is not displayable
                        // keeps the static registry from holding that chart.
                        if (!listeners.contains(refresh)) listeners.add(refresh);
                    } else {
                        listeners.remove(refresh);
                    }
                }
            });
            MouseAdapter mouseHandler = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent me) {
                    if (!SwingUtilities.isLeftMouseButton(me)) return;
                    // Clicks outside the icon pass through. A hit locks the values supplied at
                    // click time and is consumed.
                    if (hitBounds != null && hitBounds.contains(me.getPoint())) {
                        setLockedRange(keySupplier.get(), valuesSupplier.get());
                        me.consume();
                    }
                }
                @Override public void mouseMoved(MouseEvent mme) {
                    if (hitBounds != null && hitBounds.contains(mme.getPoint())) {
                        // Three texts: unlocked, locked with values cut off, and plain locked.
                        String tip = !isLocked()
                                ? "Lock the Y axis at its current scale."
                                : (clipped
                                        ? "Y axis locked. Some values exceed it and are cut off. Click to unlock."
                                        : "Y axis locked. Click to unlock.");
                        // The tip is set only when it differs, so identical text is not re-set on
                        // every motion event.
                        if (!tip.equals(component.getToolTipText())) component.setToolTipText(tip);
                        SwingUtilities.invokeLater(() ->
                                component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)));
                    } else if (component.getToolTipText() != null) {
                        // Leaving the icon clears the tip once; later moves see null and do
                        // nothing.
                        component.setToolTipText(null);
                    }
                }
            };
            component.addMouseListener(mouseHandler);
            component.addMouseMotionListener(mouseHandler);
        }

        /** Whether the current key is locked. */
        boolean isLocked() { return ChartUtil.isLocked(keySupplier.get()); }

        /** Current locked range for this chart's key. */
        double[] getValues() { return ChartUtil.getLockedRange(keySupplier.get()); }

        /**
         * Draws the lock icon at the chart's top-left and records its hit
         * bounds from the top of the component.
         *
         * @param clippedIndicator whether the locked range cuts values off;
         *     the icon is then drawn in the warning color.
         */
        void paintLockIcon(Graphics2D g2d, int leftEdge, int labelRowHeight,
                           FontMetrics fm, boolean clippedIndicator) {
            int gSize = computeFontSize(labelRowHeight, fm);
            // Below 6 pixels the icon is not drawn, and clearing hitBounds makes the area
            // unclickable.
            if (gSize < 6) { hitBounds = null; return; }
            int iconSize = scaleSize(gSize);
            int gX = leftEdge - iconSize - 2;
            int gY = 0;
            // Trace with leftEdge 100 and gSize 12: iconSize is 10 and gX is 88. The hit rectangle
            // is x 85, width 16, height 14, giving 3 pixels of slack on each side, measured from
            // the component top.
            hitBounds = new Rectangle(gX - 3, 0, iconSize + 6, Math.max(gSize + 2, 1));
            clipped = clippedIndicator;
            boolean locked = isLocked();
            // Warning color when locked and clipping, text color when locked, border color when
            // unlocked.
            Color lc = locked ? (clipped ? UiTheme.warningColor : UiTheme.textColor) : UiTheme.borderColor;
            drawLockIcon(g2d, gX, gY, iconSize, iconSize, locked, lc);
        }

        /**
         * A zigzag along the top or bottom edge of the plot area:
         * marks that a locked Y range cuts off values beyond the axis.
         */
        void paintBreakMarks(Graphics2D g2d, int left, int right, int edgeY, boolean top) {
            // Drawing happens on a copy, so the stroke, color and antialiasing do not leak into
            // the caller's Graphics.
            Graphics2D g2 = (Graphics2D) g2d.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(UiTheme.warningColor);
            g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            final int amp = 3, step = 8;
            // Odd points move 3 pixels downward for the top edge and upward for the bottom edge.
            int dir = top ? 1 : -1;
            // With left 0 and right 40: n=5, giving 11 points at x=0,4,…,40, every odd one offset.
            // A span under 8 pixels still gives n=1, which is three points.
            int n = Math.max(1, (right - left) / step);
            int[] xs = new int[2 * n + 1];
            int[] ys = new int[2 * n + 1];
            for (int k = 0; k <= 2 * n; k++) {
                // Multiplying before dividing spreads the integer rounding, so the last point
                // lands exactly on right.
                xs[k] = left + (right - left) * k / (2 * n);
                ys[k] = edgeY + ((k & 1) == 0 ? 0 : dir * amp);
            }
            g2.drawPolyline(xs, ys, xs.length);
            g2.dispose();
        }
    }

    /**
     * Draws a small lock icon with its top-left corner at (x, y): a closed lock
     * for a locked axis (shackle above a filled body) or an open lock for an
     * unlocked one (partial shackle above an outlined body).
     */
    static void drawLockIcon(Graphics2D g, int x, int y, int w, int h, boolean lockedAxis, Color color) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // Trace with w=h=10: bodyH is 6, bodyTop is y+4, shW is 6, shX is x+2, and dxTop is 8.
        int bodyH = Math.round(h * 0.55f);
        int bodyTop = y + h - bodyH;             // body bottom edge sits at the icon's bottom
        int shW = Math.round(w * 0.60f);
        int shX = x + (w - shW) / 2;             // horizontally centred shackle inset
        g2.setStroke(new BasicStroke(1.3f));
        int dxTop = (bodyTop - y) * 2;           // shackle top height; its straight sides meet the body

        if (lockedAxis) {
            // Closed lock: shackle above the body with the body filled solid.
            g2.drawArc(shX, y, shW, dxTop, 0, 180);            // top half of the circle
            g2.drawLine(shX, y + dxTop / 2, shX, bodyTop);     // left side
            g2.drawLine(shX + shW, y + dxTop / 2, shX + shW, bodyTop);  // right side
            g2.fillRoundRect(x, bodyTop, w, bodyH, 2, 2);
        } else {
            // Open lock: shackle without its right side. 150° of the circle: starts at
            // 30° (up-right) and sweeps counter-clockwise to 180° (left).
            g2.drawArc(shX, y, shW, dxTop, 30, 150);
            g2.drawLine(shX, y + dxTop / 2, shX, bodyTop);     // left side
            g2.setStroke(new BasicStroke(1.0f));
            // Using w-1 and bodyH-1 keeps the outline within the same w×bodyH footprint as the
            // filled body.
            g2.drawRoundRect(x, bodyTop, w - 1, bodyH - 1, 2, 2);  // unfilled body
        }
        g2.dispose();
    }
}
