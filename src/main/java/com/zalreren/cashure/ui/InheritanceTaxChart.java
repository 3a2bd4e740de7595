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

import javax.swing.SwingUtilities;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.YearProjection;

/**
 * Household Inheritance Tax chart: for each year, the two partners' combined chargeable estate,
 * stacked as net inherited and Inheritance Tax due, depending on each partner's assumed year of
 * death. The tooltip shows the estate total, the breakdown and, on the year of the first death,
 * how the first partner's own estate is split.
 */
class InheritanceTaxChart extends BubbleTooltip implements ChartDisplay, ChartLayer {

    /**
     * Segment colours: 0 = Net Inherited, 1 = Inheritance Tax Due.
     */
    private static final Color[] solidColors = {
            UiTheme.inheritanceColor,     // Net Inherited
            UiTheme.inheritanceTaxColor   // Inheritance Tax Due
    };
    /**
     * The same colours, faded, for every bar but the final one.
     */
    private static final Color[] fadedColors = {
            UiTheme.withAlpha(UiTheme.inheritanceColor, 100),
            UiTheme.withAlpha(UiTheme.inheritanceTaxColor, 100)
    };
    private static final String[] segmentLabels = {
            "Net Inherited", "Inheritance Tax Due"
    };
    /**
     * Yearly projections for each partner, index-aligned by year.
     */
    private List<YearProjection> firstYears;
    private List<YearProjection> secondYears;
    /**
     * Nominal counterparts of {@link #firstYears}, passed with it to
     * {@link SeriesSelector#pickYear}.
     */
    private List<YearProjection> firstNominal;
    /**
     * Nominal counterpart of {@link #secondYears}.
     */
    private List<YearProjection> secondNominal;
    /**
     * First partner's tax flags.
     */
    private final boolean firstPassingHomeToDescendants;
    private final boolean firstSpouseInheritsEstate;
    /**
     * Second partner's tax flags.
     */
    private final boolean secondPassingHomeToDescendants;
    private final boolean secondSpouseInheritsEstate;
    /**
     * Assumed year of death of each partner.
     */
    private int firstYear;
    private int secondYear;
    /**
     * The earlier and the later of the two assumed years of death.
     */
    private int earlierYear;
    private int laterYear;
    /**
     * True when the first partner's assumed year of death is not after the second's.
     */
    private boolean firstDiesFirst;

    /**
     * Which stacked segments are visible, indexed by segment number. Null shows every segment;
     * a segment beyond the array's length is hidden.
     */
    private boolean[] visibleSegments;

    /**
     * Opposite of {@link #firstDiesFirst}.
     */
    private boolean secondDiesFirst;

    /**
     * Marriage/civil-partnership toggle, set through {@link #setMarried}.
     */
    private boolean married;
    private boolean realTerms;
    /**
     * Expenses and gifts by year.
     */
    private final Map<Integer, List<Expense>> eventsByYear;
    /**
     * Opens the add/edit expense dialog on a year (null when not editable).
     */
    private final Grid.ExpenseAdder expenseEditor;
    /**
     * Add-expense slot under the cursor, or -1.
     */
    private int hoverYear = -1;
    /**
     * Expense marker under the cursor, encoded as {@code yearIndex * 256 + expenseIndex}, or -1.
     */
    private int hoverEvent = -1;
    /**
     * Property-event marker under the cursor, or -1.
     */
    private int hoverNominal = -1;
    /**
     * Bar and segment whose tooltip is drawn by {@link #paint(Graphics2D)}, or -1.
     */
    private int selectedYear = -1;
    private int selectedSegment = -1;

    /**
     * Told the hovered bar and segment; (-1, -1) when none is hovered.
     */
    BiConsumer<Integer, Integer> segmentListener;
    /**
     * Run after the shown data changes.
     */
    Runnable onChange;
    /**
     * Tracks the crosshair position.
     */
    final ChartDragTracker dragHandle = new ChartDragTracker();
    /**
     * Whether the spousal exemption applies between the two partners.
     */
    private final boolean spouseMode;
    private final String firstName;
    private final String secondName;
    private final OwnershipForm.OwnershipState taxOptions;

    void drag(double x, double y) {
        // Repaints only when the tracked position actually moved.
        if (dragHandle.updateIfChanged(x, y)) {
            ChartLayer.repaintOwner(this);
        }
    }

    private void updateDragBounds(int mouseX, int mouseY) {
        // Without a listener there is no one to tell, so the bounds are not computed.
        if (dragHandle.listener == null) {
            return;
        }
        // The plot height is kept at 20 px or more so the scaling divisions stay positive on a
        // very short component. The same formula is repeated in every layout method here.
        int chartHeight = Math.max(20, getHeight() - ChartUtils.headerHeight - bottomMargin);
        dragHandle.notifyDrag(mouseX, mouseY, ChartUtils.maxLabelWidth, getWidth(), 20, ChartUtils.headerHeight, chartHeight);
    }

    /**
     * Sets the bar and segment whose tooltip stays shown; -1 for none.
     */
    void select(int year, int segment) {
        // Selecting the same bar and segment again does not repaint.
        if (year == selectedYear && segment == selectedSegment) {
            return;
        }
        selectedYear = year;
        selectedSegment = segment;
        ChartLayer.repaintOwner(this);
    }

    private boolean tooltipFlipped = false;
    private final int bottomMargin = ChartUtils.minChartHeight + ChartUtils.tickLabelHeight;

