package com.zalreren.cashure.ui;

import com.zalreren.cashure.TaxParameter;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

class PlanInputsPanel extends JPanel {

    static final Color BG_PANEL = Theme.panelBackground;

    // The levers the user edits.
    final JTextField taxBasicRateThreshold;
    final JTextField taxHigherRateThreshold;
    final JTextField taxAdditionalRateThreshold;
    final JTextField taxBasicRatePercent;
    final JTextField taxHigherRatePercent;
    final JTextField taxAdditionalRatePercent;
    final JTextField taxPersonalAllowanceTaperStart;
    final JTextField taxNiPrimaryThreshold;
    final JTextField taxNiUpperEarningsLimit;
    final JTextField taxNiMainRatePercent;
    final JTextField taxNiAdditionalRatePercent;
    final JTextField taxIhtNilRateBand;
    final JTextField taxIhtResidenceNilRateBand;
    final JTextField taxIhtTaperThreshold;
    final JTextField taxIhtTaperRatePercent;
    final JTextField taxIhtRatePercent;
    final JTextField taxIhtPensionsInEstateFromYear;
    final JTextField taxIhtPensionDeathBenefitAgeLimit;
    final JTextField taxPensionLifetimeLumpSumAllowance;
    final JTextField taxAnnualAllowance;
    final JTextField taxMoneyPurchaseAnnualAllowance;
    final JTextField taxAaTaperThresholdIncome;
    final JTextField taxAaTaperAdjustedIncome;
    final JTextField taxAaTaperMinimum;
    final JTextField taxAaSchemePaysThreshold;
    final JTextField taxQualifyingEarningsLower;
    final JTextField taxQualifyingEarningsUpper;
    final JTextField taxSalarySacrificeNiCap;
    final JTextField taxSalarySacrificeNiCapFromYear;
    final JTextField taxEmployerNiRatePercent;
    final JTextField taxMinimumPensionAge;
    final JTextField taxRaisedMinimumPensionAge;
    final JTextField taxMinimumPensionAgeRiseYear;
    final JTextField taxIsaAnnualAllowance;
    final JTextField taxCgtAnnualExempt;
    final JTextField taxCgtBasicRatePercent;
    final JTextField taxCgtHigherRatePercent;
    final JTextField taxPensionTopUpNetContribution;
    final JTextField taxPensionTopUpGrossContribution;
    final JTextField taxPropertyRentalAllowance;
    final JTextField taxRentARoomAllowance;
    final JTextField taxSavingsStartingRateBand;
    final JTextField taxPsaBasicRate;
    final JTextField taxPsaHigherRate;
    final JTextField taxPsaAdditionalRate;
    final JTextField taxFiscalDragPercent;
    // How each allowance grows in future years.
    private final GrowthSettings allowanceRules;
    // Stamp-duty rates used when a property is bought.
    private final DutyRatesEditor stampDutyRates;
    // Reruns the simulation when any rule changes.
    private Runnable recomputeTrigger;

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
            before.append(allowanceRules.snapshot()).append(stampDutyRates.saveState());
            for (int i = 0; i < taxFields.length; i++) {
                taxFields[i].setText(taxDefaults[i]);
                FormComponents.markValid(taxFields[i]);
            }
            allowanceRules.applyDefaults();
            stampDutyRates.resetDuty();
            StringBuilder after = new StringBuilder();
            for (JTextField field : taxFields) after.append(field.getText()).append('\u0001');
            after.append(allowanceRules.snapshot()).append(stampDutyRates.saveState());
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

}
