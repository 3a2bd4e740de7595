package com.zalreren.cashure.ui;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.FontSize;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.plan.ProjectionMethod;
import com.zalreren.cashure.plan.PropertyParser;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

class PlanInputsPanel extends JPanel {
	/** Slider over the font sizes, each tick labelled with an "A" drawn at that size. */
	static final class LabelledEnumSlider extends JSlider {
		LabelledEnumSlider(FontSize[] sizes) {
			// The slider runs over 0..length-1 starting at the current level's ordinal, and labels
			// are keyed by ordinal. This only lines up when sizes holds every ordinal from 0 in
			// order.
			super(0, sizes.length - 1, FontSize.getLevel().ordinal());
			Hashtable<Integer, JLabel> table = new Hashtable<>();
			Font base = new JLabel().getFont();
			for (FontSize size : sizes) {
				JLabel label = new JLabel("A");
				// Math.round(double) returns a long, which widens to float, so this calls
				// deriveFont(float size). An int argument would pick deriveFont(int style)
				// instead. A scale of 1.5 gives 18pt.
				label.setFont(base.deriveFont(Math.round(12.0 * size.getScale())));
				label.setForeground(CardListPanel.SUBTLE_TEXT);
				// Every label reads "A", so the accessible name is what tells the sizes apart.
				label.getAccessibleContext().setAccessibleName(size.getDisplayName());
				table.put(size.ordinal(), label);
			}
			setLabelTable(table);
			setPaintLabels(true);
		}
	}

	static final String NO_AUTO_RECOMPUTE = "noAutoRecompute";
	static final Color BG_PANEL = Theme.panelBackground;
	static final Color ACCENT_SIM = Theme.accentBlue;
	static final Color HEADER_FG = Theme.headerText;
	static final Color LABEL_FG = Theme.labelText;
	static final Color FIELD_BORDER = Theme.fieldBorder;
	static final Color TABLE_HDR = Theme.tableHeaderBackground;
	/**
	 * Supplier of the initial person slots used by the constructor. Null (the default) yields two empty person
	 * slots.
	 */
	static Supplier<PlanForm[]> startingSlots = null;

	static Property.GrowthMode toGrowthMode(Object value) {
		return PropertyParser.parseGrowthMode(value);
	}

	/**
	 * The two person slots. Initialised from {@link #startingSlots} when set, otherwise two empty slots.
	 */
	final PlanForm[] slots = startingSlots != null ? startingSlots.get() : defaultSlots();

	/** Two empty person slots dated today. */
	private static PlanForm[] defaultSlots() {
		// Both date fields of each slot start as today in ISO form.
		String today = TodayProvider.today().toString();
		PlanForm[] s = new PlanForm[2];
		for (int i = 0; i < s.length; i++) {
			s[i] = new PlanForm("", today, today,
					"0", "80", "40",
					"0", "100", "0", "0", "0", "0", "0", "0",
					"0", "0", "0", "0",
					"20000", "0", "50000");
			s[i].reset();
		}
		return s;
	}

	/**
	 * Links each slot's one-off expense model to the other slot's model (while that slot is filled) and first name.
	 * Only wires anything when there are exactly two slots.
	 */
	static void linkOneOffExpenseModels(PlanForm[] g) {
		// Any length other than exactly two skips the loop entirely.
		for (int i = 0; i < g.length && g.length == 2; i++) {
			// The lambdas read the partner's filled flag and name when called, not when linked.
			// While the partner is unfilled they yield null.
			final PlanForm other = g[1 - i];
			g[i].oneOffExpenseModel.linkPartner(
					() -> other.filled ? other.oneOffExpenseModel : null,
					() -> other.firstName.getText());
		}
	}

	/** A slot's age at a calendar year, derived from its dob; null when the dob isn't a date. */
	private static IntFunction<Integer> ageAtYearFunction(PlanForm g) {
		return y -> {
			// The dob is re-parsed on each call, so later dob edits take effect without relinking.
			// Birth year 1960 at year 2030 gives 70, whatever the birthday.
			LocalDate p = DateFields.dateOf(g.dob);
			return p == null ? null : y - p.getYear();
		};
	}

	private boolean loadingPlan = false;

