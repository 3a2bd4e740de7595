package com.zalreren.cashure.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/** Line chart of yearly growth, inflation and real growth rates, with draggable age markers and an adjusted / unadjusted toggle. */
final class GrowthChart extends BubbleTooltip {

    /** Tooltip kind used by this chart. */
    @Override
    TooltipSettings.TooltipKind getTabKind() {
        return TooltipSettings.TooltipKind.SETTINGS_CHARTS;
    }

	GrowthChart() {
        TooltipSettings.applyKind(this, TooltipSettings.TooltipKind.SETTINGS_CHARTS);
		setBackground(Theme.background);
		setLayout(null);
		setPreferredSize(Theme.scaledDimension(400, 260));
		MouseAdapter hover = new MouseAdapter() {
            /** Cancels the commit armed by the last press; a no-op until a press arms one. */
            private Runnable cancelDrag = () -> {};

            /** Put the dragged marker back to its value at the press and report it as released. */
            private void commitDrag() {
                // Copy the index and clear draggedMarker before calling any listener, so a second
                // call (or a release arriving later) finds no drag and returns at the guard.
                int revertedDuringDrag = draggedMarker;
                if (revertedDuringDrag < 0) return;
                draggedMarker = -1;
                markerValues[revertedDuringDrag] = edgeOriginalValue;
                if (releaseListener != null) releaseListener.accept(markerKeys[revertedDuringDrag], markerValues[revertedDuringDrag]);
                setCursor(Cursor.getDefaultCursor());
                repaint();
                if (changeCallback != null) changeCallback.run();
                // Repaint and notify again once the events already queued have been processed,
                // after the immediate pass above.
                SwingUtilities.invokeLater(() -> {
                    repaint();
                    if (changeCallback != null) changeCallback.run();
                });
            }

            /** The marker's value when the drag began - what {@link #commitDrag} snaps back to. */
            private int edgeOriginalValue;

            @Override
            public void mousePressed(MouseEvent e) {
                draggedMarker = markerAt(e.getX());
                // Reset so the first value of a new drag is always reported.
                lastDraggedValue = Integer.MIN_VALUE;
                // Cancel the previous press's pending commit before deciding whether to arm a new
                // one.
                cancelDrag.run();
                if (draggedMarker >= 0) {
                    edgeOriginalValue = markerValues[draggedMarker];
                    // Arms a deferred commit that puts the marker back to its press value unless
                    // mouseReleased cancels it first. The cancel on line 59 runs before this, so
                    // at most one commit is ever pending.
                    cancelDrag = EscapeStack.push(this::commitDrag);
                }
            }
            @Override
            public void mouseDragged(MouseEvent e) {
                if (draggedMarker < 0) return;
                int count = ages.length;
                if (count == 0) return;
                int plotWidth = Math.max(1, rightEdge() - leftMargin());
                int age = valueAtX(e.getX(), count, plotWidth);
                // A marker can be dragged at most 106 past its base value.
                int maxValue = markerBaseOffsets[draggedMarker] + 106;
                // Only the upper bound needs clamping here. valueAtX already keeps the year within
                // ages[0]..ages[0]+count, one past the last year.
                markerValues[draggedMarker] = Math.min(age, maxValue);
                if (changeCallback != null) changeCallback.run();
                repaint();
                // Tell the drag listener only when the clamped value actually changes.
                if (dragListener != null && markerValues[draggedMarker] != lastDraggedValue) {
                    lastDraggedValue = markerValues[draggedMarker];
                    dragListener.accept(markerKeys[draggedMarker], markerValues[draggedMarker]);
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                // A release before the deferred commit runs cancels it, so the dragged value
                // stands and is reported.
                cancelDrag.run();
                if (draggedMarker >= 0) {
                    int liftedValue = draggedMarker;
                    draggedMarker = -1;
                    if (releaseListener != null) releaseListener.accept(markerKeys[liftedValue], markerValues[liftedValue]);
                    repaint();
                    if (changeCallback != null) changeCallback.run();
                    SwingUtilities.invokeLater(() -> {
                        repaint();
                        if (changeCallback != null) changeCallback.run();
                    });
                }
                // The cursor is reset whether or not a drag was in progress.
                setCursor(Cursor.getDefaultCursor());
            }
            @Override
            public void mouseMoved(MouseEvent e) {
                mouseX = e.getX();
                mouseY = e.getY();
                updateTooltip();
                // Show the resize cursor only over a draggable marker.
                setCursor(markerAt(e.getX()) >= 0 ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) : Cursor.getDefaultCursor());
                repaint();
            }
            @Override
            public void mouseExited(MouseEvent e) {
                mouseX = -1;
                // mouseY is left as it was; mouseX of -1 is enough to fail the range test in
                // updateTooltip.
                hoverIndex = -1;
                tipText = null;
                repaint();
            }
        };
        addMouseMotionListener(hover);
        addMouseListener(hover);
	}

