package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.Backtest;
import com.zalreren.cashure.MarketHistory;

/**
 * A combined annual-returns chart and range selector for one market series: bars and the inflation line for every
 * historical year, with a draggable box marking the test period. Drag the middle of the box to move it and the edges
 * to resize it (the length is capped at the plan's years).
 */
final class HistoryRangePanel extends JPanel {

    /* ---------- callbacks into the dialog ---------- */

    interface RangeListener {
        /** A drag is about to move the selection. */
        void onDragStarted();

        /** The selection changed to the given start year and length. */
        void onRangeSelected(int startYear, int years);

        /** A drag ended having changed the selection. */
        void onRangeChanged();

        /** A drag ended where it started, or was cancelled. */
        void onDragCancelled();

        /** The "Latest, full plan length" button was clicked. */
        void onLatestRequested();
    }

    /* ---------- state ---------- */

    private final RangeListener listener;
    private final JLabel periodLabel = new JLabel();
    private final JLabel noteLabel = new JLabel();
    private final JButton latestButton;
    private final ChartCanvas chart = new ChartCanvas();
    private final JPanel chartWrapper = new JPanel(new BorderLayout());

    /** The panel between the header row and the note, for callers to fill. */
    JPanel getWrapperPanel() { return chartWrapper; }
    private MarketHistory.Period selection;  // starts as an impossible year range until setSelection() is given a real one

    HistoryRangePanel(RangeListener listener, JComponent helpPanel) {
        super(new BorderLayout(0, 2));
        chartWrapper.setOpaque(false);
        selection = Backtest.Periods.of(Integer.MAX_VALUE, 0, 0);
        Sections.assign(this, Sections.Section.SETTINGS_CHARTS);
        this.listener = listener;
        setOpaque(false);
        setBorder(new EmptyBorder(4, 10, 6, 10));

        periodLabel.setFont(UiFonts.font(Font.BOLD, 12));
        periodLabel.setForeground(UiFonts.textColor);
        noteLabel.setFont(UiFonts.font(Font.PLAIN, 11));
        noteLabel.setForeground(UiFonts.mutedColor);

        latestButton = ButtonFactory.textButton("\u21ba Latest, full plan length");
        latestButton.addActionListener(e -> listener.onLatestRequested());
        // Excluded from the automatic recompute on action.
        latestButton.putClientProperty("noAutoRecompute", Boolean.TRUE);

        JPanel west = new JPanel(new BorderLayout(8, 0));
        west.setOpaque(false);
        west.add(periodLabel, BorderLayout.CENTER);
        west.add(latestButton, BorderLayout.EAST);

        // Header row, wrapper panel and note stacked left-aligned above the chart.
        JPanel north = new JPanel();
        north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
        north.setOpaque(false);
        west.setAlignmentX(Component.LEFT_ALIGNMENT);
        chartWrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
        noteLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        north.add(west);
        north.add(chartWrapper);
        north.add(Box.createVerticalStrut(1));
        north.add(noteLabel);

        add(north, BorderLayout.NORTH);
        add(chart, BorderLayout.CENTER);
        helpPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        add(helpPanel, BorderLayout.SOUTH);
        setSelection(selection);
    }

    /** Moves the selection. Not echoed back to the listener. */
    void setSelection(MarketHistory.Period sel) {
        if (chart.dragging) return; // the drag owns the selection while it is happening
        selection = sel;
        refreshLabels();
        chart.repaint();
    }

    private void refreshLabels() {
        latestButton.setToolTipText("Go back to the longest period your plan allows, ending at the most recent annual figure ("
                + selection.series().lastYear() + ").");
        int span = selection.years();
        periodLabel.setText("Period tested: " + selection.startYear() + "\u2013" + selection.endYear()
                + "  (" + span + (span == 1 ? " year" : " years") + ")");
        // Explains how whole-year history maps onto the plan's timeline.
        periodLabel.setToolTipText("<html><div style='width:300px'>History is laid over your plan from its start date, with"
                + " each year's return spread evenly through that year. So the rest of this calendar year gets the first months"
                + " of " + selection.startYear() + ", the next simulated year gets the rest of " + selection.startYear() + " and the first months"
                + " of " + (selection.startYear() + 1) + ", and so on.</div></html>");
        noteLabel.setText("Drag the shaded area to move it, or an edge to resize it (up to " + selection.maxYears()
                + " years, your plan). Plan years after it use the rates below.");
    }

    /* ---------- the chart canvas ---------- */

    private final class ChartCanvas extends HoverCanvas {
        boolean dragging;
        private int dragMode; // 0 = none, 1 = move, 2 = resize start, 3 = resize end