	/** Scenario B's person slots; null while there is no scenario B. */
	PlanForm[] slotsB;

	private final JComponent[] personalTabsB = new JComponent[2];
	private final JComponent[] assetsTabsB = new JComponent[2];
	private final JComponent[] strategyTabsB = new JComponent[2];
	private final JComponent[] debtsTabsB = new JComponent[2];

	/** Which scenario's slots the drawer currently edits. */
	private Scenario activeDrawerScenario = Scenario.A;

	/** True while a plan is being loaded into the panel. */
	boolean isLoadingPlan() {
		return loadingPlan;
	}

	/** Marks the start of loading a plan into the panel. */
	void beginLoadingPlan() {
		loadingPlan = true;
	}

	/** Captures the panel's field state plus the Monte Carlo shuffle generation. */
	Map<String, Object> captureState() {
		Map<String, Object> state = FormBinder.collectState(this, Set.of());
		// Written after collection, so it replaces any entry of the same name.
		state.put("monteCarloShuffleGeneration", monteCarloShuffleGeneration);
		return state;
	}

	void restoreState(Map<String, Object> state, List<String> problems) {
		FormBinder.restoreState(this, state, Set.of(), problems);
		// A missing or non-numeric value leaves the current generation. A fractional number is
		// truncated.
		if (state.get("monteCarloShuffleGeneration") instanceof Number n) {
			monteCarloShuffleGeneration = n.intValue();
		}
	}

	/**
	 * One entry per slot in slot order: a filled slot's saved state, or {@code null} for an unfilled slot.
	 */
	List<Object> collectSlotValues(PlanForm[] g) {
		List<Object> out = new ArrayList<>();
		for (PlanForm s : g) {
			// The null placeholder keeps positions aligned, so entry i restores slot i.
			out.add(s.filled ? s.saveState() : null);
		}
		return out;
	}

	/**
	 * Restores the slots from saved values. A slot is restored from its saved map when {@code liveGroupIds} is
	 * {@code null} or marks that slot filled; otherwise it's reset. Then re-syncs the second-property shares.
	 */
	@SuppressWarnings("unchecked")
	void restoreSlots(PlanForm[] g, List<?> vals,
	                  PlanForm[] liveGroupIds, List<String> liveEverGroupIds) {
		for (int i = 0; i < g.length; i++) {
			// Slots beyond the saved list, or with a non-map entry, are reset.
			Object v = i < vals.size() ? vals.get(i) : null;
			// A non-null liveGroupIds must have at least as many entries as g.
			boolean live = liveGroupIds == null || liveGroupIds[i].filled;
			if (live && v instanceof Map<?, ?> sm) {
				g[i].restoreState((Map<String, Object>) sm, liveEverGroupIds);
			} else {
				g[i].reset();
			}
		}
		// Runs after every slot is restored, because it reads both filled flags.
		syncSecondPropertyShares(g);
	}

	/**
	 * Copies filled A slots that are not yet filled in B, and resets B slots whose A slot is unfilled. Does nothing
	 * while there is no scenario B.
	 */
	void copySlotsToB() {
		if (slotsB == null) return;
		for (int i = 0; i < slots.length; i++) {
			// Copies only into unfilled B slots, so edits already made in B are kept.
			if (slots[i].filled && !slotsB[i].filled) {
				slotsB[i].copyFrom(slots[i]);
				slotsB[i].filled = true;
			} else if (!slots[i].filled && slotsB[i].filled) {
				slotsB[i].reset();
			}
		}
	}

	/** Guards {@link #syncSecondPropertyShares} against re-entry. */
	private static boolean syncingShares = false;

	/**
	 * Flips a filled slot's main-residence share between "100" (single person) and "50" (both people filled) when it
	 * still holds the other default; other values are left alone. With both filled and slot B set to follow its
	 * partner, copies A's main residence into B.
	 */
	private static void syncHomeShares(PlanForm[] g) {
		boolean both = g[0].filled && g[1].filled;
		// When both are filled, a share reading "100" becomes "50". With one unfilled, "50" goes
		// back to "100". A typed value such as "60" is never touched, and the match ignores
		// surrounding spaces.
		String from = both ? "100" : "50";
		String to = both ? "50" : "100";
		for (PlanForm s : g) {
			if (s.filled && from.equals(s.mainResidenceShare.getText().trim())) {
				s.mainResidenceShare.setText(to);
				FormComponents.markValid(s.mainResidenceShare);
			}
		}
		// Only slot 1 follows its partner; slot 0 is never overwritten from slot 1.
		if (both && g[1].syncHomeToPartner.isSelected()) {
			g[1].copyMainResidenceFrom(g[0]);
		}
	}