    /** Index of the draggable marker (one with {@code markerBelow} set) whose line lies within 6 px of x, or -1. */
    private int markerAt(int x) {
        int count = ages.length;
        if (count == 0) return -1;
        Math.max(1, rightEdge() - leftMargin());
        int firstAge = ages[0];
        for (int i = 0; i < markerValues.length; i++) {
            // Only markers with markerBelow set can be grabbed.
            if (!markerBelow[i]) continue;
            int age = markerValues[i] - firstAge;
            // A marker's slot is its year minus the first year, and it counts as hit within 6 px
            // either side of that slot's centre.
            if (age >= 0 && age <= count && Math.abs(x - ageToX(age, count)) <= 6) return i;
        }
        return -1;
    }

    /** The year under the given x, clamped to the axis. */
    private int valueAtX(int x, int count, int plotWidth) {
        double step = (double) plotWidth / Math.max(1, count);
        // The offset is clamped to 0..count, not count-1, so a marker can sit one slot past the
        // last point. With plotWidth 400, count 40 (step 10) and x 123 px into the plot, it
        // returns ages[0]+12.
        int offset = Math.max(0, Math.min(count, (int) Math.round((x - leftMargin()) / step)));
        return ages[0] + offset;
    }

    /** Metrics of the axis label font; refreshed when the theme scale changes. */
    private static FontMetrics labelFont = com.zalreren.cashure.ui.Theme.metricsOf(Theme.font(Font.PLAIN, 11));

    /** Width reserved on the left for the percentage labels, kept in step with {@link #labelFont}. */
    private static int labelWidth = Math.max(74, labelFont.stringWidth("-99999%") + 8 + 8);

    /** Height of the label row below the plot. */
    private static final int bottomHeight;

    /** Right-hand margin of the plot area. */
    int gutter() {
        return 16;
    }

    static {
        // The font metrics and label width are static, so one scale change updates every chart.
        Theme.addScaleListener(() -> {
            labelFont = com.zalreren.cashure.ui.Theme.metricsOf(Theme.font(Font.PLAIN, 11));
            labelWidth = Math.max(74, labelFont.stringWidth("-99999%") + 8 + 8);
        });
        // This is computed once, when the class loads; the scale listener below updates only
        // labelFont and labelWidth.
        bottomHeight = Math.max(30, labelFont.getAscent() + 4 + labelFont.getDescent() + 11);
    }

    /** Optional projection lines drawn along the year axis. */
    private String primaryLabel;
    private String secondaryLabel;
    private int primaryThreshold = -1;
    private int secondaryThreshold = -1;
    private java.util.function.Supplier<List<com.zalreren.cashure.YearProjection>> primarySupplier;
    private java.util.function.Supplier<List<com.zalreren.cashure.YearProjection>> secondarySupplier;
    private boolean fillArea;
    /** Flag from the last projection-line hit test, passed on to the bubble painter. */
    private boolean labelFlipped = false;
    private java.util.function.IntPredicate thresholdPredicate(int age) {
        return index -> {
            // An index counts as past the threshold only when a marker with key age exists and
            // that index's year is at or after the marker's value. With no such marker, nothing
            // does.
            Integer end = markerValueFor(age);
            return end != null && index < ages.length && ages[index] >= end;
        };
    }

    /** Sets the projection lines and the marker keys their thresholds follow. */
    void setSeries(int primaryFrom, String primaryName, java.util.function.Supplier<List<com.zalreren.cashure.YearProjection>> primarySource,
                   int secondaryFrom, String secondaryName, java.util.function.Supplier<List<com.zalreren.cashure.YearProjection>> secondarySource,
                   boolean shadePair) {
        primaryThreshold = primaryFrom;
        primaryLabel = primaryName;
        primarySupplier = primarySource;
        secondaryThreshold = secondaryFrom;
        secondaryLabel = secondaryName;
        secondarySupplier = secondarySource;
        fillArea = shadePair;
        repaint();
    }

    /** Sets {@link #markersVisible}; when off, the projection lines give no hover hits. */
    void setMarkersVisible(boolean visible) {
        if (markersVisible == visible) return;
        markersVisible = visible;
        repaint();
    }

    private boolean markersVisible = true;