        @Override Sections.Section getSection() { return Sections.Section.SETTINGS_CHARTS; }
        private double grabOffset;    // pointer x minus the selection's start x, at grab time
        private int savedStartYear;   // selection captured at grab time (to detect a no-op drag or restore on cancel)
        private int savedLength;
        /**
         * Starts as a no-op so the first press can run it unconditionally.
         */
        private Runnable dragEndTask = () -> {};  // returned by Subscriptions.register for the current drag; never null

        ChartCanvas() {
            setBackground(UiFonts.background);
            setOpaque(true);
            setPreferredSize(new Dimension(400, UiFonts.scaled(400, 150).height));

            // Pressing on an edge resizes, inside the box moves it, and on empty space centres the box there.
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // End any drag still pending from a previous press.
                    dragEndTask.run();
                    int mode = hitTest(e.getX());
                    if (mode == 0) {
                        // Clicking empty space jumps the box there (keeping its length), then drags from that anchor.
                        mode = 1;
                        // Half the box width, so the box centres on the pointer. For example, a
                        // 10-year box at 20 px per year is 200 px wide, so the offset is 100 and a
                        // press at x=500 puts the start at x=400.
                        grabOffset = (getSelectionEndX() - getSelectionStartX()) / 2.0;
                    } else {
                        grabOffset = e.getX() - getSelectionStartX();
                    }
                    dragMode = mode;
                    dragging = true;
                    // Captured after the jump from an empty-space press is worked out but before
                    // dragTo applies it. A press on empty space that moves the box therefore
                    // counts as a change on release.
                    savedStartYear = selection.startYear();
                    savedLength = selection.years();
                    listener.onDragStarted();
                    dragEndTask = Subscriptions.register(ChartCanvas.this::endDrag);
                    // The drag replaces any hover tooltip. paintComponent also suppresses tooltips
                    // while dragging.
                    tipText = null;  // the drag supersedes any hover-time tooltip
                    dragTo(e.getX());
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (dragging) dragTo(e.getX());
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (!dragging) return;
                    dragEndTask.run();
                    dragging = false;
                    dragMode = 0;
                    // This compares only the net result, so a drag that wanders and comes back to
                    // the starting range is also reported as cancelled.
                    if (selection.startYear() == savedStartYear && selection.years() == savedLength) {
                        listener.onDragCancelled();  // a plain click, no net change
                    } else {
                        listener.onRangeChanged();
                    }
                    updateCursor(e.getX());
                    repaint();
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    updateCursor(e.getX());
                    updateTooltip(e.getX(), e.getY());
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // The cursor is kept while dragging, because the pointer may leave the canvas
                    // with the button still held.
                    if (!dragging) setCursor(Cursor.getDefaultCursor());
                    tipText = null;
                    repaint();
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        /** Ends an in-progress drag, restoring the selection captured when it began. */
        private void endDrag() {
            if (!dragging) return;
            dragging = false;
            dragMode = 0;
            // dragging is cleared before the saved range is restored, so setSelection calls made
            // from inside the listener callbacks below are no longer ignored.
            applySelection(savedStartYear, savedLength); // cancelled - the pointer's position is ignored
            listener.onDragCancelled();
            repaint();
        }

        private MarketHistory series() { return selection.series(); }

        /* ---------- geometry ---------- */

        private FontMetrics axisMetrics() {
            return UiFonts.metrics(UiFonts.font(Font.PLAIN, 11));
        }

        /**
         * Room for the widest axis label plus a gap. Labels are drawn 6 px left of the plot, which
         * leaves 8 px of margin.
         */
        private int leftPad() { return axisMetrics().stringWidth("-60%") + 14; }
        private int rightPad() { return 10; }
        private int topPad() { return 8; }
        private int xLabelH() { return axisMetrics().getAscent() + axisMetrics().getDescent() + 8; }

        private double yearWidth() {
            // The width is floored at 1 px before dividing, so there is always some width per year
            // to divide. For example, a 400 px canvas with a 40 px left pad and a 10 px right pad
            // gives 350 / 50 years = 7 px per year.
            return Math.max(1, getWidth() - leftPad() - rightPad()) / (double) series().yearCount();
        }

        private double yearToX(int year) {
            return leftPad() + (year - series().firstYear()) * yearWidth();
        }

        private double getSelectionStartX() { return yearToX(selection.startYear()); }
        /**
         * Uses endYear + 1 so the box covers the whole slot of its last year, not just its left
         * edge.
         */
        private double getSelectionEndX() { return yearToX(selection.endYear() + 1); }

        private double rateToY(double pct) {
            double top = topPad();
            double bottom = getHeight() - xLabelH();
            // Rates are clamped to ±60% so extreme years stay inside the plot. -60 maps to the
            // bottom and +60 to the top, so 0% sits midway and 30% sits three quarters up.
            double clamped = Math.max(-60, Math.min(60, pct));
            return bottom - (clamped + 60) / 120 * (bottom - top);
        }

        /** 1 = move the box (mid), 2 = resize the start edge, 3 = resize the end edge, 0 = not on it (empty space). */
        private int hitTest(int mx) {
            // Edges are tested before the interior, and the start edge before the end, each within
            // 6 px. On a box narrower than 12 px the edge zones cover it entirely, and the start
            // edge wins.
            if (Math.abs(mx - getSelectionStartX()) <= 6) return 2;
            if (Math.abs(mx - getSelectionEndX()) <= 6) return 3;
            if (mx > getSelectionStartX() && mx < getSelectionEndX()) return 1;
            return 0;
        }

        private void updateCursor(int mx) {
            int mode = hitTest(mx);
            setCursor(mode == 2 ? Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR)
                    : mode == 3 ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)
                    : mode == 1 ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
                    : Cursor.getDefaultCursor());
        }