    InheritanceTaxChart(String firstName,
                        List<YearProjection> firstTrajectory, boolean firstPassingHomeToDescendants, boolean firstSpouseInheritsEstate,
                        String secondName,
                        List<YearProjection> secondTrajectory, boolean secondPassingHomeToDescendants, boolean secondSpouseInheritsEstate,
                        int firstAssumedYear, int secondAssumedYear,
                        List<YearProjection> firstNominalProjection, List<YearProjection> secondNominalProjection,
                        Map<Integer, List<Expense>> eventsByYear, Grid.ExpenseAdder expenseEditor,
                        boolean spouseMode, OwnershipForm.OwnershipState taxOptions) {
        this.firstName = firstName;
        this.firstYears = firstTrajectory;
        this.firstPassingHomeToDescendants = firstPassingHomeToDescendants;
        this.firstSpouseInheritsEstate = firstSpouseInheritsEstate;
        this.secondName = secondName;
        this.secondYears = secondTrajectory;
        this.secondPassingHomeToDescendants = secondPassingHomeToDescendants;
        this.secondSpouseInheritsEstate = secondSpouseInheritsEstate;
        this.firstNominal = firstNominalProjection;
        this.secondNominal = secondNominalProjection;
        this.firstYear = firstAssumedYear;
        this.secondYear = secondAssumedYear;
        this.earlierYear = Math.min(firstAssumedYear, secondAssumedYear);
        this.laterYear = Math.max(firstAssumedYear, secondAssumedYear);
        this.firstDiesFirst = firstAssumedYear <= secondAssumedYear;
        this.secondDiesFirst = !this.firstDiesFirst;
        // A null map becomes an empty one so that lookups and isEmpty need no null checks.
        this.eventsByYear = eventsByYear != null ? eventsByYear : Collections.emptyMap();
        this.expenseEditor = expenseEditor;
        this.spouseMode = spouseMode;
        this.taxOptions = taxOptions;
        this.setBackground(UiTheme.surfaceColor);
        DragLock.register(this);
        this.addMouseMotionListener(new MouseMotionAdapter() {
            // Order: hover state first, then the hide timer, then the crosshair report.
            public void mouseMoved(MouseEvent e) {
                onHover(e.getX(), e.getY());
                scheduleHide();
                updateDragBounds(e.getX(), e.getY());
            }
        });
        this.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                // Leaving clears every hover state, stops the hide timer, clears the listener's
                // highlight and drops the crosshair.
                tipText = null;
                hoverYear = -1;
                hoverEvent = -1;
                hoverNominal = -1;
                if (hideTimer != null) hideTimer.stop();
                if (segmentListener != null) {
                    segmentListener.accept(-1, -1);
                }
                dragHandle.reset();
                repaint();
            }