    /**
     * Each line's values are matched to the chart's years by {@code YearProjection.year}
     * rather than by list index.
     */
    private com.zalreren.cashure.YearProjection[] primaryValues() {
        return valuesFrom(primarySupplier);
    }
    private com.zalreren.cashure.YearProjection[] secondaryValues() {
        return valuesFrom(secondarySupplier);
    }
    private com.zalreren.cashure.YearProjection[] valuesFrom(java.util.function.Supplier<List<com.zalreren.cashure.YearProjection>> source) {
        // The result always has one slot per chart year, and a slot stays null where the line has
        // no value.
        com.zalreren.cashure.YearProjection[] out = new com.zalreren.cashure.YearProjection[ages.length];
        List<com.zalreren.cashure.YearProjection> runs = source == null ? null : source.get();
        if (runs == null || runs.isEmpty()) return out;
        // Positions in the list are consecutive years, so one offset aligns it.
        int offset = Integer.MIN_VALUE;
        for (int i = 0; i < runs.size(); i++) {
            if (runs.get(i) != null) {
                // The offset is year minus position, taken from the first non-null entry. If the
                // entry at position 2 has year 2025, the offset is 2023, so chart year 2030 reads
                // list position 7. Years outside the list stay null in the result.
                offset = runs.get(i).year - i;
                break;
            }
        }
        // This series has no data yet - draw nothing rather than guess an alignment.
        if (offset == Integer.MIN_VALUE) return out;
        for (int i = 0; i < ages.length; i++) {
            int age = ages[i] - offset;
            if (age >= 0 && age < runs.size()) out[i] = runs.get(age);
        }
        return out;
    }
    /** Whether both projection lines are set. */
    private boolean hasSecondary() {
        return primarySupplier != null && secondarySupplier != null;
    }
    private Integer markerValueFor(int age) {
        for (int i = 0; i < markerKeys.length; i++) {
            // The first marker with a matching key wins; with no match the result is null.
            if (markerKeys[i] == age) return markerValues[i];
        }
        return null;
    }

    private double stepWidth(int count) {
        return (double) Math.max(1, rightEdge() - leftMargin()) / Math.max(1, count);
    }

    /** Left edge of the year axis. */
    private int leftEdge(int count) {
        return leftMargin();
    }

    /** The year of each point. */
    private int[] ages = new int[0];

    /** The age at each point, shown on the axis instead of the year - {@code null} when there is none to show. */
    private int[] yearLabels;
	private double[] unadjustedGrowth = new double[0];
    private double[] unadjustedInflation = new double[0];
    private double[] unadjustedRealGrowth = new double[0];
    private double[] adjustedGrowth = new double[0];
    private double[] adjustedInflation = new double[0];
    private double[] adjustedRealGrowth = new double[0];

    /** Which curves are drawn: growth, inflation and real growth. */
    private final boolean[] seriesVisible = {true, true, true};
    /** Whether the adjusted arrays are shown. */
    private boolean adjusted = true;

    /** Sets the years, the ages and the unadjusted and adjusted rate series. */
    void setRates(int[] ages, int[] yearLabels, double[] unadjustedGrowth, double[] unadjustedInflation,
                  double[] unadjustedRealGrowth, double[] adjustedGrowth, double[] adjustedInflation, double[] adjustedRealGrowth) {
        // Every rate array is read at indices 0..ages.length-1, so each must be at least that
        // long. yearLabels may be null, and then plain years are shown.
        this.ages = ages;
        this.yearLabels = yearLabels;
        this.unadjustedGrowth = unadjustedGrowth;
        this.unadjustedInflation = unadjustedInflation;
        this.unadjustedRealGrowth = unadjustedRealGrowth;
        this.adjustedGrowth = adjustedGrowth;
        this.adjustedInflation = adjustedInflation;
        this.adjustedRealGrowth = adjustedRealGrowth;
        updateTooltip();
        repaint();
    }

    /** Shows or hides one curve, by its index in {@link #seriesVisible}. */
    void setSeriesVisible(int index, boolean visible) {
        // The index is GROWTH, INFLATION or REAL_GROWTH.
        seriesVisible[index] = visible;
        repaint();
    }

    /** Switches between the adjusted and unadjusted values. */
    void setAdjusted(boolean adjusted) {
        this.adjusted = adjusted;
        updateTooltip();
        repaint();
    }

    /** Draggable markers: their current values, labels, keys and base values. */
    private int[] markerValues = new int[0];
    private String[] markerLabels = new String[0];
    private int[] markerKeys = new int[0];
    private int[] markerBaseOffsets = new int[0];
    /** Sets the markers and the listeners told of drags and releases. */
    void setMarkers(int[] ages, String[] labels, int[] keys, int[] baseOffsets, boolean[] belowAxis, java.awt.Color[] colors, java.util.function.BiConsumer<Integer, Integer> onChange, java.util.function.BiConsumer<Integer, Integer> onRelease) {
        this.dragListener = onChange;
        // The arrays are kept by reference, and drags write into the caller's ages array. All of
        // them are indexed together up to markerValues.length, so none may be shorter.
        this.markerValues = ages;
        this.markerLabels = labels;
        this.markerKeys = keys;
        this.markerBaseOffsets = baseOffsets;
        this.markerBelow = belowAxis;
        this.markerColors = colors;
        this.releaseListener = onRelease;
        repaint();
    }