        /* ---------- drag ---------- */

        private void dragTo(int mx) {
            final int c = series().firstYear();
            final int s = series().lastYear();
            final int cap = selection.maxYears();
            int start = selection.startYear();
            int end = selection.endYear();

            // Years from the series start to where the box start lands when moved, keeping the grab offset
            long hovered = Math.round((mx - grabOffset - leftPad()) / yearWidth());

            switch (dragMode) {
                case 1:
                    // Move the box: keep its length, slide the start so the end stays on-series.
                    // Uses the live length rather than the one saved at grab time.
                    int length = selection.years();
                    long targetStart = c + hovered;
                    // Keeps the start between the series start and the last start that still fits
                    // the length. For example, a 1900–2020 series with length 30 gives a start in
                    // 1900..1991. If the length exceeds the series, the start pins to the series
                    // start.
                    start = (int) Math.max(c, Math.min(s - length + 1, targetStart));
                    end = start + length - 1;
                    break;
                case 2:
                    // Resize start: left edge follows the pointer, not before the series start or end - cap + 1,
                    // and not past the end.
                    long pointerStart = c + Math.round((mx - leftPad()) / yearWidth());
                    // The lower bounds keep the start on-series and the length within the cap. The
                    // upper bound keeps at least one year. For example, end 2000 with cap 30
                    // allows a start from 1971 to 2000.
                    start = (int) Math.max(Math.max(c, end - cap + 1), Math.min(end, pointerStart));
                    break;
                case 3:
                    // Resize end: right edge follows the pointer, capped to the series end and the plan length.
                    long pointerEnd = c + Math.round((mx - leftPad()) / yearWidth()) - 1L;
                    // The floor at start keeps the length at one year or more. The ceiling applies
                    // both the series end and the plan cap.
                    end = (int) Math.max(start, Math.min(Math.min(s, start + cap - 1), pointerEnd));
                    break;
                default:
                    return;
            }
            applySelection(start, end - start + 1);
        }

        /** Updates the selection and notifies the listener, only when it actually changed. */
        private void applySelection(int start, int length) {
            // Dragging within one year slot, or cancelling an unchanged drag, sends no
            // onRangeSelected.
            if (start == selection.startYear() && length == selection.years()) return;
            // Only start and length change; the series, cap and anchor carry over.
            selection = new MarketHistory.Period(series(), start, length, selection.maxYears(), selection.anchor());
            refreshLabels();
            repaint();
            listener.onRangeSelected(start, length);
        }

        /* ---------- hover tooltip ---------- */

        private void updateTooltip(int mx, int my) {
            // Uses floor rather than round, so the whole width of a slot maps to that year. A
            // pointer left of the plot gives a negative index, which the check below rejects.
            int year = (int) Math.floor((mx - leftPad()) / yearWidth());
            // Tooltips appear only over the plot area, not over the padding or the year labels.
            if (year >= 0 && year < series().yearCount() && my >= topPad() && my <= getHeight() - xLabelH()) {
                tipText = "<html><b>" + (series().firstYear() + year) + "</b><br>"
                        + series().name() + ": " + formatPercent(series().returnFor(series().firstYear() + year)) + "<br>"
                        + "Inflation: " + formatPercent(series().inflationFor(series().firstYear() + year)) + "</html>";
                // Offset so the tooltip does not sit under the pointer.
                tipX = mx + 14;
                tipY = my + 14;
            } else {
                tipText = null;
            }
            refreshTip();
            repaint();
        }

        private String formatPercent(double p) {
            // Locale.UK keeps '.' as the decimal mark whatever the default locale is. The input is
            // a fraction, so 0.0734 prints as "7.3%".
            return String.format(Locale.UK, "%.1f%%", p * 100);
        }

        /* ---------- paint ---------- */

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Works on a copy so rendering hints, strokes and composites set here never reach the
            // caller's Graphics. The copy is disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(UiFonts.font(Font.PLAIN, 11));
                FontMetrics fm = g2.getFontMetrics();

                double yw = yearWidth();
                int left = leftPad();
                int right = getWidth() - rightPad();