            public void mouseClicked(MouseEvent e) {
                int year = hitYear(e.getX(), e.getY());
                if (year >= 0) {
                    // hitYear returns -1 whenever expenseEditor is null, so this call is only
                    // reached with an editor present.
                    expenseEditor.addExpenseForYear(InheritanceTaxChart.this, firstYears.get(year).year, true);
                } else {
                    if (expenseEditor != null) {
                        int clickedEvent = hitEvent(e.getX(), e.getY());
                        if (clickedEvent >= 0) {
                            // The code is yearIndex * 256 + expenseIndex. For example, 770 decodes
                            // to bar 3 (770 / 256) and expense 2 (770 % 256).
                            YearProjection eventYp = firstYears.get(clickedEvent / 256);
                            // The clicked expense index is handed over before the editor opens, so
                            // the dialog opens on that expense and not on a new one.
                            ChartPainter.setCategoryCount(eventsByYear.get(eventYp.year), clickedEvent % 256);
                            expenseEditor.addExpenseForYear(InheritanceTaxChart.this, eventYp.year, false);
                            return;
                        }
                    }
                    // Bar selection is only tried when the click hit neither an add slot nor an
                    // expense marker, and only for the left button.
                    if (SwingUtilities.isLeftMouseButton(e) && firstYears != null && !firstYears.isEmpty()) {
                        int chartHeight = Math.max(20, getHeight() - ChartUtils.headerHeight - bottomMargin);
                        int barIndex = DragLock.hitTestBar(e.getX(), e.getY(), getWidth(), ChartUtils.maxLabelWidth, 20, ChartUtils.headerHeight, chartHeight, firstYears.size());
                        if (barIndex >= 0) {
                            DragLock.selectYearAndFocus(InheritanceTaxChart.this, firstYears.get(barIndex).year, firstYears.get(barIndex).nominalRow != null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public String caption() {
        return firstName + " & " + secondName;
    }

    @Override
    public String label(int year) {
        int yi = ChartLayer.indexOfYear(firstYears, year);
        // A year that has no bar gives no tooltip.
        return yi < 0 ? null : buildTooltip(yi, -1);
    }

    @Override
    public boolean highlightedAt(int year) {
        int yi = ChartLayer.indexOfYear(firstYears, year);
        // A year that has no bar is not faded.
        return yi >= 0 && !isFinalYear(yi);
    }

    @Override
    public int getMinValue() {
        return ChartUtils.maxLabelWidth;
    }

    @Override
    public int getMaxValue() {
        // The 20 px right margin is also written out as a literal in every layout and hit-test
        // calculation, so it has to change everywhere at once.
        return 20;
    }

    @Override
    public int getStep() {
        return bottomMargin;
    }

    public int topInset() {
        return ChartUtils.headerHeight;
    }

    @Override
    public void onIndexChange(int idx) {
        if (idx != markerIndex) {
            markerIndex = idx;
            repaint();
        }
    }

    private int markerIndex = 0;
    private ChartSeries overlay;

    @Override
    public void setSource(AgeRateSchedule schedule) { /* no yield series here */ }

    @Override
    public void onOverlay(ChartSeries s) {
        // The overlay is kept only at medium density, otherwise it is dropped.
        overlay = ChartDisplay.isMediumDensity() ? s : null;
    }

    /**
     * @return the index of the add-expense slot under the cursor, or -1
     */
    private int hitYear(int mx, int my) {
        if (this.expenseEditor == null || firstYears == null || firstYears.isEmpty()) {
            return -1;
        }
        // The index is found from the add-expense slots under the bars, not from the bars
        // themselves.
        return ChartPainter.hitTestBar(mx, my, ChartUtils.maxLabelWidth, 20, getWidth(), getHeight(), firstYears.size());
    }

    private int yFor(int i, double scaledMax, int chartHeight) {
        double[] segments = segmentValues(i);
        double visibleTotal = 0;
        for (int s = 0; s < segments.length; s++) {
            if (isSegmentVisible(s)) visibleTotal += Math.max(0, segments[s]);
        }
        // The visible total is clamped to scaledMax, so under a locked axis a taller bar stops at
        // the chart top. For example, with chartHeight 200, scaledMax 1000 and a total of 250, the
        // bar rises 50 px to headerHeight + 150.
        double v = Math.min(visibleTotal, scaledMax);
        return ChartUtils.headerHeight + chartHeight - (int) (chartHeight * v / scaledMax);
    }

    /**
     * Width of one year's slot, scaled by ChartPainter; 1 when there are no bars.
     */
    private double slotWidth() {
        int n = firstYears == null ? 0 : firstYears.size();
        return n == 0 ? 1 : ChartPainter.scaleFactor(
                (double) (getWidth() - ChartUtils.maxLabelWidth - 20) / n, true);
    }

    /**
     * Gap between a bar's top and its first marker.
     */
    private int barGap() {
        return ChartPainter.scaledSizeLarge(slotWidth());
    }

    /**
     * Height of one stacked row of markers.
     */
    private int eventGap() {
        return DebtLoanIcons.toPixels(slotWidth());
    }

    /**
     * Expense marker under the cursor.
     * Returns {@code year * 256 + expenseIndex}, or -1.
     */
    private int hitEvent(int mx, int my) {
        if (firstYears == null || firstYears.isEmpty())
            return -1;
        int chartWidth = getWidth() - ChartUtils.maxLabelWidth - 20;
        int chartHeight = Math.max(20, getHeight() - ChartUtils.headerHeight - bottomMargin);
        return ChartPainter.hitTestExpense(mx, my, ChartUtils.maxLabelWidth, chartWidth,
                firstYears, eventsByYear,
                (i, idx, expense) -> eventY(i, idx, maxTotal(), chartHeight),
                slotWidth());
    }

    private int eventY(int yearIdx, int idx, double m, int h) {
        // Just above the bar top, below the header.
        int top = Math.max(ChartUtils.headerHeight + 8, yFor(yearIdx, m, h) - barGap());
        // Stacks upward one row per item.
        return Math.max(8, top - eventGap() * idx);
    }

    private String eventsText(int idx) {
        String own = firstYears.get(idx).propertyEvents;
        String other = (secondYears != null && idx < secondYears.size())
                ? secondYears.get(idx).propertyEvents : "";
        return YearProjection.mergeRecords(own == null ? "" : own, other == null ? "" : other);
    }

    private int eventYFor(int yearIdx, int idx, double m, int h) {
        List<Expense> costs = eventsByYear.get(firstYears.get(yearIdx).year);
        int spent = costs == null ? 0 : costs.size();
        // Property-event markers stack above the expense markers. Their row index is offset by
        // that year's expense count, so with 2 expenses the first event sits in row 2.
        return eventY(yearIdx, spent + idx, m, h);
    }

    /**
     * Property-event marker under the cursor, as encoded by
     * {@link PropertyEventLogic#encodeEvent}, or -1.
     */
    private int hitNominal(int mx, int my) {
        if (firstYears == null || firstYears.isEmpty()) {
            return -1;
        }
        int chartWidth = getWidth() - ChartUtils.maxLabelWidth - 20;
        int chartHeight = Math.max(20, getHeight() - ChartUtils.headerHeight - bottomMargin);
        int n = firstYears.size();
        if (chartWidth <= 0) {
            return -1;
        }
        // The bar index is the cursor's fraction of the plot width times n. For example, 250 px
        // into a 500 px plot with 10 bars gives bar 5.
        int i = (int) ((double) (mx - ChartUtils.maxLabelWidth) / chartWidth * n);
        if (i >= 0 && i < n) {
            // slotX is the centre of bar i, where the markers are drawn.
            int slotX = ChartUtils.maxLabelWidth + (int) (((double) chartWidth / n) * i + (double) chartWidth / n / 2.0);
            List<PlanEventPanels.EventKind> kinds = PropertyEventLogic.parseEvents(eventsText(i));
            for (int idx = 0; idx < kinds.size(); idx++) {
                if (PropertyEventLogic.isWithin(mx, my, slotX, eventYFor(i, idx, this.maxTotal(), chartHeight), slotWidth()))
                    return PropertyEventLogic.encodeEvent(i, kinds.get(idx));
            }
            return -1;
        }
        return -1;
    }

    /**
     * Sets which segments are shown; hidden segments don't contribute to the bars or the y-axis.
     */
    void setVisibleSegments(boolean[] visible) {
        // The axis depends on which segments are visible, so listeners and the shared refresh are
        // told as well as the chart repainting.
        this.visibleSegments = visible;
        repaint();
        if (onChange != null) onChange.run();
        relink();
        DragLock.scheduleRefresh();
    }

    /**
     * A null toggle array shows every segment; otherwise a segment shows only if its flag is set.
     */
    private boolean isSegmentVisible(int i) {
        return visibleSegments == null || (i < visibleSegments.length && visibleSegments[i]);
    }

    void setMarried(boolean value) {
        this.married = value;
        repaint();
    }

    /** The rows are converted by the caller; this only marks the tooltip as in today's money. */
    void setRealTerms(boolean realTerms) {
        this.realTerms = realTerms;
    }

    int plotLeft() { return ChartUtils.maxLabelWidth; }
    int plotRight() { return getWidth() - 20; }
    int plotTop() { return ChartUtils.headerHeight; }
    int plotHeight() { return Math.max(20, getHeight() - ChartUtils.headerHeight - bottomMargin); }

    /**
     * Replaces both partners' projections and repaints.
     */
    void setSchedules(List<YearProjection> first, List<YearProjection> second,
                  List<YearProjection> firstNominal, List<YearProjection> secondNominal) {
        this.firstYears = first;
        this.secondYears = second;
        this.firstNominal = firstNominal;
        this.secondNominal = secondNominal;
        repaint();
        // The assumed death years are kept as they are, and only the projections are replaced.
        if (onChange != null) onChange.run();
        relink();
    }

    /**
     * Updates the assumed years of death, recomputes which comes first, and repaints.
     */
    void setAges(int first, int second) {
        this.firstYear = first;
        this.secondYear = second;
        // As in the constructor, a tie counts as the first partner dying first.
        this.firstDiesFirst = first <= second;
        this.secondDiesFirst = !this.firstDiesFirst;
        this.earlierYear = Math.min(first, second);
        this.laterYear = Math.max(first, second);
        repaint();
    }

    /**
     * True if year {@code yi} is before the first death (both partners alive).
     */
    private boolean isBeforeEarlierYear(int yi) {
        return firstYears.get(yi).year < earlierYear;
    }

    /**
     * Suffix shown after the year in the tooltip heading.
     */
    private static String childrenNote(int yi) {
        return " — children inherit";
    }

    /**
     * True if year {@code yi} is at or after the later death.
     */
    private boolean isAfterLaterYear(int yi) {
        return firstYears.get(yi).year >= laterYear;
    }

    /**
     * True for the year just before the later death; every other bar is drawn faded.
     */
    private boolean isFinalYear(int yi) {
        // The only solid bar is the year before laterYear. When both assumed years are equal, that
        // year falls before earlierYear, so the solid bar sits in the both-alive band.
        return firstYears.get(yi).year == laterYear - 1;
    }

    /**
     * First name of the partner who dies first.
     */
    private String firstDeathName() {
        String full = secondDiesFirst ? secondName : firstName;
        return ChartPainter.firstWord(full);
    }

    /**
     * First name of the surviving partner.
     */
    private String survivorName() {
        String full = secondDiesFirst ? firstName : secondName;
        return ChartPainter.firstWord(full);
    }

    /**
     * Split of the first-dying partner's own estate:
     * {to the survivor, to others, Inheritance Tax due}.
     */
    private double[] computeDeathEstate() {
        // On a tie the first partner is taken as dying first, as in firstDeathName and
        // survivorName.
        boolean pickFirst = !secondDiesFirst;
        return SeriesSelector.summarize(
                pickFirst ? firstYears : secondYears,
                pickFirst ? firstYear : secondYear,
                pickFirst ? firstPassingHomeToDescendants : secondPassingHomeToDescendants,
                pickFirst ? firstSpouseInheritsEstate : secondSpouseInheritsEstate,
                this.spouseMode, this.taxOptions);
    }

    /**
     * Returns {net inherited, Inheritance Tax due} for bar {@code i}, summed over both partners.
     */
    private double[] segmentValues(int i) {
        // Years split into three bands: before earlierYear, from earlierYear up to laterYear - 1,
        // and laterYear onward. Only the first band sums both partners as living, with no dead
        // flag.
        if (isBeforeEarlierYear(i)) {
            // Both partners alive: sum each partner's own split.
            double[] t1 = SeriesSelector.estateAndTax(firstYears.get(i), firstPassingHomeToDescendants, firstSpouseInheritsEstate, false);
            // secondYears is read with the same bar index as firstYears and no length check, so it
            // must be at least as long as firstYears.
            double[] t2 = SeriesSelector.estateAndTax(secondYears.get(i), secondPassingHomeToDescendants, secondSpouseInheritsEstate, false);
            return new double[]{t1[0] + t2[0], t1[1] + t2[1]};
        }
        // At least one death reached: pick each partner's projection and whether they have died.
        YearProjection firstYp = SeriesSelector.pickYear(firstYears, firstNominal, firstYear,
                secondDiesFirst, i);
        YearProjection secondYp = SeriesSelector.pickYear(secondYears, secondNominal, secondYear,
                firstDiesFirst, i);
        // At most one partner is ever flagged dead on a bar: firstIsDead needs the first partner
        // to die first or in the same year, and secondIsDead needs the second to die strictly
        // first. So on a tie only the first partner's estate is treated as passed on.
        boolean firstIsDead = !secondDiesFirst && firstYears.get(i).year >= firstYear;
        boolean secondIsDead = !firstDiesFirst && secondYears.get(i).year >= secondYear;
        double[] t1 = SeriesSelector.estateAndTax(firstYp, firstPassingHomeToDescendants, firstSpouseInheritsEstate, firstIsDead);
        double[] t2 = SeriesSelector.estateAndTax(secondYp, secondPassingHomeToDescendants, secondSpouseInheritsEstate, secondIsDead);
        return new double[]{t1[0] + t2[0], t1[1] + t2[1]};
    }

    /**
     * segmentClicked is cleared first and set only when updateHover reports a segment. Any other
     * outcome tells the listener (-1, -1).
     */
    private void onHover(int mx, int my) {
        segmentClicked = false;
        updateHover(mx, my);
        // Clear the listener's highlight when no segment is hovered.
        if (!segmentClicked && segmentListener != null) {
            segmentListener.accept(-1, -1);
        }
    }

    /**
     * Checks run in a fixed priority: add slot, expense marker, property-event marker, owner
     * label, then stacked segment. Each hit returns early so a lower-priority tooltip cannot
     * replace it.
     */
    private void updateHover(int mx, int my) {
        if (firstYears.isEmpty()) return;

        int hovered = hitYear(mx, my);
        if (hovered != this.hoverYear) {
            this.hoverYear = hovered;
            repaint();
        }
        if (hovered >= 0) {
            this.tipText = "<html>Add an expense or gift for <b>" + this.firstYears.get(hovered).year + "</b></html>";
            // tipX and tipY hold the bubble's anchor, 14 px right of and 10 px above the
            // cursor. paintBubble reads them in both paint paths.
            this.tipX = mx + 14;
            this.tipY = my - 10;
            this.tooltipFlipped = false;
            repaint();
            return;
        }

        int chartWidth = getWidth() - ChartUtils.maxLabelWidth - 20;
        int chartHeight = Math.max(20, getHeight() - ChartUtils.headerHeight - bottomMargin);
        int n = this.firstYears.size();

        if (mx >= ChartUtils.maxLabelWidth && mx <= ChartUtils.maxLabelWidth + chartWidth) {
            int barIdx = (int) ((double) (mx - ChartUtils.maxLabelWidth) / chartWidth * n);
            if (barIdx < 0 || barIdx >= n) {
                this.tipText = null;
                repaint();
                return;
            }
            double m = this.maxTotal();
            int eventHit = hitEvent(mx, my);
            if (eventHit != this.hoverEvent) {
                this.hoverEvent = eventHit;
                repaint();
            }
            if (eventHit >= 0) {
                this.tipText = ChartPainter.expenseTooltip(eventHit, this.firstYears,
                        this.eventsByYear, this.married);
                this.tipX = mx + 14;
                this.tipY = my - 10;
                // Bubbles on faded bars are drawn flipped. Only the final bar's bubble keeps the
                // default side.
                this.tooltipFlipped = !this.isFinalYear(eventHit / 256);
                if (this.expenseEditor != null) {
                    this.setCursor(Cursor.getPredefinedCursor(12));
                }
                repaint();
                return;
            }
            int hitNominal = this.hitNominal(mx, my);
            if (hitNominal != this.hoverNominal) {
                this.hoverNominal = hitNominal;
                repaint();
            }
            if (hitNominal >= 0) {
                // The bar index is taken as the marker code divided by 2, so this must stay in
                // step with encodeEvent.
                this.tipText = "<html>" + PropertyEventLogic.tooltipHtml(this.eventsText(hitNominal / 2),
                        this.firstYears.get(hitNominal / 2).year,
                        PropertyEventLogic.decodeEvent(hitNominal)) + "</html>";
                this.tipX = mx + 14;
                this.tipY = my - 10;
                this.tooltipFlipped = !this.isFinalYear(hitNominal / 2);
                if (this.expenseEditor != null) {
                    this.setCursor(Cursor.getDefaultCursor());
                }
                repaint();
                return;
            }
            if (this.expenseEditor != null) {
                this.setCursor(Cursor.getDefaultCursor());
            }
            NamedFlag ownerHit = ChartPainter.hitTestOwnerPair(mx, my, firstName, secondName,
                    firstYears, t -> firstYears.get(t), t -> secondYears.get(t),
                    ChartUtils.maxLabelWidth, ChartUtils.headerHeight, chartHeight,
                    (double) chartWidth / n, n, this, married, laterYear,
                    t -> !isFinalYear(t));
            if (ownerHit != null) {
                this.tipText = ownerHit.name;
                this.tipX = mx + 14;
                this.tipY = my - 10;
                this.tooltipFlipped = ownerHit.enabled;
                repaint();
                return;
            }
            // Hover over a stacked segment of this bar.
            if (my >= ChartUtils.headerHeight && my <= ChartUtils.headerHeight + chartHeight) {
                NumberFormat nf = NumberFormat.getIntegerInstance(Locale.UK);

                // Walk stack; first segment containing y wins.
                double[] segments = segmentValues(barIdx);
                double segCum = 0;
                int hitSeg = -1;
                for (int s = 0; s < segments.length; s++) {
                    // Empty and hidden segments don't contribute to stacking or hit-test.
                    if (segments[s] <= 0.5) continue;
                    if (!isSegmentVisible(s)) continue;

                    // Both ends are clamped to m, so a segment past a locked axis maxes out at the
                    // chart top. Segments at or below 0.5 round to £0 and are skipped, and they do
                    // not advance segCum.
                    int segYEnd = ChartUtils.headerHeight + chartHeight - (int) (chartHeight * Math.min(segCum + segments[s], m) / m);
                    int segYStart = ChartUtils.headerHeight + chartHeight - (int) (chartHeight * Math.min(segCum, m) / m);
                    if (my >= segYEnd && my <= segYStart) {
                        hitSeg = s;
                        break;
                    }
                    segCum += segments[s];
                }
                this.tipText = this.buildTooltip(barIdx, hitSeg);
                this.tipX = mx + 14;
                this.tipY = my - 10;
                this.tooltipFlipped = !this.isFinalYear(barIdx);
                repaint();

                this.segmentClicked = true;
                if (segmentListener != null) {
                    segmentListener.accept(barIdx, hitSeg);
                }
                return;
            }
            this.tipText = null;
            repaint();
            return;
        }
        this.tipText = null;
        repaint();
    }

    // Set when updateHover has reported a hovered segment to the listener.
    private boolean segmentClicked;

    /**
     * Builds the tooltip: estate total, segment breakdown and, on the year of the first death,
     * the first-dying partner's own estate split.
     */
    private String buildTooltip(int barIdx, int hoveredSeg) {
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.UK);
        double[] segments = segmentValues(barIdx);
        StringBuilder html = new StringBuilder();

        html.append("<b>").append(firstYears.get(barIdx).year).append("</b>")
                .append(realTerms ? ", today's money" : "").append(childrenNote(barIdx)).append("<br/>");

        // Shares are taken against the visible, non-negative total. Hiding a segment therefore
        // changes the other segments' percentages.
        double estateTotal = 0.0;
        for (int s = 0; s < segments.length; s++) {
            if (!isSegmentVisible(s)) continue;
            estateTotal += Math.max(0, segments[s]);
        }
        String stackedTotal = "<b>£" + nf.format(Math.round(estateTotal)) + "</b>";
        html.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");

        // Section 1: estate total, with a note on which death scenario the year is in.
        html.append(UiTheme.tableRow("Combined chargeable estate", stackedTotal));
        // The note matches the band: before the first death, after the later death, or between the
        // deaths. The final bar between the deaths gets no note.
        if (isBeforeEarlierYear(barIdx)) {
            html.append(UiTheme.spanRow("If both of you pass earlier than estimated"));
        } else if (isAfterLaterYear(barIdx)) {
            html.append(UiTheme.spanRow("If " + survivorName() + " lives longer than estimated"));
        } else if (!isFinalYear(barIdx)) {
            html.append(UiTheme.spanRow("If " + firstDeathName() + " lives longer than estimated"));
        }
        html.append(UiTheme.spanRow("<hr/>"));

        // Section 2: segment breakdown, top segment first.
        for (int s = 0; s < segments.length; s++) {
            // Walks from the last segment to the first, so rows list in the same top-down order as
            // the stack.
            int si = segments.length - 1 - s;
            if (segments[si] <= 0.5) continue;
            if (!isSegmentVisible(si)) continue;

            boolean hovered = si == hoveredSeg;
            String segLabel = UiTheme.prefixedLabel(segmentLabels[si]);
            String segStr = "£" + nf.format(Math.round(segments[si]));
            if (hovered) {
                segLabel = "<b>" + segLabel + "</b>";
                segStr = "<b>" + segStr + "</b>";
            }

            html.append(UiTheme.tableRow(
                    segLabel + InheritanceChart.formatShare(segments[si], estateTotal),
                    segStr));
        }

        // Section 3: on the year of the first death, how the first-dying partner's own estate splits.
        if (firstYears.get(barIdx).year == earlierYear) {
            double[] death = computeDeathEstate();
            html.append(UiTheme.spanRow("<hr/>"));
            html.append(UiTheme.spanRow(
                    "First death — " + firstDeathName() + "'s own estate"));
            String toRow = "To " + survivorName()
                    + (spouseMode ? " (tax-free)" : " (after tax)");
            String toStr = "£" + nf.format(Math.round(death[0]));
            // Shares are only shown when part of the estate goes to others.
            boolean pctAgainstTotal = death[1] > 0.5;
            double planTotal = death[0] + death[1] + death[2];
            html.append(UiTheme.tableRow(toRow + (pctAgainstTotal
                            ? InheritanceChart.formatShare(death[0], planTotal) : ""),
                    toStr));
            if (death[1] > 0.5) {
                html.append(UiTheme.tableRow("To others (after tax)" + InheritanceChart.formatShare(death[1], planTotal), "£" + nf.format(Math.round(death[1]))));
            }
            if (death[2] > 0.5) {
                html.append(UiTheme.tableRow("Inheritance Tax Due" + (pctAgainstTotal ? InheritanceChart.formatShare(death[2], planTotal) : ""), "£" + nf.format(Math.round(death[2]))));
            }
        }

        html.append("</table>");
        return "<html>" + html + "</html>";
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (firstYears.isEmpty()) return;
        Graphics2D ownerHit = (Graphics2D) g.create();
        ownerHit.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ownerHit.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int chartTop = ChartUtils.headerHeight;
        int outerWidth = getWidth();
        int outerHeight = getHeight();
        int chartWidth = outerWidth - ChartUtils.maxLabelWidth - 20;
        int chartHeight = Math.max(20, outerHeight - ChartUtils.headerHeight - bottomMargin);
        int n = firstYears.size();
        // The locked range, when one is held, replaces the computed one. Bars, ticks, markers and
        // hit-tests all scale by this same maximum.
        double[] axisRange = this.getScale();
        double axisScale = axisRange[0];
        double m = axisScale;  // scaled — axis, bars, labels and hit-testing share it
        double tickIncrement = axisRange[1];
        // A zero axis means no visible bar has any value. The add-expense dots are still drawn so
        // expenses can be added from the empty chart.
        if (m <= 0) {
            ownerHit.setFont(Theme.font(0, 13));
            ownerHit.setColor(UiTheme.borderColor);
            String msg = this.spouseMode
                    ? "No Inheritance Tax is due while both are still alive — everything passes to " + this.survivorName() + " tax-free."
                    : "No Inheritance Tax is due while both are still alive — but not married/in a civil partnership, so the spousal exemption won't apply when the first one passes.";
            String hint = "Drag a coloured line below to set an assumed year of death and see the real figure.";
            FontMetrics fm = ownerHit.getFontMetrics();
            // The text is centred, but never starts left of the label column.
            ownerHit.drawString(msg, Math.max(ChartUtils.maxLabelWidth, (outerWidth - fm.stringWidth(msg)) / 2), outerHeight / 2 - 8);
            ownerHit.drawString(hint, Math.max(ChartUtils.maxLabelWidth, (outerWidth - fm.stringWidth(hint)) / 2), outerHeight / 2 + 12);
            if (this.expenseEditor != null) {
                ChartPainter.drawDots(ownerHit, ChartUtils.maxLabelWidth, (double) chartWidth / n, n, outerHeight, hoverYear);
            }
            ownerHit.dispose();
            return;
        }
        double barWidth = (double) chartWidth / n;

        DragLock.paintBars(this, ownerHit, firstYears, outerWidth, ChartUtils.maxLabelWidth, 20, ChartUtils.headerHeight, chartHeight);

        if (overlay != null) ChartPainter.paintPercentBars(ownerHit, overlay, ChartUtils.maxLabelWidth, chartTop, barWidth, n);

        Color dimText = UiTheme.footerColor;
        Color axisColor = UiTheme.borderColor;
        Font labelFont = Theme.font(0, 11);
        ownerHit.setFont(labelFont);
        FontMetrics gridFm = ownerHit.getFontMetrics();
        // For example, an axis of 500000 with ticks of 100000 gives 5 steps and 6 grid lines. At
        // least one step is always drawn.
        int ticks = Math.max(1, (int) Math.round(axisScale / tickIncrement));
        boolean millions = ChartUtils.isExactMillions(tickIncrement, 0, ticks);
        for (int k = 0; k <= ticks; k++) {
            double val = tickIncrement * k;
            int y = chartTop + chartHeight - (int) (chartHeight * val / m);
            ownerHit.setColor(k == 0 ? dimText : UiTheme.headerColor);
            ownerHit.setStroke(k == 0 ? new BasicStroke(1.5f) : new BasicStroke(0.8f));
            ownerHit.drawLine(ChartUtils.maxLabelWidth, y, ChartUtils.maxLabelWidth + chartWidth, y);
            String label = ChartUtils.formatMoney(val, millions);
            ownerHit.setColor(axisColor);
            ownerHit.setStroke(new BasicStroke(1f));
            ownerHit.drawString(label, ChartUtils.maxLabelWidth - gridFm.stringWidth(label) - 6, y + gridFm.getAscent() / 2);
        }
        ownerHit.setColor(dimText);
        ownerHit.setStroke(new BasicStroke(1.5f));
        ownerHit.drawLine(ChartUtils.maxLabelWidth, chartTop, ChartUtils.maxLabelWidth, chartTop + chartHeight);

        // The bar fill is 1 - 2/barWidth of its slot, kept within 0.4 to 0.85. For example,
        // barWidth 20 gives 0.9, clamped to 0.85, so w is 17. barWidth 4 gives 0.5, so w is 2.
        double fraction = Math.min(0.85, Math.max(0.4, 1.0 - 2.0 / barWidth));
        for (int barIdx = 0; barIdx < n; barIdx++) {
            int x0 = ChartUtils.maxLabelWidth + (int) (barIdx * barWidth);
            int w = Math.max(2, (int) (fraction * barWidth));
            int x = x0 + (int) ((barWidth - w) / 2.0);

            double[] segments = segmentValues(barIdx);
            // Fade all but the final bar.
            Color[] colors = isFinalYear(barIdx) ? solidColors : fadedColors;

            double coverageCum = 0;
            for (int si = 0; si < segments.length; si++) {
                double segValue = segments[si];
                if (segValue <= 0) continue;
                if (!isSegmentVisible(si)) continue;

                int yBot = chartTop + chartHeight - (int) (chartHeight * Math.min(coverageCum, m) / m);
                int yTop = chartTop + chartHeight - (int) (chartHeight * Math.min(coverageCum + segValue, m) / m);
                // Every drawn segment is at least 1 px tall, so a tiny positive value stays
                // visible.
                int h = Math.max(1, yBot - yTop);
                ownerHit.setColor(colors[si]);
                ownerHit.fillRect(x, yTop, w, h);
                coverageCum += segValue;
            }
        }

        // The axis counts as broken when a held lock sits below the tallest visible bar. The 1e-6
        // slack keeps equal values from showing break marks.
        boolean broken = axisLock.isLocked() && maxSegmentTotal() > m + 1e-6;
        axisLock.paintLockIcon(ownerHit, ChartUtils.maxLabelWidth, chartTop, gridFm, broken);
        if (broken) {
            axisLock.paintBreakMarks(ownerHit, ChartUtils.maxLabelWidth, ChartUtils.maxLabelWidth + chartWidth,
                    chartTop, true);
        }

        // Baseline at the bottom edge.
        ownerHit.setColor(dimText);
        ownerHit.setStroke(new BasicStroke(1.5f));
        ownerHit.drawLine(ChartUtils.maxLabelWidth, chartTop + chartHeight, ChartUtils.maxLabelWidth + chartWidth, chartTop + chartHeight);

        if (overlay != null)
            ChartPainter.paintValueLabels(ownerHit, overlay, ChartUtils.maxLabelWidth, chartTop, chartHeight - 1, barWidth, n, markerIndex);

        Composite ageComposite = ownerHit.getComposite();
        // The value from swapScale is passed back to setScale in the finally block. This undoes
        // the marker scale set for this chart even if marker painting throws.
        double rescale = ChartPainter.swapScale(slotWidth());
        try {
            if (!eventsByYear.isEmpty()) {
                for (int years = 0; years < n; years++) {
                    YearProjection yp = firstYears.get(years);
                    if (!eventsByYear.containsKey(yp.year)) continue;
                    int midX = ChartUtils.maxLabelWidth + (int) (barWidth * years + barWidth / 2.0);
                    // Markers on faded bars are drawn at 0.4 alpha to match the bar fading. The
                    // saved composite is put back after each loop so later drawing is opaque.
                    ownerHit.setComposite(isFinalYear(years)
                            ? ageComposite : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                    ChartPainter.drawExpenseRowWithLabels(ownerHit, midX, years,
                            eventsByYear.get(yp.year),
                            (i, idx, expense) -> eventY(i, idx, axisScale, chartHeight),
                            hoverEvent, true);
                }
                ownerHit.setComposite(ageComposite);
            }
            for (int years = 0; years < n; years++) {
                List<PlanEventPanels.EventKind> modifiers = PropertyEventLogic.parseEvents(eventsText(years));
                if (modifiers.isEmpty()) {
                    continue;
                }
                int bx = ChartUtils.maxLabelWidth + (int) (barWidth * years + barWidth / 2.0);
                ownerHit.setComposite(isFinalYear(years)
                        ? ageComposite : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                for (int idx = 0; idx < modifiers.size(); idx++) {
                    int y = eventYFor(years, idx, axisScale, chartHeight);
                    PlanEventPanels.EventKind kind = modifiers.get(idx);
                    PropertyEventLogic.drawEventMarker(ownerHit, bx, y, hoverNominal == PropertyEventLogic.encodeEvent(years, kind), kind);
                    ListNumberer.drawArcMarker(ownerHit, bx, y,
                            PropertyEventLogic.eventDeltaBetween(firstYears.get(years).propertyEvents,
                                    secondYears != null && years < secondYears.size()
                                    ? secondYears.get(years).propertyEvents : "",
                                    kind));
                }
            }
            ownerHit.setComposite(ageComposite);

        } finally {
            ChartPainter.setScale(rescale);
        }

        ownerHit.setFont(Theme.font(0, 10));
        ownerHit.setColor(axisColor);
        FontMetrics ownerFm = ownerHit.getFontMetrics();
        // The composite is saved before the owner labels, which may fade them, and restored
        // afterwards.
        Composite ownerComposite = ownerHit.getComposite();
        ChartPainter.paintOwnerPairFull(ownerHit, firstName, secondName, firstYears,
                t -> firstYears.get(t), t -> secondYears.get(t),
                axisColor, false, laterYear, t -> !isFinalYear(t), t -> !isFinalYear(t),
                ChartUtils.maxLabelWidth, chartTop, chartHeight, barWidth, n, ownerComposite, 0.4f);
        ownerHit.setComposite(ownerComposite);
        DragLock.paintTriangles(this, ownerHit, firstYears, ChartUtils.maxLabelWidth, 20, outerWidth, ChartUtils.headerHeight, chartHeight, true);

        if (this.expenseEditor != null) {
            // The full composite is restored so the add-expense dots are never faded.
            ownerHit.setComposite(ageComposite);
            ChartPainter.drawDots(ownerHit, ChartUtils.maxLabelWidth, barWidth, n, outerHeight, this.hoverYear);
        }

        if (this.tipText != null) {
            paintBubble(ownerHit, this.tipText, this.tipX, this.tipY, outerWidth, outerHeight, this.tooltipFlipped);
        }

        ownerHit.dispose();
    }

    @Override
    public void paint(Graphics2D g) {
        // The selection is skipped when its index is past the current projections, for example
        // after they were shortened.
        if (selectedYear >= 0 && firstYears != null && selectedYear < firstYears.size()) {
            paintSelection(g);
        }
        if (dragHandle.hasValue()) {
            int ch = Math.max(20, getHeight() - ChartUtils.headerHeight - bottomMargin);
            ChartDragTracker.drawCrosshair(g,
                    dragHandle.mapX(ChartUtils.maxLabelWidth, getWidth(), 20),
                    dragHandle.mapY(ChartUtils.headerHeight, ch));
        }
        if (tipText != null) {
            paintBubble(g, tipText, tipX, tipY, getWidth(), getHeight(), tooltipFlipped);
        }
    }

    private void paintSelection(Graphics2D g) {
        double barWidth = (double) (getWidth() - ChartUtils.maxLabelWidth - 20) / firstYears.size();
        // The selected bar's centre plus 14 px.
        int bubbleX = ChartUtils.barCenterX(ChartUtils.maxLabelWidth, barWidth, selectedYear) + 14;
        int yPx = 10 + ChartUtils.headerHeight;
        String html = buildTooltip(selectedYear, selectedSegment);
        boolean flipped = !isFinalYear(selectedYear);
        // While the crosshair is shown, the tooltip follows it.
        if (dragHandle.hasValue()) {
            int ch = Math.max(20, getHeight() - ChartUtils.headerHeight - bottomMargin);
            bubbleX = dragHandle.mapX(ChartUtils.maxLabelWidth, getWidth(), 20) + 14;
            yPx = dragHandle.mapY(ChartUtils.headerHeight, ch) - 10;
        }
        paintBubble(g, html, bubbleX, yPx, getWidth(), getHeight(), flipped);
    }

    private double maxTotal() {
        return this.getScale()[0];
    }

    /**
     * The y-max this chart would use for its tallest bar, grown to fit the markers.
     */
    double getScaledMax() {
        return scaleFor(maxSegmentTotal());
    }

    /**
     * Grows {@code baseline} so every bar's stacked expense and property-event markers fit.
     */
    private double scaleFor(double baseline) {
        // Before layout, when height is 0, the baseline is returned unchanged because there is no
        // pixel height to fit markers into.
        if (firstYears == null || getHeight() <= 0) return baseline;
        int chartHeight = Math.max(20, getHeight() - ChartUtils.headerHeight - bottomMargin);
        double scale = baseline;
        double slot = slotWidth();
        for (int years = 0; years < firstYears.size(); years++) {
            List<Expense> c = eventsByYear.get(firstYears.get(years).year);
            int stack = (c == null ? 0 : c.size())
                    + PropertyEventLogic.parseEvents(eventsText(years)).size();
            // Each bar may raise the maximum so that its stacked markers above the bar still fit
            // under the header.
            scale = ChartPainter.requiredWidth(scale, totalAt(years), stack, chartHeight, slot);
        }
        return scale;
    }

    /**
     * Stores the assumed estate used for the axis (null = none) and repaints.
     */
    void setAssumedEstate(Double value) {
        if (Objects.equals(assumedEstate, value)) {
            return;
        }
        assumedEstate = value;
        repaint();
    }

    /**
     * When set, used instead of the tallest bar to compute the axis range.
     */
    private Double assumedEstate;

    /** The axis base: the assumed estate, or the tallest visible bar. */
    double value() { return assumedEstate != null ? assumedEstate : maxSegmentTotal(); }

    void setValue(double v) { setAssumedEstate(v); }

    /** Runs when the axis maximum changes, to keep the matching chart of a comparison on the same scale. */
    Runnable syncRunnable;
    /** Hands this chart's axis maximum to the matching chart when no sync is set. */
    java.util.function.DoubleConsumer peerSetter;
    final ChartDisplay.Hooks hooks = new ChartDisplay.Hooks();

    /** After a change of data: back to the chart's own maximum, then in step with the linked chart. */
    private void relink() {
        assumedEstate = null;
        if (syncRunnable != null) syncRunnable.run();
        else if (peerSetter != null) peerSetter.accept(value());
        if (hooks.valueListener != null) hooks.valueListener.accept(value());
    }

    /**
     * The y-axis range to paint: the locked values when a lock is held, else freshly computed.
     */
    private double[] getScale() {
        double[] locked = axisLock.getValues();
        // A held lock fixes the axis even after the data or the visible segments change.
        return locked != null ? locked : computeScale();
    }

    private double[] computeScale() {
        // When set, assumedEstate replaces the tallest bar as the base for the axis.
        return ChartUtils.niceAxisRange(this.scaleFor(
                assumedEstate != null ? assumedEstate : maxSegmentTotal()), 5);
    }

    /**
     * Y-axis lock control: the padlock, the break marks past the held max and the stored values.
     */
    private final ChartUtil.YAxisLockControl axisLock =
            new ChartUtil.YAxisLockControl(this, () -> "household-iht",
                    this::computeScale, null);

    /**
     * Highest visible stacked total across all bars.
     */
    private double maxSegmentTotal() {
        double max = 0;
        for (int years = 0; years < firstYears.size(); years++) {
            max = Math.max(max, totalAt(years));
        }
        return max;
    }

    /**
     * The visible segments' sum for one bar.
     */
    private double totalAt(int barIdx) {
        double[] segments = segmentValues(barIdx);
        double total = 0;
        for (int s = 0; s < segments.length; s++) {
            // Hidden and negative segments add nothing, matching how bars are stacked.
            if (isSegmentVisible(s)) total += Math.max(0, segments[s]);
        }
        return total;
    }
}
