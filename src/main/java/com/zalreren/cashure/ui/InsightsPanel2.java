/*
 * Builds the "Insights" tab, which shows what-if figures for the projection on screen. setPlan
 * takes the projection rows and decides whether the plan succeeds or fails. When that verdict or
 * the percentile changes, it drops the old result and starts a 250 ms timer. When the timer fires,
 * refreshWhatIf asks the pluggable factory for a policy and runs the SustainableRateSolver
 * searches on a SwingWorker. When the worker finishes, its done() stores the result on the Swing
 * thread. Every change then goes through refreshView, which rebuilds the whole tab only when its
 * render key differs from the last one. Each background request carries a generation number, so
 * the result of an older request is dropped.
 */
package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.geom.Line2D;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.DrawdownPolicy;
import com.zalreren.cashure.Inheritance;
import com.zalreren.cashure.SustainableRateSolver;
import com.zalreren.cashure.YearProjection;

/**
 * "Insights" tab: what-if figures for the plan shown. For a plan whose money
 * lasts it shows how much more income could be taken and how much earlier
 * retirement could come; for a failing plan it shows what it would take to
 * make the money last, plus a "More ideas…" dialog. The what-if figures are
 * worked out in the background; a spinner in the heading shows while they are
 * being worked on.
 */
final class InsightsPanel2 extends JPanel implements Scrollable {

	/**
	 * Shared by every money string on this tab, so amounts get UK digit grouping such as "12,300".
	 * It is only reached from view-building code on the Swing thread.
	 */
	private static final NumberFormat integerFormat = NumberFormat.getIntegerInstance(Locale.UK);

	/**
	 * Plugged-in factory that builds the policy the what-if figures are
	 * derived from. The default returns {@code null}, and the tab then shows
	 * the figures as not available; {@link #setInsightFactory} replaces it.
	 */
	private static BiFunction<PlanSlot, Integer, DrawdownPolicy> insightFactory =
			(slot, retirementShift) -> null;

	/**
	 * A null factory is replaced by one that returns null, so insightFactory.apply can always be
	 * called and the tab then shows "not available" rather than failing.
	 */
	static void setInsightFactory(
			BiFunction<PlanSlot, Integer, DrawdownPolicy> factory) {
		insightFactory = factory == null ? (slot, shift) -> null : factory;
	}

	/**
	 * May be null. In that case the percentile is null, the factory gets a null second argument,
	 * and the tab shows the single-path stress-test hint.
	 */
	private final PercentileSlider planSource;

	/**
	 * The projection last passed to setPlan. Null or empty means there is nothing to advise on
	 * yet, and the view shows only the heading.
	 */
	private List<YearProjection> rows;
	/**
	 * The year passed to setPlan. findFailingIndex, longevityNote and planPolicy all measure from
	 * this year.
	 */
	private int year;

	/**
	 * SUCCESS covers no rows, empty rows, and rows with no unrecoverable shortfall. FAILING is
	 * chosen only when findFailingIndex finds such a row.
	 */
	private enum Verdict { SUCCESS, FAILING }
	private Verdict verdict = Verdict.SUCCESS;

	/** Results of the background what-if computation. */
	private record WhatIfResult(boolean feasible,
			Double incomeMultiplier, Integer retireYears,
			Integer workLongerYears, Double portfolioMultiplier,
			double targetIncome, double flexibleSpending, double portfolioValue,
			boolean trimsDiscretionary,
			int retirementYears) {}

	/**
	 * Null until a worker's done() stores a result. It is cleared whenever the verdict or
	 * percentile key changes, so an old result never shows under a new verdict.
	 */
	private WhatIfResult whatIf;
	/**
	 * True from the moment a worker is started until done() runs for the current generation.
	 * Together with refreshPending, it decides between the "Working out…" line and the results.
	 */
	private boolean working;
	/**
	 * True while the debounce timer is waiting to fire. The spinner therefore shows before the
	 * worker has even started.
	 */
	private boolean refreshPending;

	// Set when no what-if figures can be produced for the current view.
	private boolean unavailable;

	/** A refresh was requested while the tab was hidden; it runs once the tab is shown. */
	private boolean deferredRefresh;
	/**
	 * Lives outside rebuildView, so the same spinner instance and its animation survive each
	 * removeAll/rebuild of the tab.
	 */
	private final BusyIndicator busyIndicator = new BusyIndicator();

	/**
	 * lastKey is the "verdict:percentile" key the view currently wants. requestedKey is the key
	 * last handed to a worker. When they match and a result exists or is in progress,
	 * refreshWhatIf does nothing.
	 */
	private String lastKey = "", requestedKey = "";
	/**
	 * Raised on every key change and on every worker start. done() compares it with the value
	 * captured at start, so only the newest worker may write its result.
	 */
	private int generation;
	/**
	 * Kept so a newer request can cancel it with interruption. The generation check, not
	 * cancellation, is what stops an old result from being stored.
	 */
	private SwingWorker<WhatIfResult, Void> worker;
	/**
	 * Non-repeating, so several quick setPlan calls only restart the countdown. Only one
	 * computation runs, 250 ms after the last change.
	 */
	private final Timer refreshTimer;
	/**
	 * 0 means no height is being held. A positive value is a floor on the preferred height while a
	 * replacement result is being computed.
	 */
	private int fixedHeight;