	/**
	 * Gives each slot's second-property model the other slot's properties while both are filled, or an empty list
	 * otherwise.
	 */
	static void syncSecondPropertyShares(PlanForm[] g) {
		// The static guard is shared by every panel. A nested call made while partner properties
		// are being set returns at once, and a null or short array is a no-op.
		if (syncingShares || g == null || g.length < 2) return;
		syncingShares = true;
		try {
			boolean both = g[0].filled && g[1].filled;
			java.util.List<Property> aSrc = both ? g[0].secondPropertyModel.getProperties() : java.util.List.of();
			java.util.List<Property> bSrc = both ? g[1].secondPropertyModel.getProperties() : java.util.List.of();
			// Cross-wired: slot 1 receives slot 0's properties and slot 0 receives slot 1's.
			g[1].secondPropertyModel.setPartnerProperties(aSrc);
			g[0].secondPropertyModel.setPartnerProperties(bSrc);
		} finally {
			syncingShares = false;
		}
	}

	/** Captures which results are shown and which slot is being edited, for save. */
	Map<String, Object> captureResultState() {
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("showingResultsFor", new ArrayList<>(List.of(resultVisible[0], resultVisible[1])));
		s.put("editingSlot", editingSlot);
		return s;
	}

	/**
	 * Restores the shown results and the editing slot, then reconciles them against the already-restored slots: only
	 * filled slots are shown (if none is shown, the first filled slot is), and the editing slot falls back to the
	 * first filled slot when it isn't a filled 0 or 1.
	 */
	@SuppressWarnings("unchecked")
	void restoreResultState(Map<String, Object> s) {
		boolean[] disp = {true, false};
		// Anything but a two-entry list keeps the default of A shown and B hidden.
		if (s != null && s.get("showingResultsFor") instanceof List<?> sf && sf.size() == 2) {
			// A null or non-Boolean entry counts as false.
			disp[0] = Boolean.TRUE.equals(sf.get(0));
			disp[1] = Boolean.TRUE.equals(sf.get(1));
		}
		// Relies on the slots already being restored, since it reads their filled flags.
		for (int i = 0; i < 2; i++) resultVisible[i] = disp[i] && slots[i].filled;
		if (!resultVisible[0] && !resultVisible[1]) {
			if (slots[0].filled) resultVisible[0] = true;
			else if (slots[1].filled) resultVisible[1] = true;
		}
		int ed = s != null && s.get("editingSlot") instanceof Number n ? n.intValue() : 0;
		// && binds tighter than ||, so an out-of-range value such as 5 fails the first test and
		// slots[ed] is never read.
		if (ed != 0 && ed != 1 || !slots[ed].filled) {
			// With neither slot filled this falls back to 0.
			ed = slots[0].filled ? 0 : slots[1].filled ? 1 : 0;
		}
		editingSlot = ed;
	}

	/**
	 * Refreshes the derived UI once a plan has been loaded: clears the loading flag, refreshes the controls, resyncs
	 * the slots, refreshes the A/B diff and the person toggles, and rebuilds the drawer's tabs when it is open.
	 */
	void refreshAfterLoad() {
		// Cleared before the refreshes below, so anything they trigger sees isLoadingPlan() as
		// false.
		loadingPlan = false;
		refreshControls();
		syncAllCouples();
		applyAllHouseholdTotals();
		// slotsB may be null here when there is no scenario B.
		DiffHighlighter.compareTables(slots, slotsB);
		rebuildPersonToggles();
		if (editPeopleDrawerOpen) {
			refreshPeopleTabs(editingSlot);
			updateTabTitles();
		}
	}