                // Gridlines and the horizontal zero line
                for (int pct = -50; pct <= 50; pct += 50) {
                    int gy = (int) Math.round(rateToY(pct));
                    g2.setColor(pct == 0 ? UiFonts.zeroLineColor : UiFonts.gridColor);
                    g2.drawLine(left, gy, right, gy);
                    g2.setColor(UiFonts.mutedColor);
                    String label = pct + "%";
                    g2.drawString(label, left - 6 - fm.stringWidth(label), gy + fm.getAscent() / 2 - 1);
                }

                Composite base = g2.getComposite();
                double zeroY = rateToY(0);

                // Return bars (dimmed outside the selected period)
                for (int i = 0; i < series().yearCount(); i++) {
                    int year = series().firstYear() + i;
                    boolean inside = year >= selection.startYear() && year <= selection.endYear();
                    g2.setComposite(inside ? base : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                    g2.setColor(ChartColors.returnBar);
                    double y = rateToY(series().returnFor(year) * 100);
                    // The bar takes the middle 70% of its slot, with 15% margins on each side.
                    double barX = left + i * yw + yw * 0.15;
                    double barW = Math.max(1, yw * 0.7);
                    // Drawn from the higher of the two y values so negative returns hang below the
                    // zero line. The 1 px minimum keeps a 0% year visible.
                    g2.fill(new Rectangle2D.Double(barX, Math.min(y, zeroY), barW, Math.max(1, Math.abs(zeroY - y))));
                }

                // Inflation line
                g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int i = 1; i < series().yearCount(); i++) {
                    int year = series().firstYear() + i;
                    // A segment is drawn at full strength only when both of its ending years are
                    // inside the selection. For example, 2000–2002 brightens the 2000→2001 and
                    // 2001→2002 segments.
                    boolean inside = (year - 1) >= selection.startYear() && year <= selection.endYear();
                    g2.setComposite(inside ? base : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                    g2.setColor(ChartColors.inflationLine);
                    // Points sit at the centres of the year slots, in line with the bars.
                    double x1 = left + (i - 1) * yw + yw / 2;
                    double x2 = left + i * yw + yw / 2;
                    g2.draw(new Line2D.Double(x1, rateToY(series().inflationFor(year - 1) * 100), x2, rateToY(series().inflationFor(year) * 100)));
                }
                g2.setComposite(base);
                g2.setStroke(new BasicStroke(1f));

                // X-axis year labels, thinned to what fits
                int wanted = fm.stringWidth("0000") + 10;
                int step = 1;
                // Picks the smallest step whose spacing fits a four-digit label plus 10 px. If
                // none fits, the step stays at 200. For example, at 7 px per year with a 40 px
                // label, 5 gives 35 px, which is too small, so the step is 10.
                for (int s : new int[]{1, 2, 5, 10, 20, 25, 50, 100, 200}) {
                    step = s;
                    if (s * yw >= wanted) break;
                }
                g2.setColor(UiFonts.mutedColor);
                int labelY = getHeight() - xLabelH() + 4 + fm.getAscent();
                for (int i = 0; i < series().yearCount(); i++) {
                    int year = series().firstYear() + i;
                    // Labels go on years divisible by the step, so they fall on round years rather
                    // than counting from the first year.
                    if (year % step == 0 || step == 1) {
                        String lbl = String.valueOf(year);
                        g2.drawString(lbl, (float) (left + i * yw + yw / 2 - fm.stringWidth(lbl) / 2.0), labelY);
                    }
                }

                // The selection box
                double x1 = getSelectionStartX();
                double x2 = getSelectionEndX();
                Color accent = UiFonts.accent;
                // A translucent fill of the accent, so the bars beneath stay visible.
                g2.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 45));
                g2.fill(new Rectangle2D.Double(x1, topPad(), x2 - x1, getHeight() - xLabelH() - topPad()));
                g2.setColor(accent);
                g2.setStroke(new BasicStroke(2f));
                g2.draw(new Rectangle2D.Double(x1, topPad(), x2 - x1, getHeight() - xLabelH() - topPad()));

                // Edge handles
                int hy = (topPad() + getHeight() - xLabelH()) / 2;
                g2.setStroke(new BasicStroke(1f));
                for (double hx : new double[]{x1, x2}) {
                    g2.setColor(UiFonts.background);
                    g2.fill(new RoundRectangle2D.Double(hx - 3.5, hy - 11, 7, 22, 4, 4));
                    g2.setColor(accent);
                    g2.draw(new RoundRectangle2D.Double(hx - 3.5, hy - 11, 7, 22, 4, 4));
                }

                if (tipText != null && !dragging) {
                    paintTip(g2, tipText, tipX, tipY, getWidth(), getHeight());
                }
            } finally {
                g2.dispose();
            }
        }
    }
}
