package com.zalreren.cashure.ui;

import com.toedter.calendar.JDateChooser;
import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.FontSize;
import com.zalreren.cashure.MarketReturns;
import com.zalreren.cashure.PensionProjection2;
import com.zalreren.cashure.PensionProjection2.DrawOrderStep;
import com.zalreren.cashure.PensionProjection2.EarlySaleStep;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.SpendingPlan;
import com.zalreren.cashure.SpendingPlan.Strategy;
import com.zalreren.cashure.TaxParameter;
import com.zalreren.cashure.TaxRules;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.YearSeries;
import com.zalreren.cashure.licence.LicenceDialog;
import com.zalreren.cashure.plan.PlanValidationException;
import com.zalreren.cashure.plan.ProjectionMethod;
import com.zalreren.cashure.plan.PropertyParser;
import com.zalreren.cashure.plan.TaxRulesBuilder;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * The inputs for a plan's people: each person's Personal, Assets, Strategy and Debts tabs,
 * an optional scenario-B copy of them for comparison, and the edit-people drawer.
 */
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
	static final Color LABEL_FG = Theme.LABEL_FOREGROUND;
	static final Color FIELD_BORDER = Theme.BORDER;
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
			g[i].oneOffExpenseModel.setPartnerSource(
					() -> other.filled ? other.oneOffExpenseModel : null,
					() -> other.firstName.getText());
		}
	}

	/** A slot's age at a calendar year, derived from its dob; null when the dob isn't a date. */
	private static IntFunction<Integer> ageAtYearFunction(PlanForm g) {
		return y -> {
			// The dob is re-parsed on each call, so later dob edits take effect without relinking.
			// Birth year 1960 at year 2030 gives 70, whatever the birthday.
			LocalDate p = PlanForms.dateOf(g.dob);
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
	private PlanSlot activeDrawerScenario = PlanSlot.A;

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
			java.util.List<Object[]> aSrc = both ? g[0].secondPropertyModel.splitRows() : java.util.List.of();
			java.util.List<Object[]> bSrc = both ? g[1].secondPropertyModel.splitRows() : java.util.List.of();
			// Cross-wired: slot 1 receives slot 0's properties and slot 0 receives slot 1's.
			g[1].secondPropertyModel.mergeRows(aSrc);
			g[0].secondPropertyModel.mergeRows(bSrc);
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
		return activeDrawerScenario == PlanSlot.A ? slots : slotsB;
	}

	/** Returns the personal tab content for the drawer's active scenario. */
	private JComponent[] getActivePersonalTabs() {
		return activeDrawerScenario == PlanSlot.A ? personalTabs : personalTabsB;
	}

	/** Returns the assets tab content for the drawer's active scenario. */
	private JComponent[] getActiveAssetsTabs() {
		return activeDrawerScenario == PlanSlot.A ? assetsTabs : assetsTabsB;
	}

	/** Returns the strategy tab content for the drawer's active scenario. */
	private JComponent[] getActiveStrategyTabs() {
		return activeDrawerScenario == PlanSlot.A ? strategyTabs : strategyTabsB;
	}

	/** Returns the debts tab content for the drawer's active scenario. */
	private JComponent[] getActiveDebtsTabs() {
		return activeDrawerScenario == PlanSlot.A ? debtsTabs : debtsTabsB;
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
	final JTextField customGrowthRate = FormComponents.createDecimalField("8");
	final JTextField customInflationRate = FormComponents.createDecimalField("3");
	final JTextField customGrowthStddev = FormComponents.createDecimalField("15.0");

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
	final JTextField gbmRealDriftPercent = FormComponents.createDecimalField(formatNumber(4.5));

	/** Geometric-Brownian-motion volatility, in percent. */
	final JTextField gbmVolatilityPercent = FormComponents.createDecimalField(formatNumber(17));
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

	final JTextField taxBasicRateThreshold = FormComponents.createThousandsField("12570");
	final JTextField taxHigherRateThreshold = FormComponents.createThousandsField("50270");
	final JTextField taxAdditionalRateThreshold = FormComponents.createThousandsField("125140");
	final JTextField taxBasicRatePercent = FormComponents.createDecimalField("20");
	final JTextField taxHigherRatePercent = FormComponents.createDecimalField("40");
	final JTextField taxAdditionalRatePercent = FormComponents.createDecimalField("45");
	final JTextField taxPersonalAllowanceTaperStart = FormComponents.createThousandsField("100000");
	final JTextField taxNiPrimaryThreshold = FormComponents.createThousandsField("12570");
	final JTextField taxNiUpperEarningsLimit = FormComponents.createThousandsField("50270");
	final JTextField taxNiMainRatePercent = FormComponents.createDecimalField("8");
	final JTextField taxNiAdditionalRatePercent = FormComponents.createDecimalField("2");
	final JTextField taxIhtNilRateBand = FormComponents.createThousandsField("325000");
	final JTextField taxIhtResidenceNilRateBand = FormComponents.createThousandsField("175000");
	final JTextField taxIhtTaperThreshold = FormComponents.createThousandsField("2000000");
	final JTextField taxIhtTaperRatePercent = FormComponents.createDecimalField("50");
	final JTextField taxIhtRatePercent = FormComponents.createDecimalField("40");
	final JTextField taxIhtPensionsInEstateFromYear = FormComponents.createYearField("2027");
	final JTextField taxIhtPensionDeathBenefitAgeLimit = FormComponents.createYearField("75");
	final JTextField taxPensionLifetimeLumpSumAllowance = FormComponents.createThousandsField("268275");
	final JTextField taxAnnualAllowance = FormComponents.createThousandsField("60000");
	final JTextField taxMoneyPurchaseAnnualAllowance = FormComponents.createThousandsField("10000");
	final JTextField taxAaTaperThresholdIncome = FormComponents.createThousandsField("200000");
	final JTextField taxAaTaperAdjustedIncome = FormComponents.createThousandsField("260000");
	final JTextField taxAaTaperMinimum = FormComponents.createThousandsField("10000");
	final JTextField taxAaSchemePaysThreshold = FormComponents.createThousandsField("2000");
	final JTextField taxQualifyingEarningsLower = FormComponents.createThousandsField("6240");
	final JTextField taxQualifyingEarningsUpper = FormComponents.createThousandsField("50270");
	final JTextField taxSalarySacrificeNiCap = FormComponents.createThousandsField("2000");
	final JTextField taxSalarySacrificeNiCapFromYear = FormComponents.createYearField("2029");
	final JTextField taxEmployerNiRatePercent = FormComponents.createDecimalField("15");
	final JTextField taxMinimumPensionAge = FormComponents.createYearField("55");
	final JTextField taxRaisedMinimumPensionAge = FormComponents.createYearField("57");
	final JTextField taxMinimumPensionAgeRiseYear = FormComponents.createYearField("2028");
	final JTextField taxIsaAnnualAllowance = FormComponents.createThousandsField("20000");
	final JTextField taxCgtAnnualExempt = FormComponents.createThousandsField("3000");
	final JTextField taxCgtBasicRatePercent = FormComponents.createDecimalField("18");
	final JTextField taxCgtHigherRatePercent = FormComponents.createDecimalField("24");
	final JTextField taxPensionTopUpNetContribution = FormComponents.createThousandsField("2880");
	final JTextField taxPensionTopUpGrossContribution = FormComponents.createThousandsField("3600");
	final JTextField taxPropertyRentalAllowance = FormComponents.createThousandsField("1000");
	final JTextField taxRentARoomAllowance = FormComponents.createThousandsField("7500");
	final JTextField taxSavingsStartingRateBand = FormComponents.createThousandsField("5000");
	final JTextField taxPsaBasicRate = FormComponents.createThousandsField("1000");
	final JTextField taxPsaHigherRate = FormComponents.createThousandsField("500");
	final JTextField taxPsaAdditionalRate = FormComponents.createThousandsField("0");
	final JTextField taxFiscalDragPercent = FormComponents.createDecimalField("100");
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
				LocalDate dob = s.filled ? PlanForms.dateOf(s.dob) : null;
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
		PlanYearRegistry.setYearSupplier(planLastYear);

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
			FormComponents.bindWholeNumberFormat(field);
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
		// The callback uses its argument and does not capture this, so the listener itself holds
		// no reference to the panel. invokeLater moves the refresh onto the event thread whichever
		// thread notifies.
		DetailLevel.addWeakListener(this, panel ->
				SwingUtilities.invokeLater(panel::refreshControls));

		// Runs after the tabs are built, once every slot's fields exist.
		syncAllCouples();
		applyAllHouseholdTotals();
	}

    private void syncAllCouples() {
        for (PlanForm[] view : getAllSlotSets()) {
            syncCoupleWidgets(view);
        }
    }

    /** Shows the couple-only rows when the partner slot is filled, disables slot 1's
     *  %-after-death while it follows its partner, and makes slot 1's Married mirror slot 0's. */
    private void syncCoupleWidgets(PlanForm[] view) {
        for (int i = 0; i < view.length; i++) {
            final PlanForm s = view[i];
            // This assumes exactly two slots. The partner of slot 0 is slot 1 and vice versa, and
            // a longer view would index -1.
            final boolean couple = view[1 - i].filled;
            // This compares by identity, so only the second form of the view can inherit its
            // partner's percentage.
            final boolean inherits = s == view[1]
                    && s.syncAfterPartnerPassesToPartner.isSelected();
            if (s.targetIncomeAfterFirstDeathPercentRow != null) {
                s.targetIncomeAfterFirstDeathPercentRow.setActive(couple);
            }
            if (s.afterPartnerSyncRow != null) {
                s.afterPartnerSyncRow.setActive(couple);
            }
            // Slot 1 follows the partner's %-after-death when synced, so its own is off.
            s.targetIncomeAfterFirstDeathPercent.setEnabled(!inherits);
            final String cap = inherits
                    ? "Following your partner's percentage (see \"Same as my partner\"). "
                    + "Untick it to set your own."
                    : "The share of your household's retirement spending (both of you added "
                    + "together) that you would need from the year your partner is assumed "
                    + "to die; the £ figure beside it is that amount. It defaults to 80%. "
                    + "Change it if you would need more or less.";
            s.targetIncomeAfterFirstDeathPercent.setToolTipText(
                    "<html><body style='width:300px'>" + cap + "</body></html>");
            if (s.targetIncomeAfterFirstDeathPercentRow != null) {
                s.targetIncomeAfterFirstDeathPercentRow.label
                        .setToolTipText(s.targetIncomeAfterFirstDeathPercent.getToolTipText());
            }
        }
        // A couple is married to each other: slot 1's Married mirrors slot 0's and is read-only.
        view[1].married.setSelected(view[0].married.isSelected());
        view[1].married.setEnabled(false);
        final String why = "Follows " + personName(view, 0)
                + "'s own setting on their Personal tab. A couple is either married to "
                + "each other or not, so this can't be set independently here.";
        view[1].married.setToolTipText("<html><body style='width:280px'>" + why + "</body></html>");
    }

    private void applyAllHouseholdTotals() {
        for (PlanForm[] view : getAllSlotSets()) {
            applyHouseholdIncomeTotal(view);
        }
    }

    /**
     * Adds up the target income of every filled slot and hands the total to each filled slot.
     * A target income that can't be read is left out of the total.
     */
    private void applyHouseholdIncomeTotal(PlanForm[] view) {
        double total = 0;
        for (PlanForm s : view) {
            if (!s.filled) continue;
            // A value that fails to parse throws and is skipped. Targets of 30000 and an
            // unreadable field give a household total of 30000.
            try { total += FormComponents.readDouble(s.targetIncome, "Target income"); }
            catch (Exception ignored) { }
        }
        for (PlanForm s : view) {
            if (s.filled) s.updateTargetIncomeAfterFirstDeath(total);
        }
    }

    /** The commit trigger for a slot: scenario B's when the slot belongs to scenario B (and
     *  that trigger exists), else scenario A's, else a no-op. */
    private Runnable commitTriggerFor(PlanForm s) {
        // A slot counts as scenario B's only while slotsB exists and holds that same form. Without
        // a B trigger, A's trigger is used.
        return (slotsB != null && java.util.Arrays.asList(slotsB).contains(s))
                && scenarioBCommitTrigger != null ? scenarioBCommitTrigger
                : (scenarioACommitTrigger != null ? scenarioACommitTrigger : () -> {});
    }

    /**
     * These flags are left out of the signature, so ticking a sync box commits only when the
     * action it runs changes some other setting.
     */
    private static final Set<String> SYNC_FLAGS = Set.of("syncWithdrawalStrategyToPartner",
            "syncIncomeDrawOrderToPartner", "syncAnnualSalesToPartner", "syncTopUpsToPartner");
    private boolean promotingScenarioB;
    private Runnable compareEnded;
    private Runnable compareStarted;
    private Runnable commitB;
    private JLabel editPeopleDrawerHeaderLabel;
    private JButton editPeopleDeleteBtn;
    private static final int DRAWER_WIDTH = 480;
    private static final int DRAWER_MIN_WIDTH = 320;

    /** The form's settings as a string, leaving out the partner-sync flags. */
    private static String settingsSignature(PlanForm s) {
        // Copying into a LinkedHashMap keeps the captured iteration order, because toString must
        // be stable for the before/after comparison. It also means removing the sync flags leaves
        // the map from saveState untouched.
        final Map<String, Object> state = new LinkedHashMap<>(s.saveState());
        state.keySet().removeAll(SYNC_FLAGS);
        return state.toString();
    }

    /** Wires a partner-sync checkbox to commit itself: it opts out of the automatic recompute,
     *  runs {@code runnable}, and then commits only if the form's settings signature changed. */
    private void bindCheckBoxToCommit(PlanForm s, JCheckBox checkBox,
                                             Runnable runnable) {
        // This marks the box so the automatic recompute skips it. Its own listener below decides
        // whether to commit.
        checkBox.putClientProperty("noAutoRecompute", Boolean.TRUE);
        checkBox.addActionListener(event -> {
            final String before = settingsSignature(s);
            runnable.run();
            if (!before.equals(settingsSignature(s))) {
                commitTriggerFor(s).run();
            }
        });
    }

    /** Re-runs the active scenario's recompute on demand. */
    void triggerRecompute() {
        if (recomputeTrigger != null) {
            recomputeTrigger.run();
        }
    }

    /** Wires plan-tab change listeners. Changes are coalesced onto one later EDT turn: edits on
     *  a person's tabs and tables run {@code onCommitA}; plan-level controls run
     *  {@code onRecompute}, which wins when both arrive in the same turn. Nothing is scheduled
     *  while a plan is loading. */
    void wireCommitTriggers(Runnable onRecompute, Runnable onCommitA) {
        // These are one-element arrays because the lambdas below can capture only effectively
        // final locals.
        boolean[] scheduled = {false};
        boolean[] recomputePending = {false};
        Consumer<Boolean> schedule = recomputeOnly -> {
            // Changes made while a plan loads are dropped, not deferred. Nothing runs for them
            // after loading ends.
            if (loadingPlan) return;
            if (recomputeOnly) recomputePending[0] = true;
            // While a turn is pending, further calls only raise the recompute flag. Many edits in
            // one EDT turn produce one run.
            if (scheduled[0]) return;
            scheduled[0] = true;
            SwingUtilities.invokeLater(() -> {
                // Capture-and-reset before running, so a change fired from within the run
                // schedules a fresh turn.
                boolean recomputeOnlyNow = recomputePending[0];
                scheduled[0] = false; recomputePending[0] = false;
                rebuildPersonToggles(); // toggle labels follow current names
                // slotsB may be null here when no comparison is open.
                DiffHighlighter.compareTables(slots, slotsB);
                (recomputeOnlyNow ? onRecompute : onCommitA).run();
                // Personal-tab expandable rows are refreshed after the commit or recompute has
                // run.
                disposeTabs(personalTabs);
            });
        };
        Runnable recompute = () -> schedule.accept(true);
        Runnable commitA = () -> schedule.accept(false);
        scenarioACommitTrigger = commitA;
        recomputeTrigger = recompute;
        // Only slots 0 and 1 get tab listeners.
        for (JComponent tab : new JComponent[]{personalTabs[0], personalTabs[1], assetsTabs[0],
                assetsTabs[1], strategyTabs[0], strategyTabs[1], debtsTabs[0], debtsTabs[1]}) {
            RecomputeBinder.attachListeners(tab, commitA);
        }

        // Plan-level controls recompute only.
        for (JComponent tab : new JComponent[]{simulationSettingsRow, growthDialogSettingsRow, taxTab}) {
            RecomputeBinder.attachListeners(tab, recompute);
        }
        for (PlanForm slot : slots) {
            slot.giltsModel.addTableModelListener(event -> commitA.run());
            slot.bondsModel.addTableModelListener(event -> commitA.run());
            slot.secondPropertyModel.addTableModelListener(event -> commitA.run());
            // The second-property model has two listeners. The share sync runs at once, while the
            // commit only schedules a later turn, so the commit sees the synced shares.
            slot.secondPropertyModel.addTableModelListener(
                    event -> syncSecondPropertyShares(slots));
            slot.oneOffExpenseModel.addTableModelListener(event -> commitA.run());
            slot.dbPensionModel.addTableModelListener(event -> commitA.run());
            slot.dcPotModel.addTableModelListener(event -> commitA.run());
            slot.isaModel.addTableModelListener(event -> commitA.run());
            slot.giaModel.addTableModelListener(event -> commitA.run());
            slot.mainResidenceModel.addTableModelListener(event -> commitA.run());
            slot.savingsModel.addTableModelListener(event -> commitA.run());
            slot.debtModel.addTableModelListener(event -> commitA.run());
            slot.loanModel.addTableModelListener(event -> commitA.run());
        }

    }

    /**
     * Person-toggle strip above the results: the "view" selector plus an "+ Add Person" /
     * "+ Add Partner" button. Rebuilt as first names change, so the labels stay in sync.
     */
    private JComponent buildPersonToggleRow() {
        personToggleRow.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 4));
        personToggleRow.setOpaque(false);
        rebuildPersonToggles();
        // Re-label the toggles as the first name changes.
        for (int i = 0; i < slots.length; i++) {
            // Names are re-read both when focus leaves the field and when Enter is pressed.
            slots[i].firstName.addFocusListener(new FocusAdapter() {
                @Override public void focusLost(FocusEvent event) { rebuildPersonToggles(); updateTabTitles(); }
            });
            slots[i].firstName.addActionListener(event -> { rebuildPersonToggles(); updateTabTitles(); });
        }
        return personToggleRow;
    }

    /** (Re)builds the person toggles plus a "+ Add Person/Partner" button offering the next
     *  empty slot, then re-validates so it lays out properly. */
    private void rebuildPersonToggles() {
        personToggleRow.removeAll();

        // Anyone filled -> a "view" selector whose labels are the entered first names.
        if (countFilledSlots() > 0) {
            personToggleRow.add(buildViewSelector());
        }

        // No people yet: "+ Add Person"; once someone exists (and there's room), "+ Add Partner".
        if (!slots[0].filled || !slots[1].filled) {
            // The first empty slot is offered. If slot 0 is empty while slot 1 is filled, the
            // button says "+ Add Person" and adds at slot 0.
            final int nextSlot = !slots[0].filled ? 0 : 1;
            final JButton addBtn = FormComponents.createPrimaryButton(
                    slots[0].filled ? "+ Add Partner" : "+ Add Person");
            addBtn.setBorder(new EmptyBorder(5, 16, 5, 16));
            addBtn.addActionListener(e -> onSlotEdited(nextSlot));
            personToggleRow.add(addBtn);
        }

        // The window is null until the row is added to one, so only the row itself is re-laid out
        // then.
        final Window window = SwingUtilities.getWindowAncestor(personToggleRow);
        personToggleRow.revalidate();
        personToggleRow.repaint();
        // Re-validate the whole window so it re-fits if the row's height changed.
        if (window != null) window.validate();
    }

    private String personLabel(int i) {
        return personName(slots, i);
    }

    /** Builds scenario B while a wait cursor is shown. */
    void startCompare() {
        BusyCursor.runBusy(this, this::createScenarioB);
    }

    /** Fills the grouping combo, offering "by type" only at the medium detail level or above.
     *  {@code populating[0]} is set while the items change. */
    private static void fillGroupingCombo(JComboBox<ReportView> box, boolean[] populating) {
        // The flag is set while items are removed and added. The finally block clears it even if
        // filling throws.
        populating[0] = true;
        try {
            box.removeAllItems();
            for (ReportView mode : ReportView.values()) {
                if (mode != ReportView.BY_TYPE || DetailLevel.isAtLeast(DetailLevel.MEDIUM)) {
                    box.addItem(mode);
                }
            }
            box.setSelectedItem(ReportViewState.getMode());
        } finally {
            populating[0] = false;
        }
    }

    private static void installFieldFormatters(PlanForm f) {
        JTextField[] fields = {f.targetIncome, f.targetIncomeAfterFirstDeath, f.preRetirementTargetSpend,
                f.flexibleIncomeAmount, f.pensionablePayCustom, f.statePension, f.salary, f.roomRentalIncome,
                f.savingsBufferTarget, f.mainResidenceValue, f.mainResidenceDownsizeValue, f.aaPriorYearInputs[0],
                f.aaPriorYearInputs[1], f.aaPriorYearInputs[2]};
        for (JTextField field : fields) {
            FormComponents.bindWholeNumberFormat(field);
        }
    }

    /** Builds scenario B as a copy of scenario A's people, with its own tabs and listeners. */
    private void createScenarioB() {
            // slotsB is assigned before any B tabs are built. commitTriggerFor, reached from B's
            // sync checkboxes, then finds these forms in slotsB.
            slotsB = new PlanForm[]{
                    new PlanForm("", TodayProvider.today().toString(), TodayProvider.today().toString(), "0", "80", "40", "0", "100", "0", "0", "0",
                            "0", "0", "0", "0", "0", "0", "0", "20000", "0", "50000"),
                    new PlanForm("", TodayProvider.today().toString(), TodayProvider.today().toString(), "0", "80", "40", "0", "100", "0", "0", "0",
                            "0", "0", "0", "0", "0", "0", "0", "20000", "0", "50000")
            };
            // The one-off expense models are linked before slot data is copied in.
            linkOneOffExpenseModels(slotsB);
            for (int i = 0; i < slotsB.length; i++) {
                slotsB[i].copyFrom(slots[i]);
                // filled is set separately from copyFrom so that B shows the same people as A.
                slotsB[i].filled = slots[i].filled;
                installFieldFormatters(slotsB[i]);
            }
            // Slot 1's Married follows slot 0's.
            slotsB[0].married.addActionListener(event ->
                    slotsB[1].married.setSelected(slotsB[0].married.isSelected()));
            // An edit to a scenario-B tab schedules a re-diff on a later EDT turn.
            boolean[] rediffReentryGuard = {false};
            Runnable scheduleDiff = () -> {
                // The guard lets only one re-diff be pending at a time. While loading a plan,
                // nothing is scheduled.
                if (loadingPlan || rediffReentryGuard[0]) return;
                rediffReentryGuard[0] = true;
                SwingUtilities.invokeLater(() -> {
                    // The guard is reset before the work runs, so an edit fired during the re-diff
                    // schedules a fresh turn.
                    rediffReentryGuard[0] = false;
                    updateTabTitles();
                    syncAllCouples();
                    applyAllHouseholdTotals();
                    DiffHighlighter.compareTables(slots, slotsB);
                    if (commitB != null) commitB.run();
                    disposeTabs(personalTabsB);
                });
            };
            scenarioBCommitTrigger = scheduleDiff;
            for (int i = 0; i < slotsB.length; i++) {
                final PlanForm f = slotsB[i];
                final JComponent pc = buildPersonPanel(f, slotsB);
                personalTabsB[i] = FormLayouts.wrapInScrollPane(pc);
                final JComponent ac = buildPersonTab(f, f.assetsAsOfDate,
                        f.giltsModel, f.bondsModel, f.secondPropertyModel, slotsB);
                assetsTabsB[i] = FormLayouts.wrapInScrollPane(ac);
                final JComponent sp = createWithdrawalPanel(f,
                        f.giaSale, f.giltsSkim, f.bondsSkim, f.savingsBufferTarget,
                        f.privatePensionBasicRateDrawPercent, f.giaCgtExemptDraw,
                        f.middleDrawOrder, f.lastResortDrawOrder, f.topUpOrder,
                        f.withdrawalMode, f.guytonKlingerSettings, f.vanguardDynamicSpendingSettings, f.dynamicDiscretionarySpendingSettings, slotsB);
                strategyTabsB[i] = FormLayouts.wrapInScrollPane(sp);
                final JComponent dp = buildDebtTab(f, slotsB);
                debtsTabsB[i] = FormLayouts.wrapInScrollPane(dp);
                RecomputeBinder.attachListeners(personalTabsB[i], scheduleDiff);
                RecomputeBinder.attachListeners(assetsTabsB[i], scheduleDiff);
                RecomputeBinder.attachListeners(strategyTabsB[i], scheduleDiff);
                RecomputeBinder.attachListeners(debtsTabsB[i], scheduleDiff);
                f.giltsModel.addTableModelListener(e -> scheduleDiff.run());
                f.bondsModel.addTableModelListener(e -> scheduleDiff.run());
                f.secondPropertyModel.addTableModelListener(e -> scheduleDiff.run());
                // This applies the same share sync to scenario B's own forms, kept apart from A's.
                f.secondPropertyModel.addTableModelListener(
                        e -> syncSecondPropertyShares(slotsB));
                f.oneOffExpenseModel.addTableModelListener(e -> scheduleDiff.run());
                f.dbPensionModel.addTableModelListener(e -> scheduleDiff.run());
                f.dcPotModel.addTableModelListener(e -> scheduleDiff.run());
                f.isaModel.addTableModelListener(e -> scheduleDiff.run());
                f.giaModel.addTableModelListener(e -> scheduleDiff.run());
                f.mainResidenceModel.addTableModelListener(e -> scheduleDiff.run());
                f.savingsModel.addTableModelListener(e -> scheduleDiff.run());
                f.debtModel.addTableModelListener(e -> scheduleDiff.run());
                f.loanModel.addTableModelListener(e -> scheduleDiff.run());
            }
            // Results and the name left over from an earlier comparison are cleared before B is first diffed.
            ScenarioResults.of(PlanSlot.B).clear();
            ScenarioBar.planFor(PlanSlot.B).resetName();
            rebuildPersonToggles();
            syncAllCouples();
            applyAllHouseholdTotals();
            DiffHighlighter.compareTables(slots, slotsB);
            if (peopleState != SectionState.CLOSED) {
                openDrawer(PlanSlot.B, selectedTabSlot());
            }
            if (compareStarted != null) compareStarted.run();
        }

        /** Removes scenario B, returning to a single active scenario. */
        void discardScenarioB() {
            if (slotsB == null) return;
            DiffHighlighter.clearDots(slots);
            ScenarioResults.of(PlanSlot.B).clear();
            // If the drawer shows B, switch it to A before slotsB is cleared, so it never holds
            // B's tabs afterwards.
            if (editPeopleDrawerOpen && activeDrawerScenario == PlanSlot.B) {
                if (peopleState != SectionState.CLOSED) {
                    openDrawer(PlanSlot.A, selectedTabSlot());
                } else {
                    activeDrawerScenario = PlanSlot.A;
                    updateHeaderLabel();
                    DragLock.selectSection(PlanSlot.A);
                }
            }
            // The tab arrays are final, so they are emptied in place rather than replaced.
            slotsB = null;
            Arrays.fill(personalTabsB, null);
            Arrays.fill(assetsTabsB, null);
            Arrays.fill(strategyTabsB, null);
            Arrays.fill(debtsTabsB, null);
            updateHeaderLabel();
            updateTabTitles();
            rebuildPersonToggles();
            if (compareEnded != null) compareEnded.run();
        }

        /**
         * Copies scenario B's inputs into scenario A, discards scenario B, then re-syncs the
         * couple widgets and household totals and recomputes.
         */
        void promoteScenarioB() {
            if (slotsB == null) return;
            // This copies slot by slot and assumes slots and slotsB have the same length.
            for (int i = 0; i < slots.length; i++) {
                slots[i].copyFrom(slotsB[i]);
                slots[i].filled = slotsB[i].filled;
            }
            // The flag is true only during discardScenarioB, so compareEnded can ask
            // isPromotingScenarioB. The finally block resets it even if the discard throws.
            promotingScenarioB = true;
            try {
                discardScenarioB();
            } finally {
                promotingScenarioB = false;
            }
            // The discard rebuilt the toggles, so this re-syncs couple widgets and totals from the
            // copied inputs before the recompute.
            syncAllCouples();
            applyAllHouseholdTotals();
            if (recomputeTrigger != null) recomputeTrigger.run();
        }

        boolean isPromotingScenarioB() { return promotingScenarioB; }
        void setCompareEnded(Runnable r) { this.compareEnded = r; }
        void setCompareStarted(Runnable r) { this.compareStarted = r; }
        void setCommitB(Runnable r) { this.commitB = r; }

        private static void disposeTabs(JComponent[] panels) {
            for (final JComponent p : panels) {
                if (p != null) ExpandableRow.refreshTree((Component) p);
            }
        }

        /** Shared display name for a slot: the entered first name, or "Person N". */
        private String personName(PlanForm[] view, int i) {
            // A blank or all-space name gives a 1-based label: slot 0 becomes "Person 1".
            final String n = view[i].firstName.getText().trim();
            return n.isEmpty() ? "Person " + (i + 1) : n;
        }

    /**
     * The "view" selector: one segment per filled person, plus "Both" for a couple. Picking a
     * person shows that person alone; "Both" shows both. The person being edited follows the
     * selection.
     */
    private JComponent buildViewSelector() {
        // Only people who exist can be shown: segment i maps to person slotOf.get(i).
        final List<String> labels = new ArrayList<>();
        final List<Integer> slotOf = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].filled) {
                // Only the first word of the name, for a calm selector.
                labels.add(ChartPainter.firstWord(personLabel(i)));
                slotOf.add(i);
            }
        }
        final int n = slotOf.size();
        final boolean couple = n == 2;
        if (couple) labels.add("Both");
        for (int i = 0; i < slots.length; i++) {
            // A slot that is not filled can never be shown.
            if (!slots[i].filled) resultVisible[i] = false;
        }
        // Segment weights for the two person segments of a couple; "Both" keeps 0.
        final int[] weights = new int[labels.size()];
        if (couple) {
            // Only a couple gets weights: slot 0's segment is 1, slot 1's is 2, and "Both" stays
            // 0. A single person has all zeros.
            for (int i = 0; i < n; i++) weights[i] = slotOf.get(i) == 0 ? 1 : 2;
        }
        // In a couple, a person segment counts as selected only while that person is visible and
        // the partner is hidden. "Both" counts as selected when both are visible.
        return new ToggleGroup(labels,
                i -> couple && i == n ? resultVisible[0] && resultVisible[1]
                        : resultVisible[slotOf.get(i)]
                              && !(couple && resultVisible[1 - slotOf.get(i)]),
                i -> {
                    if (couple && i == n) {
                        resultVisible[0] = true;
                        resultVisible[1] = true;
                    } else {
                        final int s = slotOf.get(i);
                        resultVisible[s] = true;
                        if (couple) resultVisible[1 - s] = false;
                    }
                    // Keep editing a person the reader can still see: fall back to whoever is.
                    int edit = peopleState != SectionState.CLOSED
                            ? selectedTabSlot() : editingSlot;
                    // If neither the drawer's selected person nor the current editing person is
                    // still visible, editing moves to the first visible filled person. If none is
                    // visible, it stays put.
                    if (!resultVisible[edit] && !resultVisible[editingSlot]) editingSlot
                            = slotOf.stream().filter(s -> resultVisible[s]).findFirst()
                            .orElse(editingSlot);
                    // The drawer's selected person wins whenever it is visible.
                    if (resultVisible[edit]) editingSlot = edit;
                    if (viewSelectionChanged != null) viewSelectionChanged.run();
                    refreshPeopleTabs(resultVisible[edit] ? edit : editingSlot);
                },
                i -> {
                    if (couple && i == n) {
                        // For "Both", the tooltip is slot 0's attention message if there is one,
                        // else slot 1's, else the default text.
                        final String first = needsAttentionTooltip(slotOf.get(0));
                        final String second = needsAttentionTooltip(slotOf.get(1));
                        if (first == null && second == null) {
                            return "Show both people's results together";
                        }
                        return first != null ? first : second;
                    }
                    final int s = slotOf.get(i);
                    final String message = needsAttentionTooltip(s);
                    return message != null ? message : SlotLabels.buildSummaryHtml(slots[s]);
                },
                i -> couple && i == n
                        ? needsAttentionTooltip(slotOf.get(0)) != null
                                || needsAttentionTooltip(slotOf.get(1)) != null
                        : needsAttentionTooltip(slotOf.get(i)) != null).setSideMarks(weights);
    }

    /** Releases the waterfall host and the plan-last-year supplier. */
        void releaseHosts() {
            DragLock.clearListener(waterfallHost);
            PlanYearRegistry.resetYearSupplier(planLastYear);
        }
    private static final int DRAWER_ANIM_MS = 220;
    private Timer drawerAnimTimer;
    private JPanel sectionsHost;
    private JPanel peopleSection;
    private JPanel yearSection;
    private JPanel yearWrap;
    private JPanel splitter;
    private JPanel peopleBody;
    private JPanel yearBody;

    /** The smallest width the person drawer may have. */
    static int getDrawerMinWidth() {
        return DRAWER_MIN_WIDTH;
    }

    /**
     * Rebuilds the edit-people tabs from the active scenario's slots, keeping the chosen
     * edit-person sub-tab.
     */
    private void rebuildEditPeopleTabs(int selectSlot) {
        // The sub-tab is saved first and restored in finally. Rebuilding fires selection changes
        // that must not overwrite the user's choice.
        final int subTab = editPersonSubTab;
        rebuildingEditPeopleTabs = true;
        try {
            populateEditPeopleTabs(selectSlot);
        } finally {
            rebuildingEditPeopleTabs = false;
            editPersonSubTab = subTab;
            syncEditPersonSubTab();
        }
    }

    private void populateEditPeopleTabs(int selectSlot) {
        editPeopleTabs.removeAll();
        editPeopleTabSlots.clear();
        final PlanForm[] view = getActiveSlots();
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].filled || !resultVisible[i]) continue; // hidden person: no tab
            editPeopleTabs.addTab(tabTitle(view, i), buildPersonTabPanel(i));
            editPeopleTabSlots.add(i);
        }
        // If selectSlot has no tab, for example because that person is hidden, the pane keeps its
        // default selection.
        final int at = editPeopleTabSlots.indexOf(selectSlot);
        if (at >= 0) editPeopleTabs.setSelectedIndex(at);
        updateDeleteButton();
    }

    /** One person's tab: Personal | Assets | Debts & Loans | Strategy, from the active
     *  scenario's tabs. */
    private JComponent buildPersonTabPanel(int slot) {
        final JTabbedPane pane = new JTabbedPane(JTabbedPane.TOP);
        pane.setFont(Theme.font(Font.PLAIN, 13));
        pane.addTab("Personal",    getActivePersonalTabs()[slot]);
        pane.addTab("Assets",      getActiveAssetsTabs()[slot]);
        pane.addTab("Debts & Loans", getActiveDebtsTabs()[slot]);
        pane.addTab("Strategy",    getActiveStrategyTabs()[slot]);
        // This clamps the remembered sub-tab to the four tabs, so index 3 at most.
        pane.setSelectedIndex(Math.min(editPersonSubTab, pane.getTabCount() - 1));
        pane.addChangeListener(e -> {
            // Changes during a rebuild, and the -1 index of an empty pane, are ignored.
            if (!rebuildingEditPeopleTabs && pane.getSelectedIndex() >= 0) {
                editPersonSubTab = pane.getSelectedIndex();
            }
        });
        final JPanel wrapper = new JPanel(new BorderLayout());
        TooltipSettings.applyKind(wrapper, TooltipSettings.TooltipKind.PEOPLE_INPUTS);
        wrapper.add(pane, BorderLayout.CENTER);
        return wrapper;
    }

    private void syncEditPersonSubTab() {
        if (editPeopleTabs == null) return;
        final Component selected = editPeopleTabs.getSelectedComponent();
        // This expects the wrapper built by buildPersonTabPanel, with the tabbed pane as its first
        // child. Any other shape is left alone.
        if (!(selected instanceof JComponent wrapper) || wrapper.getComponentCount() == 0) return;
        final Component inner = wrapper.getComponent(0);
        if (inner instanceof JTabbedPane pane
                && editPersonSubTab < pane.getTabCount()
                && pane.getSelectedIndex() != editPersonSubTab) {
            pane.setSelectedIndex(editPersonSubTab);
        }
    }

    private void updateDeleteButton() {
        if (editPeopleDeleteBtn == null || editPeopleTabs == null) return;
        final int idx = editPeopleTabs.getSelectedIndex();
        // With no tab selected, or an index past the slot list, the button is hidden.
        final boolean show = idx >= 0 && idx < editPeopleTabSlots.size();
        editPeopleDeleteBtn.setVisible(show);
        if (!show) return;
        final int slot = editPeopleTabSlots.get(idx);
        final String first = ChartPainter.firstWord(personName(getActiveSlots(), slot));
        editPeopleDeleteBtn.setText("Delete " + first + "…");
        editPeopleDeleteBtn.setToolTipText("Delete " + first + " and all of their settings");
    }

    private static JButton createCloseButton(String tooltip) {
        JButton b = new JButton("×");
        FocusRing.prepareButton(b);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setMargin(new Insets(0, 4, 0, 4));
        b.setFont(Theme.font(Font.PLAIN, 16));
        b.setToolTipText(tooltip);
        return b;
    }

    /** Band behind each drawer section's header row. */
    static final Color SECTION_HEADER_BG = Theme.adaptiveColor(
        0xf6f8fc, 0x1a2028);

    private static final Color SPLITTER_FILL = Theme.adaptiveColor(0xe8edf7, 0x232b36);
    private static final Color SPLITTER_LINE = Theme.border;

    private static final int MIN_YEAR_BODY_HEIGHT = 140;
    private static final int MIN_PEOPLE_HEIGHT = 180;
    /** Floor for the People section in the details layout. */
    private static final int MIN_PEOPLE_HEIGHT_WITH_DETAILS = 60;

    /** Default year-body heights for the standard and the details layout. */
    private static final int YEAR_BODY_HEIGHT = 280;
    private static final int YEAR_BODY_HEIGHT_WITH_DETAILS = 480;
    /** True once the user has resized the details-layout year breakdown via
     *  the splitter; natural-height updates then only grow it. */
    private boolean detailsHeightDragged;

    private int currentYearBodyHeight() {
        // Only chart view with details hidden counts as the standard layout. Every other mode
        // reads and writes the details-layout height.
        boolean standard = DragLock.getViewMode() == DragLock.ViewMode.CHART && !DragLock.isOverviewShown();
        return standard ? yearBodyHeight : yearBodyHeightWithDetails;
    }

    /** Picks up a new natural body height from the waterfall panel for the
     *  details layout. If the user hasn't dragged the splitter the new height
     *  is adopted; after a drag the height only grows. */
    private void updateYearBodyHeight() {
        int natural = DragLock.getPanelHeight();
        // A non-positive natural height leaves the stored height alone; the relayout below still
        // runs.
        if (natural > 0) {
            // For example, natural 100 gives 140. If the user has dragged to 300, natural 250
            // keeps 300, while natural 400 raises it to 400.
            int floor = Math.max(MIN_YEAR_BODY_HEIGHT, natural);
            yearBodyHeightWithDetails = detailsHeightDragged
                ? Math.max(yearBodyHeightWithDetails, floor)
                : floor;
        }
        yearBody.revalidate();
        sectionsHost.revalidate();
        sectionsHost.repaint();
    }

    private int maxYearBodyHeight(int hostHeight) {
        boolean standard = DragLock.getViewMode() == DragLock.ViewMode.CHART && !DragLock.isOverviewShown();
        int peopleMin = standard ? MIN_PEOPLE_HEIGHT : MIN_PEOPLE_HEIGHT_WITH_DETAILS;
        // Leaves room for the People section's floor plus a further 90 px, and never returns less
        // than MIN_YEAR_BODY_HEIGHT. For example, a 600 px host gives 600 − 180 − 90 = 330 in the
        // standard layout and 600 − 60 − 90 = 450 in the details layout.
        return Math.max(MIN_YEAR_BODY_HEIGHT, hostHeight - peopleMin - 90);
    }

    private void setYearBodyHeight(int h) {
        boolean standard = DragLock.getViewMode() == DragLock.ViewMode.CHART && !DragLock.isOverviewShown();
        if (standard) {
            yearBodyHeight = h;
        } else {
            yearBodyHeightWithDetails = h;
            // Only drags in the details layout set this flag; standard-layout drags never do.
            detailsHeightDragged = true;
        }
    }

    /** Allocated year body height, capped to the sections host's current height
     *  so the People section is never pushed entirely off-screen. */
    private int sectionsYearBodyHeight() {
        int hostH = sectionsHost != null ? sectionsHost.getHeight() : 0;
        // Before the host is laid out its height is 0, so the stored height is returned uncapped.
        if (hostH <= 0) return currentYearBodyHeight();
        // The result is clamped to [MIN_YEAR_BODY_HEIGHT, max]; max is itself never below that
        // minimum. For example, a 500 px host in the details layout with 480 stored gives min(350,
        // 480) = 350.
        return Math.max(MIN_YEAR_BODY_HEIGHT,
            Math.min(maxYearBodyHeight(hostH), currentYearBodyHeight()));
    }

    static final int SUBTAB_PERSONAL = 0;
    static final int SUBTAB_ASSETS = 1;
    static final int SUBTAB_DEBTS = 2;
    static final int SUBTAB_STRATEGY = 3;
    private Consumer<PlanSlot> drawerScenarioChanged;
    /** Whether the year breakdown currently has a year to show. */
    private boolean yearAvailable;
    private DragLock.WaterfallPanel waterfallHost;
    /** Runs when the drawer closes. */
    private Runnable drawerClosed;
    private JButton yearBack;
    private JButton yearForward;
    private EllipsisLabel yearHeading;
    private JLabel yearHint;

    private JPanel createSectionHeader(JButton toggleBtn, Component titleComp,
                                       Component closeBtn) {
        JPanel header = new JPanel(new BorderLayout(4, 0));
        header.setBackground(SECTION_HEADER_BG);
        header.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 1, 0, Theme.border),
            new EmptyBorder(4, 8, 4, 6)));
        if (toggleBtn != null) header.add(toggleBtn, BorderLayout.WEST);
        header.add(titleComp, BorderLayout.CENTER);
        header.add(closeBtn, BorderLayout.EAST);
        return header;
    }

    /**
     * Builds the drawer: its header, the People section with the person tabs
     * and Delete button, the Year breakdown section, and the splitter between
     * the two sections.
     */
    JComponent buildDrawer() {
        editPeopleDrawer = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                Dimension p = super.getPreferredSize();
                // The width comes from drawerCurrentWidth, which the open and close animation
                // drives; the height follows the content.
                return new Dimension(drawerCurrentWidth, p.height);
            }
        };
        editPeopleDrawer.setBackground(Theme.drawerBackground);
        addDrawerSplitter();

        editPeopleDrawerHeaderLabel = new JLabel();
        updateHeaderLabel();
        editPeopleDrawerHeaderLabel.setFont(Theme.font(Font.BOLD, 14));

        // Follow name edits to the drawer heading.
        ScenarioBar.planFor(PlanSlot.A).attachPanel(this,
            PlanInputsPanel::updateHeaderLabel);
        ScenarioBar.planFor(PlanSlot.B).attachPanel(this,
            PlanInputsPanel::updateHeaderLabel);

        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(new CompoundBorder(
            new MatteBorder(0, 0, 1, 0, Theme.border),
            new EmptyBorder(10, 16, 10, 10)));
        header.add(editPeopleDrawerHeaderLabel, BorderLayout.CENTER);

        JPanel northStack = new JPanel(new BorderLayout());
        northStack.setOpaque(false);
        northStack.add(header, BorderLayout.NORTH);
        editPeopleDrawer.add(northStack, BorderLayout.CENTER);

        editPeopleTabs = new JTabbedPane(JTabbedPane.TOP);
        editPeopleTabs.setFont(Theme.font(Font.PLAIN, 13));

        JButton delete = FormComponents.createPillButton("Delete", Theme.danger);
        delete.addActionListener(e -> {
            int i = editPeopleTabs.getSelectedIndex();
            // Guards against no selected tab or a tab index beyond editPeopleTabSlots.
            if (i >= 0 && i < editPeopleTabSlots.size()) {
                confirmDeletePerson(editPeopleTabSlots.get(i));
            }
        });
        editPeopleDeleteBtn = delete;

        editPeopleTabs.addChangeListener(e -> {
            syncEditPersonSubTab();
            updateDeleteButton();
        });

        JPanel deleteRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        deleteRow.setBorder(new EmptyBorder(4, 12, 8, 16));
        deleteRow.add(delete);

        peopleBody = new JPanel(new BorderLayout());
        peopleBody.setOpaque(false);

        JButton peopleClose = createCloseButton("Close the People section");
        peopleClose.addActionListener(e -> closePeopleSection());

        // Overlay the close button at the top-right of the tab strip. Capping
        // the wrapper's maximum size to its preferred size keeps OverlayLayout
        // from stretching the button to fill the host; the border insets pull
        // the × in from the edge.
        JPanel closeWrap = new JPanel(new BorderLayout()) {
            @Override public Dimension getMaximumSize() { return getPreferredSize(); }
        };
        closeWrap.setOpaque(false);
        closeWrap.setBorder(new EmptyBorder(3, 0, 0, 6));
        closeWrap.add(peopleClose);
        closeWrap.setAlignmentX(Component.RIGHT_ALIGNMENT);
        closeWrap.setAlignmentY(Component.TOP_ALIGNMENT);

        editPeopleTabs.setAlignmentX(Component.RIGHT_ALIGNMENT);
        editPeopleTabs.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel tabStack = new JPanel();
        tabStack.setLayout(new OverlayLayout(tabStack));
        tabStack.setOpaque(false);
        tabStack.add(closeWrap);
        tabStack.add(editPeopleTabs);

        peopleBody.add(tabStack, BorderLayout.CENTER);
        peopleBody.add(deleteRow, BorderLayout.SOUTH);

        peopleSection = new JPanel(new BorderLayout());
        peopleSection.setOpaque(false);
        peopleSection.add(peopleBody, BorderLayout.CENTER);

        yearBack = new CircleArrowButton(false);
        yearForward = new CircleArrowButton(true);
        yearBack.addActionListener(e -> DragLock.selectYear(-1));
        yearForward.addActionListener(e -> DragLock.selectYear(1));
        // Flashes the arrow that matches the step direction.
        DragLock.setArrowKeyHandler(step ->
            ((CircleArrowButton) (step < 0 ? yearBack : yearForward)).flash());

        yearHeading = new EllipsisLabel("Year breakdown");
        yearHeading.setFont(Theme.font(Font.BOLD, 13));

        JPanel yearHeaderTitle = new JPanel(new GappedRowLayout(2));
        yearHeaderTitle.setOpaque(false);
        yearHeaderTitle.add(yearBack);
        yearHeaderTitle.add(yearHeading);
        yearHeaderTitle.add(yearForward);

        JButton yearClose = createCloseButton("Close the Year breakdown section");
        yearClose.addActionListener(e -> closeYearSection());

        yearHint = new JLabel("Click a year in the chart to see its breakdown.");
        yearHint.setForeground(Theme.mutedText);
        yearHint.setFont(Theme.font(Font.PLAIN, 12));
        yearHint.setBorder(new EmptyBorder(4, 14, 6, 8));

        yearBody = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                // Only the height matters here; it comes from sectionsYearBodyHeight, so splitter
                // drags and host size both apply.
                return new Dimension(10, sectionsYearBodyHeight());
            }
        };
        yearBody.setOpaque(false);
        yearBody.add(DragLock.getPanel(), BorderLayout.CENTER);

        JPanel yearBodyWrap = new JPanel(new BorderLayout());
        yearBodyWrap.setOpaque(false);
        yearBodyWrap.add(yearHint, BorderLayout.NORTH);
        yearBodyWrap.add(yearBody, BorderLayout.CENTER);

        yearSection = new JPanel(new BorderLayout());
        yearSection.setOpaque(false);
        yearSection.add(createSectionHeader(null, yearHeaderTitle, yearClose),
            BorderLayout.NORTH);
        yearSection.add(yearBodyWrap, BorderLayout.CENTER);

        splitter = new JPanel();
        splitter.setPreferredSize(new Dimension(10, 7));
        splitter.setBackground(SPLITTER_FILL);
        splitter.setBorder(new MatteBorder(1, 0, 1, 0, SPLITTER_LINE));
        splitter.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        splitter.setToolTipText("Drag to resize the People and Year breakdown sections");
        // Index 0 is the screen Y at press and index 1 is the body height at press. A mutable
        // array lets the listener keep state across events. Screen coordinates are used because
        // the splitter itself moves as the year body resizes.
        int[] dragStartY = new int[2];
        MouseAdapter ma = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                dragStartY[0] = e.getYOnScreen();
                dragStartY[1] = sectionsYearBodyHeight();
            }
            @Override public void mouseDragged(MouseEvent e) {
                // Dragging down shrinks the year body; dragging up grows it.
                // Constrained both by the configured min/max and by the host's
                // current height so we never starve the People section.
                int hostH = sectionsHost.getHeight();
                int dy = e.getYOnScreen() - dragStartY[0];
                // For example, a body of 280 at press and a drag 40 px upward (dy = −40) gives
                // 320.
                int newH = dragStartY[1] - dy;
                int max = maxYearBodyHeight(hostH);
                newH = Math.max(MIN_YEAR_BODY_HEIGHT, Math.min(max, newH));
                setYearBodyHeight(newH);
                yearBody.revalidate();
                sectionsHost.revalidate();
                sectionsHost.repaint();
            }
        };
        splitter.addMouseListener(ma);
        splitter.addMouseMotionListener(ma);

        yearWrap = new JPanel(new BorderLayout());
        yearWrap.setOpaque(false);
        yearWrap.add(splitter, BorderLayout.NORTH);
        yearWrap.add(yearSection, BorderLayout.CENTER);

        sectionsHost = new JPanel(new BorderLayout());
        sectionsHost.setOpaque(false);
        northStack.add(sectionsHost, BorderLayout.CENTER);

        waterfallHost = new DragLock.WaterfallPanel() {
            @Override public void onSectionSelected(PlanSlot s) { showYearBreakdown(s); }
            @Override public void onDetailsChanged(DragLock.NavigationState d) { applyYearNavigation(d); }
            @Override public void onSectionChanged(PlanSlot s) { changeDrawerScenario(s); }
            @Override public void onOverviewResized() { updateYearBodyHeight(); }
            @Override public void onOverviewToggled() { updateYearBodyHeight(); }
        };
        DragLock.setListener(waterfallHost);

        JComponent[] edTm = {peopleSection, yearWrap, editPeopleDrawer};
        for (JComponent tc : edTm) {
            ThemeManager.track(tc);
        }

        // Sets the initial placement and drawer width.
        updateSections();
        return editPeopleDrawer;
    }

    private void updateSections() {
        // With no year to show, the Year section is treated as closed, but yearState itself is
        // kept. The section then comes back in its earlier state once a year becomes available.
        SectionState effectiveYear = yearAvailable ? yearState : SectionState.CLOSED;
        boolean showPeople = peopleState != SectionState.CLOSED;
        boolean showYear = effectiveYear != SectionState.CLOSED;

        peopleBody.setVisible(peopleState == SectionState.EXPANDED);
        yearBody.setVisible(effectiveYear == SectionState.EXPANDED);
        yearHint.setVisible(false);
        splitter.setVisible(peopleState == SectionState.EXPANDED
            && effectiveYear == SectionState.EXPANDED);
        yearBack.setVisible(yearAvailable);
        yearForward.setVisible(yearAvailable);

        // Packs the two section states into one number, 0 to 8, because each has three states. For
        // example, people EXPANDED (2) with year COLLAPSED (1) gives 2 × 3 + 1 = 7. The field
        // starts at 0, the same as both CLOSED, so a first call with both closed does not rebuild.
        int sig = peopleState.ordinal() * 3 + effectiveYear.ordinal();
        boolean layoutChanged = sig != lastLayoutSig;

        // Rebuild the sections host's placements only when the combination of
        // section states changed; visibility flips alone don't need it.
        if (layoutChanged) sectionsHost.removeAll();

        if (layoutChanged) {
            // An expanded People section takes CENTER so it gets whatever height is left. The year
            // section sits in SOUTH at yearBody's preferred height, which is what the splitter
            // adjusts.
            if (showPeople && showYear) {
                if (peopleState == SectionState.EXPANDED) {
                    sectionsHost.add(peopleSection, BorderLayout.CENTER);
                } else {
                    sectionsHost.add(peopleSection, BorderLayout.NORTH);
                }
                sectionsHost.add(yearWrap, BorderLayout.SOUTH);
            } else if (showPeople) {
                sectionsHost.add(peopleSection,
                    peopleState == SectionState.EXPANDED
                        ? BorderLayout.CENTER : BorderLayout.NORTH);
            } else if (showYear) {
                sectionsHost.add(yearWrap,
                    effectiveYear == SectionState.EXPANDED
                        ? BorderLayout.CENTER : BorderLayout.NORTH);
            }
        }

        if (layoutChanged) {
            lastLayoutSig = sig;
            sectionsHost.revalidate();
            sectionsHost.repaint();
        }

        // The width animation and drawerClosed run only on a transition between open and closed,
        // not on every update.
        if (showPeople || showYear) {
            if (!editPeopleDrawerOpen) {
                editPeopleDrawerOpen = true;
                animateDrawerWidth(drawerOpenWidth);
            }
        } else if (editPeopleDrawerOpen) {
            editPeopleDrawerOpen = false;
            animateDrawerWidth(0);
            if (drawerClosed != null) drawerClosed.run();
        }
    }

    private void openPeopleSection(int slot) {
        openDrawer(PlanSlot.A, slot);
    }

    /**
     * Opens the drawer on the People section for the given scenario and
     * person slot, closing the Year breakdown section.
     */
    void openDrawer(PlanSlot scenario, int slot) {
        boolean scenarioChanged = scenario != activeDrawerScenario;
        activeDrawerScenario = scenario;
        updateHeaderLabel();
        rebuildEditPeopleTabs(slot);
        peopleState = SectionState.EXPANDED;
        yearState = SectionState.CLOSED;
        // Opening People clears any selected year, since the Year section is closed here.
        if (yearAvailable) DragLock.resetSelection();
        updateSections();
        // The chart is told to show the scenario only after the sections are laid out, and only
        // when the scenario actually differs.
        if (scenarioChanged) DragLock.selectSection(scenario);
    }

    /** Selects an editable sub-tab before opening the drawer. */
    void openDrawerAtSubTab(PlanSlot scenario, int slot, int subTab) {
        editPersonSubTab = subTab;
        openDrawer(scenario, slot);
    }

    private void showYearBreakdown(PlanSlot scenario) {
        // People is closed before the scenario changes so that changeDrawerScenario skips
        // rebuilding tabs that are about to be hidden.
        peopleState = SectionState.CLOSED;
        changeDrawerScenario(scenario);
        yearState = SectionState.EXPANDED;
        updateSections();
    }

    private void changeDrawerScenario(PlanSlot scenario) {
        // Re-selecting the same scenario does nothing and does not notify the listener.
        if (scenario == activeDrawerScenario) return;
        activeDrawerScenario = scenario;
        updateHeaderLabel();
        if (peopleState != SectionState.CLOSED) rebuildEditPeopleTabs(selectedTabSlot());
        if (drawerScenarioChanged != null) drawerScenarioChanged.accept(scenario);
    }

    void setDrawerScenarioListener(Consumer<PlanSlot> listener) {
        this.drawerScenarioChanged = listener;
    }

    private int selectedTabSlot() {
        int idx = editPeopleTabs != null ? editPeopleTabs.getSelectedIndex() : -1;
        // Falls back to editingSlot when no tab is selected or the index is outside
        // editPeopleTabSlots.
        return (idx >= 0 && idx < editPeopleTabSlots.size())
            ? editPeopleTabSlots.get(idx) : editingSlot;
    }

    private void refreshPeopleTabs(int slot) {
        if (!editPeopleDrawerOpen) {
            return;
        }
        // This check comes before the People-state check, so with no filled slots the drawer
        // closes even when only the Year section is showing.
        if (countFilledSlots() == 0) {
            closeAllSections();
            return;
        }
        if (peopleState == SectionState.CLOSED) {
            return;
        }
        rebuildEditPeopleTabs(slot);
        editPeopleTabs.revalidate();
        editPeopleTabs.repaint();
    }

    /** Updates the drawer's person tab titles without rebuilding the tabbed
     *  pane itself. */
    private void updateTabTitles() {
        if (!editPeopleDrawerOpen) {
            return;
        }
        PlanForm[] slots = getActiveSlots();
        // Relies on the tab count matching editPeopleTabSlots, one tab per entry in order.
        for (int i = 0; i < editPeopleTabSlots.size(); i++) {
            editPeopleTabs.setTitleAt(i, tabTitle(slots, editPeopleTabSlots.get(i)));
        }
        updateDeleteButton();
    }

    /** Tab caption for one person — prefixed with the scenario code when
     *  there is a second scenario. */
    private String tabTitle(PlanForm[] slots, int slot) {
        String title = ChartPainter.firstWord(personName(slots, slot));
        // With no second scenario (slotsB null), the title has no code prefix.
        return slotsB == null ? title : activeDrawerScenario.code + ": " + title;
    }

    /** Keeps the drawer heading in step with the active scenario's name. */
    private void updateHeaderLabel() {
        // May run before buildDrawer has created the label.
        if (editPeopleDrawerHeaderLabel == null) return;
        ScenarioBar.ScenarioModel scenario = ScenarioBar.planFor(activeDrawerScenario);
        editPeopleDrawerHeaderLabel.setText(slotsB == null
            ? scenario.getName()
            : activeDrawerScenario.code + ": " + scenario.getName());
    }

    private void applyYearNavigation(DragLock.NavigationState state) {
        if (yearHeading == null) {
            return;
        }
        yearHeading.setFullText(state.enabled() ? state.text() : "Year breakdown");
        yearBack.setEnabled(state.hasPrevious());
        yearForward.setEnabled(state.hasNext());
        yearBack.setToolTipText(state.prevTooltip());
        yearForward.setToolTipText(state.nextTooltip());
        yearBack.setVisible(state.enabled());
        yearForward.setVisible(state.enabled());
        // The sections are relaid out only when year availability flips.
        if (state.enabled() != yearAvailable) {
            yearAvailable = state.enabled();
            updateSections();
        }
    }

    private void closePeopleSection() {
        peopleState = SectionState.CLOSED;
        // A collapsed Year section with no year to show would be left with nothing, so it closes
        // too.
        if (yearState == SectionState.COLLAPSED && !yearAvailable) {
            yearState = SectionState.CLOSED;
        }
        updateSections();
    }

    private void closeYearSection() {
        yearState = SectionState.CLOSED;
        DragLock.resetSelection();
        // A collapsed People section closes along with the Year section.
        if (peopleState == SectionState.COLLAPSED) {
            peopleState = SectionState.CLOSED;
        }
        updateSections();
    }

    private void closeAllSections() {
        peopleState = SectionState.CLOSED;
        yearState = SectionState.CLOSED;
        DragLock.resetSelection();
        updateSections();
    }

    /** Label that, when its HTML text is wider than the label, clips it and
     *  paints a trailing ellipsis, showing the full text as its tooltip. */
    private static final class EllipsisLabel extends JLabel {
        private String fullText = "";

        EllipsisLabel(String text) {
            setFullText(text);
            ToolTipManager.sharedInstance().registerComponent(this);
        }

        void setFullText(String text) {
            fullText = text == null ? "" : text;
            // HTML text gets non-breaking spaces so it stays on one line; plain text is left as
            // is.
            setText(isHtml() ? nonBreakingSpaces(fullText) : fullText);
        }

        private boolean isHtml() {
            return fullText.startsWith("<html>");
        }

        /** Replaces spaces outside HTML tags with {@code &nbsp;}. */
        private static String nonBreakingSpaces(String text) {
            StringBuilder builder = new StringBuilder(text.length() + 16);
            boolean inTag = false;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // '<' opens a tag before the space check and '>' closes it only after appending.
                // Spaces inside tags are therefore kept. For example, "<b>a b</b>" becomes
                // "<b>a&nbsp;b</b>".
                if (ch == '<') {
                    inTag = true;
                }
                if (ch == ' ' && !inTag) {
                    builder.append("&nbsp;");
                } else {
                    builder.append(ch);
                }
                if (ch == '>') {
                    inTag = false;
                }
            }
            return builder.toString();
        }

        private boolean isTruncated() {
            // An unlaid-out label (width 0) never counts as truncated.
            return getWidth() > 0 && getPreferredSize().width > getWidth();
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            return isTruncated() ? fullText : null;
        }

        @Override
        public Dimension getMinimumSize() {
            // A zero minimum width lets GappedRowLayout shrink the heading down to nothing.
            return new Dimension(0, super.getMinimumSize().height);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Only HTML text is clipped here. Plain-text JLabels already clip with their own
            // ellipsis.
            if (isHtml() && isTruncated()) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                try {
                    int ellipsisWidth = g2.getFontMetrics(getFont()).stringWidth("...");
                    // The clip stops short by the ellipsis width so "..." can be drawn in the
                    // freed space.
                    g2.clipRect(0, 0, Math.max(0, getWidth() - ellipsisWidth), getHeight());
                    super.paintComponent(g2);
                } finally {
                    g2.dispose();
                }
                graphics.setColor(getForeground());
                graphics.setFont(getFont());
                FontMetrics fontMetrics = graphics.getFontMetrics();
                graphics.drawString("...", Math.max(0, getWidth() - fontMetrics.stringWidth("...")),
                        (getHeight() - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent());
                return;
            }
            super.paintComponent(graphics);
        }
    }

    /** Lays out three components in a row with a fixed gap; the middle one
     *  shrinks to fit the space the outer two leave. */
    private static final class GappedRowLayout implements LayoutManager {
        private final int gap;

        GappedRowLayout(int gap) {
            this.gap = gap;
        }

        @Override
        public void addLayoutComponent(String name, Component component) {}

        @Override
        public void removeLayoutComponent(Component component) {}

        @Override
        public Dimension preferredLayoutSize(Container container) {
            int width = 0;
            int height = 0;
            int count = 0;
            for (Component component : container.getComponents()) {
                if (component.isVisible()) {
                    Dimension preferredSize = component.getPreferredSize();
                    width += preferredSize.width;
                    height = Math.max(height, preferredSize.height);
                    count++;
                }
            }
            return new Dimension(width + Math.max(0, count - 1) * gap, height);
        }

        @Override
        public Dimension minimumLayoutSize(Container container) {
            int width = 0;
            int height = 0;
            int count = 0;
            for (Component component : container.getComponents()) {
                if (component.isVisible()) {
                    // Only the middle component may shrink to its minimum; the outer two keep
                    // their preferred widths.
                    Dimension size = component == container.getComponent(1) ? component.getMinimumSize()
                            : component.getPreferredSize();
                    width += size.width;
                    height = Math.max(height, size.height);
                    count++;
                }
            }
            return new Dimension(width + Math.max(0, count - 1) * gap, height);
        }

        @Override
        public void layoutContainer(Container container) {
            // Expects exactly three children, in left, middle, right order.
            Component left = container.getComponent(0);
            Component middle = container.getComponent(1);
            Component right = container.getComponent(2);
            int leftWidth = left.isVisible() ? left.getPreferredSize().width : 0;
            int rightWidth = right.isVisible() ? right.getPreferredSize().width : 0;
            int leftGap = left.isVisible() ? gap : 0;
            int rightGap = right.isVisible() ? gap : 0;
            // For example, a 200 px container with 24 px outer buttons and gap 2 gives 200 − 48 −
            // 4 = 148, capped at the middle's preferred width.
            int middleWidth = Math.max(0,
                    Math.min(middle.getPreferredSize().width,
                            container.getWidth() - leftWidth - rightWidth - (leftGap + rightGap)));
            int height = container.getHeight();
            int x = 0;
            if (left.isVisible()) {
                place(left, x, leftWidth, height);
                x += leftWidth + gap;
            }
            place(middle, x, middleWidth, height);
            // The right component follows the middle directly. Any spare width is left after it,
            // not between the components.
            int rightX = x + (middleWidth + gap);
            if (right.isVisible()) {
                place(right, rightX, rightWidth, height);
            }
        }

        private static void place(Component component, int x, int width, int height) {
            // Components are never taller than preferred and are centred in the row height.
            int h = Math.min(height, component.getPreferredSize().height);
            component.setBounds(x, (height - h) / 2, width, h);
        }
    }
    private static final float HISTORIC_RATES_FADED_ALPHA = 0.35f;

    /** Right-hand drawer for editing people. */
    private JPanel editPeopleDrawer;
    /** The drawer's tabs. */
    private JTabbedPane editPeopleTabs;
    /** Smallest width the results keep when the drawer is open (the drawer's min is 320). */
    private static final int DRAWER_MIN_RESULTS_WIDTH = Theme.scaledDimension(500, 400).width;

    /** The Settings dialog last opened. */
    private JDialog openTaxSettingsDialog;
    /** Where the Settings window was last left, restored on the next open; null until first closed. */
    private java.awt.Point lastTaxSettingsDialogLocation;

    /**
     * Registers a callback for when the right-hand edit-people drawer is closed.
     */
    void setDrawerClosedCallback(Runnable callback) {
        this.drawerClosed = callback;
    }

    /**
     * The scenario whose edit drawer is open, or {@code null} when no edit drawer is open.
     */
    PlanSlot getOpenDrawerScenario() {
        // activeDrawerScenario may remain set after a close; the open flag decides whether it
        // counts.
        return editPeopleDrawerOpen ? activeDrawerScenario : null;
    }

    /**
     * Adds the draggable resize grip at the drawer's west edge. Dragging keeps the drawer at
     * least 320 wide and, when it has a parent, leaves the results at least
     * {@link #DRAWER_MIN_RESULTS_WIDTH}, resizing live as it moves.
     */
    private void addDrawerSplitter() {
        var grip = new JPanel();
        grip.setOpaque(true);
        grip.setBackground(SPLITTER_FILL);
        grip.setBorder(new javax.swing.border.MatteBorder(0, 1, 0, 1, SPLITTER_LINE));
        grip.setPreferredSize(new Dimension(7, 1));
        grip.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        grip.setToolTipText("Drag to resize");
        // An array because the anonymous listener cannot reassign captured locals. Both slots are
        // written on press and read on every drag.
        int[] start = new int[2]; // [0] = screen-x at press, [1] = drawer width at press
        var drag = new MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                // Stop any open / close slide so the grab takes over immediately.
                if (drawerAnimTimer != null && drawerAnimTimer.isRunning()) drawerAnimTimer.stop();
                start[0] = e.getXOnScreen();
                start[1] = drawerCurrentWidth;
            }
            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                Container box = editPeopleDrawer.getParent();
                // The floor of 320 stops maxWidth falling below the drawer's minimum in a narrow
                // parent. A 700-wide parent gives 700 - 500 = 200, which is raised to 320, so the
                // drawer may then crowd the results below DRAWER_MIN_RESULTS_WIDTH.
                int maxWidth = box != null
                    ? Math.max(320, box.getWidth() - DRAWER_MIN_RESULTS_WIDTH)
                    : Integer.MAX_VALUE;
                // Dragging left widens the drawer because its grip is on the west edge. Pressing
                // at x 1000 with width 400 and dragging to x 950 gives 450, kept within
                // 320..maxWidth.
                int width = Math.max(320, Math.min(maxWidth, start[1] + (start[0] - e.getXOnScreen())));
                drawerCurrentWidth = width;
                // The dragged width also becomes the remembered open width, not just the current
                // one.
                drawerOpenWidth = width;
                // Validates synchronously rather than with revalidate(), so the layout follows the
                // pointer within the same drag event.
                if (box != null) { box.invalidate(); box.validate(); }
                editPeopleDrawer.repaint();
            }
        };
        grip.addMouseListener(drag);
        grip.addMouseMotionListener(drag);
        editPeopleDrawer.add(grip, BorderLayout.WEST);
    }

    /**
     * Animates the drawer to {@code target} width over 220 ms by stepping
     * {@link #drawerCurrentWidth}.
     */
    private void animateDrawerWidth(int target) {
        // Any slide in progress is cancelled first, so a new one starts from wherever the width
        // has reached. This happens even when delta is 0 and nothing new starts.
        if (drawerAnimTimer != null && drawerAnimTimer.isRunning()) drawerAnimTimer.stop();
        int start = drawerCurrentWidth;
        int delta = target - start;
        if (delta == 0) return;
        // The parent is read once when the slide starts; if the drawer has no parent then, every
        // tick falls back to revalidate().
        var box = editPeopleDrawer.getParent();
        long startTime = System.currentTimeMillis();
        drawerAnimTimer = new javax.swing.Timer(15, null);
        drawerAnimTimer.addActionListener(e -> {
            // Progress comes from elapsed time rather than tick count, so slow ticks do not
            // stretch the 220 ms. It is capped at 1 so the last tick lands exactly.
            double t = Math.min(1.0, (System.currentTimeMillis() - startTime) / 220.0);
            // Worked example: at t = 0.5 (110 ms) eased = 1 - 0.5^3 = 0.875, so sliding from 0 to
            // 400 gives 350.
            double eased = 1 - Math.pow(1 - t, 3); // ease-out cubic
            drawerCurrentWidth = (int) Math.round(start + delta * eased);
            if (box != null) { box.invalidate(); box.validate(); }
            else editPeopleDrawer.revalidate();
            editPeopleDrawer.repaint();
            if (t >= 1.0) {
                // Snaps to the exact target so rounding in the eased steps leaves no one-pixel
                // remainder.
                drawerCurrentWidth = target;
                drawerAnimTimer.stop();
                // Width settled: lay the open drawer's contents out at their final width.
                if (target > 0) refreshEditPeopleDrawer();
            }
        });
        drawerAnimTimer.start();
    }

    /**
     * Revalidates the showing drawer and refreshes its showing {@link ScrollFitPanel}s, once soon
     * and once more after 250 ms.
     */
    private void refreshEditPeopleDrawer() {
        // Does nothing if the drawer is no longer showing, so the delayed second run is harmless
        // after a close.
        Runnable refresh = () -> {
            if (!editPeopleDrawer.isShowing()) return;
            FormComponents.revalidateTree((Component) editPeopleDrawer);
            // Only ScrollFitPanels under showing containers; hidden ones are skipped.
            var showing = new java.util.ArrayList<ScrollFitPanel>();
            collectShowingComponents(editPeopleDrawer, ScrollFitPanel.class, showing);
            for (var refreshable : showing) ScrollFitPanel.revalidateFor(refreshable);
            editPeopleDrawer.revalidate();
            editPeopleDrawer.repaint();
        };
        // Runs once after pending events and again after 250 ms, giving late layout passes a
        // second chance to settle. The timer is one-shot.
        SwingUtilities.invokeLater(refresh);
        var settle = new javax.swing.Timer(250, e -> refresh.run());
        settle.setRepeats(false);
        settle.start();
    }

    /**
     * Collects every showing component of a type under {@code root} into {@code out}, descending
     * only through showing containers.
     */
    private static <T extends Component> void collectShowingComponents(
            Component root, Class<T> type, java.util.List<T> out) {
        // A hidden component prunes its whole subtree, even if its children report their own
        // visibility as true.
        if (!root.isShowing()) return;
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof Container box)
            for (var component : box.getComponents())
                collectShowingComponents(component, type, out);
    }

    /** Top ancestor window, or null when not part of a hierarchy (used as the settings dialog's owner). */
    private Window getOwnerWindow() {
        // personToggleRow serves only as a probe for the enclosing window; it returns null until
        // the panel is in one.
        return SwingUtilities.getWindowAncestor(personToggleRow);
    }

    /**
     * Opens {@code slot}'s drawer at a person: the drawer tab in view when the drawer is open,
     * else the slot being edited when it is filled, else slot 0 when filled, else slot 1.
     */
    void editScenario(PlanSlot slot) {
        // When neither slot 0 nor the slot being edited is filled, this falls to 1 without
        // checking whether slot 1 is filled.
        int index = slots[editingSlot].filled
            ? editingSlot
            : (slots[0].filled ? 0 : 1);
        // The person the drawer tab is viewing wins.
        if (editPeopleDrawerOpen && editPeopleTabs != null) {
            int vi = editPeopleTabs.getSelectedIndex();
            // The tab index can be -1 when no tab is selected. The list is parallel to the tabs,
            // so an index past its end is ignored.
            if (vi >= 0 && vi < editPeopleTabSlots.size())
                index = editPeopleTabSlots.get(vi);
        }
        openDrawer(slot, index);
    }

    /** Opens the Settings dialog (modeless), or brings the one already showing to the front. */
    void showSettingsDialog(Component anchor) {
        if (openTaxSettingsDialog != null && openTaxSettingsDialog.isShowing()) {
            // Already open - bring it forward instead of stacking a duplicate.
            openTaxSettingsDialog.toFront();
            openTaxSettingsDialog.requestFocus();
            return;
        }
        var owner = getOwnerWindow();
        // Falls back to the anchor's window when this panel is not yet in a window. If both are
        // null the dialog has no owner.
        var dialog = new JDialog(owner != null ? owner : SwingUtilities.getWindowAncestor(anchor),
            "Settings", java.awt.Dialog.ModalityType.MODELESS);
        // Recorded before the dialog is shown so a second call finds it and brings it forward.
        openTaxSettingsDialog = dialog;
        // The Tax tab is shown only at Medium detail or above.
        var monotone = new javax.swing.JTabbedPane();
        monotone.addTab("General", FormLayouts.wrapInScrollPane(buildSettingsPanel()));
        // Runs whenever visibility is re-evaluated. The index checks make it idempotent, so Tax is
        // never added twice or removed when absent, and it always goes back after General.
        TabListeners.register(monotone, () -> {
            boolean visible = DetailLevel.isAtLeast(DetailLevel.MEDIUM);
            int taxIndex = monotone.indexOfComponent(taxTab);
            if (visible && taxIndex < 0) monotone.addTab("Tax", taxTab);
            else if (!visible && taxIndex >= 0) monotone.removeTabAt(taxIndex);
        });
        var body = new JPanel(new BorderLayout());
        body.add(monotone, BorderLayout.CENTER);
        var close = new JButton("Close");
        // dispose() fires windowClosed, which is where the location below is saved. Both Close and
        // Escape dispose.
        close.addActionListener(ev -> dialog.dispose());
        FocusRing.bindEscape(dialog, dialog::dispose);
        var footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        footer.setBorder(new EmptyBorder(0, 16, 8, 16));
        footer.add(close);
        body.add(footer, BorderLayout.SOUTH);
        dialog.setContentPane(body);
        // The size is scaled with the theme; a remembered location is reused, but the size is
        // always reset.
        dialog.setSize(Theme.scaledDimension(560, 840));
        // Same place as when last closed, else beside the anchor.
        if (lastTaxSettingsDialogLocation != null) dialog.setLocation(lastTaxSettingsDialogLocation);
        else dialog.setLocationRelativeTo(anchor);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosed(java.awt.event.WindowEvent e) {
                // windowClosed fires on dispose, not on setVisible(false), so the position is
                // saved only for a real close.
                lastTaxSettingsDialogLocation = dialog.getLocation();
            }
        });
        dialog.setVisible(true);
    }

    /** The General tab of the Settings dialog. */
    private JComponent buildSettingsPanel() {
        var panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(16, 20, 16, 20));
        var gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        // Appearance: light or dark colour theme.
        var appearanceTitle = new JLabel("Appearance");
        appearanceTitle.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 6, 0);
        panel.add(appearanceTitle, gbc);

        var lightRadio = new JRadioButton("Light");
        var darkRadio = new JRadioButton("Dark");
        var appearanceGroup = new ButtonGroup();
        appearanceGroup.add(lightRadio);
        appearanceGroup.add(darkRadio);
        (com.zalreren.cashure.Theme.isDark() ? darkRadio : lightRadio).setSelected(true);
        lightRadio.setName("themeLight");
        darkRadio.setName("themeDark");
        ActionListener appearanceListener = ev -> {
            var mode = darkRadio.isSelected() ? com.zalreren.cashure.Theme.ThemeMode.DARK
                : com.zalreren.cashure.Theme.ThemeMode.LIGHT;
            // Clicking the radio that is already selected still fires an action; this check makes
            // that a no-op.
            if (mode == com.zalreren.cashure.Theme.getMode()) return; // ignore the deselected radio
            ThemeManager.setMode(mode);
            if (recomputeTrigger != null) recomputeTrigger.run(); // recompute so the chart repaints
        };
        lightRadio.addActionListener(appearanceListener);
        darkRadio.addActionListener(appearanceListener);
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel.add(lightRadio, gbc);
        gbc.gridy = 2;
        gbc.insets = new Insets(0, 0, 18, 0);
        panel.add(darkRadio, gbc);

        // Hover notes: the master switch and its per-kind checkboxes.
        var tooltipSectionLabel = new JLabel("Hover notes");
        tooltipSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 3;
        gbc.insets = new Insets(0, 0, 6, 0);
        panel.add(tooltipSectionLabel, gbc);

        var tooltipsPanel = new JPanel();
        tooltipsPanel.setLayout(new BoxLayout(tooltipsPanel, BoxLayout.Y_AXIS));
        tooltipsPanel.setOpaque(false);

        // The group switch, ticked only when every kind is on: showing or hiding the lot
        // is one click (the per-kind boxes beneath it are the individual switches).
        var tooltipsAllCheckbox = new JCheckBox("Select all");
        tooltipsAllCheckbox.setName("tooltipsAll");
        tooltipsAllCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        tooltipsPanel.add(tooltipsAllCheckbox);
        tooltipsPanel.add(Box.createVerticalStrut(4));

        var kindCheckboxes = new java.util.ArrayList<JCheckBox>();
        // allMatch is true on an empty list, so "Select all" shows ticked when there are no kinds
        // at all.
        Runnable syncTooltipsAll = () -> tooltipsAllCheckbox.setSelected(
            kindCheckboxes.stream().allMatch(javax.swing.AbstractButton::isSelected));
        for (var kind : TooltipSettings.TooltipKind.values()) {
            var check = new JCheckBox(kind.label, TooltipSettings.isKindEnabled(kind));
            check.setName(kind.settingKey);
            check.setAlignmentX(Component.LEFT_ALIGNMENT);
            check.addActionListener(ev -> {
                TooltipSettings.setKindEnabled(kind, check.isSelected());
                syncTooltipsAll.run();
            });
            kindCheckboxes.add(check);
            tooltipsPanel.add(check);
        }
        // First sync once every kind box exists, so "Select all" starts consistent with the saved
        // settings.
        syncTooltipsAll.run();
        tooltipsAllCheckbox.addActionListener(ev -> {
            // setSelected does not fire ActionListeners, so the per-kind listeners above never run
            // here; the loop below has to write each kind's setting itself.
            for (var check : kindCheckboxes) check.setSelected(tooltipsAllCheckbox.isSelected());
            for (var kind : TooltipSettings.TooltipKind.values())
                TooltipSettings.setKindEnabled(kind, tooltipsAllCheckbox.isSelected());
        });
        gbc.gridy = 4;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(tooltipsPanel, gbc);

        // The order of items in chart hover notes and the Year breakdown.
        var listOrderSectionLabel = new JLabel("Order of lists");
        listOrderSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 5;
        gbc.insets = new Insets(18, 0, 6, 0);
        panel.add(listOrderSectionLabel, gbc);

        var chartOrderRadio = new JRadioButton("In the order the items appear on the charts");
        var amountOrderRadio = new JRadioButton("By amount, biggest first");
        var listOrderGroup = new ButtonGroup();
        listOrderGroup.add(chartOrderRadio);
        listOrderGroup.add(amountOrderRadio);
        (ListOrder.isAmountOrder() ? amountOrderRadio : chartOrderRadio)
            .setSelected(true);
        chartOrderRadio.setName("listOrderChart");
        amountOrderRadio.setName("listOrderAmount");
        var listOrderNoteTip = "Chart hover notes and the Year breakdown (Details, Flow and Waterfall)"
            + " list items in the same order as the bars are stacked.";
        chartOrderRadio.setToolTipText(listOrderNoteTip);
        amountOrderRadio.setToolTipText("Chart hover notes and the Year breakdown (Details, Flow"
            + " and Waterfall) list the biggest amounts first.");
        chartOrderRadio.addActionListener(ev ->
            ListOrder.setSortMode(ListOrder.SortMode.CHART));
        amountOrderRadio.addActionListener(ev ->
            ListOrder.setSortMode(ListOrder.SortMode.AMOUNT));
        gbc.gridy = 6;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel.add(chartOrderRadio, gbc);
        gbc.gridy = 7;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(amountOrderRadio, gbc);

        // The Debits & Credits view: one choice for both its chart's and its table's hover notes.
        var debitsAndCreditsSectionLabel = new JLabel("Debits & Credits hover notes");
        debitsAndCreditsSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 8;
        gbc.insets = new Insets(18, 0, 6, 0);
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(debitsAndCreditsSectionLabel, gbc);

        var reportCombo = new JComboBox<ReportView>();
        // Set while the combo's items are rebuilt, so the rebuild's events change no setting.
        // An array, so the lambdas below can share it.
        var suppressReportViewEvents = new boolean[]{ false };
        reportCombo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean selected, boolean focused) {
                super.getListCellRendererComponent(list, value, index, selected, focused);
                if (value instanceof ReportView view) {
                    setText(view.label);
                    setToolTipText(view.description);
                }
                return this;
            }
        });
        // Filled under the suppress flag so that building the items does not overwrite the saved
        // report view.
        fillGroupingCombo(reportCombo, suppressReportViewEvents);
        // A detail-level change can add or remove the By type entry; rebuild the items.
        DetailLevel.addWeakListener(reportCombo,
            combo -> fillGroupingCombo(combo, suppressReportViewEvents));
        reportCombo.setName("dcTooltip");
        reportCombo.setToolTipText(
            "Applies to the Debits & Credits chart's bar hover notes and the table's Year/Age"
                + " hover notes. By type is offered at Medium and High detail.");
        reportCombo.addActionListener(ev -> {
            // Selection changes made by fillGroupingCombo arrive here too; only user choices may
            // reach ReportViewState.
            if (suppressReportViewEvents[0]) return;
            if (reportCombo.getSelectedItem() instanceof ReportView view)
                ReportViewState.setMode(view);
        });
        gbc.gridy = 9;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(reportCombo, gbc);

        // Detail level: one radio button per level.
        var detailSectionLabel = new JLabel("Detail level");
        detailSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 11;
        gbc.insets = new Insets(18, 0, 6, 0);
        panel.add(detailSectionLabel, gbc);
        var detailGroup = new ButtonGroup();
        // From here rows are numbered by this counter, so sections can be added or dropped without
        // renumbering, and the glue always takes the last row.
        int settingsRow = 12;
        for (DetailLevel level : DetailLevel.values()) {
            var button = new JRadioButton(level.getLabel() + " \u2013 " + level.getDescription());
            button.setName("detail" + level.getLabel());
            button.setSelected(level == DetailLevel.current());
            detailGroup.add(button);
            button.addActionListener(ev -> {
                // Re-clicking the current level would otherwise recompute for nothing.
                if (level == DetailLevel.current()) return;
                // The busy cursor is cleared with invokeLater so it stays up until the events
                // queued by the level change and recompute have run.
                var done = BusyCursor.beginBusy(this);
                try {
                    DetailLevel.setLevel(level);
                    if (recomputeTrigger != null) recomputeTrigger.run();
                } finally { SwingUtilities.invokeLater(done); }
            });
            gbc.gridy = settingsRow++;
            gbc.insets = new Insets(0, 0, 2, 0);
            panel.add(button, gbc);
        }
        var detailNote = new FormComponents.WrappingLabel(
            "Only what's shown changes: settings a level hides keep their values and still count in your plan.");
        detailNote.setFont(Theme.font(Font.PLAIN, 11));
        detailNote.setForeground(CardListPanel.SUBTLE_TEXT);
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(4, 0, 0, 0);
        panel.add(detailNote, gbc);

        // Text size.
        var textSizeSectionLabel = new JLabel("Text size");
        textSizeSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(18, 0, 6, 0);
        panel.add(textSizeSectionLabel, gbc);
        var levels = com.zalreren.cashure.FontSize.values();
        var sizeCaption = new JLabel(com.zalreren.cashure.FontSize.getLevel().getDisplayName());
        sizeCaption.setName("textSizeCaption");
        sizeCaption.setFont(Theme.font(Font.PLAIN, 12));
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel.add(sizeCaption, gbc);
        var textSizeSlider = new LabelledEnumSlider(levels);
        textSizeSlider.setName("textSizeSlider");
        textSizeSlider.setSnapToTicks(true);
        textSizeSlider.setMajorTickSpacing(1);
        textSizeSlider.setPaintTicks(true);
        textSizeSlider.setOpaque(false);
        textSizeSlider.getAccessibleContext().setAccessibleName("Text size");
        textSizeSlider.addChangeListener(ev -> {
            // The slider range matches levels, so the value is always a valid index.
            var chosen = levels[textSizeSlider.getValue()];
            sizeCaption.setText(chosen.getDisplayName());
            // Commit on release, not while dragging.
            if (!textSizeSlider.getValueIsAdjusting() && chosen != com.zalreren.cashure.FontSize.getLevel()) {
                var done = BusyCursor.beginBusy(this);
                try {
                    com.zalreren.cashure.FontSize.setLevel(chosen);
                    if (recomputeTrigger != null) recomputeTrigger.run();
                } finally { SwingUtilities.invokeLater(done); }
            }
        });
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel.add(textSizeSlider, gbc);

        // Scenarios: how saving works.
        var scenarioLabel = new JLabel("Saved scenarios");
        scenarioLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(18, 0, 6, 0);
        panel.add(scenarioLabel, gbc);
        // Where the scenario files go.
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(buildScenarioFolderRow(), gbc);

        var scenarioNote = new FormComponents.WrappingLabel(
            "Each scenario is saved here on its own, as a .csr file named after it, whenever anything"
                + " in it changes: its inputs, the settings it was run with, the percentile, year,"
                + " sliders, legends and filters shown. The scenarios that were open come back next"
                + " time, and any saved one can be opened from a scenario's selector (the \u25be"
                + " beside its name).");
        scenarioNote.setFont(Theme.font(Font.PLAIN, 11));
        scenarioNote.setForeground(CardListPanel.SUBTLE_TEXT);
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(4, 0, 0, 0);
        panel.add(scenarioNote, gbc);

        // When ticked, deleting a scenario asks for confirmation first.
        var confirmDeleteCheckbox = new JCheckBox("Ask before deleting a scenario",
            DeleteConfirmation.isConfirmDelete());
        confirmDeleteCheckbox.setName("confirmDeleteScenario");
        confirmDeleteCheckbox.setToolTipText(
            "When ticked, deleting a plan asks you to confirm first.");
        confirmDeleteCheckbox.addActionListener(
            ev -> DeleteConfirmation.setConfirmDelete(confirmDeleteCheckbox.isSelected()));
        DeleteConfirmation.addWeakListener(confirmDeleteCheckbox,
            check -> check.setSelected(DeleteConfirmation.isConfirmDelete()));
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(8, 0, 0, 0);
        panel.add(confirmDeleteCheckbox, gbc);

        // Licence: shown only while a licence is entered.
        if (com.zalreren.cashure.licence.LicenceDialog.getCurrentLicence() != null) {
            var licenceHeading = new JLabel("Licence");
            licenceHeading.setFont(Theme.semiBoldFont(13));
            gbc.gridy = settingsRow++;
            gbc.insets = new Insets(18, 0, 6, 0);
            panel.add(licenceHeading, gbc);
            var licenceStatusLabel = new FormComponents.WrappingLabel(licenceStatus());
            licenceStatusLabel.setName("licenceSummary");
            gbc.gridy = settingsRow++;
            gbc.insets = new Insets(0, 0, 6, 0);
            panel.add(licenceStatusLabel, gbc);
            // The status line re-reads after a new licence is entered.
            var enterNewButton = new JButton("Enter a new licence...");
            enterNewButton.setName("licenceEnterNew");
            enterNewButton.addActionListener(ev -> {
                // The status text is re-read only when the prompt reports that a new licence was
                // accepted.
                if (com.zalreren.cashure.licence.LicenceDialog.promptNewLicence())
                    licenceStatusLabel.setHtmlText(licenceStatus());
            });
            var enterNewRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            enterNewRow.setOpaque(false);
            enterNewRow.add(enterNewButton);
            gbc.gridy = settingsRow++;
            gbc.insets = new Insets(0, 0, 0, 0);
            panel.add(enterNewRow, gbc);

            // Licence issuing: shown only for a licence the issuer check accepts.
            if (com.zalreren.cashure.licence.LicenceIssuer.matchesBundledLicence(
                    com.zalreren.cashure.licence.LicenceDialog.getCurrentLicence())) {
                var issueHeading = new JLabel("Issue a licence");
                issueHeading.setFont(Theme.semiBoldFont(13));
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(18, 0, 6, 0);
                panel.add(issueHeading, gbc);
                var issueNote = new FormComponents.WrappingLabel(
                    "Paste the request code and email address a user sent you. This signs a licence for"
                        + " their computer with your private key file and writes the reply to send back.");
                issueNote.setFont(Theme.font(Font.PLAIN, 11));
                issueNote.setForeground(CardListPanel.SUBTLE_TEXT);
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 8, 0);
                panel.add(issueNote, gbc);

                var issuePanel = new LicenceIssuePanel();
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 0, 0);
                panel.add(issuePanel, gbc);

                // The licence lists refresh whenever the issue panel reports a change.
                var licencesPanel = new LicencePanel(issuePanel::getKeyLocationPath);
                // The issue panel drives the licence lists; each reported change reloads them.
                issuePanel.setOnChange(licencesPanel::refresh);
                var grantedHeading = new JLabel("Granted licences");
                grantedHeading.setFont(Theme.semiBoldFont(13));
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(18, 0, 6, 0);
                panel.add(grantedHeading, gbc);
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 0, 0);
                panel.add(licencesPanel.grantedPanel(), gbc);

                var revokedHeading = new JLabel("Revoked licences");
                revokedHeading.setFont(Theme.semiBoldFont(13));
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(18, 0, 6, 0);
                panel.add(revokedHeading, gbc);
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 0, 0);
                panel.add(licencesPanel.revokedPanel(), gbc);

                var licenceFilesHeading = new JLabel("Licence and key files");
                licenceFilesHeading.setFont(Theme.semiBoldFont(13));
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(18, 0, 6, 0);
                panel.add(licenceFilesHeading, gbc);
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 0, 0);
                panel.add(licencesPanel.buildPanel(), gbc);
            }
        }

        // Vertical glue so the content stays top-aligned when the dialog is tall.
        gbc.gridy = settingsRow;
        // Only this row has vertical weight (the rows above keep weighty 0), so extra height goes
        // below the content.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(Box.createVerticalGlue(), gbc);
        return panel;
    }

    /** Called when the shown results or the selected people change. */
    private Runnable viewSelectionChanged;
    /** Opens the growth data dialog. */
    private Runnable openGrowthDataDialog;

    /**
     * The container for the "Historic rates" group: its heading and the row
     * that can hold the Growth rate and Inflation rate rows.
     */
    private JPanel historicRatesSectionPanel;
    private JPanel historicRatesRow;
    // Where the Growth rate and Inflation rate rows sit when they are not in historicRatesRow.
    private JPanel dialogSettingsRowPanel;
    // Heading of the Historic rates group.
    private javax.swing.JLabel historicRatesHeading;
    // Whether the Historic rates group is currently drawn faded.
    private boolean historicRatesFaded;

    /**
     * Evaluated against today's date on every call.
     */
    private static String licenceStatus() {
        return LicenceDialog.licenceSummary(
                LicenceDialog.getCurrentLicence(), java.time.LocalDate.now());
    }

    /**
     * The "Where saved scenarios go" row on the Settings panel: the one folder
     * scenarios are written to and offered back from, behind a plain chooser.
     */
    private JComponent buildScenarioFolderRow() {
        JTextField location = new JTextField();
        location.setEditable(false);
        location.setName("scenarioFolderField");
        JButton choose = new JButton("Choose...");
        choose.setName("scenarioFolderChoose");
        JButton clear = new JButton("Clear");
        clear.setName("scenarioFolderClear");

        // One place that keeps the field, its tooltip, and whether Clear means
        // anything at all in agreement with storage. All three change together.
        Runnable refresh = () -> {
            java.nio.file.Path folder = ScenarioStorage.getScenarioFolder();
            location.setText(folder == null ? "" : folder.toString());
            location.setToolTipText(folder == null
                    ? "No folder set: scenarios aren't saved between sessions."
                    : folder.toString());
            clear.setEnabled(folder != null);
        };
        // Shown while no folder is chosen, instead of an empty box.
        location.putClientProperty("JTextField.placeholderText",
                "No folder set - scenarios aren't saved between runs");
        // Run once now so the field and Clear match storage before any click.
        refresh.run();

        choose.addActionListener(e -> {
            java.io.File start = defaultScenarioFolder();
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(start);
            chooser.setDialogTitle("Folder for saved scenarios");
            chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
            // A cancelled or closed chooser changes nothing.
            if (chooser.showDialog(choose, "Use this folder")
                    != javax.swing.JFileChooser.APPROVE_OPTION) return;
            java.nio.file.Path picked = chooser.getSelectedFile().toPath();
            // Through the autosaver when there is one.
            ScenarioAutosaver auto = ScenarioAutosaver.getCurrent();
            if (auto != null) auto.adoptFolder(picked);
            else ScenarioStorage.setScenarioFolder(picked);
            // Both paths update storage, and the field is re-read from there.
            refresh.run();
        });
        clear.addActionListener(e -> {
            // The cast fixes which setScenarioFolder overload a null argument binds to.
            ScenarioStorage.setScenarioFolder((java.nio.file.Path) null);
            refresh.run();
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setOpaque(false);
        buttons.add(choose);
        buttons.add(clear);

        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.add(location, BorderLayout.CENTER);
        row.add(buttons, BorderLayout.EAST);
        return row;
    }

    /** Where the chooser opens: the folder already chosen if it still exists,
     * otherwise Documents, or else the home folder. */
    private static java.io.File defaultScenarioFolder() {
        java.nio.file.Path current = ScenarioStorage.getScenarioFolder();
        // A folder that has since been removed is not offered; the chooser falls back instead.
        if (current != null && java.nio.file.Files.isDirectory(current)) {
            return current.toFile();
        }
        java.io.File docs = new java.io.File(System.getProperty("user.home"), "Documents");
        // If the home folder has no Documents folder, the chooser opens in the home folder itself.
        return docs.isDirectory() ? docs : new java.io.File(System.getProperty("user.home"));
    }

    /**
     * Tooltip listing what the given slot still lacks before it can be run,
     * or null when nothing is missing.
     */
    private String needsAttentionTooltip(int slot) {
        PlanForm form = slots[slot];
        List<String> missing = new ArrayList<>();
        // A name of only spaces counts as missing.
        if (form.firstName.getText().trim().isEmpty()) {
            missing.add("Name");
        }
        if (form.dob.getDate() == null) {
            missing.add("Date of birth");
        }
        if (form.retirementDate.getDate() == null) {
            missing.add("Retirement date");
        }
        String planUntil = form.retirementYears.getText().trim();
        boolean planUntilInvalid;
        try {
            // A blank value, zero, a negative age or text that isn't a whole number all count as
            // missing.
            planUntilInvalid = planUntil.isEmpty() || Integer.parseInt(planUntil) <= 0;
        } catch (NumberFormatException e) {
            planUntilInvalid = true;
        }
        if (planUntilInvalid) {
            missing.add("Plan until age");
        }
        if (SlotLabels.totalAssets(form) <= 0.0) {
            missing.add("At least one asset");
        }
        if (SlotLabels.parseAmount(form.targetIncome) <= 0.0) {
            missing.add("Spending in retirement");
        }
        if (missing.isEmpty()) {
            return null;
        }
        // The HTML wrapper lets Swing render the bold heading and the line break in the tooltip.
        return "<html><b>Needs attention</b><br/>Still needs: " + String.join(", ", missing) + "</html>";
    }

    void setViewSelectionChanged(Runnable r)  { this.viewSelectionChanged = r; }

    void setOpenGrowthDataDialog(Runnable r) { this.openGrowthDataDialog = r; }

    /** The 'Historic market rates' group, or null if it wasn't built. */
    JComponent getHistoricRatesSectionPanel() { return historicRatesSectionPanel; }

    /**
     * Moves the Growth rate and Inflation rate rows into historicRatesRow, or back
     * onto dialogSettingsRowPanel. Decides by the rows' current parent, so calling
     * it again with the same value does nothing.
     */
    private void setRatesInHistoricRow(boolean inHistoricRow) {
        // Nothing to move until both panels and the rows have been built.
        if (dialogSettingsRowPanel == null || historicRatesRow == null || growthRateRow == null) {
            return;
        }
        // The rows' current parent decides whether they are already in place, so a repeat call is
        // a no-op.
        if (inHistoricRow == (growthRateRow.getParent() == historicRatesRow)) {
            return;
        }
        if (inHistoricRow) {
            // Swing's add removes a component from its previous parent, so the rows leave
            // dialogSettingsRowPanel without an explicit remove.
            historicRatesRow.add(growthRateRow);
            historicRatesRow.add(Box.createHorizontalStrut(10));
            historicRatesRow.add(inflationRateRow);
        } else {
            // Also drops the spacing strut. The rows go back at indexes 0 and 1 so they stay ahead
            // of the other settings.
            historicRatesRow.removeAll();
            dialogSettingsRowPanel.add(growthRateRow, 0);
            dialogSettingsRowPanel.add(inflationRateRow, 1);
        }
        // Both containers changed their children, so both need a new layout pass, along with the
        // section that holds one of them.
        for (JComponent panel : new JComponent[]{dialogSettingsRowPanel, historicRatesRow,
                historicRatesSectionPanel}) {
            panel.revalidate();
            panel.repaint();
        }
    }

    /** Enables or fades the Historic rates group; repaints only when the fade changes. */
    void setHistoricRatesEnabled(boolean enabled) {
        // Before the rows exist there is nothing to enable or fade.
        if (growthRateRow == null) {
            return;
        }
        if (historicRatesHeading != null) {
            historicRatesHeading.setEnabled(enabled);
            historicRatesHeading.setForeground(enabled ? Theme.PRIMARY_TEXT : Theme.disabledText);
        }
        growthRateRow.setRowEnabled(enabled);
        inflationRateRow.setRowEnabled(enabled);
        // The two are equal only when the stored fade is out of date, for example faded=false
        // while disabling. Only then is it flipped and the section repainted, so repeated calls
        // with the same value cause no repaint.
        if (historicRatesFaded == enabled) {
            historicRatesFaded = !enabled;
            if (historicRatesSectionPanel != null) {
                historicRatesSectionPanel.repaint();
            }
        }
    }

    /**
     * Returns 0 when both results or neither are shown.
     */
    int visibleResultIndex() {
        // Slot 1 only when it alone is shown.
        return (resultVisible[1] && !resultVisible[0]) ? 1 : 0;
    }

    boolean bothResultsReady() { return slots[0].filled && slots[1].filled
            && resultVisible[0] && resultVisible[1]; }

    // True once at least one plan is filled but neither is showing a result.
    boolean canShowNoResults() { return countFilledSlots() > 0
            && !(slots[0].filled && resultVisible[0])
            && !(slots[1].filled && resultVisible[1]); }

    /**
     * Marks the edited slot filled in every scenario, shows its result and
     * refreshes the views.
     */
    private void onSlotEdited(int i) {
        // Assumes two slots, so i must be 0 or 1.
        int other = 1 - i;
        // The same slot in every scenario.
        for (PlanForm[] set : getAllSlotSets()) {
            set[i].filled = true;
            // Runs only when the other person is already filled in, and goes from that slot into
            // the edited one.
            if (set[other].filled) {
                SlotLabels.copyOwnershipFlags(set[other], set[i]);
            }
            syncHomeShares(set);
            syncSecondPropertyShares(set);
        }
        // Visibility and the editing slot are set before the toggles are rebuilt and the listeners
        // run, so those see the new state.
        resultVisible[i] = true;
        editingSlot = i;
        rebuildPersonToggles();
        syncAllCouples();
        applyAllHouseholdTotals();
        // slotsB may be null when only one scenario is shown.
        DiffHighlighter.compareTables(slots, slotsB);
        if (viewSelectionChanged != null) viewSelectionChanged.run();
        if (recomputeTrigger != null) recomputeTrigger.run();
        // Back to the person just edited.
        openPeopleSection(i);
    }

    /**
     * Moves the second person into slot 0 after the first person has been
     * deleted, clears slot 1, and shows only slot 0's result.
     */
    private void resetToFirstSlot() {
        for (PlanForm[] set : getAllSlotSets()) {
            // Slot 1 must be copied into slot 0 before slot 1 is reset, or slot 0 would receive
            // the cleared form.
            set[0].copyFrom(set[1]);
            set[0].filled = true;
            set[1].reset();
            syncSecondPropertyShares(set);
        }
        resultVisible[0] = true;
        resultVisible[1] = false;
        editingSlot = 0;
    }

    /**
     * Confirm with the user, then delete the given person's config.
     * If this is the first person and a second remains, the second person
     * becomes the new first. Otherwise the slot is reset and the other
     * remaining slot, if any, stays selected.
     */
    private void confirmDeletePerson(int slot) {
        // The name comes from the active scenario; unnamed people show as "Person 1" or "Person
        // 2", as in otherPersonNames.
        String name = getActiveSlots()[slot].firstName.getText().trim();
        String label = name.isEmpty() ? "Person " + (slot + 1) : name;
        Object[] buttons = {"Delete", "Cancel"};
        // Anchored to the drawer while it exists so the dialog appears over it.
        int choice = JOptionPane.showOptionDialog(editPeopleDrawer != null
                        ? editPeopleDrawer : this,
                "Delete " + label + " and all of their settings? This can't be undone."
                        + (slotsB != null
                        // The same person is in both scenarios, so the one delete
                        // removes them from both.
                        ? "\n\nYou are comparing two scenarios, and they share the same" +
                        " people: " + label + " will be deleted from BOTH scenarios, along" +
                                " with their settings in each."
                        : ""),
                "Delete " + label + "?",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, buttons, buttons[1]);
        // The index into buttons: 0 is Delete. Cancel (1) and closing the dialog (CLOSED_OPTION,
        // -1) both leave everything unchanged.
        if (choice != 0) return;
        // Deleting the first person while a second exists shifts the second into slot 0. Every
        // other case resets only the deleted slot.
        if (slot == 0 && slots[1].filled) {
            resetToFirstSlot();
        } else {
            for (PlanForm[] set : getAllSlotSets()) {
                set[slot].reset();
            }
            resultVisible[slot] = false;
            int other = 1 - slot;
            // Which slot stays selected is decided from the first scenario's slots.
            if (slots[other].filled) {
                resultVisible[other] = true;
                editingSlot = other;
            } else {
                // With nobody left, editing returns to slot 0.
                editingSlot = 0;
            }
        }
        // Home shares are resynced in every scenario after either branch; resetToFirstSlot does
        // not do this itself.
        for (PlanForm[] set : getAllSlotSets()) syncHomeShares(set);
        rebuildPersonToggles();
        syncAllCouples();
        applyAllHouseholdTotals();
        DiffHighlighter.compareTables(slots, slotsB);
        refreshPeopleTabs(editingSlot);
        if (viewSelectionChanged != null) viewSelectionChanged.run();
        if (recomputeTrigger != null) recomputeTrigger.run();
    }

    static List<String> otherPersonNames(PlanForm form, PlanForm[] set) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < set.length; i++) {
            // Skips the form itself and any slot not filled in; unnamed people get a 1-based
            // "Person n".
            if (set[i] == form || !set[i].filled) continue;
            String n = set[i].firstName.getText().trim();
            names.add(n.isEmpty() ? "Person " + (i + 1) : n);
        }
        return names;
    }

    private JPanel buildPersonPanel(PlanForm f, PlanForm[] set) {
        return PlanForms.buildPanel(f, set, this::applyAllHouseholdTotals,
                this::syncAllCouples);
    }

    /** The assets tab for one person: the portfolio total, the balances date and the asset cards. */
    private JPanel buildPersonTab(PlanForm f, JDateChooser balancesAsOf,
            BondTableModel giltsModel, PlanTableModel bondsModel,
            PropertyTableModel secondPropertyModel,
            PlanForm[] set) {
        // Slot 1 is the partner; only the partner's form offers mirroring of the main residence.
        boolean isPartner = f == set[1];
        // Property shares are offered only while both people are filled in.
        secondPropertyModel.setShareSupplier(() -> set[0].filled && set[1].filled);
        PlanForm partner = f == set[0] ? set[1] : set[0];
        // Row changes here are passed on to the other person's second-property model.
        secondPropertyModel.setRowListener(p -> partner.secondPropertyModel.markSamePartner(p));
        if (isPartner) {
            // Mirror the other partner's main residence while "same as partner" is ticked.
            PlanForm primary = set[0];
            Runnable mirror = () -> {
                if (f.syncHomeToPartner.isSelected()) {
                    f.copyMainResidenceFrom(primary);
                }
            };
            // Keeps the mirror live while the first person's main residence changes.
            primary.mainResidenceModel.addTableModelListener(e -> mirror.run());
            f.syncHomeToPartner.addActionListener(e -> {
                mirror.run();
                f.mainResidenceModel.refresh();
            });
            // Applies a tick that is already set when the tab is built, before any event fires.
            mirror.run();
        }
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(BG_PANEL);
        // The same key is set on the debts tab, so every tab offers the same year-to-age lookup.
        wrapper.putClientProperty("yearChoices.ageIn", ageAtYearFunction(f));
        JPanel inputs = new JPanel(new GridBagLayout());
        inputs.setBackground(BG_PANEL);
        inputs.setBorder(new EmptyBorder(10, 16, 10, 16));
        // Live total at the top.
        GridBagConstraints tg = new GridBagConstraints();
        tg.fill = GridBagConstraints.HORIZONTAL; tg.insets = new Insets(5, 4, 5, 4);
        tg.anchor = GridBagConstraints.WEST; tg.gridx = 0; tg.gridy = 0;
        tg.gridwidth = 2; tg.weightx = 1;
        inputs.add(buildPortfolioTotal(f, secondPropertyModel), tg);
        // Back to one column for the rows that follow the total.
        tg.gridwidth = 1; tg.weightx = 0;
        // The date goes in row 1, under the total, and the next free row is returned.
        int row = FormLayouts.addDateRow(inputs, tg, 1, "Balances as of:", balancesAsOf,
                "<html><body style='width:300px'>The date all the balances below are accurate as of, for example the date on the statement you are copying figures from, if that isn't today. The simulation grows these balances from this date to the end of the current year before its normal year-by-year projection begins. Defaults to today.</body></html>");
        tg.insets = new Insets(0, 4, 0, 4);
        // Each card is kept on the form as the anchor of its section.
        row = addSectionRow(inputs, tg, row,
                CardSpecs.savingsCard(f.savingsModel),
                t -> f.savingsSectionAnchor = t);
        row = addSectionRow(inputs, tg, row, CardSpecs.bondCard(bondsModel),
                t -> f.bondsSectionAnchor = t);
        row = addSectionRow(inputs, tg, row, CardSpecs.giltCard(giltsModel),
                t -> f.giltsSectionAnchor = t);
        row = addSectionRow(inputs, tg, row, CardSpecs.investmentAccountCard(f.isaModel),
                t -> f.isaSectionAnchor = t);
        row = addSectionRow(inputs, tg, row, CardSpecs.investmentAccountCard(f.giaModel),
                t -> f.giaSectionAnchor = t);
        row = addSectionRow(inputs, tg, row,
                CardSpecs.pensionPotCard(f.dcPotModel, () -> PensionAccessUi.accessWindowFor(f)),
                t -> f.dcPotSectionAnchor = t);
        row = addSectionRow(inputs, tg, row, CardSpecs.dbPensionCard(f.dbPensionModel),
                t -> f.dbPensionSectionAnchor = t);
        // Property card: main residence and second properties. The function turns a
        // year into the person's age in it, or null when it is not known.
        row = addSectionRow(inputs, tg, row, CardSpecs.propertyCard(
                f.mainResidenceModel, secondPropertyModel,
                isPartner ? f.syncHomeToPartner : null,
                year -> {
            PensionAccessUi.AccessWindow window = PensionAccessUi.accessWindowFor(f);
            // Age is the calendar year minus the birth year, with no birthday adjustment. Born
            // 1960, the year 2030 gives 70.
            return window == null ? null : Integer.valueOf(year - window.dateOfBirth().getYear());
        }), t -> f.secondPropertySectionAnchor = t);

        // Glue in the last row takes the spare height so the cards stay at the top.
        tg.gridx = 0; tg.gridy = row; tg.gridwidth = 2; tg.weighty = 1; tg.fill = GridBagConstraints.BOTH;
        inputs.add(Box.createVerticalGlue(), tg);

        wrapper.add(inputs, BorderLayout.CENTER);
        return wrapper;
    }

    /** The debts tab for one person: debts and loans. */
    private JPanel buildDebtTab(PlanForm f, PlanForm[] set) {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(BG_PANEL);
        wrapper.putClientProperty("yearChoices.ageIn", ageAtYearFunction(f));
        JPanel inputs = new JPanel(new GridBagLayout());
        inputs.setBackground(BG_PANEL);
        inputs.setBorder(new EmptyBorder(10, 16, 10, 16));
        GridBagConstraints tg = new GridBagConstraints();
        tg.fill = GridBagConstraints.HORIZONTAL; tg.insets = new Insets(0, 4, 0, 4);
        tg.anchor = GridBagConstraints.WEST;

        int row = addSectionRow(inputs, tg, 0,
                CardSpecs.debtCard(f.debtModel, f::secondPropertyNames, f::savingsAccountNames),
                t -> f.debtSectionAnchor = t);
        row = addSectionRow(inputs, tg, row,
                CardSpecs.loanCard(f.loanModel, () -> otherPersonNames(f, set)),
                t -> f.loanSectionAnchor = t);

        tg.gridx = 0; tg.gridy = row; tg.gridwidth = 2; tg.weighty = 1;
        tg.fill = GridBagConstraints.BOTH;
        inputs.add(Box.createVerticalGlue(), tg);

        wrapper.add(inputs, BorderLayout.CENTER);
        return wrapper;
    }

    /** The first year of the selected backtest start, or 0 when there is none. */
    int getBacktestStartYear(YearSeries series) {
        JComboBox<String> combo = backtestCombo(series);
        if (combo == null) return 0;
        Object o = combo.getSelectedItem();
        try {
            // Items must begin with a four-digit year. An item shorter than four characters throws
            // StringIndexOutOfBoundsException and a non-numeric prefix throws
            // NumberFormatException; both give 0.
            return o == null ? 0 : Integer.parseInt(o.toString().substring(0, 4));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Period inputs: start year and length in years; 0 when empty or not a number. */
    int getPeriodStartYear(YearSeries series) { return parseYearField(periodStartYearField(series)); }

    int getPeriodYears(YearSeries series) { return parseYearField(periodYearsField(series)); }

    /** Sets a series' period fields; zero or less leaves a field empty. */
    void setPeriod(YearSeries series, int startYear, int years) {
        // Zero or less clears the field, which getPeriodStartYear and getPeriodYears then read
        // back as 0.
        periodStartYearField(series).setText(startYear > 0 ? String.valueOf(startYear) : "");
        periodYearsField(series).setText(years > 0 ? String.valueOf(years) : "");
    }

    private JTextField periodStartYearField(YearSeries series) {
        // Any series other than MSCI World or JST World falls through to the FTSE fields.
        if (series == MarketReturns.msciWorld) return mscePeriodStartYear;
        if (series == MarketReturns.jstWorld)  return jstPeriodStartYear;
        return ftsePeriodStartYear;
    }

    private JTextField periodYearsField(YearSeries series) {
        if (series == MarketReturns.msciWorld) return mscePeriodYears;
        if (series == MarketReturns.jstWorld)  return jstPeriodYears;
        return ftsePeriodYears;
    }

    private static LabeledRow buildBacktestRow(JComboBox<String> combo, YearSeries series) {
        // Index 1 is the default start, so the combo must already hold at least two items, or this
        // throws IllegalArgumentException.
        combo.setSelectedIndex(1);
        combo.setFont(Theme.font(Font.PLAIN, 12));
        LabeledRow row = new LabeledRow("Test from:", combo);
        row.setRowToolTip("How far back the backtest goes. It tests every period of "
                + series.getName() + " history, as long as your plan, that starts in this year or later. A later start means fewer, more recent periods.");
        return row;
    }

    /**
     * Return the backtest-start combo for the given series, or null when the UI
     * doesn't expose one (e.g. msciWorld).
     */
    private JComboBox<String> backtestCombo(YearSeries series) {
        // Series without a combo get null, which getBacktestStartYear turns into a start year of
        // 0.
        if (series == MarketReturns.ftseAllShare) return ftseBacktestFrom;
        if (series == MarketReturns.jstWorld)    return jstBacktestFrom;
        return null;
    }

    private static int parseYearField(JTextField field) {
        // Negative numbers clamp to 0, so "-5", "abc" and "" all read as 0.
        try { return Math.max(0, Integer.parseInt(field.getText().trim())); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * "Portfolio total" header: the live sum of the person's assets, with a line
     * under it splitting it into investments and property.
     */
    private static JComponent buildPortfolioTotal(PlanForm f, PropertyTableModel secondPropertyModel) {
        JLabel title = new JLabel("Portfolio total");
        title.setFont(Theme.semiBoldFont(13));
        title.setForeground(Theme.PRIMARY_TEXT);
        JLabel total = new JLabel();
        total.setFont(Theme.semiBoldFont(15));
        total.setForeground(Theme.PRIMARY_TEXT);
        JLabel breakdown = new JLabel();
        breakdown.setFont(Theme.font(Font.PLAIN, 11));
        breakdown.setForeground(CardListPanel.SUBTLE_TEXT);
        breakdown.setHorizontalAlignment(JLabel.RIGHT);
        // UK grouping with no decimals: 1234567.4 is shown as "£1,234,567".
        NumberFormat pounds = NumberFormat.getIntegerInstance(Locale.UK);
        Runnable refresh = () -> {
            double sum = SlotLabels.totalAssets(f);
            // The investments figure is the total minus property. A total of 500000 with 300000
            // property shows "£200,000 investments & pensions · £300,000 property".
            double property = f.getMainResidenceOwnedValue() + secondPropertyModel.totalValue();
            total.setText("\u00a3" + pounds.format(Math.round(sum)));
            // With no property value, the line keeps only its label and shows no amount.
            breakdown.setText(property > 0.0
                    ? "\u00a3" + pounds.format(Math.round(sum - property)) + " investments & pensions \u00b7 \u00a3"
                    + pounds.format(Math.round(property)) + " property" : "investments & pensions");
        };
        refresh.run();
        TableModelListener listener = e -> refresh.run();
        // Every table that feeds the total refreshes it. The main residence value is a text field,
        // so it is hooked separately below.
        TableModel[] models = {f.dcPotModel, f.isaModel, f.giaModel, f.savingsModel, f.giltsModel, f.bondsModel,
                secondPropertyModel, f.mainResidenceModel};
        for (TableModel model : models) {
            model.addTableModelListener(listener);
        }
        onTextChange(f.mainResidenceValue, refresh);
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.add(title, BorderLayout.WEST);
        header.add(total, BorderLayout.EAST);
        JPanel block = new JPanel(new BorderLayout(0, 1));
        block.setOpaque(false);
        block.setBorder(new EmptyBorder(0, 0, 4, 0));
        block.setToolTipText("Everything on this tab added up, as of the date below. Defined benefit pensions are income, so they aren't included.");
        block.add(header, BorderLayout.NORTH);
        block.add(breakdown, BorderLayout.SOUTH);
        return block;
    }

    /** Focuses the first showing, editable and enabled text field under the container. */
    private static boolean focusFirstEditableField(Container container) {
        for (Component child : container.getComponents()) {
            // Read-only or disabled fields are passed over, as are fields not on screen.
            if (child instanceof JTextField field && (field.isShowing() && field.isEditable() && field.isEnabled())) {
                field.requestFocusInWindow();
                return true;
            }
            // Searches depth-first in component order, only into visible containers, and stops at
            // the first field that is focused.
            if (child instanceof Container inner && (child.isVisible() && focusFirstEditableField(inner))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a card across both columns at the given row, hands it to the anchor
     * consumer if there is one, and returns the next row.
     */
    private static int addSectionRow(JPanel panel, GridBagConstraints tg, int gridy,
            CardListPanel card, Consumer<JComponent> anchor) {
        // tg is shared with the caller, so gridwidth and weightx are restored after the card.
        // Later rows then start from single-column defaults again.
        tg.gridx = 0; tg.gridy = gridy; tg.gridwidth = 2; tg.weightx = 1;
        panel.add(card.joinSharedGroup(panel), tg);
        tg.gridwidth = 1; tg.weightx = 0;
        // A null anchor is allowed; the card is simply not handed on.
        if (anchor != null) {
            anchor.accept(card);
        }
        return gridy + 1;
    }

	/**
	 * Builds one person's withdrawal panel: the strategy, the order of withdrawals and the
	 * order of reinvestment. For the second person, each section can follow the first
	 * person's settings.
	 */
	private JPanel createWithdrawalPanel(PlanForm perPerson, AmountField giaSale, AmountField giltsSkim, AmountField bondsSkim, JTextField bufferField, JTextField pensionPercentField, DrawInputPanel giaCgtExemptDraw, ReorderableStepList<PensionProjection2.DrawOrderStep> drawOrderList, ReorderableStepList<PensionProjection2.EarlySaleStep> lastResortDrawOrder, ReorderableStepList<PensionProjection2.TopUpTarget> topUpOrderList, JComboBox<SpendingPlan.Strategy> withdrawalMode, GuardrailPanel guardrailPanel, VanguardSpendingPanel vanguardPanel, AdjustmentStepPanel dynamicDiscretionarySpendingPanel, PlanForm[] mirrorAll) {
		// The side padding is wider than the top and bottom padding.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(BG_PANEL);
		panel.setBorder(new EmptyBorder(10, 16, 10, 16));

		// One constraints object is reused for every row. Any field changed for one row (width,
		// weight, insets) must be put back before the next row is added.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 4, 5, 4);
		c.anchor = GridBagConstraints.WEST;
		int row = 0;

		// This is a reference comparison, so only the exact form object at index 1 counts as the
		// partner. Only that form gets the follow ticks and the copying block at the end.
		boolean partnerSlot = perPerson == mirrorAll[1];

		// For the second person, a tick copies the first person's strategy.
		if (partnerSlot) {
			perPerson.syncWithdrawalStrategyToPartner
					.setFont(Theme.font(Font.PLAIN, 12));
			perPerson.syncWithdrawalStrategyToPartner.setToolTipText(
					"""
							<html><body style='width:300px'>Copies this section's withdrawal mode, and its Guyton-Klinger, Vanguard and dynamic discretionary spending settings where they apply, from the first person. Untick to set this person's own.</body></html>""");
		}
		// The tick is passed only for the second person. null leaves the first person's heading
		// without one.
		addFullWidthRow(panel, c, row++, ThemeSwatches.sectionHeader("Withdrawal strategy", true,
				partnerSlot ? perPerson.syncWithdrawalStrategyToPartner : null));
		InputFieldFactory.styleComboBox(withdrawalMode);
		withdrawalMode.setToolTipText(
				"""
						<html><body style='width:340px'><b>Always take target income</b> (default): each year in retirement, draw whatever is needed to meet your spending target (Personal tab).<br><br><b>% of liquid funds</b>: in the first retirement year, work out a fixed percentage (target income ÷ liquid funds: Savings, ISA, GIA, Gilts and Bonds). Each later year, draw that same percentage of that year's liquid funds, so spending rises and falls with the market.<br><br><b>Guyton-Klinger guardrails</b>: start from the same initial percentage, then raise the withdrawal with inflation each year, cutting or raising it when the withdrawal rate drifts too far from the starting rate.<br><br><b>Vanguard dynamic spending</b>: apply the same percentage to each year's liquid funds, but keep the result within a ceiling and floor set against the previous year's inflation-adjusted withdrawal, which smooths the changes.<br><br><b>Dynamic discretionary spending</b>: always draw your full spending, except that your flexible spending (Personal tab) is cut by a set step in each year that market growth falls below inflation, and restored in steps when growth recovers. It doesn't work out a liquid-funds percentage.<br><br>Once a percentage has been worked out for one of the three percentage-based modes, it is shown beside that mode's options above.</body></html>""");

		// The selector runs full-width.
		c.gridx = 0;
		c.gridy = row++;
		c.gridwidth = 2;
		c.weightx = 1;
		panel.add(withdrawalMode, c);
		// Restore single-column defaults for the rows that follow.
		c.gridwidth = 1;
		c.weightx = 0;

		// Explanation of the selected strategy, refreshed as the selection changes.
		FormComponents.WrappingLabel strategyExplanation = new FormComponents.WrappingLabel("");
		strategyExplanation.setFont(Theme.font(Font.PLAIN, 12));
		strategyExplanation.setForeground(CardListPanel.LABEL_TEXT);
		Runnable refreshStrategyExplanation = () -> strategyExplanation
				.setHtmlText(describeStrategy(
						(SpendingPlan.Strategy) withdrawalMode.getSelectedItem()));
		refreshStrategyExplanation.run();
		withdrawalMode.addItemListener(e -> {
			// Each change of selection also fires a DESELECTED event for the old item. Filtering
			// on SELECTED refreshes once per change.
			if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
				refreshStrategyExplanation.run();
		});
		// A smaller top gap keeps the explanation close under the selector. The usual insets are
		// restored straight after.
		c.insets = new Insets(0, 4, 5, 4);
		addFullWidthRow(panel, c, row++, strategyExplanation);
		c.insets = new Insets(5, 4, 5, 4);

		// Shows only the selected strategy's settings, and only at high detail.
		Runnable refreshStrategyPanels = () -> {
			SpendingPlan.Strategy mode = (SpendingPlan.Strategy) withdrawalMode.getSelectedItem();
			boolean withDetail = com.zalreren.cashure.DetailLevel.isAtLeast(
					com.zalreren.cashure.DetailLevel.HIGH);
			guardrailPanel.setVisible(withDetail && mode == Strategy.GUYTON_KLINGER);
			vanguardPanel.setVisible(withDetail && mode == Strategy.VANGUARD_DYNAMIC_SPENDING);
			dynamicDiscretionarySpendingPanel.setVisible(withDetail && mode == Strategy.DYNAMIC_DISCRETIONARY_SPENDING);
			// The essential-spending floor is offered for every strategy except always
			// taking the target income and dynamic discretionary spending.
			perPerson.essentialSpendingFloor.setVisible(withDetail && mode != Strategy.ALWAYS_TARGET_INCOME
					&& mode != Strategy.DYNAMIC_DISCRETIONARY_SPENDING);
		};

		// Ties the strategy panel refresh to guardrailPanel's registration, as the detail-level
		// rows elsewhere are tied to theirs.
		TabListeners.register(guardrailPanel, refreshStrategyPanels);
		withdrawalMode.addItemListener(e -> {
			if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
				refreshStrategyPanels.run();
				ExpandableRow.refreshTree(panel);
				// If this control is focused (keyboard selection), move focus into
				// the newly-revealed panel.
				if (withdrawalMode.isFocusOwner()) {
					SpendingPlan.Strategy mode = (SpendingPlan.Strategy) withdrawalMode.getSelectedItem();
					// Only these three strategies have a settings panel. For the other modes,
					// focus stays on the selector.
					DiffHighlighter.DiffPanel active = (mode == Strategy.GUYTON_KLINGER) ? guardrailPanel
							: (mode == Strategy.VANGUARD_DYNAMIC_SPENDING) ? vanguardPanel
							: (mode == Strategy.DYNAMIC_DISCRETIONARY_SPENDING) ? dynamicDiscretionarySpendingPanel : null;
					if (active != null)
						javax.swing.SwingUtilities.invokeLater(() -> focusFirstEditableField(active));
				}
			}
		});
		c.gridx = 0;
		c.gridy = row++;
		c.gridwidth = 2;
		c.weightx = 1;
		panel.add(guardrailPanel, c);
		c.gridy = row++;
		panel.add(vanguardPanel, c);
		c.gridy = row++;
		panel.add(dynamicDiscretionarySpendingPanel, c);

		// The essential-spending floor switch.
		perPerson.essentialSpendingFloor.setFont(Theme.font(Font.PLAIN, 12));
		perPerson.essentialSpendingFloor.setOpaque(false);
		perPerson.essentialSpendingFloor.setToolTipText(
				"""
						<html><body style='width:320px'>When on, the strategy never takes less than your essential spending: your target spending minus the flexible spending (Personal tab, Spending section). If the strategy would take less in some year, the essential spending is taken instead. If its figure is higher, that is used as normal. With no flexible spending set, the whole target counts as essential, so the strategy can only take more than your target, never less.</body></html>""");
		c.gridy = row++;
		panel.add(perPerson.essentialSpendingFloor, c);
		c.gridwidth = 1;
		c.weightx = 0;

		// For the second person, a tick copies the first person's order of withdrawals.
		if (partnerSlot) {
			perPerson.syncIncomeDrawOrderToPartner
					.setFont(Theme.font(Font.PLAIN, 12));
			perPerson.syncIncomeDrawOrderToPartner.setToolTipText(
					"""
							<html><body style='width:280px'>Copies this list's order and settings (steps 1-3) from the first person. Untick to set this person's own.</body></html>""");
		}
		// The reset sits in the heading row and is hidden while nothing differs from the defaults.
		JButton resetDrawButton = ThemeSwatches.linkButton("Reset to default");
		resetDrawButton.setToolTipText("Restores this list's order and settings to how they started.");
		resetDrawButton.addActionListener(e -> {
			// These defaults must match what drawingOrderResetVisibility compares against: both
			// enum orders, 100, 50000 and the default CGT mode. Otherwise the button would stay
			// shown straight after a reset.
			drawOrderList.replaceItems(
					java.util.List.of(DrawOrderStep.values()));
			lastResortDrawOrder.replaceItems(
					java.util.List.of(EarlySaleStep.values()));
			pensionPercentField.setText("100");
			FormComponents.markValid(pensionPercentField);
			// Fifty thousand pounds, matching the default named in the buffer tooltip.
			bufferField.setText("50000");
			FormComponents.markValid(bufferField);
			giaCgtExemptDraw.reset();
			// Re-compare both slot sets now and again once pending events have run.
			DiffHighlighter.compareTables(slots, slotsB);
			javax.swing.SwingUtilities.invokeLater(() -> DiffHighlighter.compareTables(slots, slotsB));
		});
		c.insets = new Insets(0, 4, 0, 4);
		// Plain-language summary, shown only below medium detail.
		FormComponents.WrappingLabel drawOrderIntro = new FormComponents.WrappingLabel("We'll draw your money in a tax-efficient order: your regular income first, then your pension up to the basic-rate band, savings above a buffer, and your other savings and investments. Anything you don't spend is saved or invested for you.");
		drawOrderIntro.setFont(Theme.font(Font.PLAIN, 12));
		drawOrderIntro.setForeground(CardListPanel.LABEL_TEXT);
		TabListeners.register(drawOrderIntro, () -> drawOrderIntro.setVisible(!com.zalreren.cashure.DetailLevel.isAtLeast(com.zalreren.cashure.DetailLevel.MEDIUM)));
		addFullWidthRow(panel, c, row++, drawOrderIntro);
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.subsectionHeader("Order of withdrawals", resetDrawButton,
						partnerSlot ? perPerson.syncIncomeDrawOrderToPartner : null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				createInfoNote(
						"Your regular income is always used first: salary, State Pension, DB pensions, gilt coupons and rental income. Money from a property sale or an inheritance comes in just after step 1."),
				com.zalreren.cashure.DetailLevel.MEDIUM));

		// Tax-efficient-first controls.
		pensionPercentField.setToolTipText(
				"""
						<html><body style='width:320px'>How far up the basic-rate band this step draws your taxable income to (0-100%). It is a fixed point between the bottom and top of the band, not a share of the headroom left after your other income.<br><br><b>0%</b>: the bottom of the band (the £12,570 Personal Allowance with UK defaults), so this step draws nothing once your other income already covers that much.<br><b>100%</b> (default): the top of the band (£50,270 with UK defaults), using all the basic-rate headroom.<br>In between, for example, 10% targets £16,340 (£12,570 plus 10% of the £37,700-wide band).<br><br>Either way, it only draws what is needed to reach that level.</body></html>""");
		FormComponents.decorateCompactField(pensionPercentField, 3, true, null, "%");
		bufferField.setToolTipText(
				"The minimum savings balance to keep before drawing on other sources, in today's money"
						+ " (raised with inflation each year). Defaults to £50,000.");
		FormComponents.decorateCompactField(bufferField, 6, true, "£", null);
		giaCgtExemptDraw.setToolTipText(
				"""
						<html><body style='width:300px'>How much of the GIA's CGT allowance to use at this step. "Up to target" (default) only draws what is still needed to meet your spending target. The other three options draw their amount every year whatever you need, and put any surplus into savings.</body></html>""");

		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.captionHeader("Tax-efficient first", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		TaxBandPanel taxBandPanel = new TaxBandPanel(pensionPercentField, this::readTaxValues,
				taxBasicRateThreshold, taxHigherRateThreshold,
				taxBasicRatePercent, taxHigherRatePercent);
		// Numbering starts at 1, so these three rows are the "steps 1-3" that the follow tick
		// copies. The savings top-up row also refers to step 2 here.
		ThemeSwatches.StepList drawSteps = ThemeSwatches.numberedList(
				1,
				new ThemeSwatches.StepSpec[] {
				new ThemeSwatches.StepSpec("DC pension", com.zalreren.cashure.Theme.IncomeType.PRIVATE_PENSION,
						"Draws from your pension after you retire, up to the point you choose in the basic-rate band",
						null,
						ThemeSwatches.captionRow("up to", pensionPercentField,
								"of basic-rate band",
								ThemeSwatches.infoLabel(
										"""
												<html><body style='width:260px'>The basic-rate band is the slice of taxable income taxed at 20%, from £12,571 to £50,270 with the default UK rates on the Tax tab.</body></html>""")),
						taxBandPanel),
				new ThemeSwatches.StepSpec("Savings above buffer", com.zalreren.cashure.Theme.IncomeType.SAVINGS,
						"Uses savings above the buffer you keep back", null,
						ThemeSwatches.captionRow("buffer", ThemeSwatches.infoLabel(
								"""
										<html><body style='width:260px'>Savings you keep back as a cash reserve (in today's money, raised with inflation each year). Only savings above it are drawn at this step. The rest is a last resort.</body></html>"""),
								bufferField)),
				new ThemeSwatches.StepSpec("GIA, within CGT allowance", com.zalreren.cashure.Theme.IncomeType.GIA,
						"Sells GIA shares without going over this year's CGT allowance, so no tax is due",
						"""
								<html><body style='width:260px'>The CGT allowance (annual exempt amount) is how much gain you can make each year on investments outside an ISA or pension before Capital Gains Tax is due. It is £3,000 with the default UK rates.</body></html>""",
						giaCgtExemptDraw)});
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(drawSteps,
				com.zalreren.cashure.DetailLevel.MEDIUM));

		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.captionHeader("Then, in this order", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(drawOrderList,
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.captionHeader("Last resort", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(lastResortDrawOrder,
				com.zalreren.cashure.DetailLevel.MEDIUM));

		// Reset is offered iff this person sets their own order and anything the reset
		// restores differs from default: the list orders, the three draw settings.
		Runnable drawingOrderResetVisibility = () -> resetDrawButton.setVisible(
				!(partnerSlot && perPerson.syncIncomeDrawOrderToPartner.isSelected())
						&& (!drawOrderList.copyItems().equals(
								java.util.List.of(DrawOrderStep.values()))
								|| !lastResortDrawOrder.copyItems().equals(
										java.util.List.of(EarlySaleStep.values()))
								|| !fieldHasValue(pensionPercentField, 100.0)
								|| !fieldHasValue(bufferField, 50000.0)
								|| !giaCgtExemptDraw.isDefaultMode()));
		drawOrderList.addChangeListener(drawingOrderResetVisibility);
		lastResortDrawOrder.addChangeListener(drawingOrderResetVisibility);
		onTextChange(pensionPercentField, drawingOrderResetVisibility);
		onTextChange(bufferField, drawingOrderResetVisibility);
		giaCgtExemptDraw.addChangeListener(drawingOrderResetVisibility);
		if (partnerSlot) {
			perPerson.syncIncomeDrawOrderToPartner.addActionListener(e -> drawingOrderResetVisibility.run());
		}
		// Run once now so the button starts in the right state before any change.
		drawingOrderResetVisibility.run();

		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.sectionHeader("Reinvesting in retirement", false, null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		FormComponents.WrappingLabel reinvestIntro = new FormComponents.WrappingLabel("Each year after you retire, surplus income plus any money released below is invested in this order.");
		reinvestIntro.setFont(Theme.font(Font.PLAIN, 12));
		reinvestIntro.setForeground(CardListPanel.LABEL_TEXT);
		reinvestIntro.setToolTipText(
				"<html><body style='width:300px'><b>Where your spare money goes.</b> Spare money is whatever you don't need to spend that year, plus anything released from the accounts listed below. It is invested in the order shown in \"Order of investments\".<br><br>This starts when you retire. Before then, spare salary is invested too, using the four steps under \"Then, in this order\". Spare salary is what is left of your take-home pay after the \"While working\" spending on the Personal tab. If that is left at £0, Cashure has no spending figure to work from before you retire, so it doesn't invest any of your salary until then.</body></html>");
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(reinvestIntro,
				com.zalreren.cashure.DetailLevel.MEDIUM));
		if (partnerSlot) {
			perPerson.syncAnnualSalesToPartner
					.setFont(Theme.font(Font.PLAIN, 12));
			perPerson.syncAnnualSalesToPartner.setToolTipText(
					"""
							<html><body style='width:280px'>Copies these amounts from the first person. Untick to set this person's own.</body></html>""");
		}
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.captionHeader("Money released each year", partnerSlot
						? perPerson.syncAnnualSalesToPartner : null),
				com.zalreren.cashure.DetailLevel.HIGH));
		giaSale.setToolTipText("The most GIA to sell each year, to invest in the order below (0 = none).");
		giltsSkim.setToolTipText("The most maturing gilt money to release each year instead of reinvesting it"
				+ " in new gilts (0 = none).");
		bondsSkim.setToolTipText("The most maturing bond money to release each year instead of reinvesting it"
				+ " in new bonds (0 = none).");
		ThemeSwatches.StepList releaseSteps = ThemeSwatches.plainList(
				new ThemeSwatches.StepSpec[] {
				new ThemeSwatches.StepSpec("Sell from GIA", com.zalreren.cashure.Theme.IncomeType.GIA, null,
						"""
								<html><body style='width:300px'>Each year, sell up to this amount from your GIA so it can be invested in the order below, for example moved into your ISA. "CGT-free amount" sells only as much as this year's CGT allowance covers.</body></html>""",
						giaSale),
				new ThemeSwatches.StepSpec("From maturing gilts", com.zalreren.cashure.Theme.IncomeType.GILTS, null,
						"""
								<html><body style='width:300px'>Each year, take up to this amount from gilts that mature and are set to be reinvested, and invest it in the order below instead of in new gilts. (Gilts that aren't set to be reinvested release all their money anyway.)</body></html>""",
						giltsSkim),
				new ThemeSwatches.StepSpec("From maturing fixed-rate bonds", com.zalreren.cashure.Theme.IncomeType.BONDS, null,
						"""
								<html><body style='width:300px'>Each year, take up to this amount from fixed-rate bonds that mature and are set to be reinvested, and invest it in the order below instead of in new bonds. "Interest only" takes just the interest earned since each bond was bought.</body></html>""",
						bondsSkim)});
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(releaseSteps,
				com.zalreren.cashure.DetailLevel.HIGH));

		if (partnerSlot) {
			perPerson.syncTopUpsToPartner
					.setFont(Theme.font(Font.PLAIN, 12));
			perPerson.syncTopUpsToPartner.setToolTipText(
					"""
							<html><body style='width:280px'>Copies this list's order and amounts from the first person. Untick to set this person's own.</body></html>""");
		}
		JButton resetTopUpsButton = ThemeSwatches.linkButton("Reset to default");
		resetTopUpsButton.setToolTipText("Restores this list's order and amounts to how they started.");
		// This must write the same defaults that topUpOrderResetVisibility checks: the enum order,
		// this person's own defaultTopUps, and "5" for both maturity years. Otherwise the button
		// stays shown after a reset.
		resetTopUpsButton.addActionListener(e -> {
			topUpOrderList.replaceItems(
					java.util.List.of(PensionProjection2.TopUpTarget.values()));
			for (PensionProjection2.TopUpTarget t : PensionProjection2.TopUpTarget.values())
				perPerson.topUpAmountFor(t).setValue(perPerson.defaultTopUps.get(t));
			// Written as the text "5" so that the trimmed-text default check matches it.
			perPerson.bondsTopUpMaturityYears.setText("5");
			FormComponents.markValid(perPerson.bondsTopUpMaturityYears);
			perPerson.giltsTopUpMaturityYears.setText("5");
			FormComponents.markValid(perPerson.giltsTopUpMaturityYears);
			DiffHighlighter.compareTables(slots, slotsB);
			javax.swing.SwingUtilities.invokeLater(() -> DiffHighlighter.compareTables(slots, slotsB));
		});
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.subsectionHeader("Order of investments", resetTopUpsButton,
						partnerSlot ? perPerson.syncTopUpsToPartner : null),
				com.zalreren.cashure.DetailLevel.MEDIUM));

		// Amounts shown beside the two always-first rows.
		JLabel pensionRowAmounts = ThemeSwatches.smallLabel("");
		JLabel savingsRowAmounts = ThemeSwatches.smallLabel("");
		Runnable refreshSurplusRowAmounts = () -> {
			// Shows the Tax tab contribution fields as typed, refreshed on every edit of either
			// field.
			pensionRowAmounts.setText(
					formatPounds(taxPensionTopUpNetContribution.getText()) + " net · "
							+ formatPounds(taxPensionTopUpGrossContribution.getText()) + " gross /yr");
			savingsRowAmounts.setText("top up to " + formatPounds(bufferField.getText()) + " buffer");
		};
		refreshSurplusRowAmounts.run();
		onTextChange(taxPensionTopUpNetContribution, refreshSurplusRowAmounts);
		onTextChange(taxPensionTopUpGrossContribution, refreshSurplusRowAmounts);
		// The buffer field is the same one used in withdrawal step 2. Editing it there also
		// updates the savings top-up row.
		onTextChange(bufferField, refreshSurplusRowAmounts);
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.captionHeader("Always first", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		// Always first: the pension contribution, then the savings buffer.
		ThemeSwatches.StepList alwaysFirstSteps = ThemeSwatches.numberedList(
				1,
				new ThemeSwatches.StepSpec[] {
				new ThemeSwatches.StepSpec("DC pension", com.zalreren.cashure.Theme.IncomeType.PRIVATE_PENSION,
						"""
								<html><body style='width:300px'>The pension contribution set on the Tax tab. It is paid in first whenever there is a surplus, whatever the order below, and only for the part not already covered by your own pension contributions that year.</body></html>""",
						null, pensionRowAmounts),
				new ThemeSwatches.StepSpec("Savings", com.zalreren.cashure.Theme.IncomeType.SAVINGS,
						"Tops your savings back up to the buffer (step 2 of the order of withdrawals)",
						null, savingsRowAmounts)});
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(alwaysFirstSteps,
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.captionHeader("Then, in this order", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(topUpOrderList,
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(
				ThemeSwatches.captionHeader("Anything left", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		// Anything left stays in savings, numbered after all the steps above.
		ThemeSwatches.StepList anythingLeftSteps = ThemeSwatches.numberedList(
				2 + PensionProjection2.TopUpTarget.values().length + 1,
				new ThemeSwatches.StepSpec[] {
				new ThemeSwatches.StepSpec("Savings", com.zalreren.cashure.Theme.IncomeType.SAVINGS,
						"Whatever surplus is left after the steps above stays in savings",
						null, ThemeSwatches.smallLabel("remaining surplus"))});
		addFullWidthRow(panel, c, row++, TabListeners.bindVisibility(anythingLeftSteps,
				com.zalreren.cashure.DetailLevel.MEDIUM));

		c.insets = new Insets(5, 4, 5, 4);

		// Reset is offered iff this person sets their own list and anything the reset
		// restores differs from default: the order, the amounts or the maturity years.
		Runnable topUpOrderResetVisibility = () -> resetTopUpsButton.setVisible(
				!(partnerSlot && perPerson.syncTopUpsToPartner.isSelected())
						&& (!topUpOrderList.copyItems().equals(
								java.util.List.of(PensionProjection2.TopUpTarget.values()))
								|| !java.util.Arrays.stream(PensionProjection2.TopUpTarget.values()).allMatch(
										t -> perPerson.topUpAmountFor(t).matchesValue(perPerson.defaultTopUps.get(t)))
								|| !perPerson.bondsTopUpMaturityYears.getText().trim().equals("5")
								|| !perPerson.giltsTopUpMaturityYears.getText().trim().equals("5")));
		// Maturity years count as default only when their trimmed text is exactly "5", so "05" or
		// "5.0" keeps the reset shown. The default check covers every TopUpTarget, so each
		// target's field needs its own listener here.
		topUpOrderList.addChangeListener(topUpOrderResetVisibility);
		perPerson.isaTopUp.addChangeListener(topUpOrderResetVisibility);
		perPerson.giaTopUp.addChangeListener(topUpOrderResetVisibility);
		perPerson.bondsTopUp.addChangeListener(topUpOrderResetVisibility);
		perPerson.giltsTopUp.addChangeListener(topUpOrderResetVisibility);
		onTextChange(perPerson.bondsTopUpMaturityYears, topUpOrderResetVisibility);
		onTextChange(perPerson.giltsTopUpMaturityYears, topUpOrderResetVisibility);
		if (partnerSlot) {
			perPerson.syncTopUpsToPartner.addActionListener(e -> topUpOrderResetVisibility.run());
		}
		topUpOrderResetVisibility.run();

		if (partnerSlot) {
			// The second person can follow the first person's settings, section by section;
			// a followed section shows the first person's values and is locked.
			final PlanForm p1 = mirrorAll[0];

			// Values are copied only while the tick is on. Unticking leaves the copied values in
			// place and just unlocks them for editing.
			Runnable applyMode = () -> {
				boolean on = perPerson.syncWithdrawalStrategyToPartner.isSelected();
				if (on) {
					// Changing the selection fires this combo box's own item listeners, so the
					// explanation and the visible settings panel follow the copied mode.
					withdrawalMode.setSelectedItem(p1.withdrawalMode.getSelectedItem());
					// All three strategies' settings are copied, not just the selected one's.
					guardrailPanel.copyFrom(p1.guytonKlingerSettings);
					vanguardPanel.copyFrom(p1.vanguardDynamicSpendingSettings);
					dynamicDiscretionarySpendingPanel.copyFrom(
							p1.dynamicDiscretionarySpendingSettings);
					perPerson.essentialSpendingFloor
							.setSelected(p1.essentialSpendingFloor.isSelected());
				}
				// The enabled states are set on every run, ticked or not, so the lock always
				// matches the tick.
				perPerson.essentialSpendingFloor.setEnabled(!on);
				withdrawalMode.setEnabled(!on);
				guardrailPanel.setEnabled(!on);
				vanguardPanel.setEnabled(!on);
				dynamicDiscretionarySpendingPanel.setEnabled(!on);
			};
			// Item listeners fire for the deselection as well as the selection. Each run copies
			// the first person's current state, so the repeat gives the same result.
			p1.withdrawalMode.addItemListener(e -> applyMode.run());
			p1.guytonKlingerSettings.addChangeListener(applyMode);
			p1.vanguardDynamicSpendingSettings.addChangeListener(applyMode);
			p1.dynamicDiscretionarySpendingSettings.onChange(applyMode);
			p1.essentialSpendingFloor.addActionListener(e -> applyMode.run());
			bindCheckBoxToCommit(perPerson, perPerson.syncWithdrawalStrategyToPartner, applyMode);
			// Run once now so the copy and the lock match the tick's state when the panel is
			// built.
			applyMode.run();

			// Following copies the three draw settings and both lists, and locks them.
			Runnable applyDrawOrder = () -> {
				boolean on = perPerson.syncIncomeDrawOrderToPartner.isSelected();
				if (on) {
					// Writing these text fields fires their document listeners. That reruns the
					// reset check and the savings top-up row amount.
					pensionPercentField.setText(p1.privatePensionBasicRateDrawPercent.getText());
					bufferField.setText(p1.savingsBufferTarget.getText());
					giaCgtExemptDraw.copyFrom(p1.giaCgtExemptDraw);
					drawOrderList.replaceItems(p1.middleDrawOrder.copyItems());
					lastResortDrawOrder.replaceItems(p1.lastResortDrawOrder.copyItems());
				}
				pensionPercentField.setEnabled(!on);
				bufferField.setEnabled(!on);
				giaCgtExemptDraw.setEnabled(!on);
				// The whole numbered steps block is locked, not just its individual fields.
				drawSteps.setEnabled(!on);
				drawOrderList.setEnabled(!on);
				lastResortDrawOrder.setEnabled(!on);
				// Following hides the reset button, so its visibility is rechecked after every
				// copy and after the tick changes.
				drawingOrderResetVisibility.run();
			};
			// Setting the first person's text with setText replaces the whole document, which
			// fires a removal and then an insertion. Each edit therefore runs the copy twice, and
			// only the second run sees the final text.
			DocumentListener followOrderSettings = new DocumentListener() {

				@Override
				public void insertUpdate(DocumentEvent e) {
					applyDrawOrder.run();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					applyDrawOrder.run();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					applyDrawOrder.run();
				}
			};
			// The first person's percent and buffer are plain text fields. Their document
			// listeners follow every edit as it is typed.
			p1.privatePensionBasicRateDrawPercent.getDocument().addDocumentListener(followOrderSettings);
			p1.savingsBufferTarget.getDocument().addDocumentListener(followOrderSettings);
			p1.giaCgtExemptDraw.addChangeListener(applyDrawOrder);
			p1.middleDrawOrder.addChangeListener(applyDrawOrder);
			p1.lastResortDrawOrder.addChangeListener(applyDrawOrder);
			bindCheckBoxToCommit(perPerson, perPerson.syncIncomeDrawOrderToPartner, applyDrawOrder);
			// Apply the current follow state at build time, as for the strategy section.
			applyDrawOrder.run();

			// Following copies the three release amounts.
			Runnable applyAnnualSales = () -> {
				boolean on = perPerson.syncAnnualSalesToPartner.isSelected();
				if (on) {
					giaSale.copyFrom(p1.giaSale);
					giltsSkim.copyFrom(p1.giltsSkim);
					bondsSkim.copyFrom(p1.bondsSkim);
				}
				// This section has no reset button, so only the steps block needs locking.
				releaseSteps.setEnabled(!on);
			};
			p1.giaSale.addChangeListener(applyAnnualSales);
			p1.giltsSkim.addChangeListener(applyAnnualSales);
			p1.bondsSkim.addChangeListener(applyAnnualSales);
			bindCheckBoxToCommit(perPerson, perPerson.syncAnnualSalesToPartner, applyAnnualSales);
			// Run once so the release amounts match the tick at build time.
			applyAnnualSales.run();

			Runnable applyTopUps = () -> {
				boolean on = perPerson.syncTopUpsToPartner.isSelected();
				if (on) {
					topUpOrderList.replaceItems(p1.topUpOrder.copyItems());
					perPerson.giaTopUp.copyFrom(p1.giaTopUp);
					perPerson.bondsTopUp.copyFrom(p1.bondsTopUp);
					perPerson.giltsTopUp.copyFrom(p1.giltsTopUp);
					perPerson.isaTopUp.copyFrom(p1.isaTopUp);
					perPerson.bondsTopUpMaturityYears.setText(p1.bondsTopUpMaturityYears.getText());
					perPerson.giltsTopUpMaturityYears.setText(p1.giltsTopUpMaturityYears.getText());
				}
				// The always-first and anything-left rows are locked together with the list, so
				// the whole investment section reads as followed.
				topUpOrderList.setEnabled(!on);
				alwaysFirstSteps.setEnabled(!on);
				anythingLeftSteps.setEnabled(!on);
				// Following hides this reset button too, so it is rechecked after each copy.
				topUpOrderResetVisibility.run();
			};
			p1.topUpOrder.addChangeListener(applyTopUps);
			p1.giaTopUp.addChangeListener(applyTopUps);
			p1.bondsTopUp.addChangeListener(applyTopUps);
			p1.giltsTopUp.addChangeListener(applyTopUps);
			p1.isaTopUp.addChangeListener(applyTopUps);
			onTextChange(p1.bondsTopUpMaturityYears, applyTopUps);
			onTextChange(p1.giltsTopUpMaturityYears, applyTopUps);
			bindCheckBoxToCommit(perPerson, perPerson.syncTopUpsToPartner, applyTopUps);
			// Run once so the investment list matches the tick at build time.
			applyTopUps.run();
		}

		// Take the slack.
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		panel.add(Box.createVerticalGlue(), c);

		return panel;
	}

    /** Adds a component spanning both grid columns at the given row. */
    private static void addFullWidthRow(JPanel panel, GridBagConstraints constraints, int gridy, JComponent component) {
        // The constraints object is shared between rows. gridwidth and weightx are put back to 1
        // and 0 after adding, so later rows are not stretched by accident; gridx and gridy stay as
        // set here.
        constraints.gridx = 0;
        constraints.gridy = gridy;
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        panel.add(component, constraints);
        constraints.gridwidth = 1;
        constraints.weightx = 0.0;
    }

    /** Builds a note: an info icon followed by the given text. */
    private static JComponent createInfoNote(String text) {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(6, 0, 2, 0));
        JLabel iconLabel = new JLabel(new CardListPanel.InfoIcon());
        // 1 is SwingConstants.TOP, which keeps the icon at the first line of wrapped text.
        iconLabel.setVerticalAlignment(1);
        iconLabel.setBorder(new EmptyBorder(2, 0, 0, 0));
        FormComponents.WrappingLabel noteText = new FormComponents.WrappingLabel(text);
        noteText.setFont(Theme.font(0, 12));
        noteText.setForeground(Theme.noteColor);
        // "West" and "Center" are the string values of BorderLayout.WEST and BorderLayout.CENTER.
        panel.add(iconLabel, "West");
        panel.add(noteText, "Center");
        return panel;
    }

    static String describeStrategy(SpendingPlan.Strategy strategy) {
        // Null and any strategy not listed below both give an empty description.
        if (strategy == null) {
            return "";
        }
        switch (strategy) {
            case ALWAYS_TARGET_INCOME:
                return "Draws enough each year to meet your spending target, if the money is there.";
            case PERCENT_OF_LIQUID_FUNDS:
                return "Draws the same percentage of your savings and investments each year, set by your first year's spending target.";
            case GUYTON_KLINGER:
                return "Starts at your spending target, then cuts or raises spending whenever withdrawals drift too far from the starting rate.";
            case VANGUARD_DYNAMIC_SPENDING:
                return "Draws a fixed percentage of your savings and investments, but limits how far spending can rise or fall from one year to the next.";
            case DYNAMIC_DISCRETIONARY_SPENDING:
                return "Meets your spending target, but trims flexible spending in years when markets grow less than inflation.";
            default:
                return "";
        }
    }

    /** Whether the field's number, ignoring commas, pound signs and percent signs, equals the given value. */
    private static boolean fieldHasValue(JTextField field, double value) {
        try {
            return Double.parseDouble(field.getText().replace(",", "").replace("\u00a3", "").replace("%", "").trim())
                    == value;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Runs the action on every change to the field's text. */
    private static void onTextChange(JTextField field, Runnable action) {
        // All three callbacks run the action. Replacing non-empty text with setText usually fires
        // a remove and then an insert, so the action can run twice for one change and must
        // tolerate that.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                action.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                action.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                action.run();
            }
        });
    }

    /** Formats the text as a whole number of pounds; text that isn't a number is only prefixed with a pound sign. */
    private static String formatPounds(String text) {
        String cleaned = text.replace(",", "").replace("\u00a3", "").trim();
        try {
            return "\u00a3" + NumberFormat.getIntegerInstance(Locale.UK).format(Math.round(Double.parseDouble(cleaned)));
        } catch (NumberFormatException e) {
            return "\u00a3" + cleaned;
        }
    }

    /** Validates the various tax rates, builds the resulting tax model. */
    TaxRules computePlan() throws PlanValidationException, FormComponents.FieldValidationException {
        try {
            return TaxRulesBuilder.buildRates(new TaxRulesBuilder.Lookup() {
                @Override
                public String lookup(final String fieldId) {
                    return findFieldByName(fieldId).getText();
                }

                @Override
                public void markUsed(final String fieldId) {
                    // Each field the builder reads is marked valid, which clears any invalid
                    // marking left over from an earlier failed build.
                    FormComponents.markValid(findFieldByName(fieldId));
                }
            }, allowanceRules.getRules() , stampDutyRates.getDuty());
        } catch (PlanValidationException validateError) {
            // A suggestion is taken as the name of the field at fault. That field is marked
            // invalid and travels with the new exception, so the caller can point at it. Without a
            // suggestion the original exception is rethrown unchanged. A suggestion that names no
            // field here ends in an IllegalStateException instead.
            final String suggestion = validateError.getSuggestion();
            if (suggestion != null) {
                JTextField field = findFieldByName(suggestion);
                FormComponents.markInvalid(field);
                throw new FormComponents.FieldValidationException(validateError.getMessage(), field);
            }
            throw validateError;
        }

    }

    /**
     * Tax fields are found by their Java field name through reflection, so an id from
     * TaxRulesBuilder must match a field declared here exactly. Renaming one of these fields
     * breaks the lookup at run time, not at compile time. An unknown name becomes an
     * IllegalStateException, and a field that isn't a JTextField fails the cast.
     */
    private JTextField findFieldByName(final String fieldId) {
        try {
            Field field = PlanInputsPanel.class.getDeclaredField(fieldId);
            field.setAccessible(true);
            Object fieldValue = field.get(this);
            return (JTextField)fieldValue;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No tax field is saved as '" + fieldId + "'", e);
        }
    }

    private int addAllowanceRow(JPanel grid, GridBagConstraints c, int row,
                                String label, TaxParameter parameter,
                                JTextField field, String help) {
        JPanel wrap = new JPanel();
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.X_AXIS));
        wrap.setOpaque(false);
        // The field is followed by an 8px gap and the allowance rules button for the given
        // parameter.
        wrap.add(field);
        wrap.add(Box.createHorizontalStrut(8));
        wrap.add(allowanceRules.createButton(parameter));
        return FormLayouts.addCaptionedRow(grid, c, row, label, wrap, help);
    }

    /** Builds the growth scenario selector with its "..." settings button, and the settings row
     *  (growthDialogSettingsRow) holding the scenario's fields and a restore-defaults button. The scenario row
     *  shows from the MEDIUM detail level. */
    private JComponent buildGrowthSection() {
        growthScenario.setFont(Theme.font(Font.PLAIN, 12));
        final JPanel scenarioRow = new JPanel();
        scenarioRow.setLayout(new BoxLayout(scenarioRow, BoxLayout.X_AXIS));
        scenarioRow.setOpaque(false);
        // Both the combo box and the button are top-aligned so that BoxLayout lines up their tops
        // rather than their centres.
        growthScenario.setAlignmentY(Component.TOP_ALIGNMENT);
        scenarioRow.add(growthScenario);
        scenarioRow.add(Box.createHorizontalStrut(4));
        final JButton dataButton = FormComponents.createPrimaryButton("...");
        dataButton.setToolTipText("Edit this simulation's settings");
        dataButton.addActionListener(e -> {
            // The settings dialog action may not be set yet, in which case the button does
            // nothing.
            if (openGrowthDataDialog != null) openGrowthDataDialog.run();
        });
        dataButton.putClientProperty("noAutoRecompute", Boolean.TRUE);
        dataButton.setAlignmentY(Component.TOP_ALIGNMENT);
        scenarioRow.add(dataButton);
        TabListeners.bindVisibility(scenarioRow, DetailLevel.MEDIUM);

        FormComponents.styleMoneyField(customGrowthRate);
        customGrowthRate.setFont(Theme.font(0, 12));
        FormLayouts.fixWidthByDigits(customGrowthRate, 5);
        FormComponents.setSanityRange(customGrowthRate, -10.0, 15.0, "the growth rate");

        FormComponents.styleMoneyField(customInflationRate);
        customInflationRate.setFont(Theme.font(0, 12));
        FormLayouts.fixWidthByDigits(customInflationRate, 5);
        FormComponents.setSanityRange(customInflationRate, -10.0, 15.0, "the inflation rate");

        growthRateRow = new LabeledRow("Growth (%/yr):", customGrowthRate);
        inflationRateRow = new LabeledRow("Inflation (%/yr):", customInflationRate);

        FormComponents.styleMoneyField(customGrowthStddev);
        customGrowthStddev.setFont(Theme.font(Font.PLAIN, 12));
        FormLayouts.fixWidthByDigits(customGrowthStddev, 5);
        FormComponents.setSanityRange(customGrowthStddev, 0.0, 30.0, "the growth standard deviation");

        stddevRateRow = new LabeledRow("Growth std. dev. (%/yr):", customGrowthStddev);
        stddevRateRow.setRowToolTip("How much yearly growth varies (the standard deviation). Each run draws its own " +
                "growth for each year from a normal distribution centred on the Growth (%/yr) figure above. For " +
                "example, 15 suits a fairly volatile all-equity portfolio; use a lower figure for a more cautious mix.");

        monteCarloReshuffleBtn.setToolTipText("Draws a completely new batch of runs. Otherwise the same batch is " +
                "reused each time, so changes you make stay comparable against the same underlying sequences.");
        // Only bumps the generation counter. No recompute is started from here.
        monteCarloReshuffleBtn.addActionListener(e -> monteCarloShuffleGeneration++);

        monteCarloIterations.setFont(Theme.font(Font.PLAIN, 12));
        monteCarloIterationsRow = new LabeledRow("Iterations:", monteCarloIterations);
        monteCarloIterationsRow.setRowToolTip("How many randomised runs to make. More runs give a finer picture of the " +
                "percentiles but take proportionally longer to calculate in the background. Above 100, only the 100 " +
                "most representative runs are kept and plotted.");
        gbmMonteCarloIterations.setFont(Theme.font(Font.PLAIN, 12));
        gbmMonteCarloIterationsRow = new LabeledRow("Iterations:", gbmMonteCarloIterations);
        gbmMonteCarloIterationsRow.setRowToolTip("How many randomised runs to make. More runs give a finer picture of the " +
                "percentiles but take proportionally longer to calculate in the background. Above 100, only the 100 " +
                "most representative runs are kept and plotted.");

        ftseBacktestFromRow = buildBacktestRow(ftseBacktestFrom, MarketReturns.ftseAllShare);
        jstBacktestFromRow = buildBacktestRow(jstBacktestFrom, MarketReturns.jstWorld);

        FormComponents.styleMoneyField(gbmRealDriftPercent);
        gbmRealDriftPercent.setFont(Theme.font(Font.PLAIN, 12));
        FormLayouts.fixWidthByDigits(gbmRealDriftPercent, 5);
        FormComponents.setSanityRange(gbmRealDriftPercent, -5.0, 15.0, "the assumed equity real return");
        gbmDriftRow = new LabeledRow("Equity real return (%/yr):", gbmRealDriftPercent);
        gbmDriftRow.setRowToolTip("The assumed yearly compound return after inflation (the real return) for a 100% " +
                "equity portfolio. It drives growth in your ISAs and GIAs directly, and the equity part of your DC " +
                "pensions (see their Equity/bond split fields on the Assets tab). It is converted to a rate before " +
                "inflation using the inflation rate above. For example, 4.5 is a typical long-run assumption.");

        FormComponents.styleMoneyField(gbmVolatilityPercent);
        gbmVolatilityPercent.setFont(Theme.font(Font.PLAIN, 12));
        FormLayouts.fixWidthByDigits(gbmVolatilityPercent, 5);
        FormComponents.setSanityRange(gbmVolatilityPercent, 0.0, 40.0, "the assumed equity volatility");
        gbmVolatilityRow = new LabeledRow("Equity volatility (%/yr):", gbmVolatilityPercent);
        gbmVolatilityRow.setRowToolTip("The assumed yearly volatility (the standard deviation of the log return) " +
                "that goes with the real return above. Higher means a wider spread of yearly outcomes and fatter " +
                "tails: this scenario uses Student's t-distributed shocks rather than a normal distribution. For " +
                "example, 17 is typical for all equities.");

        // The left inset and zero horizontal gap keep the scenario selector indented under the
        // section.
        final JPanel growthRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
        growthRow.setBorder(new EmptyBorder(0, 10, 0, 0));
        growthRow.setOpaque(false);
        growthRow.add(scenarioRow);

        final JPanel settingsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 4));
        settingsRow.setOpaque(false);
        dialogSettingsRowPanel = settingsRow;
        historicRatesHeading = new JLabel("Growth and inflation after historic test period");
        historicRatesHeading.setFont(Theme.font(Font.BOLD, 12));
        historicRatesHeading.setForeground(Theme.PRIMARY_TEXT);
        historicRatesRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        historicRatesRow.setOpaque(false);
        // Paints the historic-rates section at reduced opacity while historicRatesFaded is set.
        historicRatesSectionPanel = new JPanel(new BorderLayout(0, 2)) {
            @Override
            public void paint(Graphics graphics) {
                if (historicRatesFaded) {
                    Graphics2D g2 = (Graphics2D) graphics.create();
                    // Draws the section at 35% opacity. The composite is set on a copy of the
                    // Graphics, and only that copy is disposed, so the caller's Graphics keeps its
                    // own composite.
                    g2.setComposite(AlphaComposite.SrcOver.derive(0.35f));
                    super.paint(g2);
                    g2.dispose();
                } else super.paint(graphics);
            }
        };
        historicRatesSectionPanel.setOpaque(false);
        historicRatesSectionPanel.add(historicRatesHeading, BorderLayout.NORTH);
        historicRatesSectionPanel.add(historicRatesRow, BorderLayout.CENTER);
        settingsRow.add(growthRateRow);
        settingsRow.add(inflationRateRow);
        settingsRow.add(ftseBacktestFromRow);
        settingsRow.add(jstBacktestFromRow);
        settingsRow.add(stddevRateRow);
        settingsRow.add(gbmDriftRow);
        settingsRow.add(gbmVolatilityRow);
        settingsRow.add(monteCarloIterationsRow);
        settingsRow.add(gbmMonteCarloIterationsRow);
        settingsRow.add(monteCarloReshuffleBtn);

        // The values present at build time are the defaults that the restore button puts back for the settings
        // the selected scenario uses.
        final String defaultGrowthRate = customGrowthRate.getText();
        final String defaultInflationRate = customInflationRate.getText();
        final String defaultGrowthStddev = customGrowthStddev.getText();
        final String defaultGbmRealDrift = gbmRealDriftPercent.getText();
        final String defaultGbmVolatility = gbmVolatilityPercent.getText();
        final Object defaultMonteCarloIterations = monteCarloIterations.getSelectedItem();
        final Object defaultGbmIterations = gbmMonteCarloIterations.getSelectedItem();
        final JButton growthDefaultsBtn = FormComponents.createSecondaryButton("\u21ba Restore defaults");
            growthDefaultsBtn.setToolTipText("Resets the settings for the selected simulation to their defaults.");
            // Marked like the "..." button; this button starts its own recompute at the end of its
            // listener, and only when a field's text changed.
            growthDefaultsBtn.putClientProperty("noAutoRecompute", Boolean.TRUE);
            final JTextField[] growthDefaultFields = {
                    customGrowthRate, customInflationRate, customGrowthStddev,
                    gbmRealDriftPercent, gbmVolatilityPercent,
                    ftsePeriodStartYear, ftsePeriodYears, mscePeriodStartYear, mscePeriodYears,
                    jstPeriodStartYear, jstPeriodYears};
            growthDefaultsBtn.addActionListener(e -> {
                // The texts are snapshotted first so a recompute runs only if a reset actually
                // changed something. The change test covers only the text fields in
                // growthDefaultFields; combo box selections are not compared.
                final String[] beforeTexts = new String[growthDefaultFields.length];
                for (int i = 0; i < growthDefaultFields.length; i++) beforeTexts[i] = growthDefaultFields[i].getText();
                final int scenario = growthScenario.getSelectedIndex();
                final java.util.List<JTextField> resetFields = new java.util.ArrayList<>();
                // Which settings are reset depends on the scenario index. Indexes 2 and 3 and the
                // historic scenarios reset growth. Indexes 2, 3 and 4 and the historic ones reset
                // inflation. Index 3 also resets the std. dev. and its iteration count, and index
                // 4 resets the GBM drift, volatility and iterations.
                if (scenario == 2 || scenario == 3 || ScenarioCatalog.isHistoric(scenario)) {
                    customGrowthRate.setText(defaultGrowthRate);
                    resetFields.add(customGrowthRate);
                }
                if (scenario == 2 || scenario == 3 || scenario == 4 || ScenarioCatalog.isHistoric(scenario)) {
                    customInflationRate.setText(defaultInflationRate);
                    resetFields.add(customInflationRate);
                }
                if (ScenarioCatalog.isHistoric(scenario)) {
                    setPeriod(ScenarioCatalog.seriesFor(scenario), 0, 0);
                }
                if (ScenarioCatalog.hasBacktest(scenario)) {
                    final JComboBox<String> backtest = backtestCombo(ScenarioCatalog.seriesFor(scenario));
                    // backtestCombo may return null for a data set, in which case nothing is
                    // selected.
                    if (backtest != null) backtest.setSelectedIndex(1);
                }
                if (scenario == 3) {
                    customGrowthStddev.setText(defaultGrowthStddev);
                    resetFields.add(customGrowthStddev);
                    monteCarloIterations.setSelectedItem(defaultMonteCarloIterations);
                }
                if (scenario == 4) {
                    gbmRealDriftPercent.setText(defaultGbmRealDrift);
                    gbmVolatilityPercent.setText(defaultGbmVolatility);
                    resetFields.add(gbmRealDriftPercent);
                    resetFields.add(gbmVolatilityPercent);
                    gbmMonteCarloIterations.setSelectedItem(defaultGbmIterations);
                }
                // Only the text fields actually reset have their invalid marking cleared; the
                // other fields keep their current state.
                for (final JTextField field : resetFields) FormComponents.markValid(field);
                boolean changed = false;
                for (int i = 0; i < growthDefaultFields.length; i++) {
                    if (!growthDefaultFields[i].getText().equals(beforeTexts[i])) changed = true;
                }
                // recomputeTrigger may still be unset, in which case the reset changes the fields
                // without a recompute.
                if (changed && recomputeTrigger != null) recomputeTrigger.run();
            });
        settingsRow.add(growthDefaultsBtn);

        final JPanel settingsWrap = new JPanel(new BorderLayout());
        settingsWrap.setOpaque(false);
        settingsWrap.setBorder(new EmptyBorder(6, 8, 0, 8));
        settingsWrap.add(new CachedHeightPanel(settingsRow), BorderLayout.CENTER);
        growthDialogSettingsRow = settingsWrap;

        final JPanel heightHolder = new JPanel(new BorderLayout());
        heightHolder.setOpaque(false);
        heightHolder.setBorder(new EmptyBorder(0, 12, 0, 0));
        heightHolder.add(new CachedHeightPanel(growthRow), BorderLayout.CENTER);
        return heightHolder;
    }

    /** Returns the basic and higher rate thresholds and the basic and higher rates, in that order; -1 stands for a
     *  field that doesn't hold a number. */
    private double[] readTaxValues() {
        final JTextField[] taxFields = {
                taxBasicRateThreshold, taxHigherRateThreshold,
                taxBasicRatePercent, taxHigherRatePercent
        };
        final double[] values = new double[taxFields.length];
        for (int i = 0; i < taxFields.length; i++) {
            final Double parsed = InputFieldFactory.parseNumberOrNull(InputFieldFactory.cleanNumberText(taxFields[i].getText()));
            values[i] = parsed == null ? -1 : parsed;
        }
        return values;
    }

    /** Tax tab body: restore-defaults and mirror buttons, then the bands as a labelled two-column grid. */
    private JPanel buildTaxRatesPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(BG_PANEL);
        panel.setBorder(new CompoundBorder(
                new LineBorder(Theme.adaptiveColor(0x7B8BA1, 0x4F6C94), 1, true),
                new EmptyBorder(0, 0, 0, 0)));

        // Top block holding the button row.
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.setBackground(BG_PANEL);
        top.setBorder(new EmptyBorder(9, 16, 9, 16));
        JTextField[] taxFields = {taxBasicRateThreshold, taxHigherRateThreshold, taxAdditionalRateThreshold, taxBasicRatePercent, taxHigherRatePercent, taxAdditionalRatePercent, taxPersonalAllowanceTaperStart, taxNiPrimaryThreshold, taxNiUpperEarningsLimit, taxNiMainRatePercent, taxNiAdditionalRatePercent, taxIhtNilRateBand, taxIhtResidenceNilRateBand, taxIhtTaperThreshold, taxIhtTaperRatePercent, taxIhtRatePercent, taxIhtPensionsInEstateFromYear, taxIhtPensionDeathBenefitAgeLimit, taxPensionLifetimeLumpSumAllowance, taxIsaAnnualAllowance, taxPensionTopUpNetContribution, taxPensionTopUpGrossContribution, taxCgtAnnualExempt, taxCgtBasicRatePercent, taxCgtHigherRatePercent, taxSavingsStartingRateBand, taxPsaBasicRate, taxPsaHigherRate, taxPsaAdditionalRate, taxPropertyRentalAllowance, taxRentARoomAllowance, taxAnnualAllowance, taxMoneyPurchaseAnnualAllowance, taxAaTaperThresholdIncome, taxAaTaperAdjustedIncome, taxAaTaperMinimum, taxAaSchemePaysThreshold, taxQualifyingEarningsLower, taxQualifyingEarningsUpper, taxSalarySacrificeNiCap, taxSalarySacrificeNiCapFromYear, taxEmployerNiRatePercent, taxMinimumPensionAge, taxRaisedMinimumPensionAge, taxMinimumPensionAgeRiseYear, taxFiscalDragPercent};
        // The values the restore button resets to, captured from the fields when the panel is built.
        String[] taxDefaults = new String[taxFields.length];
        for (int i = 0; i < taxFields.length; i++) taxDefaults[i] = taxFields[i].getText();
        JButton restoreButton = FormComponents.createSecondaryButton("↺ Restore defaults");
        restoreButton.setToolTipText("Resets every field on this tab to the real UK 2026/27 figures.");
        restoreButton.addActionListener(e -> {
            StringBuilder before = new StringBuilder();
            for (JTextField field : taxFields) before.append(field.getText()).append('\u0001');
            before.append(allowanceRules.saveState()).append(stampDutyRates.saveState());
            for (int i = 0; i < taxFields.length; i++) {
                taxFields[i].setText(taxDefaults[i]);
                FormComponents.markValid(taxFields[i]);
            }
            allowanceRules.applyDefaults();
            stampDutyRates.resetDuty();
            StringBuilder after = new StringBuilder();
            for (JTextField field : taxFields) after.append(field.getText()).append('\u0001');
            after.append(allowanceRules.saveState()).append(stampDutyRates.saveState());
            // Recompute only if something actually changed -- resetting to values that are already current is a no-op.
            if (!after.toString().contentEquals(before) && recomputeTrigger != null) recomputeTrigger.run();
        });
        // Allowance-rule and duty-rate changes are assumption changes and must rerun the simulation, like any tax field.
        allowanceRules.setOnChange(() -> { if (recomputeTrigger != null) recomputeTrigger.run(); });
        stampDutyRates.setOnChange(() -> { if (recomputeTrigger != null) recomputeTrigger.run(); });

        JPanel restoreRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        restoreRow.setOpaque(false);
        restoreRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        restoreRow.setBorder(new EmptyBorder(6, 0, 0, 0));
        restoreRow.add(restoreButton);
        restoreRow.add(Box.createHorizontalStrut(8));
        JButton mirrorButton = FormComponents.createSecondaryButton("Mirror Voyant");
        mirrorButton.setToolTipText("<html><body style='width:320px'>Changes how each allowance moves in future years to "
                + "match Voyant's tax assumptions. Income tax and National Insurance thresholds, and the ISA and savings "
                + "allowances, stay flat until April 2031, then rise 4% a year. The personal allowance taper start, the "
                + "CGT exempt amount and the no-earnings pension contribution rise 4% a year. The residence nil-rate band "
                + "rises with inflation. Where Voyant doesn't document an assumption, the app's own default stays. "
                + "The amounts above aren't changed.</body></html>");
        mirrorButton.addActionListener(e -> {
            allowanceRules.applyAlternateDefaults();
            if (recomputeTrigger != null) {
                recomputeTrigger.run();
            }
        });
        restoreRow.add(mirrorButton);
        top.add(restoreRow);
        panel.add(top, BorderLayout.NORTH);

        // The grid of labelled rows, one section per tax.
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setBackground(BG_PANEL);
        grid.setBorder(new EmptyBorder(8, 16, 8, 16));

        GridBagConstraints form = new GridBagConstraints();
        form.fill = GridBagConstraints.HORIZONTAL;
        form.insets = new Insets(4, 4, 4, 4);
        form.anchor = GridBagConstraints.WEST;
        int formRow = 0;
        JLabel note = new JLabel("<html><i>Every field below defaults to today's real UK 2026/27 figures. "
                + "Editing any of them genuinely changes simulation results -- this tab isn't just documentation. "
                + "The link beside each amount says how it changes in future years (for most, flat; the income tax, NI and "
                + "IHT thresholds stay flat until April 2031 and then follow inflation) -- click it to change that.</i></html>");
        note.setFont(Theme.font(Font.PLAIN, 11));
        note.setForeground(Theme.adaptiveColor(0x5A6478, 0x9AA3AE));
        note.setBorder(new EmptyBorder(0, 0, 4, 0));
        form.gridx = 0;
        form.gridy = formRow++;
        form.gridwidth = 2;
        form.weightx = 1.0;
        grid.add(note, form);
        form.gridwidth = 1;
        form.weightx = 0;

        // Fiscal-drag dial: how much of each rule's growth actually happens (100% = the full rule).
        FormComponents.addSectionHeader(grid, form, formRow++, "Fiscal drag");
        int net = FormLayouts.addCaptionedRow(grid, form, formRow, "Fiscal drag (%):", taxFiscalDragPercent,
                "<html><body style='width:300px'>How much of each allowance's yearly change actually happens, "
                        + "in every simulation. 100% = every allowance moves exactly as its rule says. 50% = half as far "
                        + "(a rule of inflation + 2% becomes half of inflation + 1%). 0% = nothing ever moves.</body></html>");

        FormComponents.addSectionHeader(grid, form, net++, "Income Tax");
        int current = addAllowanceRow(grid, form, net, "Basic-rate threshold (£):", TaxParameter.BASIC_RATE_THRESHOLD, taxBasicRateThreshold,
                "Income above the personal allowance, up to this amount, is taxed at the basic rate.");
        current = addAllowanceRow(grid, form, current, "Higher-rate threshold (£):", TaxParameter.HIGHER_RATE_THRESHOLD, taxHigherRateThreshold,
                "Income above this amount is taxed at the higher rate, up to the additional-rate threshold.");
        current = addAllowanceRow(grid, form, current, "Additional-rate threshold (£):", TaxParameter.ADDITIONAL_RATE_THRESHOLD, taxAdditionalRateThreshold,
                "Income above this amount is taxed at the additional rate.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Basic rate (%):", taxBasicRatePercent,
                "The income tax rate for the basic-rate band.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Higher rate (%):", taxHigherRatePercent,
                "The income tax rate for the higher-rate band.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Additional rate (%):", taxAdditionalRatePercent,
                "The income tax rate for the additional-rate band.");
        current = addAllowanceRow(grid, form, current, "Personal allowance taper start (£):", TaxParameter.PERSONAL_ALLOWANCE_TAPER_START, taxPersonalAllowanceTaperStart,
                "Income above this amount reduces your personal allowance by £1 for every £2 over it.");

        FormComponents.addSectionHeader(grid, form, current++, "National Insurance");
        current = addAllowanceRow(grid, form, current, "Primary Threshold (£):", TaxParameter.NI_PRIMARY_THRESHOLD, taxNiPrimaryThreshold,
                "Salary above this amount is liable for employee National Insurance (Class 1).");
        current = addAllowanceRow(grid, form, current, "Upper Earnings Limit (£):", TaxParameter.NI_UPPER_EARNINGS_LIMIT, taxNiUpperEarningsLimit,
                "Salary above this amount pays National Insurance at the additional rate instead of the main rate.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Main rate (%):", taxNiMainRatePercent,
                "The National Insurance rate between the Primary Threshold and the Upper Earnings Limit.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Additional rate (%):", taxNiAdditionalRatePercent,
                "The National Insurance rate above the Upper Earnings Limit.");

        FormComponents.addSectionHeader(grid, form, current++, "Inheritance Tax");
        current = addAllowanceRow(grid, form, current, "Nil-rate band (£):", TaxParameter.IHT_NIL_RATE_BAND, taxIhtNilRateBand,
                "The standard Inheritance Tax nil-rate band for each person.");
        current = addAllowanceRow(grid, form, current, "Residence nil-rate band (£):", TaxParameter.IHT_RESIDENCE_NIL_RATE_BAND, taxIhtResidenceNilRateBand,
                "An extra nil-rate band when a main home passes to children or grandchildren.");
        current = addAllowanceRow(grid, form, current, "RNRB taper threshold (£):", TaxParameter.IHT_TAPER_THRESHOLD, taxIhtTaperThreshold,
                "The estate value above which the residence nil-rate band starts to be reduced.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "RNRB taper rate (%):", taxIhtTaperRatePercent,
                "How fast the residence nil-rate band is reduced for each £1 of estate over the threshold (for example, 50% = £1 lost for every £2 over).");
        current = FormLayouts.addCaptionedRow(grid, form, current, "IHT rate (%):", taxIhtRatePercent,
                "The rate charged on the taxable estate above all the nil-rate bands.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Pensions in estate from year:", taxIhtPensionsInEstateFromYear,
                "The calendar year from which unused pension funds count towards the taxable estate.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Pension death-benefit age limit:", taxIhtPensionDeathBenefitAgeLimit,
                "The age below which a pension's death benefit is paid tax-free to beneficiaries.");

        FormComponents.addSectionHeader(grid, form, current++, "Pension / ISA");
        current = addAllowanceRow(grid, form, current, "Pension lifetime lump sum allowance (£):", TaxParameter.LUMP_SUM_ALLOWANCE, taxPensionLifetimeLumpSumAllowance,
                "The most tax-free cash you can take across all your pensions.");
        current = addAllowanceRow(grid, form, current, "ISA annual allowance (£):", TaxParameter.ISA_ALLOWANCE, taxIsaAnnualAllowance,
                "The most that can be paid into ISAs each tax year.");
        current = addAllowanceRow(grid, form, current, "Pension top-up net contribution (£):", TaxParameter.PENSION_TOP_UP_NET, taxPensionTopUpNetContribution,
                "<html><body style='width:300px'>The net yearly pension contribution paid from savings to claim "
                        + "tax relief, whatever your income. It is skipped, or cut to the gap, when your own pension "
                        + "contributions that year (for example, workplace) already cover the gross figure below.</body></html>");
        current = addAllowanceRow(grid, form, current, "Pension top-up gross contribution (£):", TaxParameter.PENSION_TOP_UP_GROSS, taxPensionTopUpGrossContribution,
                "The gross amount: the net contribution above plus HMRC's basic-rate tax relief.");

        FormComponents.addSectionHeader(grid, form, current++, "Pension Allowances & Contributions");
        current = addAllowanceRow(grid, form, current, "Annual allowance (£):", TaxParameter.ANNUAL_ALLOWANCE, taxAnnualAllowance,
                "The pension input allowed each tax year before the annual allowance charge applies. "
                        + "Unused allowance can be carried forward for 3 years.");
        current = addAllowanceRow(grid, form, current, "Money purchase annual allowance (£):", TaxParameter.MONEY_PURCHASE_ANNUAL_ALLOWANCE, taxMoneyPurchaseAnnualAllowance,
                "The lower allowance for DC contributions once you have drawn taxable money from a DC pension.");
        current = addAllowanceRow(grid, form, current, "Taper: threshold income (£):", TaxParameter.AA_TAPER_THRESHOLD_INCOME, taxAaTaperThresholdIncome,
                "The annual allowance is only reduced when threshold income is over this amount...");
        current = addAllowanceRow(grid, form, current, "Taper: adjusted income (£):", TaxParameter.AA_TAPER_ADJUSTED_INCOME, taxAaTaperAdjustedIncome,
                "...and then falls by £1 for every £2 of adjusted income over this amount...");
        current = addAllowanceRow(grid, form, current, "Taper: minimum allowance (£):", TaxParameter.AA_TAPER_MINIMUM, taxAaTaperMinimum,
                "...down to this minimum.");
        current = addAllowanceRow(grid, form, current, "Scheme Pays compulsory over (£):", TaxParameter.AA_SCHEME_PAYS_THRESHOLD, taxAaSchemePaysThreshold,
                "An annual allowance charge above this amount (with input over the standard allowance) must be paid from the pension.");
        current = addAllowanceRow(grid, form, current, "Qualifying earnings from (£):", TaxParameter.QUALIFYING_EARNINGS_LOWER, taxQualifyingEarningsLower,
                "The lower limit of the auto-enrolment qualifying earnings band.");
        current = addAllowanceRow(grid, form, current, "Qualifying earnings to (£):", TaxParameter.QUALIFYING_EARNINGS_UPPER, taxQualifyingEarningsUpper,
                "The upper limit of the auto-enrolment qualifying earnings band.");
        current = addAllowanceRow(grid, form, current, "Salary sacrifice NI-free up to (£):", TaxParameter.SALARY_SACRIFICE_NI_CAP, taxSalarySacrificeNiCap,
                "From the year below, only this much salary sacrificed into a pension each year is free of National Insurance.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "...from year:", taxSalarySacrificeNiCapFromYear,
                "The calendar year the salary sacrifice National Insurance cap starts (on 6 April).");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Employer NI rate (%):", taxEmployerNiRatePercent,
                "What an employer saves on sacrificed salary. The share it passes on is set for each person.");
        // Minimum pension age and its future rise.
        current = FormLayouts.addCaptionedRow(grid, form, current, "Minimum pension age:", taxMinimumPensionAge,
                "The earliest age DC pensions can be drawn on (unless you have a protected pension age)...");
        current = FormLayouts.addCaptionedRow(grid, form, current, "...rising to:", taxRaisedMinimumPensionAge,
                "...rising to this for anyone who reaches the lower age on or after 6 April of the year below.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "...from year:", taxMinimumPensionAgeRiseYear,
                "The calendar year the minimum pension age rises (on 6 April).");

        FormComponents.addSectionHeader(grid, form, current++, "Capital Gains Tax");
        current = addAllowanceRow(grid, form, current, "Annual exempt amount (£):", TaxParameter.CGT_ANNUAL_EXEMPT, taxCgtAnnualExempt,
                "The capital gain you can make tax-free each tax year, shared across GIA and second-property sales.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Basic rate (%):", taxCgtBasicRatePercent,
                "The CGT rate for gains that fall within the basic-rate income tax band.");
        current = FormLayouts.addCaptionedRow(grid, form, current, "Higher rate (%):", taxCgtHigherRatePercent,
                "The CGT rate for gains above the basic-rate income tax band.");

        FormComponents.addSectionHeader(grid, form, current++, "Savings Income");
        current = addAllowanceRow(grid, form, current, "Starting rate for savings band (£):", TaxParameter.SAVINGS_STARTING_RATE_BAND, taxSavingsStartingRateBand,
                "A 0% tax band on savings income. It is reduced by £1 for every £1 of non-savings income over the personal allowance.");
        current = addAllowanceRow(grid, form, current, "PSA — basic rate (£):", TaxParameter.PSA_BASIC, taxPsaBasicRate,
                "The Personal Savings Allowance for a basic-rate taxpayer, shared across savings interest, gilt coupons and bond interest.");
        current = addAllowanceRow(grid, form, current, "PSA — higher rate (£):", TaxParameter.PSA_HIGHER, taxPsaHigherRate,
                "The Personal Savings Allowance for a higher-rate taxpayer.");
        current = addAllowanceRow(grid, form, current, "PSA — additional rate (£):", TaxParameter.PSA_ADDITIONAL, taxPsaAdditionalRate,
                "The Personal Savings Allowance for an additional-rate taxpayer (£0 in current UK law).");

        FormComponents.addSectionHeader(grid, form, current++, "Property / Room Rental");
        current = addAllowanceRow(grid, form, current, "Property rental allowance (£):", TaxParameter.PROPERTY_RENTAL_ALLOWANCE, taxPropertyRentalAllowance,
                "The amount of gross second-property rental income that is tax-free before tax at your marginal rate applies.");
        current = addAllowanceRow(grid, form, current, "Rent-a-Room allowance (£):", TaxParameter.RENT_A_ROOM_ALLOWANCE, taxRentARoomAllowance,
                "The amount of room-rental income (Assets tab) that is tax-free before tax at your marginal rate applies.");

        // Stamp Duty -- its own section at the end, one button for every duty band.
        FormComponents.addSectionHeader(grid, form, current++, "Stamp Duty (property purchases)");
        int sd = FormLayouts.addCaptionedRow(grid, form, current, "SDLT / LBTT / LTT rates:", stampDutyRates.getButton(),
                "<html><body style='width:300px'>Stamp duty on a property bought in a future year (Assets tab) "
                        + "and on the smaller home in a downsize. It covers the bands for England and Northern "
                        + "Ireland, Scotland and Wales, the higher rates for second homes and buy-to-lets, and "
                        + "first-time buyer relief. Click to see or change them.</body></html>");
        // One filling row at the bottom absorbs the spare height.
        form.gridx = 0; form.gridy = sd; form.gridwidth = 2; form.weighty = 1.0;
        form.fill = GridBagConstraints.BOTH;
        grid.add(Box.createVerticalGlue(), form);

        panel.add(grid, BorderLayout.CENTER);
        return panel;
    }

	/**
	 * Shows the rows that apply to the selected scenario and updates the rate
	 * tooltips and the scenario description.
	 */
	private void refreshControls() {
		// The checks below rely on fixed combo positions: 2 Custom, 3 Monte Carlo, 4 GBM, 5 to 7
		// replays, 8 and 9 backtests. Reordering the items breaks them.
		int idx = growthScenario.getSelectedIndex();
		boolean custom = idx == 2;
		boolean monteCarlo = idx == 3;
		boolean gbm = idx == 4;
		boolean history = ScenarioCatalog.isHistoric(idx);
		boolean stochastic = monteCarlo || gbm;
		setRatesInHistoricRow(history);
		// Fading happens only when leaving the history scenarios. It is not reversed here when a
		// history scenario is chosen.
		if (!history) {
			setHistoricRatesEnabled(true);
		}
		// The growth rate is shown for Custom, Monte Carlo and the history
		// scenarios; inflation also for GBM.
		boolean showGrowthRate = custom || monteCarlo || history;
		boolean showInflationRate = showGrowthRate || gbm;
		growthRateRow.setVisible(showGrowthRate);
		inflationRateRow.setVisible(showInflationRate);
		// The stochastic tuning rows and the reshuffle button appear only at HIGH detail or above,
		// whatever the scenario.
		boolean advanced = DetailLevel.isAtLeast(DetailLevel.HIGH);
		ftseBacktestFromRow.setVisible(idx == 8);
		jstBacktestFromRow.setVisible(idx == 9);
		stddevRateRow.setVisible(monteCarlo && advanced);
		gbmDriftRow.setVisible(gbm && advanced);
		gbmVolatilityRow.setVisible(gbm && advanced);
		monteCarloIterationsRow.setVisible(monteCarlo && advanced);
		gbmMonteCarloIterationsRow.setVisible(gbm && advanced);
		monteCarloReshuffleBtn.setVisible(stochastic && advanced);
		// Tooltips spelling out what each rate field means for the active scenario.
		String custom2 = gbm
			? " Inflation is fixed, not randomised. The equity real return and volatility (below) are a single equity assumption, with no equity/bond split for ISAs and GIAs (use the DC pension's own Equity/bond split fields on the Assets tab if you want the pension to hold bonds). They are converted to a rate before inflation internally."
			: monteCarlo
			? " Used as the average of each run's randomly drawn yearly growth (see Growth std. dev. below). Inflation stays fixed and isn't randomised."
			: custom
			? " Used for the whole simulation. As a guide: conservative about 5%, average about 6% growth with about 3% inflation, high 8% or more growth."
			: " Used for any years of your plan after the chosen historic period (when the period is shorter than your plan).";
		// The same scenario note is appended to both the growth and inflation tooltips.
		growthRateRow.setRowToolTip("The yearly growth rate before inflation, as a percentage (for example, 6.27)." + custom2);
		inflationRateRow.setRowToolTip("The yearly inflation rate, as a percentage (for example, 2.83)." + custom2);
		// A plain-language note of what the selected scenario does.
		String description;
		switch (idx) {
			case 0: description = "Flat 5% growth (before inflation) and 3% inflation every year."; break;
			case 2: description = "Uses your own growth and inflation rates below, flat for the whole simulation."; break;
			case 3: description = "Runs the chosen number of simulations (Iterations, below), each with its own randomly drawn yearly growth. Inflation stays fixed. The results are ranked into percentiles."; break;
			case 4: description = "Runs the chosen number of simulations (Iterations, below) using Geometric Brownian Motion with fat-tailed (Student's t) shocks, based on the equity real return and volatility below (a single equity figure, with no equity/bond split). The results are ranked into percentiles."; break;
			case 5:
			case 6:
			case 7: description = "Replays real " + ScenarioCatalog.seriesFor(idx).getName() + " returns and UK inflation, year by year from today, to see whether your plan would have survived that period. Pick the period with the \"...\" button. Any years of your plan after it use the flat rates below."; break;
			case 8:
			case 9: description = "Replays every period of " + ScenarioCatalog.seriesFor(idx).getName() + " returns and UK inflation that is as long as your plan, starting in each year of history up to the one that ends at the latest annual figure. The results are ranked into percentiles, as in Monte Carlo. Pick a percentile to see which period it was."; break;
			// Index 1 and any unlisted index, including -1 with nothing selected, fall here.
			default: description = "Flat 6% growth (before inflation) and 3% inflation every year."; break;
		}
		// buildSummaryHtml reads this field, so refreshControls must run first. Otherwise the
		// field is null and the escaping throws.
		scenarioDescription = description;
		growthScenario.setToolTipText(description);
	}

	/**
	 * Builds the tooltip's HTML: the scenario description plus the settings of
	 * the current selection, one per line, each HTML-escaped.
	 */
	private String buildSummaryHtml() {
		int idx = growthScenario.getSelectedIndex();
		List<String> detail = new ArrayList<String>();
		// An index with no case adds no detail lines, leaving just the description and heading.
		switch (idx) {
			case 0: detail.add("Growth: 5%/yr"); detail.add("Inflation: 3%/yr"); break;
			case 1: detail.add("Growth: 6%/yr"); detail.add("Inflation: 3%/yr"); break;
			case 2:
				detail.add("Growth: " + customGrowthRate.getText().trim() + "%/yr");
				detail.add("Inflation: " + customInflationRate.getText().trim() + "%/yr");
				break;
			case 3:
				detail.add("Growth (mean): " + customGrowthRate.getText().trim() + "%/yr");
				detail.add("Growth std. dev.: " + customGrowthStddev.getText().trim() + "%/yr");
				detail.add("Inflation: " + customInflationRate.getText().trim() + "%/yr");
				detail.add("Iterations: " + monteCarloIterations.getSelectedItem());
				break;
			case 4:
				detail.add("Equity real return: " + gbmRealDriftPercent.getText().trim() + "%/yr");
				detail.add("Equity volatility: " + gbmVolatilityPercent.getText().trim() + "%/yr");
				detail.add("Inflation: " + customInflationRate.getText().trim() + "%/yr");
				detail.add("Iterations: " + gbmMonteCarloIterations.getSelectedItem());
				break;
			case 5:
			case 6:
			case 7: {
				YearSeries series = ScenarioCatalog.seriesFor(idx);
				int replayFrom = getPeriodStartYear(series);
				int periodLen = getPeriodYears(series);
				// For example, a start of 1970 and a length of 30 gives "1970-1999 (30 years)". If
				// either value is zero or less, the plan-length wording is used instead.
				detail.add(replayFrom > 0 && periodLen > 0
					? "Period: " + replayFrom + "-" + (replayFrom + periodLen - 1) + " (" + periodLen + " years)"
					: "Period: your plan length, ending " + series.getLastYear());
				detail.add("Growth after the period: " + customGrowthRate.getText().trim() + "%/yr");
				detail.add("Inflation after the period: " + customInflationRate.getText().trim() + "%/yr");
				break;
			}
			case 8:
			case 9: {
				YearSeries series = ScenarioCatalog.seriesFor(idx);
				// When a start year is set, the earliest replayed year is that year,
				// not the series' first year.
				int historyStart = getBacktestStartYear(series);
				// A start year of zero or less means unset.
				int earliest = historyStart > 0 ? historyStart : series.getFirstYear();
				detail.add("Every period of history as long as your plan, " + earliest + "-" + series.getLastYear());
				break;
			}
		}
		// The ampersand is replaced first so the entities added for "<" are not escaped a second
		// time. The fixed width makes long text wrap in the tooltip.
		StringBuilder html = new StringBuilder("<html><div style='width:320px'>")
			.append(scenarioDescription.replace("&", "&amp;").replace("<", "&lt;"))
			.append("<br><br><b>Current settings</b>");
		for (String line : detail) {
			html.append("<br>").append(line.replace("&", "&amp;").replace("<", "&lt;"));
		}
		return html.append("</div></html>").toString();
	}
}