	/** Per-person form for slot {@code i} (0 or 1). */
	PlanForm getSlot(int i) {
		return slots[i];
	}

	/** True iff the slot is filled. */
	boolean isSlotFilled(int i) {
		return slots[i].filled;
	}

	/** Number of filled slots (0..2). */
	int countFilledSlots() {
		int n = 0;
		for (PlanForm s : slots) if (s.filled) n++;
		return n;
	}

	/** Returns the slots array for the drawer's active scenario. */
	private PlanForm[] getActiveSlots() {
		// In scenario B this is null while slotsB is null.
		return activeDrawerScenario == Scenario.A ? slots : slotsB;
	}

	/** Returns the personal tab content for the drawer's active scenario. */
	private JComponent[] getActivePersonalTabs() {
		return activeDrawerScenario == Scenario.A ? personalTabs : personalTabsB;
	}

	/** Returns the assets tab content for the drawer's active scenario. */
	private JComponent[] getActiveAssetsTabs() {
		return activeDrawerScenario == Scenario.A ? assetsTabs : assetsTabsB;
	}

	/** Returns the strategy tab content for the drawer's active scenario. */
	private JComponent[] getActiveStrategyTabs() {
		return activeDrawerScenario == Scenario.A ? strategyTabs : strategyTabsB;
	}

	/** Returns the debts tab content for the drawer's active scenario. */
	private JComponent[] getActiveDebtsTabs() {
		return activeDrawerScenario == Scenario.A ? debtsTabs : debtsTabsB;
	}

	/** Returns the slot sets: A always, plus B if it exists. */
	private List<PlanForm[]> getAllSlotSets() {
		// List.of rejects null elements, so B is added only when it exists.
		return slotsB != null ? List.of(slots, slotsB) : List.<PlanForm[]>of(slots);
	}

	/* ---------- growth ---------- */

	final JComboBox<String> growthScenario = new JComboBox<>(ProjectionMethod.labels()) {
		@Override
		public String getToolTipText() {
			return buildSummaryHtml();
		}
	};

	final JTextField ftsePeriodStartYear = new JTextField();
	final JTextField ftsePeriodYears = new JTextField();
	final JTextField mscePeriodStartYear = new JTextField();
	final JTextField mscePeriodYears = new JTextField();

	final JTextField jstPeriodStartYear = new JTextField();
	final JTextField jstPeriodYears = new JTextField();

	/** Options for the backtest start year. */
	static final String[] FTSE_BACKTEST_FROM_ITEMS = {
			"1871 (full history)",
			"1900 (20th century onwards)",
			"1945 (post war)",
			"1970 (modern era)"
	};

	/** Default backtest-start index: 1900. */
	static final int FTSE_BACKTEST_FROM_DEFAULT_INDEX = 1;

	final JComboBox<String> ftseBacktestFrom = new JComboBox<>(FTSE_BACKTEST_FROM_ITEMS);
	final JComboBox<String> jstBacktestFrom = new JComboBox<>(FTSE_BACKTEST_FROM_ITEMS);
	final JTextField customGrowthRate = FormComponents.decimalField("8");
	final JTextField customInflationRate = FormComponents.decimalField("3");
	final JTextField customGrowthStddev = FormComponents.decimalField("15.0");

