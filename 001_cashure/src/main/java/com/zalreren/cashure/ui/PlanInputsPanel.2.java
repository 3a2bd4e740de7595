package com.zalreren.cashure.ui;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.FontSize;
import com.zalreren.cashure.TodayProvider;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * The inputs for a plan's people: each person's Personal, Assets, Strategy and Debts tabs,
 * an optional scenario-B copy of them for comparison, and the edit-people drawer.
 */
class PlanInputsPanel extends JPanel {

    /**
     * If startingSlots is set, its supplier provides the slots. Otherwise the defaults are used.
     */
    final PlanForm[] slots = PlanInputsPanel.startingSlots != null ? PlanInputsPanel.startingSlots.get() : createDefaultSlots();
    private boolean loadingPlan;
    PlanForm[] slotsB;
    private final JComponent[] personalTabsB;
    private final JComponent[] assetsTabsB;
    private final JComponent[] strategyTabsB;
    private final JComponent[] debtsTabsB;
    private Scenario activeDrawerScenario;
    private final boolean[] resultVisible;
    private int editingSlot;
    final JPanel personToggleRow;
    private final JComponent[] personalTabs;
    private final JComponent[] assetsTabs;
    private final JComponent[] strategyTabs;
    private final JComponent[] debtsTabs;
    JComponent simulationSettingsRow;
    JComponent growthDialogSettingsRow;
    private JComponent taxTab;
    private final IntSupplier planLastYear;
    private Runnable recomputeTrigger;
    private Runnable scenarioACommitTrigger;
    private Runnable scenarioBCommitTrigger;

    private enum DrawerState { CLOSED, COLLAPSED, EXPANDED }

    private Runnable viewSelectionChanged;