    /** Sets the value of the marker with the given key. */
    void updateMarker(int key, int age) {
        // A key with no matching marker is ignored.
        if (markerKeys == null) return;
        for (int i = 0; i < markerKeys.length; i++) {
            if (markerKeys[i] == key) {
                markerValues[i] = age;
                if (changeCallback != null) changeCallback.run();
                repaint();
                return;
            }
        }
    }

    private double[] activeGrowth() {
        return adjusted ? adjustedGrowth : unadjustedGrowth;
    }

    private double[] activeInflation() {
        return adjusted ? adjustedInflation : unadjustedInflation;
    }

    private double[] activeRealGrowth() {
        return adjusted ? adjustedRealGrowth : unadjustedRealGrowth;
    }

    /** Indices into {@link #seriesVisible}. */
    private static final int GROWTH = 0, INFLATION = 1, REAL_GROWTH = 2;

    /**
     * Height below the plot for the axis labels; taller when both projection lines are set.
     */
    int bottomAxisHeight() {
        // When both projection lines are set, one extra tick-label row is reserved under the axis.
        return bottomHeight + (hasSecondary() ? ChartUtils.tickLabelHeight : 0);
    }
    /** Markers that can be dragged, bound the active range and are drawn in the second pass. */
    private boolean[] markerBelow = new boolean[0];
    /** Fixed colours per marker. */
    private java.awt.Color[] markerColors = new java.awt.Color[0];

    // --- drag interaction ---
    private java.util.function.BiConsumer<Integer, Integer> dragListener;
    private java.util.function.BiConsumer<Integer, Integer> releaseListener;

    private int draggedMarker = -1;
    private int lastDraggedValue = Integer.MIN_VALUE;
    private int hoverIndex = -1;

	private int mouseX = -1;
	private int mouseY = -1;

    private int leftMargin() {
		return labelWidth;
	}

	private int rightEdge() {
        return getWidth() - gutter();
	}

	private int topMargin() {
		return 16;
	}

    /** Bottom of the plot area, above the axis labels. */
	private int bottomEdge() {
		return getHeight() - bottomAxisHeight();
    }

	/** Updates the tooltip for the cursor: a projection-line hit first, otherwise the rates at the nearest point, or cleared. */
	private void updateTooltip() {
        int count = ages.length;
        if (count > 0 && primarySupplier != null) {
            com.zalreren.cashure.YearProjection[] values = primaryValues();
            com.zalreren.cashure.YearProjection[] concept = hasSecondary()
                ? secondaryValues()
                : null;
            int plotHeight = Math.max(1, bottomEdge() - topMargin());
            // While markers are hidden, no projection-line hit is possible, and the rate tooltip
            // is used instead.
            NamedFlag hit = !markersVisible ? null
                : hasSecondary()
                ? ChartPainter.hitTestOwnerPair(mouseX, mouseY, primaryLabel, secondaryLabel, java.util.Arrays.asList(values), index -> values[index], index -> concept[index], leftEdge(count), topMargin(), plotHeight, stepWidth(count), count, this, fillArea, Integer.MAX_VALUE, null)
                : ChartPainter.hitTestSeries(mouseX, mouseY, index -> values[index], thresholdPredicate(primaryThreshold), leftEdge(count), topMargin(), plotHeight, stepWidth(count), count, this, fillArea);
            // A projection-line hit takes priority over the rate tooltip and clears the hover
            // dots.
            if (hit != null) {
                hoverIndex = -1;
                tipText = hit.name;
                labelFlipped = hit.enabled;
                tipX = mouseX + 14;
                // A line-hit bubble is placed above-right of the cursor; the rate bubble below it
                // goes below-right.
                tipY = mouseY - 10;
                return;
            }
            labelFlipped = false;
        }
        if (count == 0 || mouseX < leftMargin() || mouseX > rightEdge()) {
			hoverIndex = -1;
			tipText = null;
			return;
		}
        double step = (double) Math.max(1, rightEdge() - leftMargin()) / Math.max(1, count);
        // Points sit one slot right of their index (see indexToX), so shift back a slot.
        int slot = (int) Math.round((mouseX - leftMargin()) / step) - 1;
        hoverIndex = Math.max(0, Math.min(count - 1, slot));
        StringBuilder bubble = new StringBuilder("<html><b>");
        // Show "Age N (year)" when ages are supplied, otherwise just the year.
        bubble.append(yearLabels != null ? "Age " + yearLabels[hoverIndex] + " (" + ages[hoverIndex] + ")" : String.valueOf(ages[hoverIndex]));
        bubble.append("</b><br/>");
        if (seriesVisible[GROWTH]) appendSeriesLine(bubble, "Growth", MainFrame.equityColor, activeGrowth()[hoverIndex], adjusted);
        if (seriesVisible[INFLATION]) appendSeriesLine(bubble, "Inflation", MainFrame.cumulativeColor, activeInflation()[hoverIndex], adjusted);
        if (seriesVisible[REAL_GROWTH]) appendSeriesLine(bubble, "Real growth", MainFrame.dataColor, activeRealGrowth()[hoverIndex], adjusted);
        bubble.append("</html>");
        tipText = bubble.toString();
        tipX = mouseX + 14;
        tipY = mouseY + 14;
	}

