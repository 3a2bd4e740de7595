package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.FontSize;
import com.zalreren.cashure.MarketReturns;
import com.zalreren.cashure.SpendingPlan;
import com.zalreren.cashure.TaxParameter;
import com.zalreren.cashure.TaxRules;
import com.zalreren.cashure.plan.PlanValidationException;
import com.zalreren.cashure.plan.TaxRulesBuilder;

class PlanInputsPanel extends JPanel {

    final JComboBox<String> growthScenario;

    final JTextField ftsePeriodStartYear;
    final JTextField ftsePeriodYears;
    final JTextField mscePeriodStartYear;
    final JTextField mscePeriodYears;
    final JTextField jstPeriodStartYear;
    final JTextField jstPeriodYears;

    final JComboBox<String> ftseBacktestFrom;
    final JComboBox<String> jstBacktestFrom;

    final JTextField customGrowthRate;
    final JTextField customInflationRate;
    final JTextField customGrowthStddev;

    final JComboBox<Integer> monteCarloIterations;

    /** The stochastic geometric-Brownian-motion scenario's matching Monte Carlo run count. */
    final JComboBox<Integer> gbmMonteCarloIterations;

    /** The geometric-Brownian-motion (fat-tails) scenario's assumed equity real return, in % (after inflation). */
    final JTextField gbmRealDriftPercent;

    /** The geometric-Brownian-motion (fat-tails) scenario's assumed equity volatility, in % (standard deviation of
     *  the log return). */
    final JTextField gbmVolatilityPercent;

    /** Asks for a fresh batch of Monte Carlo runs by bumping the shuffle generation. */
    final JButton monteCarloReshuffleBtn;
    /**
     * Only ever incremented, by the reshuffle button.
     */
    int monteCarloShuffleGeneration;

    /**
     * The row holding the selected simulation's settings fields.
     */
    JComponent growthDialogSettingsRow;

    // Labelled rows for the individual settings fields.
    LabeledRow growthRateRow;
    LabeledRow inflationRateRow;
    LabeledRow stddevRateRow;

    LabeledRow ftseBacktestFromRow;
    LabeledRow jstBacktestFromRow;

    LabeledRow monteCarloIterationsRow;

    LabeledRow gbmMonteCarloIterationsRow;

    LabeledRow gbmDriftRow;

    LabeledRow gbmVolatilityRow;

    final JTextField taxBasicRateThreshold;
    final JTextField taxHigherRateThreshold;
    final JTextField taxBasicRatePercent;
    final JTextField taxHigherRatePercent;
    private final GrowthSettings allowanceRules;
    private final DutyRatesEditor stampDutyRates;
    private Runnable recomputeTrigger;

    /** The states a drawer can be in. */
    private enum DrawerState {
        CLOSED,
        COLLAPSED,
        EXPANDED
    }

    private Runnable openGrowthDataDialog;
    private JPanel dialogSettingsRowPanel;
    private JPanel historicRatesRow;
    private JPanel historicRatesSectionPanel;
    private JLabel historicRatesHeading;
    private boolean historicRatesFaded;

    /** A slider over the font sizes, labelled with an "A" drawn at each size. */
    static final class FontSizeSlider extends JSlider {
        FontSizeSlider(FontSize[] sizes) {
            // The slider value and the label keys are ordinals, so positions 0..length-1 only line
            // up when the array holds the sizes with ordinals 0..length-1, in order.
            super(0, sizes.length - 1, FontSize.current().ordinal());
            Hashtable<Integer, JLabel> labels = new Hashtable<>();
            Font baseFont = new JLabel().getFont();
            for (FontSize size : sizes) {
                JLabel label = new JLabel("A");
                // Math.round on a double returns a long. A long doesn't widen to int, so this
                // calls deriveFont(float size) and not deriveFont(int style). For example, a scale
                // of 1.25 gives 12.0 * 1.25 = 15, so a 15pt "A".
                label.setFont(baseFont.deriveFont(Math.round(12.0 * size.scale())));
                label.setForeground(Palette.labelColor);
                label.getAccessibleContext().setAccessibleName(size.displayName());
                labels.put(size.ordinal(), label);
            }
            setLabelTable(labels);
            setPaintLabels(true);
        }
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
        JLabel iconLabel = new JLabel(new Palette.InfoIcon());
        // 1 is SwingConstants.TOP, which keeps the icon at the first line of wrapped text.
        iconLabel.setVerticalAlignment(1);
        iconLabel.setBorder(new EmptyBorder(2, 0, 0, 0));
        FormComponents.WrappingText noteText = new FormComponents.WrappingText(text);
        noteText.setFont(Theme.font(0, 12));
        noteText.setForeground(Theme.noteColor);
        // "West" and "Center" are the string values of BorderLayout.WEST and BorderLayout.CENTER.
        panel.add(iconLabel, "West");
        panel.add(noteText, "Center");
        return panel;
    }

    static String describeStrategy(SpendingPlan.WithdrawalStrategy strategy) {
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
        ComponentVisibility.bindVisibility(scenarioRow, DetailLevel.MEDIUM);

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
        historicRatesHeading.setForeground(Theme.headingColor);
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
                    setPeriod(ScenarioCatalog.dataSetFor(scenario), 0, 0);
                }
                if (ScenarioCatalog.hasBacktest(scenario)) {
                    final JComboBox<String> backtest = backtestCombo(ScenarioCatalog.dataSetFor(scenario));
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


}
