/*
 * Lays draggable vertical markers over a chart. The chart's content sits in this JLayeredPane, and
 * the markers are painted after its children. Listeners on the chart pick the marker within 6 px
 * of the pointer, snap a drag to the nearest slot edge, and update the years array in place. Each
 * year maps to x through slot(), the plot width divided by the row count, counted from the first
 * row's year. A press pushes an Escape handler that restores the years copied at the press, and
 * the release removes that handler and reports the final years.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.YearProjection;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * Draggable year markers over a results chart, one per {@link SeriesSpec} ("first death in year X",
 * or the plan's end): each {@code SeriesSpec.age} is a calendar year, the first year after the
 * split, so its marker stands on the edge between that year and the one before. A drag reports the
 * markers' years to {@code onAges} as they change; the release reports them to {@code onIndexes};
 * Escape during a drag puts the years back.
 */
final class AgeSliderOverlay extends JLayeredPane {
    private final List<YearProjection> rows;
    private final JComponent chart;
    private final JComponent content;
    private final int plotLeft, rightInset, plotTop;
    private final List<SeriesSpec> specs;
    /**
     * Marker years in spec order; drags change this array in place, and it is cloned before being
     * handed to any callback.
     */
    private final int[] years;
    private final Consumer<int[]> onIndexes, onAges;
    /**
     * Index of the marker being dragged, or -1 when no drag is under way.
     */
    private int dragged = -1;
    private int[] pressYears;
    /**
     * Removes this overlay's Escape handler; it does nothing while no handler is pushed.
     */
    private Runnable cancelDrag = () -> { };