    /** Appends one curve's coloured name and rate as a tooltip line. */
    private static void appendSeriesLine(StringBuilder html, String name, java.awt.Color color, double percent, boolean wholePercent) {
        html.append("<font color='#").append(toHex(color)).append("'>").append(name).append("</font> ")
            .append(String.format(java.util.Locale.UK, wholePercent ? "%.0f%%" : "%.1f%%", percent)).append("<br/>");
    }

    private static String toHex(java.awt.Color c) {
        // The alpha byte is masked off to leave six hex digits for the HTML colour.
        return String.format("%06X", c.getRGB() & 0xFFFFFF);
    }

    @Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
        int count = ages.length;
        if (count == 0) return;
		Graphics2D g2 = (Graphics2D) graphics.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double[] growth = activeGrowth();
		double[] inflation = activeInflation();
        double[] realGrowth = activeRealGrowth();
		double[] range = computeRange();
		double minValue = range[0];
		double maxValue = range[1];
		// A pinned range replaces the computed one. The pin is keyed per basis (see zoomRange), so
		// switching adjusted/unadjusted can swap it.
		double[] override = zoomRange.getValues();
		if (override != null) {
			minValue = override[0];
			maxValue = override[1];
		}
        int plotWidth = Math.max(1, rightEdge() - leftMargin());
        int plotHeight = Math.max(1, bottomEdge() - topMargin());

		g2.setFont(Theme.font(Font.PLAIN, 11));
		FontMetrics fontMetrics = g2.getFontMetrics();

        // Horizontal gridlines and percentage labels
        double valueStep = niceStep((maxValue - minValue) / Math.max(2, plotHeight / (fontMetrics.getHeight() + 10)));
        for (double tick = Math.ceil(minValue / valueStep) * valueStep; tick <= maxValue; tick += valueStep) {
            int y = valueToY(tick, minValue, maxValue, plotHeight);
            // The zero line is drawn in the axis colour.
            g2.setColor(Math.abs(tick) < valueStep / 100.0 ? Theme.AXIS : Theme.gridLineColor);
            g2.drawLine(leftMargin(), y, rightEdge(), y);
            String label = String.format(java.util.Locale.UK, "%.0f%%", tick);
            g2.setColor(com.zalreren.cashure.ui.Theme.textColor);
            g2.drawString(label, leftMargin() - fontMetrics.stringWidth(label) - 8,
                y + fontMetrics.getAscent() / 2 - 2);
        }

		// Axis frame
		g2.setColor(Theme.AXIS);
		g2.drawLine(leftMargin(), topMargin(), leftMargin(), bottomEdge());
		g2.drawLine(leftMargin(), bottomEdge(), rightEdge(), bottomEdge());

        // With a projection line set, it is drawn along the axis in place of the year labels; otherwise one label per year, spread to fit.
        if (primarySupplier != null) {
            com.zalreren.cashure.YearProjection[] values = primaryValues();
            com.zalreren.cashure.YearProjection[] concept = hasSecondary()
                ? secondaryValues()
                : null;
            g2.setFont(Theme.font(java.awt.Font.PLAIN, 10));
            java.awt.Composite faint = g2.getComposite();
            int zeroAxis = leftEdge(count);
            double span = stepWidth(count);
            if (hasSecondary()) {
                ChartPainter.paintOwnerPairFull(g2, primaryLabel, secondaryLabel, java.util.Arrays.asList(values), index -> values[index], index -> concept[index], com.zalreren.cashure.ui.Theme.textColor, markersVisible, Integer.MAX_VALUE, thresholdPredicate(primaryThreshold), thresholdPredicate(secondaryThreshold), zeroAxis, topMargin(), plotHeight, span, count, faint, 0.4F);
            } else {
                ChartPainter.paintSeries(g2, primaryLabel, index -> values[index], com.zalreren.cashure.ui.Theme.textColor, markersVisible, thresholdPredicate(primaryThreshold), zeroAxis, topMargin(), plotHeight, span, count, faint, 0.4F);
            }
            g2.setFont(Theme.font(java.awt.Font.PLAIN, 11));
        } else {
        // This is how many years to skip between labels so each fits a sample label plus 12 px.
        // With 40 years, 400 px and 28 px per label, it labels every 3rd year.
        int step = Math.max(1, (int) Math.ceil((double) count / Math.max(1, plotWidth / (fontMetrics.stringWidth(yearLabels != null ? "999" : "'99") + 12))));
        for (int i = 0; i < count; i += step) {
            int x = indexToX(i, count, plotWidth);
            // Without ages, the two-digit year is shown with an apostrophe, so 2031 becomes '31.
            String label = yearLabels != null ? String.valueOf(yearLabels[i]) : "'" + String.format(java.util.Locale.UK, "%02d", ages[i] % 100);
            // Labels after the last active point are faded, as the lines are.
            g2.setColor(i > lastActiveIndex() ? fadeColor(com.zalreren.cashure.ui.Theme.textColor) : com.zalreren.cashure.ui.Theme.textColor);
            g2.drawString(label, x - fontMetrics.stringWidth(label) / 2, bottomEdge() + fontMetrics.getAscent() + 4);
        }
        }