	static String formatNumber(double v) {
		// Whole values print without a decimal point: 17.0 gives "17", while 4.5 stays "4.5".
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	/** Creates a Monte Carlo iterations combo that renders each value with UK thousands separators (e.g. "10,000"). */
	@SuppressWarnings("unchecked")
	static JComboBox<Integer> createIterationsCombo() {
		JComboBox<Integer> combo = new JComboBox<>(new Integer[] {100, 1000, 10_000});
		// UK grouping renders 10000 as "10,000".
		NumberFormat nf = NumberFormat.getIntegerInstance(Locale.UK);
		combo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Only Integer values are reformatted; anything else keeps the default rendering.
				if (value instanceof Integer && c instanceof JLabel label) {
					label.setText(nf.format((Integer) value));
					label.setHorizontalAlignment(SwingConstants.LEFT);
				}
				return c;
			}
		});
		return combo;
	}

	final JComboBox<Integer> monteCarloIterations = createIterationsCombo();
	final JComboBox<Integer> gbmMonteCarloIterations = createIterationsCombo();

	/** Geometric-Brownian-motion real drift, in percent. */
	final JTextField gbmRealDriftPercent = FormComponents.decimalField(formatNumber(4.5));

	/** Geometric-Brownian-motion volatility, in percent. */
	final JTextField gbmVolatilityPercent = FormComponents.decimalField(formatNumber(17));
	final JButton monteCarloReshuffleBtn = FormComponents.createPrimaryButton("Reshuffle");
	/**
	 * Saved and restored through captureState and restoreState.
	 */
	int monteCarloShuffleGeneration = 0;

	LabeledRow growthRateRow;
	LabeledRow inflationRateRow;
	LabeledRow stddevRateRow;
	LabeledRow ftseBacktestFromRow;
	LabeledRow jstBacktestFromRow;
	LabeledRow monteCarloIterationsRow;
	LabeledRow gbmMonteCarloIterationsRow;
	LabeledRow gbmDriftRow;
	LabeledRow gbmVolatilityRow;

	final JTextField taxBasicRateThreshold = FormComponents.thousandsField("12570");
	final JTextField taxHigherRateThreshold = FormComponents.thousandsField("50270");
	final JTextField taxAdditionalRateThreshold = FormComponents.thousandsField("125140");
	final JTextField taxBasicRatePercent = FormComponents.decimalField("20");
	final JTextField taxHigherRatePercent = FormComponents.decimalField("40");
	final JTextField taxAdditionalRatePercent = FormComponents.decimalField("45");
	final JTextField taxPersonalAllowanceTaperStart = FormComponents.thousandsField("100000");
	final JTextField taxNiPrimaryThreshold = FormComponents.thousandsField("12570");
	final JTextField taxNiUpperEarningsLimit = FormComponents.thousandsField("50270");
	final JTextField taxNiMainRatePercent = FormComponents.decimalField("8");
	final JTextField taxNiAdditionalRatePercent = FormComponents.decimalField("2");
	final JTextField taxIhtNilRateBand = FormComponents.thousandsField("325000");
	final JTextField taxIhtResidenceNilRateBand = FormComponents.thousandsField("175000");
	final JTextField taxIhtTaperThreshold = FormComponents.thousandsField("2000000");
	final JTextField taxIhtTaperRatePercent = FormComponents.decimalField("50");
	final JTextField taxIhtRatePercent = FormComponents.decimalField("40");
	final JTextField taxIhtPensionsInEstateFromYear = FormComponents.yearField("2027");
	final JTextField taxIhtPensionDeathBenefitAgeLimit = FormComponents.yearField("75");
	final JTextField taxPensionLifetimeLumpSumAllowance = FormComponents.thousandsField("268275");
	final JTextField taxAnnualAllowance = FormComponents.thousandsField("60000");
	final JTextField taxMoneyPurchaseAnnualAllowance = FormComponents.thousandsField("10000");
	final JTextField taxAaTaperThresholdIncome = FormComponents.thousandsField("200000");
	final JTextField taxAaTaperAdjustedIncome = FormComponents.thousandsField("260000");
	final JTextField taxAaTaperMinimum = FormComponents.thousandsField("10000");
	final JTextField taxAaSchemePaysThreshold = FormComponents.thousandsField("2000");
	final JTextField taxQualifyingEarningsLower = FormComponents.thousandsField("6240");
	final JTextField taxQualifyingEarningsUpper = FormComponents.thousandsField("50270");
	final JTextField taxSalarySacrificeNiCap = FormComponents.thousandsField("2000");
	final JTextField taxSalarySacrificeNiCapFromYear = FormComponents.yearField("2029");
	final JTextField taxEmployerNiRatePercent = FormComponents.decimalField("15");
	final JTextField taxMinimumPensionAge = FormComponents.yearField("55");
	final JTextField taxRaisedMinimumPensionAge = FormComponents.yearField("57");
	final JTextField taxMinimumPensionAgeRiseYear = FormComponents.yearField("2028");
	final JTextField taxIsaAnnualAllowance = FormComponents.thousandsField("20000");
	final JTextField taxCgtAnnualExempt = FormComponents.thousandsField("3000");
	final JTextField taxCgtBasicRatePercent = FormComponents.decimalField("18");
	final JTextField taxCgtHigherRatePercent = FormComponents.decimalField("24");
	final JTextField taxPensionTopUpNetContribution = FormComponents.thousandsField("2880");
	final JTextField taxPensionTopUpGrossContribution = FormComponents.thousandsField("3600");
	final JTextField taxPropertyRentalAllowance = FormComponents.thousandsField("1000");
	final JTextField taxRentARoomAllowance = FormComponents.thousandsField("7500");
	final JTextField taxSavingsStartingRateBand = FormComponents.thousandsField("5000");
	final JTextField taxPsaBasicRate = FormComponents.thousandsField("1000");
	final JTextField taxPsaHigherRate = FormComponents.thousandsField("500");
	final JTextField taxPsaAdditionalRate = FormComponents.thousandsField("0");
	final JTextField taxFiscalDragPercent = FormComponents.decimalField("100");
	private final GrowthSettings allowanceRules = new GrowthSettings();
	private final DutyRatesEditor stampDutyRates = new DutyRatesEditor();

	/**
	 * Whether slot A's / B's results are shown. Initially A's results are shown iff slot A is filled, B's are not.
	 */
	private final boolean[] resultVisible = {slots[0].filled, false};
	/** Which slot ({@code 0}/{@code 1}) the drawer edits. */
	private int editingSlot = 0;

	/** Container for the person toggle buttons. */
	final JPanel personToggleRow = new JPanel();

	/** Per-slot personal-tab component. Index 0=A, 1=B. */
	private final JComponent[] personalTabs = new JComponent[2];

	/** Per-slot assets-tab component. */
	private final JComponent[] assetsTabs = new JComponent[2];

	/** Per-slot strategy-tab component. */
	private final JComponent[] strategyTabs = new JComponent[2];

	/** Per-slot debts-tab component. */
	private final JComponent[] debtsTabs = new JComponent[2];

	/** Drawer-displayed simulation settings row. */
	JComponent simulationSettingsRow;

	/** Settings row shown with the growth dialog. */
	JComponent growthDialogSettingsRow;

	/** Drawer Tax tab content. */
	private JComponent taxTab;

	/* ---------- drawer Edit People (top tab) ---------- */

	/**
	 * The last calendar year of the plan: the latest birth year among the filled slots (in every scenario) plus 105,
	 * or 60 years from today when no filled slot has a dob.
	 */
	private final IntSupplier planLastYear = () -> {
		// Zero means no filled slot has a parseable dob. With birth years 1960 and 1965 the plan
		// ends in 2070.
		int horizon = 0;
		for (PlanForm[] g : getAllSlotSets()) {
			for (PlanForm s : g) {
				LocalDate dob = s.filled ? DateFields.dateOf(s.dob) : null;
				if (dob == null) continue;
				int dobYear = dob.getYear();
				horizon = Math.max(horizon, dobYear);
			}
		}
		return horizon > 0 ? horizon + 105 : TodayProvider.today().getYear() + 60;
	};

	private Runnable recomputeTrigger;
	private Runnable scenarioACommitTrigger;
	private Runnable scenarioBCommitTrigger;

	/** The Edit People tab slots that currently host a person sub-tab. */
	private final java.util.List<Integer> editPeopleTabSlots = new ArrayList<>();

	/** True iff the Edit People drawer is open. */
	private boolean editPeopleDrawerOpen = false;

	/** Total drawer width in pixels when open. */
	private int drawerOpenWidth = 480;

	/** How far the drawer is currently pulled out — 0 = fully retracted, drawerOpenWidth = fully open. */
	private int drawerCurrentWidth = 0;

	/** True while the Edit People tabs are being rebuilt. */
	private boolean rebuildingEditPeopleTabs = false;

	/** Which person sub-tab the drawer lands on next time it rebuilds. */
	private int editPersonSubTab = 0;

	/** Open state of a drawer section. */
	private enum SectionState {
		CLOSED,
		COLLAPSED,
		EXPANDED
	}

	private SectionState peopleState = SectionState.CLOSED;
	private SectionState yearState = SectionState.CLOSED;
	private int yearBodyHeight = 280;
	private int yearBodyHeightWithDetails = 480;
	private int lastLayoutSig = -1;
	private String scenarioDescription = "";

	/* ---------- construction ---------- */

	PlanInputsPanel() {
		super(new BorderLayout(0, 0));
		// Field initialisers have already created slots, so linking can run first. The links read
		// partners lazily, so their order relative to the steps below doesn't matter.
		linkOneOffExpenseModels(slots);
		setOpaque(true);
		setBackground(Theme.background);
		// A live supplier is registered rather than a value, so later dob edits and a later
		// scenario B are reflected.
		PlanYearRegistry.register(planLastYear);

		for (PlanForm s : slots) {
			installFieldFormatters(s);
		}
		JTextField[] fields = {taxAnnualAllowance, taxMoneyPurchaseAnnualAllowance,
				taxAaTaperThresholdIncome, taxAaTaperAdjustedIncome, taxAaTaperMinimum,
				taxAaSchemePaysThreshold, taxQualifyingEarningsLower, taxQualifyingEarningsUpper,
				taxSalarySacrificeNiCap,
				taxBasicRateThreshold, taxHigherRateThreshold, taxAdditionalRateThreshold,
				taxPersonalAllowanceTaperStart,
				taxNiPrimaryThreshold, taxNiUpperEarningsLimit,
				taxIhtNilRateBand, taxIhtResidenceNilRateBand, taxIhtTaperThreshold,
				taxPensionLifetimeLumpSumAllowance, taxIsaAnnualAllowance,
				taxCgtAnnualExempt,
				taxPensionTopUpNetContribution, taxPensionTopUpGrossContribution,
				taxPropertyRentalAllowance, taxRentARoomAllowance, taxSavingsStartingRateBand,
				taxPsaBasicRate, taxPsaHigherRate, taxPsaAdditionalRate};
		for (JTextField field : fields) {
			FormComponents.installFormatter(field);
		}

		// Mirror slot A's married flag onto slot B.
		slots[0].married.addActionListener(e -> slots[1].married.setSelected(slots[0].married.isSelected()));

		// Build the person toggle row, then each slot's tab panels.
		buildPersonToggleRow();
		// Only scenario A's tabs are built here; the B tab arrays stay empty.
		for (int g = 0; g < slots.length; g++) {
			PlanForm s = slots[g];
			personalTabs[g] = FormLayouts.wrapInScrollPane(buildPersonPanel(s, slots));
			assetsTabs[g] = FormLayouts.wrapInScrollPane(buildPersonTab(s, s.assetsAsOfDate, s.giltsModel, s.bondsModel, s.secondPropertyModel, slots));
			strategyTabs[g] = FormLayouts.wrapInScrollPane(createWithdrawalPanel(s, s.giaSale, s.giltsSkim, s.bondsSkim, s.savingsBufferTarget, s.privatePensionBasicRateDrawPercent, s.giaCgtExemptDraw, s.middleDrawOrder, s.lastResortDrawOrder, s.topUpOrder, s.withdrawalMode, s.guytonKlingerSettings, s.vanguardDynamicSpendingSettings, s.dynamicDiscretionarySpendingSettings, slots));
			debtsTabs[g] = FormLayouts.wrapInScrollPane(buildDebtTab(s, slots));
		}
		simulationSettingsRow = buildGrowthSection();
		taxTab = FormLayouts.wrapInScrollPane(buildTaxRatesPanel());

		// The index is selected before the listener is added, so it fires no refresh; the refresh
		// is called explicitly on the next lines.
		growthScenario.setSelectedIndex(3);
		growthScenario.addActionListener(e -> refreshControls());
		refreshControls();
		// The callback casts its argument and does not capture this, so the listener itself holds
		// no reference to the panel. invokeLater moves the refresh onto the event thread whichever
		// thread notifies.
		DetailLevel.addWeakListener(this, panel ->
				SwingUtilities.invokeLater(((PlanInputsPanel) panel)::refreshControls));

		// Runs after the tabs are built, once every slot's fields exist.
		syncAllCouples();
		applyAllHouseholdTotals();
	}
}