    /** {@code plotRight} is read against the chart's width now, so a chart not yet laid out keeps its right margin. */
    AgeSliderOverlay(List<YearProjection> rows, JComponent chart, int plotLeft, int plotRight, int plotTop, int plotHeight,
                     JComponent content, List<SeriesSpec> specs, Consumer<int[]> onIndexes, Consumer<int[]> onAges) {
        this.rows = rows;
        this.chart = chart;
        this.content = content;
        this.plotLeft = plotLeft;
        this.rightInset = chart.getWidth() - plotRight;
        this.plotTop = plotTop;
        this.specs = specs;
        this.onIndexes = onIndexes;
        this.onAges = onAges;
        // Each marker starts at its spec's age field, which holds a calendar year.
        years = specs.stream().mapToInt(s -> s.age).toArray();
        setOpaque(false);
        add(content, JLayeredPane.DEFAULT_LAYER);
        MouseAdapter drag = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                dragged = markerAt(e.getX());
                if (dragged < 0) return;
                pressYears = years.clone();
                // Any handler left from an earlier press is removed before a new one is pushed, so
                // this overlay keeps at most one on the stack.
                cancelDrag.run();
                cancelDrag = EscapeStack.push(AgeSliderOverlay.this::revert);
            }
            @Override public void mouseDragged(MouseEvent e) {
                if (dragged < 0) return;
                int year = yearAtX(e.getX());
                // Moves that stay on the same slot edge change nothing and send no update.
                if (year == years[dragged]) return;
                years[dragged] = year;
                repaint();
                if (onAges != null) onAges.accept(years.clone());
            }
            @Override public void mouseReleased(MouseEvent e) {
                // The Escape handler is removed on every release, even when the press hit no
                // marker.
                cancelDrag.run();
                cancelDrag = () -> { };
                if (dragged < 0) return;
                dragged = -1;
                repaint();
                // onIndexes is called without a null check, unlike onAges, so it must always be
                // given.
                onIndexes.accept(years.clone());
            }
            @Override public void mouseMoved(MouseEvent e) {
                chart.setCursor(markerAt(e.getX()) >= 0 ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) : Cursor.getDefaultCursor());
            }
        };
        chart.addMouseListener(drag);
        chart.addMouseMotionListener(drag);
        // SliderGrabs is told which chart x positions lie on a marker.
        SliderGrabs.addSliderGrab(chart, x -> markerAt(x) >= 0);
    }

    /** The years the markers stand at now, in spec order. */
    int[] getYears() { return years.clone(); }

    private void revert() {
        if (dragged < 0) return;
        System.arraycopy(pressYears, 0, years, 0, years.length);
        dragged = -1;
        repaint();
        if (onAges != null) onAges.accept(years.clone());
    }

    /** The spec's person's age in {@code year}: by its year-0 age if given, else by the rows' ages. */
    private int ageIn(SeriesSpec spec, int year) {
        // When age0 equals age, the age comes from the first row instead: a first row at age 60 in
        // 2030 gives 63 in 2033.
        return spec.age0 != spec.age ? year + spec.age0 : rows.get(0).age + year - rows.get(0).year;
    }

    private double slot() {
        // Both the width and the row count are floored at 1, so a chart not yet laid out or an
        // empty row list never divides by zero.
        return (double) Math.max(1, chart.getWidth() - plotLeft - rightInset) / Math.max(1, rows.size());
    }

    /** The marker's x in chart coordinates: the left edge of its year's slot (one past the last row: the plot's right edge). */
    private int chartX(int i) {
        // Example: plotLeft 40, a slot of 10, a first year of 2030 and a marker at 2035 give x 90.
        return plotLeft + (int) Math.round(slot() * (years[i] - rows.get(0).year));
    }

    /** The year of the slot edge nearest chart x, from the second row's year to one past the last row's. */
    private int yearAtX(int x) {
        // Clamped to between 1 and rows.size() slots, so a marker can never reach the first row's
        // left edge but can reach the plot's right edge: 30 rows from 2030 allow 2031 to 2060.
        return rows.get(0).year + Math.max(1, Math.min(rows.size(), (int) Math.round((x - plotLeft) / slot())));
    }

    private int markerAt(int x) {
        // Searching from the last spec lets the marker painted on top win where two overlap.
        for (int i = specs.size() - 1; i >= 0; i--) if (Math.abs(x - chartX(i)) <= 6) return i;
        return -1;
    }

    @Override public void doLayout() {
        // The content fills the whole pane, so marker positions converted from the chart line up
        // with it.
        content.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override public java.awt.Dimension getPreferredSize() { return content.getPreferredSize(); }

    @Override protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        // Nothing is drawn until the chart is showing, because its position within this pane is
        // needed to place the markers.
        if (rows.isEmpty() || !chart.isShowing()) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setFont(Theme.font(java.awt.Font.BOLD, 10));
        FontMetrics fm = g2.getFontMetrics();
        // chartX gives chart coordinates, which are shifted by the chart's origin within this
        // pane.
        Point origin = SwingUtilities.convertPoint(chart, 0, 0, this);
        for (int i = 0; i < specs.size(); i++) {
            SeriesSpec spec = specs.get(i);
            int x = origin.x + chartX(i), top = origin.y + plotTop;
            g2.setColor(spec.color);
            g2.setStroke(new BasicStroke(i == dragged ? 2f : 1.2f));
            g2.drawLine(x, top, x, origin.y + chart.getHeight() - ChartUtils.tickLabelHeight);
            String label = formatLabel(spec.name + " " + ageIn(spec, years[i]), years[i]);
            // The label is centred on its line but kept inside the pane's width and not above its
            // top edge.
            g2.drawString(label, Math.max(0, Math.min(getWidth() - fm.stringWidth(label), x - fm.stringWidth(label) / 2)),
                    Math.max(fm.getAscent(), top - 2));
        }
        g2.dispose();
    }

    /** A marker's caption: the label and, in brackets, its year. */
    static String formatLabel(String label, int year) {
        return label + " (" + year + ")";
    }

    /** The year a marker reaches: its value less the base it counts from (an age less the age in year 0). */
    static int endYearOf(int value, int baseOffset) {
        // Example: age 67 with an age of 60 in year 0 gives 7.
        return value - baseOffset;
    }
}