		// Growth, inflation and real growth lines, clipped to the plot.
		Graphics2D clipped = (Graphics2D) g2.create();
        clipped.clipRect(leftMargin(), topMargin(), plotWidth, plotHeight);
        if (seriesVisible[GROWTH]) drawSeries(clipped, growth, count, minValue, maxValue, plotWidth, plotHeight, MainFrame.growthColor);
        if (seriesVisible[INFLATION]) drawSeries(clipped, inflation, count, minValue, maxValue, plotWidth, plotHeight, MainFrame.inflationColor);
        if (seriesVisible[REAL_GROWTH]) drawSeries(clipped, realGrowth, count, minValue, maxValue, plotWidth, plotHeight, MainFrame.realGrowthColor);
        clipped.dispose();

        // Broken-axis overlays (indicator + break marks) drawn at the axis edges.
        boolean brokenTop = override != null && range[3] > maxValue + 1e-6;
        boolean brokenBottom = override != null && range[2] < minValue - 1e-6;
        zoomRange.paintLockIcon(g2, leftMargin(), topMargin(), fontMetrics, brokenTop || brokenBottom);
        if (brokenTop) zoomRange.paintBreakMarks(g2, leftMargin(), rightEdge(), topMargin(), true);
        if (brokenBottom) zoomRange.paintBreakMarks(g2, leftMargin(), rightEdge(), bottomEdge(), false);

        drawMarkerLabels(g2, count, plotWidth);

		// Hover - a dot on each line, same colours as the series
        if (hoverIndex >= 0) {
            int hoverX = indexToX(hoverIndex, count, plotWidth);
			Graphics2D hoverGraphics = (Graphics2D) g2.create();
			hoverGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			hoverGraphics.clipRect(leftMargin(), topMargin(), plotWidth, plotHeight);
            double[][] series = { growth, inflation, realGrowth };
            Color[] colours = { MainFrame.growthColor, MainFrame.inflationColor, MainFrame.realGrowthColor };
			int dotRadius = 4;
			for (int i = 0; i < series.length; i++) {
                if (!seriesVisible[i]) continue;
                int dotY = valueToY(series[i][hoverIndex], minValue, maxValue, plotHeight);
                // Dots after the last active point are faded too. Each gets a surface-coloured
                // ring, 1 px wider, behind it.
                java.awt.Color colour = hoverIndex > lastActiveIndex() ? fadeColor(colours[i]) : colours[i];
                hoverGraphics.setColor(com.zalreren.cashure.ui.UiTheme.getSurfaceColor());
                hoverGraphics.fillOval(hoverX - dotRadius - 1, dotY - dotRadius - 1, dotRadius * 2 + 2, dotRadius * 2 + 2);
                hoverGraphics.setColor(colour);
                hoverGraphics.fillOval(hoverX - dotRadius, dotY - dotRadius, dotRadius * 2, dotRadius * 2);
            }
			hoverGraphics.dispose();
		}