    /** A slider across the font sizes, labelled with an "A" drawn at each size. The label's
     *  accessible name is the size's display name. */
    static final class LabelledEnumSlider extends JSlider {
        LabelledEnumSlider(FontSize[] values) {
            // The slider runs from 0 to values.length - 1 and starts at the current level's
            // ordinal. Labels are keyed by ordinal, so values must be in ordinal order with no
            // gaps. An empty array, or a current level outside the range, makes the JSlider
            // constructor throw.
            super(0, values.length - 1, FontSize.getLevel().ordinal());
            Hashtable<Integer, JLabel> labels = new Hashtable<>();
            Font tickFont = new JLabel().getFont();
            for (FontSize t : values) {
                JLabel l = new JLabel("A");
                // Math.round(double) returns a long, which widens to float, so this picks
                // deriveFont(float size) rather than deriveFont(int style). For example, a scale
                // of 1.25 gives 12 × 1.25 = 15, so a 15-point "A".
                l.setFont(tickFont.deriveFont(Math.round(12.0 * t.getScale())));
                l.setForeground(Palette.SUBTLE_TEXT);
                l.getAccessibleContext().setAccessibleName(t.getDisplayName());
                labels.put(t.ordinal(), l);
            }
            setLabelTable(labels);
            setPaintLabels(true);
        }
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
                s.targetIncomeAfterFirstDeathPercentRow.setShown(couple);
            }
            if (s.afterPartnerSyncRow != null) {
                s.afterPartnerSyncRow.setShown(couple);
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
            if (s.filled) s.setHouseholdTargetIncome(total);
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
    private JPanel editPeopleDrawer;
    private JLabel editPeopleDrawerHeaderLabel;
    private DragLock.Host waterfallHost;
    private JTabbedPane editPeopleTabs;
    private JButton editPeopleDeleteBtn;
    private final List<Integer> editPeopleTabSlots;
    private boolean editPeopleDrawerOpen;
    private static final int DRAWER_WIDTH = 480;
    private int drawerOpenWidth;
    private static final int DRAWER_MIN_WIDTH = 320;

    /** The form's settings as a string, leaving out the partner-sync flags. */
    private static String settingsSignature(PlanForm s) {
        // Copying into a LinkedHashMap keeps the captured iteration order, because toString must
        // be stable for the before/after comparison. It also means removing the sync flags leaves
        // the map from captureSettings untouched.
        final Map<String, Object> state = new LinkedHashMap<>(s.captureSettings());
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
        WaitCursor.run(this, this::createScenarioB);
    }

    /** Fills the grouping combo, offering "by type" only at the medium detail level or above.
     *  {@code populating[0]} is set while the items change. */
    private static void fillGroupingCombo(JComboBox<GroupingMode> box, boolean[] populating) {
        // The flag is set while items are removed and added. The finally block clears it even if
        // filling throws.
        populating[0] = true;
        try {
            box.removeAllItems();
            for (GroupingMode mode : GroupingMode.values()) {
                if (mode != GroupingMode.BY_TYPE || DetailLevel.isEnabled(DetailLevel.MEDIUM)) {
                    box.addItem(mode);
                }
            }
            box.setSelectedItem(GroupingPrefs.current());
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
            FormComponents.formatField(field);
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
                personalTabsB[i] = DoubleClickConditioner.conditionAllDoubleClicks(pc);
                final JComponent ac = buildPersonTab(f, f.assetsAsOfDate,
                        f.giltsModel, f.bondsModel, f.secondPropertyModel, slotsB);
                assetsTabsB[i] = DoubleClickConditioner.conditionAllDoubleClicks(ac);
                final JComponent sp = createWithdrawalPanel(f,
                        f.giaSale, f.giltsSkim, f.bondsSkim, f.savingsBufferTarget,
                        f.privatePensionBasicRateDrawPercent, f.giaCgtExemptDraw,
                        f.middleDrawOrder, f.lastResortDrawOrder, f.topUpOrder,
                        f.withdrawalMode, f.guytonKlingerSettings, f.vanguardDynamicSpendingSettings, f.dynamicDiscretionarySpendingSettings, slotsB);
                strategyTabsB[i] = DoubleClickConditioner.conditionAllDoubleClicks(sp);
                final JComponent dp = buildDebtTab(f, slotsB);
                debtsTabsB[i] = DoubleClickConditioner.conditionAllDoubleClicks(dp);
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
            // Results left over from an earlier comparison are cleared before B is first diffed.
            ScenarioResults.of(Scenario.B).clear();
            rebuildPersonToggles();
            syncAllCouples();
            applyAllHouseholdTotals();
            DiffHighlighter.compareTables(slots, slotsB);
            if (peopleState != DrawerState.CLOSED) {
                openDrawer(Scenario.B, selectedTabSlot());
            }
            if (compareStarted != null) compareStarted.run();
        }

        /** Removes scenario B, returning to a single active scenario. */
        void discardScenarioB() {
            if (slotsB == null) return;
            DiffHighlighter.clearDots(slots);
            ScenarioResults.of(Scenario.B).clear();
            // If the drawer shows B, switch it to A before slotsB is cleared, so it never holds
            // B's tabs afterwards.
            if (editPeopleDrawerOpen && activeDrawerScenario == Scenario.B) {
                if (peopleState != DrawerState.CLOSED) {
                    openDrawer(Scenario.A, selectedTabSlot());
                } else {
                    activeDrawerScenario = Scenario.A;
                    updateHeaderLabel();
                    DragLock.setScenario(Scenario.A);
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
                    int edit = peopleState != DrawerState.CLOSED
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
                        final String first = slotAttentionMessage(slotOf.get(0));
                        final String second = slotAttentionMessage(slotOf.get(1));
                        if (first == null && second == null) {
                            return "Show both people's results together";
                        }
                        return first != null ? first : second;
                    }
                    final int s = slotOf.get(i);
                    final String message = slotAttentionMessage(s);
                    return message != null ? message : SlotLabels.describe(slots[s]);
                },
                i -> couple && i == n
                        ? slotAttentionMessage(slotOf.get(0)) != null
                                || slotAttentionMessage(slotOf.get(1)) != null
                        : slotAttentionMessage(slotOf.get(i)) != null).withWeights(weights);
    }

    /** Releases the waterfall host and the plan-last-year supplier. */
        void releaseHosts() {
            DragLock.releaseHost(waterfallHost);
            PlanYearRegistry.unsubscribe(planLastYear);
        }

    private static final int DRAWER_MIN_RESULTS_WIDTH = Theme.scaledDimension(500, 400).width;
    private static final int DRAWER_ANIM_MS = 220;
    private int drawerCurrentWidth;
    private Timer drawerAnimTimer;
    private boolean rebuildingEditPeopleTabs;
    private int editPersonSubTab;
    private DrawerState peopleState;
    private DrawerState yearState;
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
        HelpRegistry.register(wrapper, HelpRegistry.HelpTopic.PEOPLE_INPUTS);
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

}
