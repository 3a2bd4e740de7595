package com.zalreren.cashure.ui;
import com.zalreren.cashure.FontSize;
import com.zalreren.cashure.MarketReturns;
import com.zalreren.cashure.YearSeries;
import com.zalreren.cashure.licence.LicenceDialog;
import com.toedter.calendar.JDateChooser;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

class PlanInputsPanel extends JPanel {

    static final Color BG_PANEL       = Theme.PANEL_BACKGROUND;

    final PlanForm[]  slots = startingSlots != null ? startingSlots.get() : defaultSlots();
    PlanForm[] slotsB;
    final JTextField  ftsePeriodStartYear, ftsePeriodYears;
    final JTextField  mscePeriodStartYear, mscePeriodYears;
    final JTextField  jstPeriodStartYear,  jstPeriodYears;
    final JComboBox<String> ftseBacktestFrom, jstBacktestFrom;

    /**
     * The Growth rate and Inflation rate rows. They sit either on
     * dialogSettingsRowPanel or on historicRatesRow.
     */
    LabeledRow growthRateRow;
    LabeledRow inflationRateRow;
    /** Whether each slot's result is shown. */
    private final boolean[] resultVisible;
    /** The slot last edited. */
    private int                       editingSlot;
    /** Reruns the forecasts; may be null. */
    private Runnable                  recomputeTrigger;
    private JPanel                    editPeopleDrawer;

    private enum DrawerState { CLOSED, COLLAPSED, EXPANDED }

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

    /** Font size slider labelled with one "A" per size, each drawn at that size. */
    static final class FontSizeSlider extends JSlider {
        FontSizeSlider(FontSize[] sizes) {
            // The slider value is a FontSize ordinal, and labels are keyed by ordinal, so sizes
            // must be in ordinal order starting at 0. FontSize.values() is one array that fits.
            super(0, sizes.length - 1, FontSize.current().ordinal());
            Hashtable<Integer, JLabel> labels = new Hashtable<>();
            Font base = new JLabel().getFont();
            for (FontSize size : sizes) {
                JLabel label = new JLabel("A");
                // Math.round on a double yields a long, which widens to float, so this calls
                // deriveFont(float size) and not deriveFont(int style). A scale of 1.25 gives 12 ×
                // 1.25 = 15 points.
                label.setFont(base.deriveFont(Math.round(12.0 * size.scale())));
                label.setForeground(SectionCard.LABEL_TEXT);
                label.getAccessibleContext().setAccessibleName(size.displayName());
                labels.put(size.ordinal(), label);
            }
            setLabelTable(labels);
            setPaintLabels(true);
        }
    }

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
        if (SlotLabels.portfolioTotal(form) <= 0.0) {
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
            historicRatesHeading.setForeground(enabled ? Theme.PRIMARY_TEXT : Theme.DISABLED_TEXT);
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
                SlotLabels.copyInto(set[other], set[i]);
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
                f.mainResidenceModel.addRow();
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
        row = addSectionRow(inputs, tg, row, CardSpecs.bondsCard(bondsModel),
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
            return window == null ? null : Integer.valueOf(year - window.getDateOfBirth().getYear());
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
                CardSpecs.debtCard(f.debtModel, f::getSecondPropertyNames, f::getSavingsNames),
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

    void triggerRecompute2() { if (recomputeTrigger != null) recomputeTrigger.run(); }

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
        title.setFont(Theme.headingFont(13));
        title.setForeground(Theme.PRIMARY_TEXT);
        JLabel total = new JLabel();
        total.setFont(Theme.headingFont(15));
        total.setForeground(Theme.PRIMARY_TEXT);
        JLabel breakdown = new JLabel();
        breakdown.setFont(Theme.font(Font.PLAIN, 11));
        breakdown.setForeground(SectionCard.MUTED_TEXT);
        breakdown.setHorizontalAlignment(JLabel.RIGHT);
        // UK grouping with no decimals: 1234567.4 is shown as "£1,234,567".
        NumberFormat pounds = NumberFormat.getIntegerInstance(Locale.UK);
        Runnable refresh = () -> {
            double sum = SlotLabels.portfolioTotal(f);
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
        onEdit(f.mainResidenceValue, refresh);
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
            SectionCard card, Consumer<JComponent> anchor) {
        // tg is shared with the caller, so gridwidth and weightx are restored after the card.
        // Later rows then start from single-column defaults again.
        tg.gridx = 0; tg.gridy = gridy; tg.gridwidth = 2; tg.weightx = 1;
        panel.add(card.bindTo(panel).build(), tg);
        tg.gridwidth = 1; tg.weightx = 0;
        // A null anchor is allowed; the card is simply not handed on.
        if (anchor != null) {
            anchor.accept(card);
        }
        return gridy + 1;
    }

}