        if (tipText != null) {
            paintBubble(g2, tipText, tipX, tipY, getWidth(), getHeight(), labelFlipped);
        }
        g2.dispose();
	}

    /** Marker captions: each label goes in the lowest row where it does not overlap an earlier one, with a line down to the axis. */
    private void drawMarkerLabels(Graphics2D g2, int count, int plotWidth) {
        if (count == 0 || markerValues.length == 0) return;
        java.awt.Font labelFont = Theme.font(java.awt.Font.BOLD, 10);
        g2.setFont(labelFont);
        FontMetrics labelMetrics = g2.getFontMetrics();
        int firstAge = ages[0];
        int labelCount = markerValues.length;
        int[] labelX = new int[labelCount];
        int[] labelWidthPx = new int[labelCount];
        int[] labelRow = new int[labelCount];
        int[] labelTop = new int[labelCount];
        boolean[] labelVisible = new boolean[labelCount];
        String[] labelText = new String[labelCount];
        int rowHeight = labelMetrics.getHeight() + 2;
        int allocatedRows = 0;
        for (int i = 0; i < labelCount; i++) {
            int age = markerValues[i] - firstAge;
            if (age < 0 || age > count) continue;
            labelVisible[i] = true;
            labelX[i] = ageToX(age, count);
            labelText[i] = AgeSliderOverlay.formatLabel(markerLabels[i], AgeSliderOverlay.endYearOf(markerValues[i], markerBaseOffsets[i]));
            labelWidthPx[i] = labelMetrics.stringWidth(labelText[i]) + 2;
            int level = 0;
            while (overlapsLabel(labelX, labelWidthPx, labelRow, labelVisible, i, level)) level++;
            labelRow[i] = level;
            allocatedRows = Math.max(allocatedRows, level);
        }
        int plotTop = topMargin();
        // Rows stack upward from the top of the plot; everything moves down if they would run off the panel.
        int shiftUp = Math.max(0, (allocatedRows + 1) * rowHeight - plotTop);
        for (int i = 0; i < labelCount; i++) {
            labelTop[i] = plotTop + shiftUp - labelRow[i] * rowHeight - rowHeight;
        }
        // Two passes - markers with markerBelow set are drawn second, over the others.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < labelCount; i++) {
                // Pass 0 draws ordinary markers and pass 1 the draggable ones, so draggable labels
                // and lines end up on top.
                if (!labelVisible[i] || markerBelow[i] != (pass == 1)) continue;
                int x = labelX[i];
                int left = x - labelWidthPx[i] / 2;
                g2.setColor(markerColors[i]);
                g2.setStroke(new java.awt.BasicStroke(1.2F, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER, 10F));
                g2.drawLine(x, labelTop[i] + rowHeight, x, bottomEdge() - 1);
                g2.setColor(com.zalreren.cashure.ui.UiTheme.getSurfaceColor());
                g2.fillRect(left, labelTop[i], labelWidthPx[i], rowHeight);
                g2.setColor(markerColors[i]);
                g2.setFont(labelFont);
                g2.drawString(labelText[i], left + 1, labelTop[i] + 1 + labelMetrics.getAscent());
            }
        }
    }

    /** Whether marker {@code i}'s label at the given row collides with any label already placed. */
    private static boolean overlapsLabel(int[] labelX, int[] labelWidthPx, int[] labelRow, boolean[] labelVisible, int i, int level) {
        // The candidate label gets 4 px of padding on each side; already placed labels are
        // compared at their bare width.
        int left = labelX[i] - labelWidthPx[i] / 2 - 4;
        int right = left + labelWidthPx[i] + 8;
        for (int other = 0; other < i; other++) {
            if (!labelVisible[other] || labelRow[other] != level) continue;
            int otherLeft = labelX[other] - labelWidthPx[other] / 2;
            if (left < otherLeft + labelWidthPx[other] && right > otherLeft) return true;
        }
        return false;
    }

    private Runnable changeCallback;
    void setChangeCallback(Runnable callback) {
        changeCallback = callback;
    }

    /** Whether an index lies beyond the last active point. */
    boolean isAfterMarker(int index) {
        // Same rule the painter uses to fade points past the latest draggable marker.
        return index > lastActiveIndex();
    }

    /** The last active index: the slot before the latest marker with markerBelow set, or the last index if there is none. */
    private int lastActiveIndex() {
        int count = ages.length;
        if (count == 0) return 0;
        int maxAge = Integer.MIN_VALUE;
        for (int i = 0; i < markerValues.length; i++) {
            if (markerBelow[i]) maxAge = Math.max(maxAge, markerValues[i]);
        }
        if (maxAge == Integer.MIN_VALUE) return count - 1;
        // This is the index just before the latest draggable marker, so that point sits on the
        // marker's line. With ages[0]=2020 and a marker at 2030, it returns 9 (the year 2029),
        // clamped to 0..count-1. With no draggable marker it returns count-1; with no years it
        // returns 0.
        return Math.max(0, Math.min(count - 1, maxAge - ages[0] - 1));
    }

    private static java.awt.Color fadeColor(java.awt.Color colour) {
        return new java.awt.Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 70);
    }

    /** Draw one rate series as a solid line up to the last active point and a faded line for the inactive region after it. */
    private void drawSeries(Graphics2D g2, double[] values, int count, double minValue, double maxValue,
                            int plotWidth, int plotHeight, java.awt.Color colour) {
        int[] xs = new int[count];
        int[] ys = new int[count];
        for (int i = 0; i < count; i++) {
            xs[i] = indexToX(i, count, plotWidth);
            ys[i] = valueToY(values[i], minValue, maxValue, plotHeight);
        }
        int last = lastActiveIndex();
        g2.setStroke(new java.awt.BasicStroke(2f));
        if (last < count - 1) {
            g2.setColor(fadeColor(colour));
            // The faded line starts at the last active point itself, so it joins the solid line
            // with no gap.
            g2.drawPolyline(java.util.Arrays.copyOfRange(xs, last, count), java.util.Arrays.copyOfRange(ys, last, count), count - last);
        }
        g2.setColor(colour);
        // The solid part runs from index 0 through the last active index inclusive.
        g2.drawPolyline(java.util.Arrays.copyOf(xs, last + 1), java.util.Arrays.copyOf(ys, last + 1), last + 1);
    }

    /** Value range of the visible series up to the last active point, padded by 5%. Returns [axisMin, axisMax, natMin, natMax]. */
    private double[] computeRange() {
        double[][] series = { activeGrowth(), activeInflation(), activeRealGrowth() };
        // Both bounds start at 0, so the zero line is always inside the natural range.
        double minValue = 0, maxValue = 0;
        boolean any = false;
        for (int s = 0; s < series.length; s++) {
            if (!seriesVisible[s]) continue;
            // Only points up to the last active one shape the range, so faded points after it can
            // fall outside the plot.
            for (int i = 0; i <= lastActiveIndex(); i++) {
                minValue = Math.min(minValue, series[s][i]);
                maxValue = Math.max(maxValue, series[s][i]);
                any = true;
            }
        }
        double natMin = minValue, natMax = maxValue;
        // If nothing is visible, or the values are flat, the span is forced to 1 so valueToY never
        // divides by zero.
        if (!any || maxValue - minValue < 1e-9) maxValue = minValue + 1.0;
        double span = maxValue - minValue;
        // Padding is 5% of the span on each side. Values -2..8 give the axis -2.5..8.5. The
        // natural, unpadded bounds come last for the broken-axis check.
        return new double[] { minValue - span * 0.05, maxValue + span * 0.05, natMin, natMax };
    }

    /** Y-axis lock control; the pin is keyed by {@link #adjusted}, so each basis keeps its own range. */
	private final ChartUtil.YAxisLockControl zoomRange = new ChartUtil.YAxisLockControl(this,
			() -> "growth:" + adjusted,
			() -> Arrays.copyOf(computeRange(), 2), null);
    /** Extra widget shown at the bottom right. */
    private javax.swing.JComponent extraComponent;

    /** Attach the widget shown at the bottom right, replacing any earlier one. */
	void setExtraComponent(javax.swing.JComponent component) {
        // Re-attaching the same widget skips the remove/add and the revalidate.
        if (extraComponent == component) return;
        if (extraComponent != null) remove(extraComponent);
        extraComponent = component;
        if (component != null) add(component);
        revalidate();
    }

    @Override
	public void doLayout() {
        if (extraComponent == null) return;
        java.awt.Dimension size = extraComponent.getPreferredSize();
        // With no layout manager, the widget is placed by hand at the bottom right, inside the
        // gutter and 2 px above the bottom edge.
        extraComponent.setBounds(getWidth() - gutter() - size.width, getHeight() - size.height - 2, size.width, size.height);
    }

    /** Horizontal centre of the given slot. */
	private int ageToX(int age, int count) {
        return ChartUtils.gapMidpointX(leftEdge(count), stepWidth(count), age);
    }

    /** Horizontal centre of index i's point, one slot to the right of the index. */
    private int indexToX(int index, int count, int plotWidth) {
        // Points are shifted one slot right of their index. Index i of year ages[0]+i is drawn in
        // slot i+1, and a marker at year ages[0]+i+1 is drawn in that same slot. For example, with
        // ages[0]=2020, the point for 2029 (index 9) shares its x with a marker set to 2030.
        return ageToX(index + 1, count);
    }

	private int valueToY(double value, double minValue, double maxValue, int plotHeight) {
		// The min value maps to the bottom of the plot and the max to the top.
		return topMargin() + plotHeight - (int) Math.round(plotHeight * (value - minValue) / (maxValue - minValue));
	}

    private static double niceStep(double raw) {
        if (raw <= 0) return 1;
        // Round up to 1, 2 or 5 times a power of ten. 3.75 gives 5, and 0.3 gives 0.5. A raw value
        // of 0 or less returns 1, which also keeps log10 away from non-positive input.
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalised = raw / magnitude;
        double nice = normalised <= 1 ? 1 : normalised <= 2 ? 2 : normalised <= 5 ? 5 : 10;
        return nice * magnitude;
    }
}