	@Override
	public Dimension getPreferredSize() {
		// Only raises the height, never lowers it. For example, with a held height of 300 and
		// content wanting 120, the tab still reports 300 tall until clearFixedHeight runs.
		Dimension preferred = super.getPreferredSize();
		return fixedHeight > preferred.height
				? new Dimension(preferred.width, fixedHeight) : preferred;
	}

	/** Drops the height kept from the previous result once there is something new to show. */
	private void clearFixedHeight() {
		// Skipping revalidate when nothing is held avoids a layout pass each time a result
		// arrives.
		if (fixedHeight == 0) return;
		fixedHeight = 0;
		revalidate();
	}

	InsightsPanel2(PercentileSlider planSource) {
		super(new GridBagLayout());
		this.planSource = planSource;
		setOpaque(false);
		setBorder(new EmptyBorder(8, 10, 8, 10));
		// The timer action runs on the Swing thread, like every other method here that touches
		// fields.
		refreshTimer = new Timer(250, event -> refreshWhatIf());
		refreshTimer.setRepeats(false);
		// Picks up a computation that was skipped because the tab was hidden. It goes through the
		// timer rather than running at once, so the spinner shows first.
		addHierarchyListener(event -> {
			if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
					&& isShowing() && deferredRefresh) {
				deferredRefresh = false;
				refreshPending = true;
				refreshTimer.restart();
			}
		});
	}

	/** The drawdown policy of the rows shown, or null when there are none. */
	DrawdownPolicy planPolicy() {
		// Built straight from the rows shown, independent of the factory-built policy that the
		// what-if figures use.
		return rows == null ? null : com.zalreren.cashure.PlanDrawdown.of(rows, year);
	}

	/** Current percentile, or null when there is no percentile source. */
	private Integer currentPercentile() {
		// Boxed, so "no source" stays distinct from any real percentile. It also prints as "null"
		// inside the cache keys.
		return planSource == null ? null : planSource.getPercentile();
	}

	/* Takes the projection rows and the year from which a shortfall counts.
	Restarts the what-if computation when the verdict or the percentile
	has changed. */
	void setPlan(List<YearProjection> projections, int year) {
		this.rows = projections;
		this.year = year;
		// An empty projection counts as SUCCESS, so the key still changes sensibly. rebuildView
		// then shows no advice because the rows are empty.
		Verdict now = projections == null || projections.isEmpty()
				|| findFailingIndex(projections, year) < 0
						? Verdict.SUCCESS : Verdict.FAILING;

		// The percentile is part of the key as well as the verdict.
		String key = now + ":" + currentPercentile();
		// New rows with an unchanged verdict and percentile do not restart the solver. Only
		// refreshView runs, which still picks up a changed longevity note through the render key.
		if (!key.equals(lastKey)) {
			lastKey = key;
			verdict = now;

			// Keep the height of the shown result while the new one is worked
			// out, so the tab does not shrink and grow again.
			if (whatIf != null && fixedHeight == 0) {
				// Captured before whatIf is cleared and only once. A second key change while
				// waiting keeps the height of the result last actually shown.
				fixedHeight = super.getPreferredSize().height;
			}
			whatIf = null;

			// Cancels any running worker at once so it stops using CPU. It would also be ignored
			// on completion, because generation is raised just below.
			if (worker != null) {
				worker.cancel(true);
			}

			// Resets the flags so the view shows "Working out…" rather than a stale "not
			// available".
			unavailable = false;
			working = false;
			generation++;
			// When hidden, no timer is started. The hierarchy listener turns deferredRefresh into
			// a timer restart once the tab is shown.
			if (isShowing()) {
				refreshPending = true;
				refreshTimer.restart();
			} else {
				deferredRefresh = true;
			}
		}
		refreshView();
	}

	/** Index of the first row with an unrecoverable shortfall, or -1 if there is none. */
	private static int findFailingIndex(List<YearProjection> rows, int year) {
		// Searches only up to Inheritance.planEndRow, inclusive, so shortfalls after the plan's
		// end row do not make the plan fail.
		for (int i = 0, end = Inheritance.planEndRow(rows, year); i <= end; i++) {
			YearProjection row = rows.get(i);
			// A shortfall counts only for a living row, and only when canApplyPhaseCut cannot
			// absorb it.
			if (!row.deceased && row.isFlexibleShortfall()
					&& !row.canApplyPhaseCut()) {
				return i;
			}
		}
		return -1;
	}

	/** Starts the background computation of the what-if figures, unless the
	current request has already been computed or is being worked on. */
	private void refreshWhatIf() {
		// The tab can be hidden between the timer restart and its firing. The request is then
		// parked in deferredRefresh instead of computing for an invisible tab.
		if (!isShowing()) {
			// Hidden again before the timer fired: run once the tab is shown.
			refreshPending = false;
			deferredRefresh = true;
			refreshView();
			return;
		}
		refreshPending = false;
		String key = lastKey;
		// Stops a duplicate computation when the timer fires again for the same key, for example
		// after a hide and show cycle, while a result exists or is still coming.
		if (key.equals(requestedKey) && (whatIf != null || working)) {
			refreshView();
			return;
		}
		DrawdownPolicy baseline;
		// A factory that throws is treated the same as one that returns null, so the tab shows
		// "not available" instead of propagating the exception.
		try {
			baseline = insightFactory.apply(DragLock.sectionOf(this),
					planSource == null ? null : planSource.getValueAtPercentile());
		}
		catch (RuntimeException e) {
			baseline = null;
		}
		// requestedKey is left unchanged here. A later refresh with the same key will therefore
		// ask the factory again.
		if (baseline == null) {
			// No policy for this view: show the figures as not available.
			whatIf = null;
			unavailable = true;
			clearFixedHeight();
			refreshView();
			return;
		}
		requestedKey = key;
		working = true;
		// Copies into locals so doInBackground never reads this panel's fields off the Swing
		// thread, where setPlan may be changing them.
		DrawdownPolicy policy = baseline;
		Verdict verdict = this.verdict;
		// Pre-increment, so this worker's number is always newer than any worker started before
		// it, including a gen bumped by setPlan.
		int gen = ++generation;

		refreshView();
		if (worker != null) {
			worker.cancel(true);
		}
		// The solver calls run in doInBackground on a worker thread. done() runs back on the Swing
		// thread, where it is allowed to touch fields and components.
		worker = new SwingWorker<WhatIfResult, Void>() {
			@Override
			protected WhatIfResult doInBackground() throws Exception {
				Integer maxYears = null, workLonger = null;
				Double portfolioMultiplier = null, incomeMultiplier = null;
				boolean feasible;
				// For a succeeding plan, a null upside factor marks the result infeasible. In that
				// case the retire-earlier search is skipped and maxYears stays null.
				if (verdict == Verdict.SUCCESS) {
					incomeMultiplier =
							SustainableRateSolver.findUpsideFactor(policy);
					feasible = incomeMultiplier != null;
					if (feasible) {
						maxYears =
								SustainableRateSolver.maxYearsLasting(policy);
					}
				} else {
					// For a failing plan, a null downside factor still counts as feasible. The
					// view reads null as "even a quarter wouldn't last" and still runs the
					// work-longer and portfolio searches.
					incomeMultiplier =
							SustainableRateSolver.findDownsideFactor(policy);
					// A factor of 1.0 or more means cutting income would not be needed, which
					// contradicts the FAILING verdict. Such a result is marked infeasible.
					feasible =
							incomeMultiplier == null || incomeMultiplier < 1.0;
					if (feasible) {
						workLonger =
								SustainableRateSolver.monthsUntilFailure(policy);
						portfolioMultiplier =
								SustainableRateSolver.findRecoveryFactor(
										policy);
					}
				}
				// The policy figures are bundled into the result so the view never has to reach
				// back to the policy.
				return new WhatIfResult(feasible, incomeMultiplier, maxYears,
						workLonger, portfolioMultiplier, policy.startRate(),
						policy.endRate(), policy.floor(),
						policy.isExhausted(), policy.horizonYears());
			}

			@Override
			protected void done() {
				// Also covers a worker cancelled by a newer request, since that request always
				// raised generation first. Any cancellation exception from get() is never reached
				// for it.
				if (gen != generation) {
					return; // superseded by a newer request
				}
				working = false;
				// get() rethrows a solver failure wrapped in ExecutionException. That is shown as
				// "not available", not as an error dialog.
				try {
					whatIf = get();
				}
				catch (Exception e) {
					whatIf = null;
					unavailable = true;
				}

				clearFixedHeight();
				refreshView();
			}
		};
		worker.execute();
	}

	/**
	 * Rounds to whole pounds before formatting. For example, 1234.6 becomes "£1,235".
	 */
	private static String formatMoney(double pounds) {
		return "£" + integerFormat.format(Math.round(pounds));
	}

	/** Money rounded to the nearest hundred from 10,000 up, else to the nearest ten. */
	private static String formatRoundedMoney(double pounds) {
		// For example, 12,345 uses a unit of 100 and becomes "£12,300", while 9,876 uses a unit of
		// 10 and becomes "£9,880".
		double unit = pounds >= 10_000.0 ? 100.0 : 10.0;
		return formatMoney(Math.round(pounds / unit) * unit);
	}

	/** A fraction as a percentage: one decimal place below 10%, whole
	percentages otherwise. */
	private static String formatPercent(double multiplier) {
		// The argument is a fraction, not a percentage. For example, 0.045 gives "4.5%" and 0.237
		// gives "24%".
		double percent = multiplier * 100.0;
		return percent < 10.0
				? String.format(Locale.UK, "%.1f%%", percent)
				: Math.round(percent) + "%";
	}

	/** A duration given in months, as years and months. */
	private static String formatYears(int months) {
		// For example, 14 months gives "1 year 2 months", 24 gives "2 years" and 5 gives "5
		// months". Zero months gives "0 months".
		int years = months / 12;
		int remainder = months % 12;
		String yearWord = years == 1 ? "1 year" : years + " years";
		String monthWord = remainder == 1 ? "1 month" : remainder + " months";
		// The years are left out entirely when under a year, and the months when the total is
		// exact years.
		return years == 0 ? monthWord : remainder == 0 ? yearWord :
				yearWord + " " + monthWord;
	}

	/**
	 * Empty at first, so the first refreshView call always builds the view.
	 */
	private String lastRenderKey = "";

	private void refreshView() {
		Integer percentile = currentPercentile();
		// Includes every input rebuildView reads. The identity hash changes whenever done() stores
		// a new result object, even one with equal figures.
		String key = verdict + "|" + percentile + "|" + working
				+ "|" + refreshPending + "|" + unavailable
				+ "|" + System.identityHashCode(whatIf) + "|"
				+ (rows == null || rows.isEmpty() ? "" : longevityNote());
		// Skipping an identical key avoids tearing down and rebuilding every label on repeated
		// setPlan calls.
		if (key.equals(lastRenderKey)) {
			return;
		}
		lastRenderKey = key;

		// Wrap width for the labels built below: the panel width less the
		// side borders and a margin.
		TextComponents.WrapLabel.wrapWidth = getWidth() > 0
				? Math.max(0, getWidth() - 20 - 18)
				: 0;
		// WrapLabel reads a static wrap width while labels are built. The finally block resets it
		// to 0, so labels built elsewhere are not affected by this panel's width, even if a build
		// throws.
		try {
			rebuildView();
		}
		finally {
			TextComponents.WrapLabel.wrapWidth = 0;
		}
	}

	/**
	 * Removes every child and adds them again from scratch. Each row goes in the next
	 * GridBagLayout row through gc.gridy, filling the width and anchored top-left.
	 */
	private void rebuildView() {
		removeAll();
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTHWEST;
		JLabel title = new JLabel("Insights");
		title.setFont(Theme.font(Font.BOLD, 13));
		title.setForeground(Theme.TEXT);
		JPanel heading = new JPanel(
				new FlowLayout(FlowLayout.LEFT, 0, 0));
		heading.setOpaque(false);
		heading.setBorder(new EmptyBorder(0, 0, 4, 0));
		heading.add(title);
		heading.add(Box.createHorizontalStrut(8));
		heading.add(busyIndicator);

		// The spinner shows while the figures are computed or about to be.
		busyIndicator.setActive(working || refreshPending);
		add(heading, gc);
		gc.gridy++;

		// The percentile line appears only when a percentile source exists. Without one the plan
		// is a single market path.
		Integer percentile = currentPercentile();
		if (percentile != null) {
			add(heading("Worked out for the " + withOrdinal(percentile)
					+ " percentile path shown."), gc);
			gc.gridy++;
		}

		// With no rows, only the heading and percentile line are shown. The glue still goes in so
		// they stay at the top.
		if (rows == null || rows.isEmpty()) {
			addFiller(gc);
			return; // no projection yet
		}

		if (verdict == Verdict.SUCCESS) {
			addSuccessAdvice(gc, percentile);
		}
		else {
			addFailureAdvice(gc);
		}
		addFiller(gc);
	}

	/**
	 * The last cell gets all the vertical weight, so the rows above keep their preferred heights
	 * and stay at the top. It is the only place that revalidates and repaints after a rebuild.
	 */
	private void addFiller(GridBagConstraints gc) {
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		add(Box.createGlue(), gc);
		revalidate();
		repaint();
	}

	/* Advice for a plan whose money lasts. */
	private void addSuccessAdvice(GridBagConstraints gc, Integer percentile) {
		Color accent = Theme.ACCENT;
		// Because && binds tighter than ||, results show either when nothing is pending or
		// whenever a result is already in hand.
		if (!working && !refreshPending || whatIf != null) {
			if (unavailable) {
				add(heading("What-if figures aren't available for this view."), gc);
				gc.gridy++;
			}
			else if (whatIf != null && !whatIf.feasible()) {
				add(heading("The what-if figures couldn't be confirmed"
						+ " for this view."), gc);
				gc.gridy++;
			}
			else if (whatIf != null) {
				WhatIfResult result = whatIf;
				if (result.incomeMultiplier() != null) {
					// For example, a factor of 1.2 on a target income of 30,000 gives 6,000 more.
					// This shows as "about £6,000 a year more" at "+20%".
					double more = (result.incomeMultiplier() - 1.0)
							* result.targetIncome();
					// Factors below 1.01 are treated as no headroom. Factors of 3.99 or more are
					// phrased as a lower bound ("at least").
					add(
							bulletLine(
								result.incomeMultiplier() < 1.01
									? "There's no room to spend more: the plan only"
											+ " just lasts at your current target"
											+ " income."
									: "You could take "
											+ (result.incomeMultiplier() >= 3.99
													? "at least " : "about ")
											+ formatRoundedMoney(more)
											+ " a year more target income (+"
											+ formatPercent(
													result.incomeMultiplier() - 1.0)
											+ ", in today's money) and still not"
											+ " run out of money.",
								Theme.TEXT),
							gc);
					gc.gridy++;
				}
				// Skipped when the solver gave no figure, or when the policy reports no retirement
				// years to shorten.
				if (result.retireYears() != null
						&& result.retirementYears() > 0) {
					// 0 means no earlier date works. A value at or above the retirement-years
					// figure is shown as retiring straight away. Anything else is formatted by
					// formatYears as a number of months.
					add(bulletLine(
							result.retireYears() == 0
								? "Retiring any earlier would mean"
										+ " running out of money."
								: result.retireYears()
											>= result.retirementYears()
									? "You could retire straight away without"
											+ " running out of money."
									: "You could retire about "
											+ formatYears(result.retireYears())
											+ " earlier without"
											+ " running out of money.",
							Theme.TEXT),
							gc);
					gc.gridy++;
				}
			}
		}
		else {
			add(heading("Working out what-if figures\u2026"), gc);
			gc.gridy++;
		}

		String note = longevityNote();
		if (note != null) {
			add(bulletLine(note, Theme.TEXT), gc);
			gc.gridy++;
		}
		if (percentile == null) {
			add(bulletLine("Stress test this plan: it assumes one path for"
					+ " markets. Switch the Growth scenario to Monte Carlo and"
					+ " drag the percentile marker below 10 to see how it"
					+ " copes with a bad run of returns.", accent), gc);
			gc.gridy++;
		}
		else if (percentile >= 10) {
			add(bulletLine("Stress test this plan: you're looking at the "
					+ withOrdinal(percentile) + " percentile. Drag the"
					+ " percentile marker below 10 to see how it copes with"
					+ " a bad run of returns.", accent), gc);
			gc.gridy++;
		}
		add(bulletLine("Have you thought of everything? Check you've allowed"
				+ " for:", Theme.TEXT), gc);
		gc.gridy++;
		// A fixed checklist shown for every succeeding plan, whatever the what-if result.
		String[] gaps = {"medical and care costs as you get older;",
				"\"rainy day\" money for unexpected bills or help for family"
						+ " (add them as one-off expenses with the + buttons"
						+ " under the chart);",
				"living longer than expected (try the death-age sliders);",
				"whether you'd like to leave more to your heirs (see the"
						+ " Inheritance tab)."};
		// The extra 16 px left inset makes these read as sub-points of the "Check you've allowed
		// for:" line.
		for (String gap : gaps) {
			JPanel row = bulletLine(gap, Theme.TEXT_SECONDARY);
			row.setBorder(new EmptyBorder(0, 16, 0, 0));
			add(row, gc);
			gc.gridy++;
		}
	}

	/* Advice for a plan that runs short: what it would take to make the money
	last, and a button that opens the list of further ideas. */
	private void addFailureAdvice(GridBagConstraints gc) {
		// Uses the same show-results-or-"Working out" test as addSuccessAdvice.
		if (!working && !refreshPending || whatIf != null) {
			if (unavailable) {
				add(heading("What-if figures aren't available for this view."), gc);
				gc.gridy++;
			}
			else if (whatIf != null && !whatIf.feasible()) {
				add(heading("The what-if figures couldn't be confirmed"
						+ " for this view."), gc);
				gc.gridy++;
			}
			else if (whatIf != null) {
				WhatIfResult result = whatIf;
				Color support = Theme.TEXT;
				// A null downside factor here means no cut to income was enough. gridy is still
				// advanced below, so the rows that follow do not overlap.
				if (result.incomeMultiplier() == null) {
					add(bulletLine("Cutting your target income alone wouldn't be"
							+ " enough: even a quarter of it wouldn't last.",
							support), gc);
				}
				else {
					double less = (1.0 - result.incomeMultiplier())
							* result.targetIncome();
					StringBuilder line = new StringBuilder("Your target income");
					line.append(" would need to come down by about ")
							.append(formatRoundedMoney(less))
							.append(" a year")
							.append(" (\u2212")
							.append(formatPercent(1.0 - result.incomeMultiplier()))
							.append(", in today's money) for the money to last.");

					// The first matching case wins. A strategy that already trims comes first;
					// then flexible spending of 0.5 or less, which counts as none; then a cut
					// within flexible spending plus 0.5 of tolerance; otherwise flexible spending
					// falls short.
					if (result.trimsDiscretionary()) {
						line.append(" Your withdrawal strategy already trims"
								+ " discretionary spending when markets fall, so"
								+ " this is on top of that.");
					}
					else if (result.flexibleSpending() <= 0.5) {
						line.append(" You haven't set any flexible spending"
								+ " (Personal tab), so all of it would have to"
								+ " come out of essentials.");
					}
					else if (less <= result.flexibleSpending() + 0.5) {
						line.append(" That fits within your flexible spending of ")
								.append(formatRoundedMoney(result
										.flexibleSpending()))
								.append(" a year, so you could get there by"
										+ " trimming discretionary spending alone.");
					}
					else {
						line.append(" Your flexible spending is ")
								.append(formatRoundedMoney(result
										.flexibleSpending()))
								.append(" a year, so trimming that alone wouldn't"
										+ " be enough.");
					}
					add(bulletLine(line.toString(), support), gc);
				}
				gc.gridy++;
				// The work-longer line is skipped when the policy has no retirement years to
				// extend.
				if (result.retirementYears() > 0) {
					// The solver's figure is in months. Math.max(1, …) keeps a zero from printing
					// "0 months", so the shortest extra time shown is "1 month".
					add(bulletLine(result.workLongerYears() == null
									? "Even working another 15 years before"
											+ " retiring wouldn't make it last."
									: "Working about "
											+ formatYears(Math.max(1, result
													.workLongerYears()))
											+ " longer before retiring would make"
											+ " it last.",
							support), gc);
					gc.gridy++;
				}
				// For example, a multiplier of 1.25 on a portfolio of 400,000 reads "about 25%
				// bigger, or £100,000 more".
				add(bulletLine(result.portfolioMultiplier() == null
						? "Even a portfolio four times the size wouldn't make"
								+ " it last."
						: "Your portfolio (pensions, savings, ISAs, GIAs, gilts"
								+ " and bonds, now "
								+ formatRoundedMoney(result.portfolioValue())
								+ ") would need to be about "
								+ formatPercent(result.portfolioMultiplier() - 1.0)
								+ " bigger, or "
								+ formatRoundedMoney((result.portfolioMultiplier()
										- 1.0) * result.portfolioValue())
								+ " more, for the money to last.", support), gc);
				gc.gridy++;
			}
		}
		else {
			add(heading("Working out what it would take\u2026"), gc);
			gc.gridy++;
		}

		JButton more = new JButton("More ideas\u2026");
		more.setToolTipText("Other ways to make the plan work, and how to"
				+ " model each in the planner");
		FocusRing.prepareButton(more);
		// The button is rebuilt on every rebuild. It passes this panel so the dialog finds the
		// right owner window.
		more.addActionListener(event -> showIdeas(InsightsPanel2.this));
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		row.setOpaque(false);
		row.setBorder(new EmptyBorder(6, 0, 0, 0));
		row.add(more);
		add(row, gc);
		gc.gridy++;
	}

	// How many years past the estimated death age the money would last, or
	// null when there is nothing to say.
	private String longevityNote() {
		if (rows == null) {
			return null;
		}
		// start becomes the first row at or after the year passed to setPlan. Index 0 or no match
		// gives null, since a row before it is needed as the baseline.
		int start = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).year >= year) {
				start = i;
				break;
			}
		}
		if (start < 1) {
			return null;
		}
		int end = -1;
		// The money lasts up to the row before the first uncovered shortfall from start onwards.
		// With no shortfall it lasts to the final row.
		for (int i = start; i < rows.size(); i++) {
			if (rows.get(i).isFlexibleShortfall()
					&& !rows.get(i).canApplyPhaseCut()) {
				end = i;
				break;
			}
		}
		// If the shortfall falls on start itself, last is the baseline row. The gap is then 0 and
		// the note is dropped below.
		YearProjection last = rows.get(end < 0
				? rows.size() - 1 : end - 1);

		// Name the age only when the row has no owner rows and a valid age;
		// otherwise name the year.
		boolean showAge = (last.ownerRows == null || last.ownerRows.isEmpty())
				&& last.age > 0 && last.age <= 2000;
		String at = showAge ? "age " + last.age
				: String.valueOf(last.year);
		// For example, with rows 2024–2070, year 2050 and no shortfall, the baseline row is 2049
		// and last is 2070. That gives a gap of 21 and the wording "at least".
		int gap = last.year - rows.get(start - 1).year;
		if (gap < 1) {
			return null;
		}
		return end < 0
				? "If you live longer than expected, the money would last at"
						+ " least " + gap + " more years past your estimated"
						+ " death age (to " + at + ", where the"
						+ " projection ends)."
				: "If you live longer than expected, the money would last about "
						+ gap + " more year" + (gap == 1 ? "" : "s")
						+ " past your estimated death age (to " + at + ").";
	}

	private static String withOrdinal(int number) {
		String suffix;
		// Handles the teens first, so 11, 12, 13 and 112 get "th" while 21 and 102 get "st" and
		// "nd".
		if (number % 100 >= 11 && number % 100 <= 13) {
			suffix = "th";
		}
		else {
			suffix = switch (number % 10) {
				case 1 -> "st";
				case 2 -> "nd";
				case 3 -> "rd";
				default -> "th";
			};
		}
		return number + suffix;
	}

	/**
	 * Smaller secondary-coloured text with 4 px below, used for status lines rather than advice
	 * bullets.
	 */
	private static TextComponents.WrapLabel heading(String text) {
		TextComponents.WrapLabel label = new TextComponents.WrapLabel(text,
				Theme.font(Font.PLAIN, 11), Theme.TEXT_SECONDARY);
		label.setBorder(new EmptyBorder(0, 0, 4, 0));
		return label;
	}

	/**
	 * Only the bullet colour varies. Advice text always uses Theme.TEXT.
	 */
	private static JPanel bulletLine(String text, Color bullet) {
		return bulletRow(text, bullet, Theme.TEXT);
	}

	private static JPanel bulletRow(String text, Color bullet, Color textColor) {
		// A 6 px gap between bullet and text. The bullet is aligned to the top so it sits on the
		// first line when the text wraps.
		JPanel row = new JPanel(new BorderLayout(6, 0));
		row.setOpaque(false);
		row.setBorder(new EmptyBorder(2, 0, 2, 0));
		JLabel bulletLabel = new JLabel("•");
		bulletLabel.setFont(Theme.font(Font.BOLD, 12));
		bulletLabel.setForeground(bullet);
		bulletLabel.setVerticalAlignment(SwingConstants.TOP);
		row.add(bulletLabel, BorderLayout.WEST);
		row.add(new TextComponents.WrapLabel(text, Theme.font(Font.PLAIN, 12), textColor),
				BorderLayout.CENTER);
		return row;
	}

	/** Small spinner shown in the heading while the what-if figures are worked out. */
	private static final class BusyIndicator extends JComponent {
		/**
		 * Cycles through 0–9 and marks which of the ten spokes is brightest.
		 */
		private int step;
		private boolean active;

		/**
		 * Advances one spoke every 80 ms, so a full turn takes 800 ms.
		 */
		private final Timer timer = new Timer(80, event -> {
			step = (step + 1) % 10;
			repaint();
		});

		BusyIndicator() {
			setPreferredSize(new Dimension(16, 16));
			// Hidden until setActive(true), so it takes no space in the heading when idle.
			setVisible(false);
			setToolTipText("Working out the what-if figures\u2026");
		}

		/**
		 * Called on every rebuild, which keeps the timer matched to the current working or pending
		 * state.
		 */
		void setActive(boolean active) {
			this.active = active;
			setVisible(active);
			updateTimer();
		}

		// Runs the animation only while active and displayable.
		private void updateTimer() {
			// Not running the timer before the component is displayable means a spinner that was
			// never shown does not keep repainting.
			if (active && isDisplayable()) {
				if (!timer.isRunning()) {
					timer.start();
				}
			}
			else {
				timer.stop();
			}
		}

		@Override
		public void addNotify() {
			// Restarts the animation when an active spinner is attached to a displayable hierarchy
			// again.
			super.addNotify();
			updateTimer();
		}

		@Override
		public void removeNotify() {
			// Stops the timer first, so it does not keep firing while the component is detached.
			timer.stop();
			super.removeNotify();
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
			// Centred in whatever size the layout grants. The 7 px outer radius fits the 16×16
			// preferred size.
			double centreX = getWidth() / 2.0;
			double centreY = getHeight() / 2.0;
			double innerRadius = 3.6;
			double outerRadius = 7.0;
			Color colour = Theme.TEXT_SECONDARY;
			// The spokes start at 12 o'clock and go clockwise in 36° steps. That is why sin gives
			// the x offset and negative cos gives the y offset.
			for (int i = 0; i < 10; i++) {

				// Spokes further behind the current step fade out.
				int age = (step - i + 10) % 10;
				// The age is how many steps a spoke trails the current one. Age 0 is fully opaque
				// (255) and age 9 drops to 57.
				int alpha = 255 - age * 220 / 10;
				g2.setColor(new Color(colour.getRed(), colour.getGreen(),
						colour.getBlue(), alpha));
				double angle = Math.PI * 2 * i / 10.0;
				g2.draw(new Line2D.Double(
						centreX + Math.sin(angle) * innerRadius,
						centreY - Math.cos(angle) * innerRadius,
						centreX + Math.sin(angle) * outerRadius,
						centreY - Math.cos(angle) * outerRadius));
			}
			g2.dispose();
		}
	}

	/**
	 * Ideas for making a failing plan work, each with where to try it in the
	 * planner.
	 */
	private static final String[][] ideas = {
			{
					"Spend less as you get older",
					"Most people spend less as they age. Drag the go-slow and"
							+ " no-go lines on the charts (or type the"
							+ " percentages in the boxes above them) to cut"
							+ " spending from a chosen age. They show at Medium"
							+ " detail and above (Settings)."
			},
			{
					"Retire a year or two later",
					"Move the Retirement date on the Personal tab. Each extra"
							+ " working year adds salary and pension"
							+ " contributions, leaves fewer years for your money"
							+ " to cover, and lets your pots keep growing before"
							+ " you draw on them."
			},
			{
					"Try a different way of drawing your income",
					"On the Strategy tab, Withdrawal strategy offers guardrail"
							+ " and dynamic approaches that spend less after poor"
							+ " returns; Order of withdrawals sets which pots you"
							+ " draw on first."
			},
			{
					"Split your spending into essential and flexible",
					"On the Personal tab, set Flexible spending to the part of"
							+ " your target you could cut back in a bad year"
							+ " (holidays, treats, gifts). On the Strategy tab, a"
							+ " flexible Withdrawal strategy such as Dynamic"
							+ " discretionary spending then trims it after a"
							+ " market fall, and \"Never spend less than my"
							+ " essential spending\" keeps the rest as a floor."
							+ " Falling short within the flexible part shows as"
							+ " amber rather than red."
			},
			{
					"Part-time work after you retire, or a side hustle",
					"The planner stops your salary at your retirement date, so"
							+ " the closest ways are a later retirement date"
							+ " (Personal tab) or adding the income as Rental"
							+ " income under Property / Room Rental, with its end"
							+ " date, as a stand-in."
			},
			{
					"Reduce one-off expenses",
					"Click the one-off expense markers (or the + buttons under"
							+ " the Balances and Income charts) to lower, move or"
							+ " remove them."
			},
			{
					"Allow for a future gift or inheritance",
					"Click the + under the Balances or Income chart at the"
							+ " year you expect it, and add it under Received"
							+ " (Gift, Inheritance or Other windfall). Enter it in"
							+ " today's money: it is inflated to that year and"
							+ " added, tax-free, to your Savings. Only count on"
							+ " money you are fairly sure of."
			},
			{
					"Downsize to a bigger release",
					"On the Assets tab, the Home card's Downsize settings let"
							+ " you set the year you move and the proceeds you"
							+ " release; a cheaper replacement home releases"
							+ " more."
			},
			{
					"Buy an annuity to protect against poor early returns",
					"Under Defined benefit (DB) pensions & annuities on the"
							+ " Assets tab you can add an annuity bought from your"
							+ " DC pension at an age you choose (Buy at age,"
							+ " Annuity rate)."
			},
			{
					"Cover the early years with a gilt or bond ladder",
					"On the Assets tab, add gilts (Add gilt) or fixed-rate"
							+ " bonds that mature in the first years of your"
							+ " retirement, so money falls due when you need it"
							+ " instead of you selling shares after a market"
							+ " fall. Under Reinvesting in retirement on the"
							+ " Strategy tab, the gilts and bonds top-ups'"
							+ " maturity years set how long newly bought ones"
							+ " run."
			},
			{
					"Change your asset mix",
					"More in shares can grow faster; more in bonds and cash"
							+ " protects against falls. Set each account's mix on"
							+ " the Assets tab, and the equity share of your DC"
							+ " pensions there too."
			},
			{
					"Find lower charges",
					"Each pension, ISA and GIA card has an Annual charge."
							+ " Moving to a cheaper fund or platform and lowering"
							+ " it here shows what it would be worth."
			},
			{
					"Rent out a room",
					"Property / Room Rental on the Assets tab has a Rent out a"
							+ " room option (with the Rent-a-Room allowance) and"
							+ " an end date."
			},
			{
					"Be less pessimistic about the success rate you need",
					"Under Monte Carlo, the success rate is the share of"
							+ " simulated market paths in which the money lasts."
							+ " Many people accept 75-90% because spending can be"
							+ " trimmed in the bad ones; the flexible spending"
							+ " figure on the Personal tab models that."
			},
			{
					"Lower your savings buffer",
					"The savings buffer is cash kept back from your income"
							+ " draws. Lowering it frees money to draw on, at the"
							+ " cost of less of a cushion. It is a setting in the"
							+ " Strategy tab's withdrawal options."
			},
			{
					"Pay off high-interest debt sooner",
					"Debts & Loans tab: raise the regular payments, or add a"
							+ " balloon repayment, on the debts with the highest"
							+ " interest rate."
			},
			{
					"Get a better rate on your savings",
					"Each savings account on the Assets tab has an Interest"
							+ " rate; try a better one (and spread cash across"
							+ " accounts to use the savings allowance)."
			},
			{
					"Don't take all your pension tax-free cash up front",
					"On the Assets tab, Taking your DC pensions lets you take"
							+ " tax-free cash as you go rather than as one lump"
							+ " sum at the start, so more of the pot stays"
							+ " invested and tax-free."
			},
			{
					"Use your ISA allowance every year",
					"On the Strategy tab, Reinvesting in retirement has an ISA"
							+ " top-up in its Order of investments (capped at the"
							+ " ISA allowance on the Tax tab, \u00a320,000 by default). Money you don't need to spend, from Savings, the GIA or maturing gilts, can be moved into the ISA, so"
							+ " its future growth is tax-free."
			},
			{
					"Make bigger matched pension contributions before retiring",
					"On each DC pension, set your contribution and tick"
							+ " Receives workplace contributions to see what the"
							+ " employer match adds (watch the annual allowance"
							+ " warnings)."
			},
			{
					"Even up your balances with your partner",
					"Moving savings between you and your partner makes the most"
							+ " of both sets of tax-free allowances. Change each"
							+ " person's balances in Edit people, and compare the"
							+ " tax lines on the Debits & Credits tab."
			},
			{
					"Pay to get a full State Pension",
					"If you have gaps in your National Insurance record,"
							+ " filling them can raise your State Pension. Enter"
							+ " the higher forecast on the Personal tab's State"
							+ " pension field, or use Defer State Pension by."
			}
	};

	/**
	 * Shows the ideas dialog over the given component's window.
	 */
	static void showIdeas(Component anchor) {
		// Each call opens a new modeless dialog, so the user can keep changing the plan with the
		// ideas still open.
		Window owner = SwingUtilities.getWindowAncestor(anchor);
		JDialog dialog = new JDialog(owner, "Ideas to make your plan work",
				Dialog.ModalityType.MODELESS);

		// ScrollContent tracks the viewport width, so the long idea texts wrap instead of
		// scrolling sideways.
		JPanel content = new ScrollContent(new GridBagLayout());
		content.setBorder(new EmptyBorder(12, 14, 12, 14));
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTHWEST;
		TextComponents.WrapLabel intro = new TextComponents.WrapLabel("Things that could help, and where to"
				+ " try each in the planner. Change one at a time and watch"
				+ " the verdict on the Overview.", Theme.font(Font.PLAIN, 12),
				Theme.TEXT_SECONDARY);
		intro.setBorder(new EmptyBorder(0, 0, 8, 0));
		content.add(intro, gc);
		gc.gridy++;

		// Each entry is read as a heading in [0] and a body in [1]. Every entry in ideas has
		// exactly these two strings.
		for (String[] idea : ideas) {
			JLabel heading = new JLabel(idea[0]);
			heading.setFont(Theme.font(Font.BOLD, 13));
			heading.setForeground(Theme.TEXT);
			heading.setBorder(new EmptyBorder(8, 0, 2, 0));
			content.add(heading, gc);
			gc.gridy++;
			content.add(new TextComponents.WrapLabel(idea[1], Theme.font(Font.PLAIN, 12), Theme.TEXT), gc);
			gc.gridy++;
		}

		// Glue with all the vertical weight holds the ideas at the top when the dialog is taller
		// than its content.
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		content.add(Box.createGlue(), gc);

		// Horizontal scrolling is turned off to match the width tracking. Only the vertical bar
		// appears when needed.
		JScrollPane scroller = new JScrollPane(content,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setBorder(BorderFactory.createEmptyBorder());
		scroller.getVerticalScrollBar().setUnitIncrement(16);
		scroller.getViewport().setBackground(Theme.BACKGROUND);
		dialog.setContentPane(scroller);
		// Sized through Theme.scaledDimension rather than raw pixels, then centred over the owner
		// window.
		dialog.setSize(Theme.scaledDimension(520, 560));
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/** Vertically scrolling panel that tracks the viewport's width. */
	private static final class ScrollContent extends JPanel
			implements Scrollable {
		/**
		 * Transparent, so the viewport's Theme.BACKGROUND shows through.
		 */
		ScrollContent(LayoutManager layout) {
			super(layout);
			setOpaque(false);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			// One page per block scroll: the visible height when vertical, the visible width
			// otherwise.
			return orientation == SwingConstants.VERTICAL
					? visibleRect.height : visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracking the width makes the viewport force this panel to its own width, so the wrap
			// labels are laid out at the width actually shown.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	/* Scrollable: tracks the viewport's width, scrolls vertically. */

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// The preferred size already includes any height held by fixedHeight. The viewport
		// therefore asks for the held height too.
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 16;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL
				? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// The panel is kept to the viewport width, so refreshView's wrap width from getWidth
		// matches what is visible.
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// Not tracking the height lets a tall list of advice scroll vertically rather than being
		// squeezed into the viewport.
		return false;
	}
}
