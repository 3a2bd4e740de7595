/*
 * Paints a Swing chart with one stacked bar per projected year: net amount inherited at the bottom
 * and inheritance tax due on top, both from InheritanceTaxCalculator via amountsFor. Expense and
 * property-event markers stack above each bar, and fitToBars raises the axis maximum so they fit.
 * Mouse moves run updateTooltip, which tests the add-expense strip, then expense markers, then
 * event markers, then bar segments, and builds HTML tooltip text. Clicks use the same hit tests to
 * open the expense editor or select a year. The shown year list switches between the user's and
 * the partner's projections, and setYears and setVisibleSeries call relink so a linked chart can
 * share the axis maximum.
 */
package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.CellText;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.InheritanceTaxCalculator;
import com.zalreren.cashure.YearProjection;

class InheritanceChart extends BubbleTooltip
        implements ChartDisplay, ChartLayer {

    /**
     * Indexed by series number, matching the two values from amountsFor: index 0 is drawn at the
     * bottom of each stack and index 1 above it.
     */
    private static final Color[] seriesColors = {
        UiTheme.inheritanceColor, UiTheme.inheritanceTaxColor
    };

    /**
     * Tooltip labels in the same series order as seriesColors and amountsFor.
     */
    private static final String[] seriesLabels = {
        "Net Inherited", "Inheritance Tax Due"
    };

    /**
     * The list that is painted and hit-tested: baseYears, or partnerYears in partner view.
     */
    private List<YearProjection> visibleYears;
    private List<YearProjection> baseYears;
    private List<YearProjection> partnerYears;
    /**
     * These two flags are passed unchanged to every InheritanceTaxCalculator call and to
     * SeriesSelector.breakdown.
     */
    private final boolean passingHomeToDescendants;
    private final boolean spouseInheritsEstate;
    /**
     * Integer.MAX_VALUE means no death year, so isBeforeDeath is false and isDimmed holds for no
     * year.
     */
    private int deathYear;
    /**
     * Integer.MIN_VALUE means no partner death year, which turns off isAfterPartnerDeath.
     */
    private final int partnerDeathYear;
    private final String partnerName;
    private final boolean partnerTaxFree;
    private boolean showPartnerView = false;
    private final Map<Integer, List<Expense>> expensesByYear;
    private final Grid.ExpenseAdder expenseEditor;
    private final OwnershipForm.OwnershipState ownership;
    private final Supplier<FirstDeath> firstDeath;
    /**
     * When null, neither the shaded band below the header nor the two stripe markers are painted.
     */
    private AgeRateSchedule partnerRange;
    @Override
    public void setSource(AgeRateSchedule source) {
        // The schedule is kept only in medium density; otherwise it is cleared, which hides the
        // band and stripes.
        this.partnerRange = ChartDisplay.isMediumDensity() ? source : null;
    }

    @Override
    public int getMinValue() { return ChartUtils.maxLabelWidth; }
    @Override
    public int getMaxValue() { return 20; }
    @Override
    public int getStep()     { return ChartUtils.minChartHeight; }
    /**
     * Passed to PhaseSliderOverlay.paintStripes each paint; onIndexChange repaints only when it
     * changes.
     */
    private int currentIndex = 0;

    @Override
    public void onIndexChange(int index) {
        if (index != currentIndex) {
            currentIndex = index;
            repaint();
        }
    }

    public int getHeaderHeight() { return ChartUtils.headerHeight; }

    /**
     * Null means every series is shown; see isSeriesVisible.
     */
    private boolean[] visibleSeries;
    private boolean showExpenseLabels;
    private String title = null;
    private boolean realTerms;
    private boolean tooltipDimmed = false;

    /**
     * Set by updateTooltip and cleared on mouse exit; -1 means nothing hovered. The expense and
     * segment values are hit codes, not plain year indexes.
     */
    private int hoverYearIndex = -1;
    private int hoverExpenseIndex = -1;
    private int hoverSegmentIndex = -1;
    /**
     * Set through selectIndex and read by the overlay paint method, which draws a pinned tooltip
     * for this year.
     */
    private int selectedYearIndex = -1;
    private int selectedSegmentIndex = -1;

    /**
     * Called with (year index, series index) when a stacked segment is hovered, and with (-1, -1)
     * when nothing is.
     */
    BiConsumer<Integer, Integer> onSegmentHover;
    /**
     * Reset at the start of each hover update and set only when the pointer lands in the bar area,
     * so updateHover knows whether to send (-1, -1).
     */
    private boolean segmentHit;
    Runnable onChange;

    /**
     * Crosshair position shared with other charts; the overlay paint method draws it and moves the
     * pinned bubble to it.
     */
    final ChartDragTracker selection = new ChartDragTracker();

    /**
     * Repaints the owning component only when the tracker reports that the position actually
     * changed.
     */
    void updateDrag(double px, double py) {
        if (selection.updateIfChanged(px, py)) ChartLayer.repaintOwner(this);
    }

    /**
     * Sends the pointer position with the plot bounds: left at the label column, 20 px right
     * margin, top at the header, and a bar height of at least 20 px.
     */
    private void updateSelectionBox(int x, int y) {
        if (selection.listener == null) return;
        int barH = Math.max(20, getHeight()
                - ChartUtils.headerHeight - ChartUtils.minChartHeight);
        selection.notifyDrag(x, y, ChartUtils.maxLabelWidth, getWidth(),
                20, ChartUtils.headerHeight, barH);
    }

    void selectIndex(int yearIndex, int segIndex) {
        // Skips the repaint when the same year and segment are already selected.
        if (yearIndex == selectedYearIndex && segIndex == selectedSegmentIndex) return;
        selectedYearIndex = yearIndex;
        selectedSegmentIndex = segIndex;
        ChartLayer.repaintOwner(this);
    }

    InheritanceChart(List<YearProjection> years,
                     boolean passingHomeToDescendants,
                     boolean spouseInheritsEstate,
                     int deathYear,
                     Map<Integer, List<Expense>> expensesByYear,
                     Grid.ExpenseAdder expenseEditor,
                     OwnershipForm.OwnershipState ownership,
                     Supplier<FirstDeath> firstDeath,
                     List<YearProjection> partnerYears,
                     int partnerDeathYear,
                     String partnerName,
                     boolean partnerTaxFree) {
        this.baseYears = years;
        // With no partner projections the partner view shows the user's own years.
        this.partnerYears = partnerYears != null ? partnerYears : years;
        this.visibleYears = years;
        this.passingHomeToDescendants = passingHomeToDescendants;
        this.spouseInheritsEstate = spouseInheritsEstate;
        this.deathYear = deathYear;
        this.partnerDeathYear = partnerDeathYear;
        // Only the first word of the partner's name is kept for tooltip text.
        this.partnerName = ChartPainter.firstWord(partnerName);
        this.partnerTaxFree = partnerTaxFree;
        // A null map becomes an empty one so the many get and containsKey calls never need a null
        // check.
        this.expensesByYear = expensesByYear != null
                ? expensesByYear : Collections.emptyMap();
        this.expenseEditor = expenseEditor;
        this.ownership = ownership;
        this.firstDeath = firstDeath;
        setBackground(UiTheme.surfaceColor);
        DragLock.register(this);

        // Order per move: hover state and tooltip first, then the bubble's hide timer, then the
        // shared crosshair position.
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                updateHover(e.getX(), e.getY());
                scheduleHide();
                updateSelectionBox(e.getX(), e.getY());
            }
        });
        // Leaving the chart clears every hover index and the tooltip, stops the hide timer and
        // resets the crosshair, so no stale highlight stays painted.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                tipText = null;
                hoverYearIndex = -1;
                hoverExpenseIndex = -1; hoverSegmentIndex = -1;
                if (hideTimer != null) hideTimer.stop();
                if (onSegmentHover != null) onSegmentHover.accept(-1, -1);
                selection.reset();
                repaint();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The add-expense strip wins over the other targets; barIndexAt returns -1 when
                // expenseEditor is null, so the call below never runs without an editor.
                int idx = barIndexAt(e.getX(), e.getY());
                if (idx >= 0) {
                    expenseEditor.addExpenseForYear(
                            InheritanceChart.this,
                            visibleYears.get(idx).year, true);
                    return;
                }
                if (expenseEditor != null) {
                    // hit code is year index * 256 + expense index
                    int eIdx = hitExpense(e.getX(), e.getY());
                    if (eIdx >= 0) {
                        YearProjection yr = visibleYears.get(eIdx / 256);
                        // Passes the expense's position within that year's list (the hit code
                        // modulo 256) before opening the editor with false rather than true.
                        ChartPainter.setCategoryCount(
                                expensesByYear.get(yr.year), eIdx % 256);
                        expenseEditor.addExpenseForYear(
                                InheritanceChart.this, yr.year, false);
                        return;
                    }
                }
                // Left clicks that hit no marker select the bar under the pointer through
                // DragLock; the return ends handling even when no bar is hit.
                if (SwingUtilities.isLeftMouseButton(e)
                        && visibleYears != null && !visibleYears.isEmpty()) {
                    int barH = Math.max(20, getHeight()
                            - ChartUtils.headerHeight - ChartUtils.minChartHeight);
                    int b = DragLock.hitTestBar(e.getX(), e.getY(), getWidth(),
                            ChartUtils.maxLabelWidth, 20,
                            ChartUtils.headerHeight, barH, visibleYears.size());
                    if (b >= 0) {
                        DragLock.selectYearAt(InheritanceChart.this, visibleYears, b,
                                expensesByYear, title, deathYear);
                    }
                    return;
                }
            }
        });
    }

    /**
     * Returns the year index of the clickable add-expense strip under the point, or -1 with no
     * editor or no years, so the strip exists only when expenses can be edited.
     */
    private int barIndexAt(int x, int y) {
        if (expenseEditor == null
                || visibleYears == null || visibleYears.isEmpty()) return -1;
        return ChartPainter.hitTestBar(x, y,
                ChartUtils.maxLabelWidth, 20,
                getWidth(), getHeight(), visibleYears.size());
    }

    /**
     * Sums the visible, non-negative amounts of a year, caps the sum at axisMax and converts it to
     * a y pixel. Example: header 40, barH 200, total 50, axisMax 100 gives 40 + 200 - 100 = 140.
     */
    private int valueTop(int yearIdx, double axisMax, int barH) {
        double[] amts = amountsFor(visibleYears.get(yearIdx));
        double total = 0;
        for (int i = 0; i < amts.length; i++) {
            if (!isSeriesVisible(i)) continue;
            total += Math.max(0, amts[i]);
        }
        return ChartUtils.headerHeight + barH - (int) (barH * Math.min(total, axisMax) / axisMax);
    }

    /**
     * Width of one bar slot (plot width over year count) turned into a scale factor for markers;
     * with no years it is 1.0.
     */
    private double barScale() {
        int years = visibleYears == null ? 0 : visibleYears.size();
        if (years == 0) return 1.0;
        return ChartPainter.scaleFactor((double) (getWidth() - ChartUtils.maxLabelWidth
                - 20) / years, false);
    }
    private int scaledSize() { return ChartPainter.scaledSizeLarge(barScale()); }
    private int pixelSize()  { return DebtLoanIcons.toPixels(barScale()); }

    /**
     * Returns a hit code of year index * 256 + expense index, or -1; marker positions come from
     * segmentTop so hit areas match what paintComponent draws.
     */
    private int hitExpense(int x, int y) {
        if (visibleYears == null || visibleYears.isEmpty()) return -1;
        int chartW = getWidth() - ChartUtils.maxLabelWidth - 20;
        int barH = Math.max(20, getHeight() - ChartUtils.headerHeight - ChartUtils.minChartHeight);
        return ChartPainter.hitTestExpense(x, y, ChartUtils.maxLabelWidth, chartW,
                visibleYears, expensesByYear,
                (i, stack, amount) -> segmentTop(i, stack, axisMax(), barH), barScale());
    }

    /**
     * Top y of the marker at a given stack level: one marker size above the bar, never higher than
     * 8 px under the header, then one pixelSize higher per level, and never above y = 8.
     */
    private int segmentTop(int yearIdx, int stack, double axisMax, int barH) {
        int top = Math.max(ChartUtils.headerHeight + 8,
                valueTop(yearIdx, axisMax, barH) - scaledSize());
        return Math.max(8, top - pixelSize() * stack);
    }

    /**
     * Event markers sit above all of that year's expense markers, so their stack level starts at
     * the expense count.
     */
    private int expenseRowTop(int yearIdx, int row, double axisMax, int barH) {
        List<Expense> expenses =
                expensesByYear.get(visibleYears.get(yearIdx).year);
        return segmentTop(yearIdx,
                (expenses == null ? 0 : expenses.size()) + row, axisMax, barH);
    }

    /**
     * Finds the event marker under the point. Example: label column L, chartW 600, 30 years, x = L
     * + 125 gives 125 / 600 * 30 = 6.25, so year 6, centred at L + 20 * 6 + 10 = L + 130.
     */
    private int hitSegment(int x, int y) {
        if (visibleYears == null || visibleYears.isEmpty()) return -1;
        int chartW = getWidth() - ChartUtils.maxLabelWidth - 20;
        int barH = Math.max(20, getHeight() - ChartUtils.headerHeight - ChartUtils.minChartHeight);
        int years = visibleYears.size();
        if (chartW <= 0) return -1;
        // The cast truncates toward zero, so a point just left of the plot would give 0; the
        // bounds check below only catches indexes at or past the year count.
        int idx = (int) ((double) (x - ChartUtils.maxLabelWidth) / chartW * years);
        if (idx < 0 || idx >= years) return -1;
        int cx = ChartUtils.maxLabelWidth
                + (int) (chartW / (double) years * idx + chartW / (double) years / 2.0);
        List<PlanEventPanels.EventKind> events =
                PropertyEventLogic.eventsFor(visibleYears.get(idx));
        for (int row = 0; row < events.size(); row++) {
            if (PropertyEventLogic.isWithin(x, y, cx,
                    expenseRowTop(idx, row, axisMax(), barH), barScale())) {
                return PropertyEventLogic.encodeEvent(idx, events.get(row));
            }
        }
        return -1;
    }

    /**
     * Changing series changes bar totals, so the axis maximum is recomputed and shared through
     * relink, after listeners have been told.
     */
    void setVisibleSeries(boolean[] visible) {
        this.visibleSeries = visible;
        repaint();
        if (onChange != null) onChange.run();
        relink();
        DragLock.scheduleRefresh();
    }

    private boolean isSeriesVisible(int i) {
        // A shorter array hides the series past its end.
        return visibleSeries == null || (i < visibleSeries.length && visibleSeries[i]);
    }

    void setShowExpenseLabels(boolean show) {
        showExpenseLabels = show;
        repaint();
    }

    void setTitle(String title) {
        this.title = title;
    }

    /** The rows are converted by the caller; this only marks the tooltip as in today's money. */
    void setRealTerms(boolean realTerms) {
        this.realTerms = realTerms;
    }

    /**
     * Plot bounds in component pixels, using the same 20 px right margin and minimum 20 px bar
     * height as the painting code.
     */
    int plotLeft() { return ChartUtils.maxLabelWidth; }
    int plotRight() { return getWidth() - 20; }
    int plotTop() { return ChartUtils.headerHeight; }
    int plotHeight() { return Math.max(20, getHeight() - ChartUtils.headerHeight - ChartUtils.minChartHeight); }

    /**
     * Swaps the displayed list only; both lists stay stored so switching back needs no reload.
     */
    void setPartnerView(boolean isPartner) {
        showPartnerView = isPartner;
        visibleYears = isPartner ? partnerYears : baseYears;
        repaint();
        if (onChange != null) onChange.run();
    }

    /**
     * The partner list falls back to the user's list, and the current view choice is kept when
     * data is replaced.
     */
    void setYears(List<YearProjection> years, List<YearProjection> partnerYears) {
        this.baseYears = years;
        this.partnerYears = (partnerYears != null) ? partnerYears : years;
        this.visibleYears = showPartnerView ? this.partnerYears : baseYears;
        repaint();
        if (onChange != null) onChange.run();
        relink();
    }

    /**
     * Same as the two-list form, but also replaces the death year that drives dimming and the
     * tooltip notes.
     */
    void setYears(List<YearProjection> years, List<YearProjection> partnerYears,
                  int deathYear) {
        this.baseYears = years;
        this.partnerYears = (partnerYears != null) ? partnerYears : years;
        this.visibleYears = showPartnerView ? this.partnerYears : baseYears;
        this.deathYear = deathYear;
        repaint();
        if (onChange != null) onChange.run();
        relink();
    }

    /**
     * True only in partner view for years at or after the partner's death year; such years have
     * zero amounts and a note instead of figures.
     */
    private boolean isAfterPartnerDeath(YearProjection y) {
        return showPartnerView && partnerDeathYear != Integer.MIN_VALUE
                && y.year >= partnerDeathYear;
    }

    /**
     * Years two or more before deathYear count as earlier than estimated. With deathYear 2050,
     * years up to 2048 qualify, 2049 does not, and isDimmed also covers 2050 onward, so 2049 is
     * the only undimmed year.
     */
    private boolean isBeforeDeath(YearProjection y) {
        return deathYear != Integer.MAX_VALUE
                && y.year < deathYear - 1;
    }

    private boolean isDimmed(YearProjection y) {
        return y.year >= deathYear
                || isBeforeDeath(y);
    }

    /**
     * Returns a suffix starting with " — ", or an empty string; buildTooltip relies on that dash
     * when it strips it for headingless tooltips.
     */
    private String ownerNote(YearProjection y) {
        if (showPartnerView) {
            if (isAfterPartnerDeath(y) || partnerName == null) return "";
            return " — " + partnerName + " inherits";
        }
        // With no ownership state the user's estate is treated as going to children.
        boolean diesFirst = ownership == null || ownership.isLeavingToChildren();
        return diesFirst ? " — children inherit" : "";
    }

    /**
     * Returns the two series values for a year, aligned with seriesColors and seriesLabels; in
     * partner view with a tax-free partner and ownership state set, they are relief and extra tax
     * with the asset flags passed in instead of net estate and tax.
     */
    private double[] amountsFor(YearProjection y) {
        if (isAfterPartnerDeath(y)) return new double[] {0, 0};

        if (showPartnerView && partnerTaxFree && ownership != null) {
            boolean pension = ownership.isPensionIncluded();
            boolean isa = ownership.isIsaIncluded();
            boolean others = ownership.isOtherAssetsIncluded();
            return new double[] {
                InheritanceTaxCalculator.taxRelief(y, passingHomeToDescendants, spouseInheritsEstate, pension, isa, others),
                InheritanceTaxCalculator.extraTax(y, passingHomeToDescendants, spouseInheritsEstate, pension, isa, others)
            };
        }
        return new double[] {
            InheritanceTaxCalculator.netEstateAfterTax(y, passingHomeToDescendants, spouseInheritsEstate),
            InheritanceTaxCalculator.inheritanceTax(y, passingHomeToDescendants, spouseInheritsEstate)
        };
    }

    /**
     * segmentHit is cleared first so that a pointer that ends on a marker, outside the plot or on
     * empty space sends (-1, -1) to the listener.
     */
    private void updateHover(int x, int y) {
        segmentHit = false;
        updateTooltip(x, y);
        if (!segmentHit && onSegmentHover != null) onSegmentHover.accept(-1, -1);
    }

    private boolean isOverBar(int x, int y) {
        return visibleYears != null && DragLock.hitTestBar(x, y, getWidth(),
                ChartUtils.maxLabelWidth, 20, ChartUtils.headerHeight,
                Math.max(20, getHeight() - ChartUtils.headerHeight - ChartUtils.minChartHeight),
                visibleYears.size()) >= 0;
    }

    /**
     * Checks targets from topmost to lowest: add-expense strip, then the plot's horizontal bounds,
     * expense markers, event markers, and finally the stacked bar segments, returning at the first
     * hit.
     */
    private void updateTooltip(int x, int y) {
        if (visibleYears == null || visibleYears.isEmpty()) return;

        int barIdx = barIndexAt(x, y);
        if (barIdx != hoverYearIndex) {
            hoverYearIndex = barIdx;
            repaint();
        }
        if (barIdx >= 0) {
            tipText = "<html>Add an expense or gift for <b>"
                    + visibleYears.get(barIdx).year + "</b></html>";
            tipX = x + 14;
            tipY = y - 10;
            tooltipDimmed = false;
            repaint();
            return;
        }

        int chartW = getWidth() - ChartUtils.maxLabelWidth - 20;
        int barH = Math.max(20, getHeight() - ChartUtils.headerHeight - ChartUtils.minChartHeight);
        int years = visibleYears.size();

        // Outside the plot horizontally the tooltip is cleared.
        if (x < ChartUtils.maxLabelWidth || x > ChartUtils.maxLabelWidth + chartW) {
            tipText = null;
            repaint();
            return;
        }
        int idx = (int) ((double) (x - ChartUtils.maxLabelWidth) / chartW * years);
        if (idx < 0 || idx >= years) {
            tipText = null;
            repaint();
            return;
        }

        double axisMax = axisMax();

        { int eIdx = hitExpense(x, y);
          // Expense markers are checked before event markers and bars because they are drawn over
          // the bar area; dimming follows the year of the hit expense.
          if (eIdx != hoverExpenseIndex) { hoverExpenseIndex = eIdx; repaint(); }
          if (eIdx >= 0) {
              YearProjection ey = visibleYears.get(eIdx / 256);
              tipText = ChartPainter.expenseTooltip(eIdx, visibleYears, expensesByYear, showExpenseLabels);
              tipX = x + 14;
              tipY = y - 10;
              tooltipDimmed = isDimmed(ey);
              if (expenseEditor != null) setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
              repaint();
              return;
          }
        }

        int evHit = hitSegment(x, y);
        if (evHit != hoverSegmentIndex) { hoverSegmentIndex = evHit; repaint(); }
        if (evHit >= 0) {
            // The year index is taken as the event hit code divided by 2.
            YearProjection ey = visibleYears.get(evHit / 2);
            tipText = "<html>" + PropertyEventLogic.eventsHtml(ey, PropertyEventLogic.decodeEvent(evHit)) + "</html>";
            tipX = x + 14;
            tipY = y - 10;
            tooltipDimmed = isDimmed(ey);
            if (expenseEditor != null) setCursor(Cursor.getDefaultCursor());
            repaint();
            return;
        }

        // Cursor shows a hand over a selectable bar, otherwise the default.
        setCursor(isOverBar(x, y)
                ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                : Cursor.getDefaultCursor());

        // Above the header or below the axis there is no segment to describe.
        if (y < ChartUtils.headerHeight || y > ChartUtils.headerHeight + barH) {
            tipText = null;
            repaint();
            return;
        }

        YearProjection yr = visibleYears.get(idx);
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.UK);
        double[] amounts = amountsFor(yr);
        double totalY = 0;
        int hoveredSeries = -1;
        // Rebuilds the stack bottom-up as paintComponent does to find which segment contains y;
        // amounts at or under 0.5 and hidden series are skipped and add nothing to the running
        // total.
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] <= 0.5) continue;
            if (!isSeriesVisible(i)) continue;
            int segTopY = ChartUtils.headerHeight + barH
                    - (int) (barH * Math.min(totalY + amounts[i], axisMax) / axisMax);
            int segBottomY = ChartUtils.headerHeight + barH
                    - (int) (barH * Math.min(totalY, axisMax) / axisMax);
            if (y >= segTopY && y <= segBottomY) {
                hoveredSeries = i;
                break;
            }
            totalY += amounts[i];
        }

        tipText = buildTooltip(idx, hoveredSeries);
        tipX = x + 14;
        tipY = y - 10;
        // Years after the partner's death keep full opacity so their note stays readable.
        tooltipDimmed = isAfterPartnerDeath(yr) ? false : isDimmed(yr);
        repaint();
        segmentHit = true;
        if (onSegmentHover != null) onSegmentHover.accept(idx, hoveredSeries);
    }

    /**
     * Tooltip text for the year whose age matches, with no series highlighted; null when no such
     * year is shown.
     */
    @Override public String label(int age) {
        int idx = ChartLayer.indexOfYear(visibleYears, age);
        return idx < 0 ? null : buildTooltip(idx, -1);
    }
    @Override public String caption() { return title; }
    /**
     * True for years dimmed as earlier or later than the estimated death, except partner-view
     * years past the partner's death.
     */
    @Override public boolean highlightedAt(int age) {
        int idx = ChartLayer.indexOfYear(visibleYears, age);
        return idx >= 0 && !isAfterPartnerDeath(visibleYears.get(idx))
                && isDimmed(visibleYears.get(idx));
    }

    /**
     * Share as a rounded percent, or an empty string when the whole is at most 0.5. Example: 30000
     * of 200000 gives "· 15%"; 100 of 200000 rounds to 0 and gives the HTML-escaped "<1%".
     */
    static String formatShare(double part, double whole) {
        if (whole <= 0.5) return "";
        long pct = Math.round(100.0 * part / whole);
        String text = "· " + (pct < 1 ? "&lt;1%" : pct + "%");
        return " " + UiTheme.fontColored(text, UiTheme.getFontStyle());
    }

    /**
     * Builds the HTML tooltip: heading, total, an estimate note, one row per visible series, then
     * optional partner split and first-death sections.
     */
    private String buildTooltip(int yearIdx, int hoveredSeries) {
        YearProjection y = visibleYears.get(yearIdx);
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.UK);
        double[] amounts = amountsFor(y);
        StringBuilder sb = new StringBuilder();
        if (CellText.hideTooltipHeading()) {
            // Without a heading only the owner note remains; " — children inherit" becomes
            // "Children inherit".
            String note = ownerNote(y).replaceFirst("^\\s*—\\s*", "");
            if (!note.isEmpty()) sb.append(Character.toUpperCase(note.charAt(0))).append(note, 1, note.length()).append("<br/>");
        } else {
            String heading = "<b>" + ResultsTables.formatAgeLabel(y) + "</b>"
                    + (realTerms ? ", today's money" : "") + ownerNote(y);
            if (isAfterPartnerDeath(y)) {
                heading = UiTheme.fontColored(heading, UiTheme.getFontStyle());
            }
            sb.append(heading).append("<br/>");
        }

        // Past the partner's death the tooltip stops after the note, with no table.
        if (isAfterPartnerDeath(y)) {
            sb.append(UiTheme.fontColored(
                    "Post partner's plan end year, nothing for them to inherit",
                    UiTheme.getFontStyle())).append("<br/>");
            return "<html>" + sb + "</html>";
        }

        double totalY = 0;
        for (int i = 0; i < amounts.length; i++) {
            if (!isSeriesVisible(i)) continue;
            totalY += Math.max(0, amounts[i]);
        }
        String totalStr = "<b>£" + fmt.format(Math.round(totalY)) + "</b>";
        sb.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        sb.append(UiTheme.tableRow("Chargeable estate", totalStr));
        // Years at or after deathYear get a live-longer note; years caught by isBeforeDeath get a
        // pass-away-earlier note; the year before deathYear gets neither.
        if (y.year >= deathYear) {
            sb.append(UiTheme.spanRow("If you live longer than estimated"));
        } else if (isBeforeDeath(y)) {
            sb.append(UiTheme.spanRow("If you pass away earlier than estimated"));
        }
        sb.append(UiTheme.spanRow("<hr/>"));
        // Walks series in reverse so the top segment (tax) is listed first, matching the stack
        // from top to bottom.
        for (int i = 0; i < amounts.length; i++) {
            int idx = amounts.length - 1 - i;
            if (amounts[idx] <= 0.5) continue;
            if (!isSeriesVisible(idx)) continue;
            boolean isHovered = (idx == hoveredSeries);
            String label = UiTheme.prefixedLabel(seriesLabels[idx]);
            String value = "£" + fmt.format(Math.round(amounts[idx]));
            if (isHovered) {
                label = "<b>" + label + "</b>";
                value = "<b>" + value + "</b>";
            }
            label += formatShare(amounts[idx], totalY);
            sb.append(UiTheme.tableRow(label, value));
        }

        if (showPartnerView && partnerName != null
                && ownership != null) {
            // The breakdown is read as partner's net, others' net, partner's tax and others' tax;
            // the section appears only when others receive or pay something above 0.5.
            double[] split = SeriesSelector.breakdown(y, passingHomeToDescendants, spouseInheritsEstate,
                    partnerTaxFree, ownership);
            if (split[1] > 0.5 || split[3] > 0.5) {
                sb.append(UiTheme.spanRow("<hr/>"));
                double sBase = split[0] + split[1] + split[2] + split[3];
                String taxStatus = partnerTaxFree ? " (tax-free)" : " (after tax)";
                sb.append(UiTheme.tableRow("To " + partnerName + taxStatus + formatShare(split[0], sBase), "£" + fmt.format(Math.round(split[0]))));
                sb.append(UiTheme.tableRow("To others (after tax)" + formatShare(split[1], sBase), "£" + fmt.format(Math.round(split[1]))));
                if (split[2] > 0.5) sb.append(UiTheme.tableRow("Inheritance Tax Due (" + partnerName + "'s share)" + formatShare(split[2], sBase), "£" + fmt.format(Math.round(split[2]))));
                if (split[3] > 0.5) sb.append(UiTheme.tableRow("Inheritance Tax Due (others' share)" + formatShare(split[3], sBase), "£" + fmt.format(Math.round(split[3]))));
            }
        }

        // The supplier is read on each build so the first-death figures follow its latest value;
        // the section appears only in the first-death year.
        FirstDeath fd = firstDeath == null ? null : firstDeath.get();
        if (fd != null && y.year == fd.year && !isAfterPartnerDeath(y)) {
            sb.append(UiTheme.spanRow("<hr/>"));
            sb.append(UiTheme.spanRow("First death — " + ChartPainter.firstWord(fd.name) + "'s own estate"));
            boolean hasOthers = fd.toOthers > 0.5;
            // Shares of the first-death total are shown only when others inherit, since otherwise
            // everything goes to the user.
            double fBase = fd.toYou + fd.toOthers + fd.taxDue;
            sb.append(UiTheme.tableRow("To you (tax-free)" + (hasOthers ? formatShare(fd.toYou, fBase) : ""), "£" + fmt.format(Math.round(fd.toYou))));
            if (hasOthers) sb.append(UiTheme.tableRow("To others (after tax)" + formatShare(fd.toOthers, fBase), "£" + fmt.format(Math.round(fd.toOthers))));
            if (fd.taxDue > 0.5) sb.append(UiTheme.tableRow("Inheritance Tax Due" + (hasOthers ? formatShare(fd.taxDue, fBase) : ""), "£" + fmt.format(Math.round(fd.taxDue))));
        }
        sb.append("</table>");
        return "<html>" + sb + "</html>";
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Nothing is drawn without years; the zero-width guard below also skips drawing when the
        // axis maximum is not positive.
        if (visibleYears == null || visibleYears.isEmpty()) return;

        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int width = getWidth();
        int height = getHeight();
        int chartW = width - ChartUtils.maxLabelWidth - 20;
        int barH = Math.max(20, height - ChartUtils.headerHeight - ChartUtils.minChartHeight);
        int years = visibleYears.size();
        // Index 0 is the axis maximum and index 1 the gridline step, either from the y-axis lock
        // or computed.
        double[] axis = axisValues();
        double axisMax = axis[0];
        double axisStep = axis[1];
        if (axisMax <= 0) {
            g2.dispose();
            return;
        }

        double sublabelH = ChartUtils.shadeHeight;
        double barW = chartW / (double) years;

        DragLock.paintBars(this, g2, visibleYears, width, ChartUtils.maxLabelWidth, 20,
                ChartUtils.headerHeight, barH);
        // Shades the band below the header in two parts split at the upper age: from lower age to
        // upper age, and from upper age to the plot's right edge; a part whose percent is 100 is
        // not shaded.
        if (partnerRange != null) {
            int firstAge = visibleYears.get(0).age;
            // Indexes are clamped to 0..years because gap midpoints include the right edge after
            // the last bar.
            int startIdx = Math.max(0, Math.min(partnerRange.lowerAge - firstAge, years));
            int endIdx   = Math.max(0, Math.min(partnerRange.upperAge - firstAge, years));
            int sx1 = ChartUtils.gapMidpointX(ChartUtils.maxLabelWidth, barW, startIdx);
            int sx2 = ChartUtils.gapMidpointX(ChartUtils.maxLabelWidth, barW, endIdx);
            int right = ChartUtils.maxLabelWidth + chartW;
            if (sx2 > sx1 && partnerRange.lowerPercent != 100) {
                g2.setColor(ChartUtils.shadeColor(partnerRange.lowerPercent));
                g2.fillRect(sx1, ChartUtils.headerHeight, sx2 - sx1, (int) sublabelH);
            }
            if (right > sx2 && partnerRange.upperPercent != 100) {
                g2.setColor(ChartUtils.shadeColor(partnerRange.upperPercent));
                g2.fillRect(sx2, ChartUtils.headerHeight, right - sx2, (int) sublabelH);
            }
        }
        Color labelColor = UiTheme.footerColor;
        Color gridColor = UiTheme.borderColor;
        g2.setFont(Theme.font(Font.PLAIN, 11));
        FontMetrics fm = g2.getFontMetrics();
        // At least one gridline step; step 0 is the axis line, drawn heavier.
        int gridSteps = Math.max(1, (int) Math.round(axisMax / axisStep));
        boolean compactAxis = ChartUtils.isExactMillions(axisStep, 0, gridSteps);
        for (int i = 0; i <= gridSteps; i++) {
            double gv = axisStep * i;
            int gy = ChartUtils.headerHeight + barH - (int) (barH * gv / axisMax);
            g2.setColor(i == 0 ? labelColor : UiTheme.headerColor);
            g2.setStroke(i == 0 ? new BasicStroke(1.5f) : new BasicStroke(0.8f));
            g2.drawLine(ChartUtils.maxLabelWidth, gy, ChartUtils.maxLabelWidth + chartW, gy);
            String label = ChartUtils.formatMoney(gv, compactAxis);
            g2.setColor(gridColor);
            g2.setStroke(new BasicStroke(1f));
            g2.drawString(label, ChartUtils.maxLabelWidth - fm.stringWidth(label) - 6,
                    gy + fm.getAscent() / 2);
        }

        g2.setColor(labelColor);
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawLine(ChartUtils.maxLabelWidth, ChartUtils.headerHeight, ChartUtils.maxLabelWidth, ChartUtils.headerHeight + barH);

        // Bars fill 40 to 85 percent of their slot. Example: slot 20 px gives 1 - 0.1 = 0.9,
        // capped at 0.85, so w = 17 and the bar shifts right by 1; slot 3 px gives 0.33, raised to
        // 0.4, and w is then forced to 2.
        double barShrink = Math.min(0.85, Math.max(0.4, 1.0 - 2.0 / barW));

        Composite savedComposite = g2.getComposite();
        for (int i = 0; i < years; i++) {
            YearProjection y = visibleYears.get(i);
            // Years that isDimmed marks are drawn at 40 percent opacity; the saved composite
            // restores normal drawing afterwards.
            g2.setComposite(isDimmed(y)
                    ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f)
                    : savedComposite);

            int x = ChartUtils.maxLabelWidth + (int) (barW * i);
            int w = Math.max(2, (int) (barW * barShrink));
            x += (int) ((barW - w) / 2.0);

            double[] amounts = amountsFor(y);
            double cumulative = 0;
            for (int s = 0; s < amounts.length; s++) {
                double value = amounts[s];
                if (value <= 0) continue;
                if (!isSeriesVisible(s)) continue;
                // Segments stack upward from the axis, each capped at axisMax, so a locked axis
                // lower than the bar clips its top.
                int top = ChartUtils.headerHeight + barH
                        - (int) (barH * Math.min(cumulative + value, axisMax) / axisMax);
                int bot = ChartUtils.headerHeight + barH
                        - (int) (barH * Math.min(cumulative, axisMax) / axisMax);
                // Every positive visible value gets at least 1 px so tiny amounts stay visible.
                int h = Math.max(1, bot - top);
                g2.setColor(seriesColors[s]);
                g2.fillRect(x, top, w, h);
                cumulative += value;
            }
        }
        g2.setComposite(savedComposite);

        // Break marks show only when the y-axis is locked below the tallest visible bar.
        boolean yClipped = yAxisLock.isLocked() && peakTotal() > axisMax + 1e-6;
        yAxisLock.paintLockIcon(g2, ChartUtils.maxLabelWidth, ChartUtils.headerHeight, fm, yClipped);
        if (yClipped) yAxisLock.paintBreakMarks(g2, ChartUtils.maxLabelWidth,
                ChartUtils.maxLabelWidth + chartW, ChartUtils.headerHeight, true);

        g2.setColor(labelColor);
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawLine(ChartUtils.maxLabelWidth, ChartUtils.headerHeight + barH,
                ChartUtils.maxLabelWidth + chartW, ChartUtils.headerHeight + barH);

        // Whatever swapScale returns is passed back to setScale in the finally block, so that call
        // runs even if marker drawing throws.
        double scale = ChartPainter.swapScale(barScale());
        try {
            if (!expensesByYear.isEmpty()) {
                for (int i = 0; i < years; i++) {
                    YearProjection y = visibleYears.get(i);
                    if (!expensesByYear.containsKey(y.year)) continue;
                    int cx = ChartUtils.maxLabelWidth + (int) (barW * i + barW / 2.0);
                    g2.setComposite(isDimmed(y)
                            ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f)
                            : savedComposite);
                    // Expense markers use the same segmentTop positions as hitExpense, so hover
                    // and drawing line up.
                    ChartPainter.drawExpenseRow(g2, cx, i, expensesByYear.get(y.year),
                            (idx, n, amt) -> segmentTop(idx, n, axisMax, barH), hoverExpenseIndex);
                }
                g2.setComposite(savedComposite);
            }
            for (int i = 0; i < years; i++) {
                YearProjection y = visibleYears.get(i);
                List<PlanEventPanels.EventKind> events = PropertyEventLogic.eventsFor(y);
                if (events.isEmpty()) continue;
                int cx = ChartUtils.maxLabelWidth + (int) (barW * i + barW / 2.0);
                g2.setComposite(isDimmed(y)
                        ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f)
                        : savedComposite);
                for (int row = 0; row < events.size(); row++) {
                    // The hit code is compared with hoverSegmentIndex to draw the hovered event
                    // marker highlighted.
                    int code = PropertyEventLogic.encodeEvent(i, events.get(row));
                    PropertyEventLogic.drawEventMarker(g2, cx,
                            expenseRowTop(i, row, axisMax, barH),
                            hoverSegmentIndex == code, events.get(row));
                }
            }
            g2.setComposite(savedComposite);
        } finally {
            ChartPainter.setScale(scale);
        }

        g2.setFont(Theme.font(Font.PLAIN, 10));
        g2.setColor(gridColor);
        FontMetrics afm = g2.getFontMetrics();
        ChartPainter.paintSeries(g2, title, visibleYears::get, gridColor, false,
                i -> isDimmed(visibleYears.get(i)), ChartUtils.maxLabelWidth,
                ChartUtils.headerHeight, barH, barW, years, savedComposite,
                0.4f);
        DragLock.paintTriangles(this, g2, visibleYears, ChartUtils.maxLabelWidth, 20,
                width, ChartUtils.headerHeight, barH, false);
        // Stripe markers clamp to the last bar index, unlike the band, which may reach the right
        // edge.
        if (partnerRange != null) {
            int firstAge = visibleYears.get(0).age;
            int sLow = Math.max(0, Math.min(partnerRange.lowerAge - firstAge, years - 1));
            int sHi  = Math.max(0, Math.min(partnerRange.upperAge - firstAge, years - 1));
            int sxl = ChartUtils.gapMidpointX(ChartUtils.maxLabelWidth, barW, sLow);
            int sxh = ChartUtils.gapMidpointX(ChartUtils.maxLabelWidth, barW, sHi);
            PhaseSliderOverlay.paintStripes(g2, sxl, currentIndex, ChartUtils.headerHeight + barH - 2);
            PhaseSliderOverlay.paintStripes(g2, sxh, currentIndex, ChartUtils.headerHeight + barH - 2);
        }

        // Dots for the add-expense strip are drawn only when expenses can be edited.
        if (expenseEditor != null) { g2.setComposite(savedComposite); ChartPainter.drawDots(g2, ChartUtils.maxLabelWidth, barW, years, height, hoverYearIndex); }
        if (tipText != null)
            paintBubble(g2, tipText, tipX, tipY, width, height, tooltipDimmed);

        g2.dispose();
    }

    /**
     * Overlay painting: the pinned tooltip of the selected year, the shared crosshair, then the
     * hover bubble on top.
     */
    @Override
    public void paint(Graphics2D g) {
        if (selectedYearIndex >= 0 && visibleYears != null
                && selectedYearIndex < visibleYears.size())
            paintSelection(g);
        if (selection.hasValue()) {
            int barH = Math.max(20, getHeight()
                    - ChartUtils.headerHeight - ChartUtils.minChartHeight);
            ChartDragTracker.drawCrosshair(g,
                    selection.mapX(ChartUtils.maxLabelWidth, getWidth(), 20),
                    selection.mapY(ChartUtils.headerHeight, barH));
        }
        if (tipText != null)
            paintBubble(g, tipText, tipX, tipY, getWidth(), getHeight(), tooltipDimmed);
    }

    private void paintSelection(Graphics2D g) {
        // Centre of the selected bar, using the same slot width as paintComponent.
        double barW = (double) (getWidth() - ChartUtils.maxLabelWidth - 20)
                / visibleYears.size();
        int cx = ChartUtils.barCenterX(ChartUtils.maxLabelWidth, barW, selectedYearIndex);
        YearProjection y = visibleYears.get(selectedYearIndex);
        String text = buildTooltip(selectedYearIndex, selectedSegmentIndex);
        boolean dim = isAfterPartnerDeath(y) ? false : isDimmed(y);
        int px = cx + 14;
        int py = ChartUtils.headerHeight + 10;
        // While a crosshair position exists, the pinned bubble follows it instead of sitting at
        // the bar.
        if (selection.hasValue()) {
            int barH = Math.max(20, getHeight()
                    - ChartUtils.headerHeight - ChartUtils.minChartHeight);
            px = selection.mapX(ChartUtils.maxLabelWidth, getWidth(), 20)
                    + 14;
            py = selection.mapY(ChartUtils.headerHeight, barH) - 10;
        }
        paintBubble(g, text, px, py, getWidth(), getHeight(), dim);
    }

    private double axisMax() {
        return axisValues()[0];
    }

    double fittedPeak() { return fitToBars(peakTotal()); }

    /**
     * Grows the axis maximum year by year until each bar's visible total plus its expense and
     * event marker lanes fit in the bar height; returns the input unchanged when there are no
     * years or no height.
     */
    private double fitToBars(double maxV) {
        if (visibleYears == null || getHeight() <= 0) return maxV;
        int barH = Math.max(20, getHeight() - ChartUtils.headerHeight - ChartUtils.minChartHeight);
        double out = maxV;
        double scale = barScale();
        for (YearProjection y : visibleYears) {
            List<Expense> ex = expensesByYear.get(y.year);
            int lanes = (ex == null ? 0 : ex.size())
                    + PropertyEventLogic.eventsFor(y).size();
            out = ChartPainter.requiredWidth(out, visibleTotal(y), lanes, barH, scale);
        }
        return out;
    }

    /**
     * Null means the axis follows this chart's own tallest bar.
     */
    private Double fixedMax;

    /** The axis maximum: the fixed one, or the tallest visible bar. */
    double value() { return fixedMax != null ? fixedMax : peakTotal(); }

    void setValue(double v) { setFixedMaximum(v); }

    /** Runs when the axis maximum changes, to keep the matching chart of a comparison on the same scale. */
    Runnable syncRunnable;
    /** Hands this chart's axis maximum to the matching chart when no sync is set. */
    java.util.function.DoubleConsumer peerSetter;
    final ChartDisplay.Hooks hooks = new ChartDisplay.Hooks();

    /** After a change of data: back to the chart's own maximum, then in step with the linked chart. */
    private void relink() {
        fixedMax = null;
        if (syncRunnable != null) syncRunnable.run();
        else if (peerSetter != null) peerSetter.accept(value());
        if (hooks.valueListener != null) hooks.valueListener.accept(value());
    }

    void setFixedMaximum(Double value) {
        // Objects.equals handles null, so setting the same value, or null twice, causes no
        // repaint.
        if (Objects.equals(fixedMax, value)) return;
        fixedMax = value;
        repaint();
    }

    private double[] axisValues() {
        // A locked axis overrides both the fixed maximum and the data.
        double[] locked = yAxisLock.getValues();
        return locked != null ? locked : computeAxisValues();
    }

    private double[] computeAxisValues() {
        // The fixed maximum, when set, replaces the data peak but is still raised by fitToBars so
        // markers fit.
        double max = fixedMax != null ? fixedMax : peakTotal();
        return ChartUtils.niceAxisRange(fitToBars(max), 5);
    }

    /**
     * The lock can recompute the unlocked axis through computeAxisValues.
     */
    private final ChartUtil.YAxisLockControl yAxisLock = new ChartUtil.YAxisLockControl(
            this, () -> "iht", this::computeAxisValues, null);

    /**
     * Tallest visible stack across the shown years; 0 when every amount is zero or negative.
     */
    private double peakTotal() {
        double max = 0;
        for (YearProjection y : visibleYears) max = Math.max(max, visibleTotal(y));
        return max;
    }

    /**
     * Only visible series count, and negative amounts add nothing, matching how bars are stacked.
     */
    private double visibleTotal(YearProjection y) {
        double[] amounts = amountsFor(y);
        double total = 0;
        for (int i = 0; i < amounts.length; i++) if (isSeriesVisible(i)) total += Math.max(0, amounts[i]);
        return total;
    }
}
