/*
 * Holds one person's plan inputs as Swing controls and table models, and turns them back into
 * domain objects. The constructor seeds the controls from raw strings. buildPensionInputs gathers
 * the workplace-pension, prior-year and State Pension controls into a PensionInputs through
 * PensionInputBuilder, and buildMainResidence validates the home fields into a Property. reset
 * puts every control back to fixed defaults and clears filled. copyFrom and copyMainResidenceFrom
 * copy another form's values across, and restoreState runs reset before FormBinder applies saved
 * values, then sets filled again. The comparison view walks the declared fields by reflection, so
 * any new field holding a text field, date chooser, checkbox, combo or DiffPanel joins the
 * comparison unless it is listed in COMPARE_EXCLUDED.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.Theme.IncomeType;
import com.zalreren.cashure.PensionProjection2.DrawOrderStep;
import com.zalreren.cashure.PensionProjection2.EarlySaleStep;
import com.zalreren.cashure.PensionProjection2.TopUpTarget;
import com.zalreren.cashure.PensionInputs;
import com.zalreren.cashure.PensionInputs.ContributionMethod;
import com.zalreren.cashure.PensionInputs.PensionablePayBasis;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.StampDuty;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.TrustTypes;
import com.zalreren.cashure.SpendingPlan;
import com.zalreren.cashure.plan.PlanOptions;
import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * One person's plan inputs as a live form.
 */
class PlanForm implements OwnershipForm.OwnershipState {
 /**
  * Starts true, is cleared by reset and is set back to true only at the end of restoreState, after
  * the saved values have been applied.
  */
 boolean filled = true;

 // --- Main settings ---
 final JTextField firstName;
 final JDateChooser dob;
 final JDateChooser retirementDate;
 /**
  * Selected by default, and reset selects it again.
  */
 final JCheckBox married = new ScalableCheckBox("Married or in a civil partnership", true);
 final JTextField targetIncome;
 final JTextField targetIncomeAfterFirstDeath;
 final JTextField targetIncomeAfterFirstDeathPercent;
 /**
  * Left null by the constructor; updateTargetIncomeAfterFirstDeath checks it for null and skips
  * the household text until a label has been assigned.
  */
 JLabel targetIncomeAfterFirstDeathLabel;
 PlanForms.TieredRow targetIncomeAfterFirstDeathPercentRow;
 PlanForms.TieredRow afterPartnerSyncRow;
 // Where this person stands under the annual allowance; null after a reset.
 PlanForms.AllowanceOutlook aaOutlook;
 // Run when {@link #aaOutlook} changes.
 Runnable onAaOutlookChanged;

 // Set the allowance outlook for this person, firing {@link #onAaOutlookChanged}
 // only when it actually changed.
 void setAaOutlook(PlanForms.AllowanceOutlook next) {
  // Objects.equals treats two nulls as equal, so setting null twice in a row fires nothing. reset
  // assigns the field directly, so clearing it there does not run the callback either.
  if (Objects.equals(next, aaOutlook))
   return;
  // The field is assigned before the callback runs, so the callback reads the new outlook.
  aaOutlook = next;
  if (onAaOutlookChanged != null)
   onAaOutlookChanged.run();
 }

 // --- Checkboxes ---
 final JCheckBox syncAfterPartnerPassesToPartner = new ScalableCheckBox("Same as my partner", false);
 final JTextField flexibleIncomeAmount = FormComponents.createThousandsField("0");
 final JTextField preRetirementTargetSpend = FormComponents.createThousandsField("0");
 final JTextField retirementYears;
 /**
  * Starts at TodayProvider's date, while reset sets it to the system clock's current date.
  */
 final JDateChooser assetsAsOfDate = FormComponents.createDateChooser(TodayProvider.today().toString());

 // --- Tables ---
 // --- Workplace (DC) pension settings ---
 final DcPotTableModel dcPotModel = new DcPotTableModel();
 final JTextField pensionEmployeeContribution = FormComponents.createDecimalField("0");
 /**
  * buildPensionInputs treats index 1 as "the contribution is a percentage"; every other index
  * counts as a fixed amount.
  */
 final JComboBox<String> pensionEmployeeContributionBasis = new JComboBox<>(PlanOptions.contributionUnitLabels.clone());
 /**
  * The selected index maps to FULL_SALARY, QUALIFYING_EARNINGS or CUSTOM in buildPensionInputs, so
  * the label order must stay in step with that switch.
  */
 final JComboBox<String> pensionablePayBasis = new JComboBox<>(PlanOptions.pensionablePayLabels.clone());
 /**
  * Read only when the basis combo is on index 2 (CUSTOM); otherwise the custom pay passed on is 0.
  */
 final JTextField pensionablePayCustom = FormComponents.createThousandsField("0");
 final JTextField pensionEmployerFixed = FormComponents.createDecimalField("0");
 final JTextField pensionEmployerMatchRate = FormComponents.createDecimalField("0");
 final JTextField pensionEmployerMatchCap = FormComponents.createDecimalField("0");
 /**
  * The selected index is used directly into ContributionMethod.values(), so the label list must
  * keep the enum's order.
  */
 final JComboBox<String> pensionContributionMethod = new JComboBox<>(PlanOptions.contributionMethodLabels.clone());
 /**
  * Entered as a percentage, divided by 100 and rejected above 100%.
  */
 final JTextField pensionEmployerNiPassThrough = FormComponents.createDecimalField("0");
 /**
  * Blank by default; the comparison view shows a blank field as "at retirement".
  */
 final JTextField pensionContributionsStopYear = FormComponents.createYearField("");
 // Three prior tax years of pension inputs for the annual allowance check.
 final JTextField[] aaPriorYearInputs = { FormComponents.createThousandsField(""), FormComponents.createThousandsField(""),
   FormComponents.createThousandsField("") };
 /**
  * Selected by default, and reset selects it again.
  */
 final JCheckBox aaSchemeMember = new JCheckBox("I was in a pension scheme in those years", true);
 final JCheckBox aaMpaaTriggered = new JCheckBox("I've already drawn taxable DC pension money", false);
 /**
  * Only index 1 passes true into the annual allowance settings; any other index passes false.
  */
 final JComboBox<String> aaExcessHandling = new JComboBox<>(PlanOptions.aaExcessLabels.clone());
 /**
  * As with the excess handling combo, only index 1 passes true.
  */
 final JComboBox<String> aaChargePayment = new JComboBox<>(PlanOptions.aaChargeLabels.clone());
 /**
  * Exactly "0" after trimming means no deferral and skips parsing; any other text is read as an
  * integer and must be at most 10.
  */
 final JTextField statePensionDeferralYears = FormComponents.createYearField("0");
 /**
  * A percentage from 0 to 5 inclusive, divided by 100 before it reaches StatePensionOptions.
  */
 final JTextField statePensionTripleLockPremium = FormComponents.createDecimalField("0");

 // First of the three prior tax years the pension-input calculation needs:
 // three years back from today.
 static int getFirstAaYear() {
  // For example, a today in 2025 gives 2022, so the three prior-year fields become 2022/23,
  // 2023/24 and 2024/25.
  return TodayProvider.today().getYear() - 3;
 }

 /**
  * The constructor adds a single "ISA" row only when the opening ISA balance parses above zero.
  */
 final HoldingsTableModel isaModel = new HoldingsTableModel("ISA", false);
 /**
  * The constructor adds a single "GIA" row only when the opening GIA balance parses above zero.
  */
 final HoldingsTableModel giaModel = new HoldingsTableModel("GIA", true);
 /**
  * Also used by savingsAccountNames, which reads column 0 of each row as the account name.
  */
 final AccountTableModel savingsModel = new AccountTableModel();
 /**
  * Assigned in the constructor from its raw default string; reset sets it to "12547".
  */
 final JTextField statePension;
 final JTextField salary;
 /**
  * reset selects index 0 and copyFrom copies the selected index.
  */
 final JComboBox<String> salaryGrowthMode = GrowthModeBoxes.createPlanGrowthBox();
 final JTextField salaryGrowthRate = FormComponents.createDecimalField("0");
 final JTextField roomRentalIncome;
 final JCheckBox roomRentalReceived = new JCheckBox("Room rental income", false);
 final JTextField roomRentalEndYear = FormComponents.createYearField("");
 /**
  * reset empties it by removing rows from the last to the first.
  */
 final BondTableModel giltsModel = new BondTableModel();
 final PlanTableModel bondsModel = new PlanTableModel();

 // --- Main residence ---
 final JTextField mainResidenceValue = FormComponents.createThousandsField("0");
 /**
  * The selected index is used directly into Property.GrowthMode.values() in buildMainResidence, so
  * this box's entries must follow the enum's order.
  */
 final JComboBox<String> mainResidenceGrowthMode = GrowthModeBoxes.createGrowthModeBox();
 final JTextField mainResidenceGrowthRate = FormComponents.createDecimalField("0");
 final JCheckBox mainResidencePlanToDownsize = new JCheckBox("Plan to downsize", false);
 final JCheckBox mainResidencePlanToSell = new JCheckBox("Sell this home", false);
 /**
  * reset restores the same default year text as the initialiser.
  */
 final JTextField mainResidenceDownsizeYear = FormComponents.createYearField("2034");
 final JTextField mainResidenceDownsizeValue = FormComponents.createThousandsField("0");
 final JTextField mainResidencePurchaseYear = FormComponents.createYearField("");
 final JComboBox<String> mainResidenceRegion = new JComboBox<>(DutyRatesEditor.regionNames());
 final JCheckBox mainResidenceFirstTimeBuyer = new JCheckBox("First-time buyer", false);
 /**
  * A percentage; buildMainResidence accepts 0 to 100 inclusive, and getMainResidenceShare falls
  * back to a full share when the text is out of range or does not parse.
  */
 final JTextField mainResidenceShare = FormComponents.createDecimalField("100");
 /**
  * Compared by string in buildMainResidence, so it must stay identical to entry 0 of the downsize
  * region list.
  */
 static final String SAME_AS_HOME = "Same as this home";
 /**
  * Entry 0 is SAME_AS_HOME, so its indices run one ahead of mainResidenceRegion's for the same
  * region.
  */
 final JComboBox<String> mainResidenceDownsizeRegion = new JComboBox<>(downsizeRegionEntries());
 /**
  * Blank by default; while blank, buildMainResidence leaves the downsize owner share at 0.
  */
 final JTextField mainResidenceDownsizeShare = FormComponents.createDecimalField("");

 // The region list with a leading "same as this home" entry.
 static String[] downsizeRegionEntries() {
  // Example: a region list [A, B] becomes [SAME_AS_HOME, A, B], with the regions shifted up by one
  // index.
  String[] regions = DutyRatesEditor.regionNames();
  String[] entries = new String[regions.length + 1];
  entries[0] = SAME_AS_HOME;
  System.arraycopy(regions, 0, entries, 1, regions.length);
  return entries;
 }

 final PropertyTableModel secondPropertyModel = new PropertyTableModel();
 /**
  * Built with this form itself, and refreshed after copyMainResidenceFrom changes something, after
  * reset and copyFrom, and at the end of restoreState.
  */
 final MainResidenceTableModel mainResidenceModel = new MainResidenceTableModel(this);
 final JCheckBox syncHomeToPartner = new JCheckBox("Same home as my partner", false);

 // The remainder (100 minus the share) of a percentage field's text, clamped to
 // 0-100; ifMalformed when the text does not read as a number.
 static String remainderPercent(String rawShare, String ifMalformed) {
  // Examples: "30" gives 70; "120" gives -20, clamped to 0; "-10" gives 110, clamped to 100; text
  // that does not read as a number returns ifMalformed unchanged.
  Double share = InputFieldFactory.parseNumberOrNull(InputFieldFactory.cleanNumberText(rawShare));
  return share == null ? ifMalformed
    : InputFieldFactory.formatDecimal(Math.max(0.0, Math.min(100.0, 100.0 - share)));
 }

 // Mirror the main-residence section of another person's form onto this one.
 // Refreshes the model only when something actually changed.
 void copyMainResidenceFrom(PlanForm partner) {
  // Set when any control is overwritten, so the model refresh at the end runs only if something
  // changed.
  boolean any = false;
  // Each pair is {this form's field, partner's field}; the text is copied from the second into the
  // first.
  for (var pair : new JTextField[][] { { mainResidenceValue, partner.mainResidenceValue },
    { mainResidenceGrowthRate, partner.mainResidenceGrowthRate },
    { mainResidenceDownsizeYear, partner.mainResidenceDownsizeYear },
    { mainResidenceDownsizeValue, partner.mainResidenceDownsizeValue },
    { mainResidencePurchaseYear, partner.mainResidencePurchaseYear } }) {
   // Writing only on a difference keeps unchanged fields untouched and leaves the change flag
   // false.
   if (!pair[0].getText().equals(pair[1].getText())) {
    pair[0].setText(pair[1].getText());
    // The copied text is marked valid, as every programmatic write in this class does.
    FormComponents.markValid(pair[0]);
    any = true;
   }
  }
  // The owned shares take the remainder of the partner's; a blank partner
  // downsize share stays blank.
  String[] shares = { remainderPercent(partner.mainResidenceShare.getText(), mainResidenceShare.getText()),
    partner.mainResidenceDownsizeShare.getText().isBlank() ? ""
      : remainderPercent(partner.mainResidenceDownsizeShare.getText(), mainResidenceDownsizeShare.getText()) };
  // Indices line up with the shares array: 0 is the current share and 1 is the downsize share. For
  // example, a partner share of "60" makes this share "40". If the partner's share does not parse,
  // ifMalformed is this form's own text, so nothing changes and no change is flagged.
  JTextField[] shareFields = { mainResidenceShare, mainResidenceDownsizeShare };
  for (int i = 0; i < shareFields.length; i++) {
   if (!shareFields[i].getText().equals(shares[i])) {
    shareFields[i].setText(shares[i]);
    FormComponents.markValid(shareFields[i]);
    any = true;
   }
  }
  // Growth modes are adopted by index, since both forms build the box the same way.
  if (mainResidenceGrowthMode.getSelectedIndex() != partner.mainResidenceGrowthMode.getSelectedIndex()) {
   mainResidenceGrowthMode.setSelectedIndex(partner.mainResidenceGrowthMode.getSelectedIndex());
   any = true;
  }
  if (mainResidencePlanToDownsize.isSelected() != partner.mainResidencePlanToDownsize.isSelected()) {
   mainResidencePlanToDownsize.setSelected(partner.mainResidencePlanToDownsize.isSelected());
   any = true;
  }
  if (mainResidencePlanToSell.isSelected() != partner.mainResidencePlanToSell.isSelected()) {
   mainResidencePlanToSell.setSelected(partner.mainResidencePlanToSell.isSelected());
   any = true;
  }
  // Regions compare by index like every other combo adopted here.
  if (mainResidenceRegion.getSelectedIndex() != partner.mainResidenceRegion.getSelectedIndex()) {
   mainResidenceRegion.setSelectedIndex(partner.mainResidenceRegion.getSelectedIndex());
   any = true;
  }
  // Index 0 here is SAME_AS_HOME in both forms, so "same as this home" carries over as well.
  if (mainResidenceDownsizeRegion.getSelectedIndex() != partner.mainResidenceDownsizeRegion.getSelectedIndex()) {
   mainResidenceDownsizeRegion.setSelectedIndex(partner.mainResidenceDownsizeRegion.getSelectedIndex());
   any = true;
  }
  if (mainResidenceFirstTimeBuyer.isSelected() != partner.mainResidenceFirstTimeBuyer.isSelected()) {
   mainResidenceFirstTimeBuyer.setSelected(partner.mainResidenceFirstTimeBuyer.isSelected());
   any = true;
  }
  // The model is refreshed once, after all the fields are written, so it reads a consistent set of
  // values.
  if (any)
   mainResidenceModel.refresh();
 }

 final ExpenseTableModel oneOffExpenseModel = new ExpenseTableModel();

 /**
  * Given method references instead of values, so the model reads the current date of birth and
  * salary each time it calls them.
  */
 final PensionTableModel dbPensionModel = new PensionTableModel(this::dobAsLocalDate, this::readSalary);

 private LocalDate dobAsLocalDate() {
  // A blank chooser returns a null date, which comes back as null instead of a date.
  Date d = dob == null ? null : dob.getDate();
  // The conversion uses the system default time zone, as valueText does for the comparison view.
  return d == null ? null
    : d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
 }

 private double readSalary() {
  // Parse failures just mean "not entered yet": 0.
  try {
   // Commas and the pound sign are stripped first, so "£45,000" reads as 45000.
   return Double.parseDouble(salary.getText().replace(",", "").replace("£", "").trim());
  } catch (RuntimeException e) {
   // Catching RuntimeException covers a NumberFormatException as well as null text.
   return 0;
  }
 }

 final DebtTableModel debtModel = new DebtTableModel();
 final LoanTableModel2 loanModel = new LoanTableModel2();

 // Per-section anchors, set as each section's panel is built.
 JComponent giltsSectionAnchor;
 JComponent bondsSectionAnchor;
 JComponent secondPropertySectionAnchor;
 JComponent dbPensionSectionAnchor;
 JComponent dcPotSectionAnchor;
 JComponent isaSectionAnchor;
 JComponent savingsSectionAnchor;
 JComponent giaSectionAnchor;
 JComponent debtSectionAnchor;
 JComponent loanSectionAnchor;
 final AmountField giaTopUp;
 final AmountField bondsTopUp;
 final AmountField giltsTopUp;

 /**
  * The names come straight from the second-property model's rows.
  */
 List<String> secondPropertyNames() {
  return secondPropertyModel.rowNames();
 }

 // Savings account names, numbered when left blank.
 List<String> savingsAccountNames() {
  // Example: names "", "Easy access", "" give "Savings 1", "Easy access", "Savings 3", because the
  // number is the row position plus one, not a count of blanks.
  List<String> names = new ArrayList<>();
  for (int i = 0; i < savingsModel.getRowCount(); i++) {
   Object value = savingsModel.getValueAt(i, 0);
   String name = value == null ? "" : value.toString().trim();
   names.add(name.isEmpty() ? "Savings " + (i + 1) : name);
  }
  return names;
 }

 /**
  * The term constant is a static compile-time constant, so it already holds "5" when these
  * instance fields are initialised.
  */
 final JTextField giltsTopUpMaturityYears = maturityYearsField();
 final JTextField bondsTopUpMaturityYears = maturityYearsField();
 static final String DEFAULT_TOP_UP_TERM_YEARS = "5";
 /**
  * reset puts each sale and skim amount back to "0", and copyFrom copies the other form's amount
  * field.
  */
 final AmountField giaSale = new AmountField("0", true, "CGT-free amount");
 final AmountField giltsSkim = new AmountField("0");
 final AmountField bondsSkim = new AmountField("0", true, "Interest only");
 final AmountField isaTopUp;
 final AmountField savingsTopUp;
 final JTextField savingsBufferTarget;
 /**
  * A percentage that defaults to 100; reset restores 100.
  */
 final JTextField privatePensionBasicRateDrawPercent = FormComponents.createDecimalField("100");
 final DrawInputPanel giaCgtExemptDraw = new DrawInputPanel();
 /**
  * The middle list's third argument is FIXED_DRAW_STEPS + 1 = 4. The last-resort list's is 3 plus
  * the number of DrawOrderStep values plus 1, so with six draw steps it would be 10, just past the
  * middle list's range.
  */
 static final int FIXED_DRAW_STEPS = 3;
 /**
  * Rows are built by drawOrderRowFor, which throws for any DrawOrderStep it has no case for.
  */
 final ReorderableStepList<DrawOrderStep> middleDrawOrder = new ReorderableStepList<>(List.of(DrawOrderStep.values()),
   PlanForm::drawOrderRowFor, FIXED_DRAW_STEPS + 1);
 /**
  * Rows are built by earlySaleRowFor, which throws for any EarlySaleStep it has no case for.
  */
 final ReorderableStepList<EarlySaleStep> lastResortDrawOrder = new ReorderableStepList<>(List.of(EarlySaleStep.values()),
   PlanForm::earlySaleRowFor, FIXED_DRAW_STEPS + DrawOrderStep.values().length + 1);
 /**
  * The top-up list's third argument is FIXED_TOP_UP_STEPS + 1 = 3.
  */
 static final int FIXED_TOP_UP_STEPS = 2;
 final ReorderableStepList<TopUpTarget> topUpOrder;
 /**
  * An immutable map built in the constructor from the four raw top-up strings as passed in.
  */
 final Map<TopUpTarget, String> defaultTopUps;

 /**
  * The switch has no savings case, so savingsTopUp is never returned here. Adding a TopUpTarget
  * needs a case both here and in topUpRowFor, or the default throws IllegalArgumentException.
  */
 AmountField topUpAmountFor(TopUpTarget target) {
  switch (target) {
  case ISA:
   return isaTopUp;
  case GIA:
   return giaTopUp;
  case BONDS:
   return bondsTopUp;
  case GILTS:
   return giltsTopUp;
  default:
   throw new IllegalArgumentException(String.valueOf(target));
  }
 }

 /**
  * Unselected at construction, but reset selects all four sync boxes and syncHomeToPartner.
  */
 final JCheckBox syncWithdrawalStrategyToPartner = new ScalableCheckBox("Sync to partner", false);
 final JCheckBox syncIncomeDrawOrderToPartner = new ScalableCheckBox("Sync to partner", false);
 final JCheckBox syncAnnualSalesToPartner = new ScalableCheckBox("Sync to partner", false);
 final JCheckBox syncTopUpsToPartner = new ScalableCheckBox("Sync to partner", false);

 /**
  * Sets the tooltip on the target's amount field each time it builds a row. Bonds and gilts also
  * get their maturity-term field next to the amount.
  */
 private ThemeSwatches.StepSpec topUpRowFor(TopUpTarget target) {
  switch (target) {
  case ISA:
   isaTopUp.setToolTipText("<html><body style='width:260px'>How much to invest in your ISA each year (0 = none). Whatever you choose is capped at the ISA allowance on the Tax tab (\u00a320,000 by default). \"Use full allowance\" always invests the whole allowance.</body></html>");
   return new ThemeSwatches.StepSpec("ISA", IncomeType.ISA, null, null, isaTopUp);
  case GIA:
   giaTopUp.setToolTipText("How much to invest in your GIA each year (0 = none).");
   return new ThemeSwatches.StepSpec("GIA", IncomeType.GIA, null, null, giaTopUp);
  case BONDS:
   bondsTopUp.setToolTipText("How much to put into new fixed-rate bonds each year (0 = none).");
   return new ThemeSwatches.StepSpec("Fixed-rate bonds", IncomeType.BONDS, null, null,
     withMaturityTerm(bondsTopUp, bondsTopUpMaturityYears, "bond"));
  case GILTS:
   giltsTopUp.setToolTipText("How much to put into new gilts each year (0 = none).");
   return new ThemeSwatches.StepSpec("Gilts", IncomeType.GILTS, null, null,
     withMaturityTerm(giltsTopUp, giltsTopUpMaturityYears, "gilt"));
  default:
   throw new IllegalArgumentException(String.valueOf(target));
  }
 }

 private static JTextField maturityYearsField() {
  // A compact year field seeded with the default term and followed by a "yrs" caption.
  return FormComponents.decorateCompactField(FormComponents.createYearField(DEFAULT_TOP_UP_TERM_YEARS), 2, true, null, "yrs");
 }

 // The top-up amount followed by its maturity term, both carrying the same hover text.
 private static JComponent withMaturityTerm(AmountField amount, JTextField termField, String holding) {
  // The holding name appears twice in the tip, for example "each new gilt ... your most recent
  // gilt holding".
  String tip = "<html><body style='width:260px'>How many years each new " + holding
    + " bought by this top-up runs before it matures. Leave it blank to copy the term of your most recent "
    + holding + " holding (Assets tab).</body></html>";
  termField.setToolTipText(tip);
  JComponent row = ThemeSwatches.captionRow(amount, "for", termField);
  // Only the row's direct children are checked, so the "for" caption label gets the same tip as
  // the two fields.
  for (Component child : row.getComponents()) {
   if (child instanceof JLabel label)
    label.setToolTipText(tip);
  }
  return row;
 }

 /**
  * Static, since each row holds only fixed text and components built here. Any DrawOrderStep
  * without a case throws IllegalArgumentException when its row is built.
  */
 static ThemeSwatches.StepSpec drawOrderRowFor(DrawOrderStep step) {
  switch (step) {
  case GIA_REMAINING_CGT_EXEMPT:
   return new ThemeSwatches.StepSpec("GIA, remaining CGT allowance", IncomeType.GIA,
     "Sells more GIA shares, up to whatever is left of this year's CGT allowance after step 3, so that no tax is due.",
     "<html><body style='width:260px'>The CGT allowance (annual exempt amount) is how much gain you can make each year on investments outside an ISA or pension before Capital Gains Tax is due. It is \u00a33,000 with the default UK rates.</body></html>",
     null);
  case MATURED_GILT_PRINCIPAL:
   return new ThemeSwatches.StepSpec("Gilts, when they mature", IncomeType.GILTS,
     "Money from gilts that mature this year.", null, null);
  case MATURED_BOND_PRINCIPAL:
   return new ThemeSwatches.StepSpec("Fixed-rate bonds, when they mature", IncomeType.BONDS,
     "Money from fixed-rate bonds that mature this year.", null, null);
  case PRIVATE_PENSION_REMAINING_BASIC_RATE:
   return new ThemeSwatches.StepSpec("DC pension", IncomeType.PRIVATE_PENSION,
     "Draws more from your pension, but only until your taxable income reaches the top of the basic-rate band.",
     null,
     ThemeSwatches.captionRow("to top of basic-rate band",
       ThemeSwatches.infoLabel("<html><body style='width:260px'>The basic-rate band is the slice of taxable income taxed at 20%, from \u00a312,571 to \u00a350,270 with the default UK rates on the Tax tab.</body></html>")));
  case GIA_SHARES:
   return new ThemeSwatches.StepSpec("GIA", IncomeType.GIA, "Sells GIA shares beyond your CGT allowance.", null,
     ThemeSwatches.captionRow("CGT payable",
       ThemeSwatches.infoLabel("<html><body style='width:260px'>Sells GIA shares even once your CGT allowance is used up, so Capital Gains Tax is due on the gains.</body></html>")));
  case ISA_SHARES:
   return new ThemeSwatches.StepSpec("ISA", IncomeType.ISA, "Sells ISA investments (tax-free).", null, null);
  default:
   throw new IllegalArgumentException(String.valueOf(step));
  }
 }

 /**
  * Static like drawOrderRowFor, and it throws the same way for an EarlySaleStep without a case.
  */
 static ThemeSwatches.StepSpec earlySaleRowFor(EarlySaleStep step) {
  switch (step) {
  case SELL_GILTS_EARLY:
   return new ThemeSwatches.StepSpec("Gilts, sold before maturity", IncomeType.GILTS,
     "Sells gilts early, giving up their future coupons.", null, null);
  case SELL_BONDS_EARLY:
   return new ThemeSwatches.StepSpec("Fixed-rate bonds, sold before maturity", IncomeType.BONDS,
     "Sells fixed-rate bonds early. Only holdings marked as sellable early on the Assets tab are used.",
     null, null);
  case SAVINGS_BELOW_BUFFER:
   return new ThemeSwatches.StepSpec("Savings below buffer", IncomeType.SAVINGS,
     "Dips into the savings buffer set in step 2.", null, null);
  case PENSION_UNCAPPED:
   return new ThemeSwatches.StepSpec("DC pension", IncomeType.PRIVATE_PENSION,
     "Draws whatever is still needed from your pension, at whatever rate of tax applies.", null,
     ThemeSwatches.captionRow("no limit"));
  default:
   throw new IllegalArgumentException(String.valueOf(step));
  }
 }

 /**
  * Built by an instance method, because the renderer reads this form's derivedWithdrawalPercent
  * each time it draws a cell.
  */
 final JComboBox<SpendingPlan.Strategy> withdrawalMode = createWithdrawalModeCombo();

 private JComboBox<SpendingPlan.Strategy> createWithdrawalModeCombo() {
  JComboBox<SpendingPlan.Strategy> box = new JComboBox<>(SpendingPlan.Strategy.values());
  box.setRenderer(new DefaultListCellRenderer() {
   @Override
   public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
     boolean cellHasFocus) {
    // The superclass call sets up colours and selection; only the text is then replaced.
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    if (value instanceof SpendingPlan.Strategy)
     setText(PlanForm.this.withdrawalModeLabel((SpendingPlan.Strategy) value));
    return this;
   }
  });
  return box;
 }

 // The percentage-based modes show the derived withdrawal rate once it is known.
 String withdrawalModeLabel(SpendingPlan.Strategy mode) {
  // Only these three strategies show a rate. For example, a derived value of 3.456 renders as the
  // name followed by " — ≈3.46%", with a point as the decimal separator under Locale.UK.
  boolean showsPercent = mode == SpendingPlan.Strategy.PERCENT_OF_LIQUID_FUNDS
    || mode == SpendingPlan.Strategy.GUYTON_KLINGER
    || mode == SpendingPlan.Strategy.VANGUARD_DYNAMIC_SPENDING;
  // While the rate is still null, every strategy shows its plain name.
  if (showsPercent && derivedWithdrawalPercent != null)
   return mode.toString() + String.format(Locale.UK, " \u2014 \u2248%.2f%%", derivedWithdrawalPercent);
  return mode.toString();
 }

 final GuardrailPanel guytonKlingerSettings = new GuardrailPanel();
 final VanguardSpendingPanel vanguardDynamicSpendingSettings = new VanguardSpendingPanel();
 final AdjustmentStepPanel dynamicDiscretionarySpendingSettings = new AdjustmentStepPanel();
 final JCheckBox essentialSpendingFloor = new JCheckBox("Never spend less than my essential spending", true);
 /**
  * Null until a rate has been derived; neither reset nor copyFrom changes it.
  */
 Double derivedWithdrawalPercent = null;
 final JCheckBox leaveHomeToDescendants = new ScalableCheckBox("Leaving main home to children/grandchildren (adds \u00a3175,000 residence nil-rate band on the Inheritance Tax chart)",
   true);
 /**
  * reset selects index 0, and apply and copyFrom select by item.
  */
 final JComboBox<Property.Ownership> tenancyType = new JComboBox<>(Property.Ownership.values());
 final JComboBox<TrustTypes.TrustType> trustType = new JComboBox<>(TrustTypes.TrustType.values());
 final JCheckBox pensionPassesToSpouse = new ScalableCheckBox("Pension passes to spouse on death", true);
 final JCheckBox isaPassesToSpouse = new ScalableCheckBox("ISA passes to spouse on death", true);
 final JCheckBox otherAssetsPassToSpouse = new ScalableCheckBox("Other assets (Gilts/Bonds/Savings/GIA) pass to spouse on death",
   true);

 private static double parsePercent(String form, double def) {
  try {
   // Strips percent signs before parsing, so "25%" gives 25; text that does not parse gives def.
   return Double.parseDouble(form.replace("%", "").trim());
  } catch (NumberFormatException e) {
   return def;
  }
 }

 // Empty or unparseable is 0.
 private static double parseMoney(String form) {
  try {
   // "£12,500" reads as 12500; null text and unparseable text both give 0.
   return Double.parseDouble(form.replace(",", "").replace("£", "").trim());
  } catch (NumberFormatException | NullPointerException e) {
   return 0;
  }
 }

 /**
  * The workplace-pension controls read back into {@link PensionInputs} settings.
  */
 PensionInputs buildPensionInputs(String owner) throws Exception {
  // Taken as entered and not divided by 100, because the basis combo decides whether it is an
  // amount or a percentage.
  double employeeContribution = FormComponents.readDoubleValue(pensionEmployeeContribution, owner + " employee pension contribution");
  boolean employeeContributionPercent = pensionEmployeeContributionBasis.getSelectedIndex() == 1;
  // The employer percentages are turned into fractions here: an entry of 5 becomes 0.05.
  double employerFixed = FormComponents.readDoubleValue(pensionEmployerFixed, owner + " employer contribution") / 100;
  double matchRate = FormComponents.readDoubleValue(pensionEmployerMatchRate, owner + " employer match") / 100;
  double matchCap = FormComponents.readDoubleValue(pensionEmployerMatchCap, owner + " employer match cap") / 100;
  double matchThroughNi = FormComponents.readDoubleValue(pensionEmployerNiPassThrough, owner + " employer NI pass-through") / 100;
  // Compared after the division, so 100 passes and 101 throws.
  if (matchThroughNi > 1)
   throw new Exception(owner + " employer NI pass-through: must be at most 100%");
  Integer stopYear = FormComponents.readInteger(pensionContributionsStopYear, owner + " pension contributions stop year");
  // Math.max turns the -1 that an empty selection returns into index 0.
  ContributionMethod contributionMethod = ContributionMethod.values()[Math.max(0, pensionContributionMethod.getSelectedIndex())];
  // The pensionable-pay basis combo's three entries read 0/1/2.
  PensionablePayBasis payBasis = switch (pensionablePayBasis.getSelectedIndex()) {
  case 1 -> PensionablePayBasis.QUALIFYING_EARNINGS;
  case 2 -> PensionablePayBasis.CUSTOM;
  // The default case covers index 0 and -1 alike.
  default -> PensionablePayBasis.FULL_SALARY;
  };
  double customPayable = payBasis != PensionablePayBasis.CUSTOM ? 0
    : FormComponents.readDouble(pensionablePayCustom, owner + " pensionable pay");
  // The pots are copied into a fresh list before they are passed on.
  var pots = new ArrayList<>(dcPotModel.toDcPots(owner));
  PensionInputs entered = dbPensionModel.toInputs();
  // The prior-year pension inputs, each labelled with its tax year.
  List<Double> aaPriorInputs = new ArrayList<>();
  for (int i = 0; i < aaPriorYearInputs.length; i++) {
   // Example: with a first year of 2022, i = 1 gives 2023, and substring(2) of "2024" labels it
   // "2023/24".
   int instalYear = getFirstAaYear() + i;
   // Read as nullable, so a blank prior year passes null instead of failing.
   aaPriorInputs.add(FormComponents.readDoubleOrNull(aaPriorYearInputs[i],
     owner + " pension input "
       + instalYear + "/" + String.valueOf(instalYear + 1).substring(2)));
  }
  // The prior inputs are passed with their first year, so the builder can line index i up with tax
  // year getFirstAaYear() + i.
  var aaCheck = new com.zalreren.cashure.plan.PensionInputBuilder.AnnualAllowanceSettings(
    aaPriorInputs, getFirstAaYear(),
    aaSchemeMember.isSelected(), aaMpaaTriggered.isSelected(),
    aaExcessHandling.getSelectedIndex() == 1,
    aaChargePayment.getSelectedIndex() == 1);
  Integer spDef = statePensionDeferralYears.getText().trim().equals("0") ? null
    : FormComponents.readInteger(statePensionDeferralYears, owner + " State Pension deferral");
  // Eleven or more years of deferral throws; no deferral reaches this check as null.
  if (spDef != null && spDef > 10)
   throw new Exception(owner + " State Pension deferral: at most 10 years");
  double spIhp = FormComponents.readDoubleValue(statePensionTripleLockPremium,
    owner + " State Pension increase over inflation");
  // Written as a negated range so that NaN also fails and throws.
  if (!(spIhp >= 0 && spIhp <= 5))
   throw new Exception(
     owner + " State Pension increase over inflation: must be between 0% and 5%");
  // No deferral becomes 0 years, and the increase becomes a fraction, so 2 becomes 0.02.
  var state = new PensionInputs.StatePensionOptions(spDef == null ? 0 : spDef, spIhp / 100);
  var contributions = new com.zalreren.cashure.plan.PensionInputBuilder.WorkplacePensionSettings(
    employeeContribution, employeeContributionPercent,
    employerFixed, matchRate, matchCap, matchThroughNi,
    stopYear, contributionMethod, payBasis, customPayable);
  // All the pieces read above are combined into a single PensionInputs by the builder.
  return com.zalreren.cashure.plan.PensionInputBuilder.buildPensionInputs(
    pots, entered, contributions, aaCheck, state);
 }

 /**
  * Every argument is raw text. Balances and percentages are parsed leniently here, and the rest
  * seed the controls directly.
  */
 PlanForm(String firstName, String dob, String retirementDate, String targetIncome, String targetIncomeAfterFirstDeathPercent,
   String retirementYears, String dcPotBalance, String workplaceSplit, String dcPotPcls, String isaBalance,
   String giaBalance, String savingsBalance, String statePension, String salary, String roomRentalIncome,
   String giaTopUpAmount, String bondsTopUpAmount, String giltsTopUpAmount, String isaTopUpAmount,
   String savingsTopUpAmount, String savingsBufferAmount) {
  this.firstName = FormComponents.createTextField(firstName);
  this.dob = FormComponents.createDateChooser(dob);
  this.retirementDate = FormComponents.createDateChooser(retirementDate);
  this.targetIncome = FormComponents.createThousandsField(targetIncome);
  // Computed from the percentage, never typed.
  this.targetIncomeAfterFirstDeath = FormComponents.createThousandsField("0");
  // Read-only because updateTargetIncomeAfterFirstDeath fills it from the base income and the
  // percentage.
  this.targetIncomeAfterFirstDeath.setEditable(false);
  this.targetIncomeAfterFirstDeathPercent = FormComponents.createDecimalField(targetIncomeAfterFirstDeathPercent);
  this.retirementYears = FormComponents.createYearField(retirementYears);

  double b = 0;
  try {
   // Only commas are stripped here, so text that will not parse leaves b at 0 and no pension row
   // is added.
   b = Double.parseDouble(dcPotBalance.replace(",", "").trim());
  } catch (NumberFormatException ex) {
  }
  if (b > 0)
   dcPotModel.addRow("Pension", b, parsePercent(workplaceSplit, 100), parsePercent(dcPotPcls, 0), true, 0);
  // parseMoney strips commas and the pound sign, and empty or unparseable text gives 0, so no row
  // is added.
  double isaB = parseMoney(isaBalance);
  double giaB = parseMoney(giaBalance);
  if (isaB > 0)
   isaModel.addRow("ISA", isaB, 100, 0, 0, 0, null);
  if (giaB > 0)
   giaModel.addRow("GIA", giaB, 100, 0, 0, 0, null);
  double sv = parseMoney(savingsBalance);
  // The savings row starts on the first growth-mode label.
  if (sv > 0)
   savingsModel.addRow("Savings", sv, AccountTableModel.growthModeLabels[0], 0);
  this.statePension = FormComponents.createThousandsField(statePension);
  this.salary = FormComponents.createThousandsField(salary);
  this.roomRentalIncome = FormComponents.createThousandsField(roomRentalIncome);
  // Raw defaults kept so the top-up amounts can be restored later.
  defaultTopUps = Map.of(TopUpTarget.ISA, isaTopUpAmount, TopUpTarget.GIA, giaTopUpAmount,
    TopUpTarget.BONDS, bondsTopUpAmount, TopUpTarget.GILTS, giltsTopUpAmount);
  giaTopUp = new AmountField(giaTopUpAmount);
  bondsTopUp = new AmountField(bondsTopUpAmount);
  giltsTopUp = new AmountField(giltsTopUpAmount);
  // Only the ISA top-up gets the full-allowance option.
  isaTopUp = new AmountField(isaTopUpAmount).withFullAllowance("Full allowance");
  savingsTopUp = new AmountField(savingsTopUpAmount);
  // Created after the four amount fields are assigned, since topUpRowFor dereferences them when it
  // builds a row.
  topUpOrder = new ReorderableStepList<>(List.of(TopUpTarget.values()), this::topUpRowFor,
    FIXED_TOP_UP_STEPS + 1);
  savingsBufferTarget = FormComponents.createThousandsField(savingsBufferAmount);
 }

 // Recompute the household's after-first-death income from the base and the
 // percentage. Silent no-op on missing/mid-edit values.
 void updateTargetIncomeAfterFirstDeath(double base) {
  try {
   // The cast to long drops any fraction, so 32000.9 is shown as 32000.
   long value = (long) com.zalreren.cashure.plan.Percentages.percentOf(
     base, FormComponents.readDoubleValue(targetIncomeAfterFirstDeathPercent,
       "\"...after partner passes\" percentage"));
   targetIncomeAfterFirstDeath.setText(String.valueOf(value));
   FormComponents.markValid(targetIncomeAfterFirstDeath);
   // The label groups digits under Locale.UK, so 32000 reads "(household: £32,000/yr)".
   if (targetIncomeAfterFirstDeathLabel != null)
    targetIncomeAfterFirstDeathLabel.setText(
      "(household: £" + NumberFormat.getIntegerInstance(Locale.UK).format(value) + "/yr)");
  } catch (Exception ex) {
   // invalid mid-edit; ignore
  }
 }

 // The inheritance charts' ownership controls read and write this person's choices.
 @Override public boolean isLeavingToChildren() { return leaveHomeToDescendants.isSelected(); }
 /**
  * These getters cast the selected items back to their enum types; a null selection comes back as
  * null.
  */
 @Override public Property.Ownership getTenancy() { return (Property.Ownership) tenancyType.getSelectedItem(); }
 @Override public TrustTypes.TrustType getTrustChoice() { return (TrustTypes.TrustType) trustType.getSelectedItem(); }
 @Override public boolean isPensionIncluded() { return pensionPassesToSpouse.isSelected(); }
 @Override public boolean isIsaIncluded() { return isaPassesToSpouse.isSelected(); }
 @Override public boolean isOtherAssetsIncluded() { return otherAssetsPassToSpouse.isSelected(); }

 /**
  * Writes the ownership choices from the other side of the OwnershipState contract into this
  * person's controls.
  */
 @Override
 public void apply(boolean leavingToChildren, Property.Ownership tenancy, TrustTypes.TrustType trustChoice,
   boolean pensionIncluded, boolean isaIncluded, boolean otherAssetsIncluded) {
  leaveHomeToDescendants.setSelected(leavingToChildren);
  // JComboBox ignores an item that is not in its list, so an unknown tenancy or trust leaves the
  // selection unchanged.
  tenancyType.setSelectedItem(tenancy);
  trustType.setSelectedItem(trustChoice);
  pensionPassesToSpouse.setSelected(pensionIncluded);
  isaPassesToSpouse.setSelected(isaIncluded);
  otherAssetsPassToSpouse.setSelected(otherAssetsIncluded);
 }

 // True when the home is held as tenants in common within a discretionary trust.
 boolean isTenantsInCommonTrust() {
  // Enum constants compare by identity, so both selections must be those exact values.
  return tenancyType.getSelectedItem() == Property.Ownership.TENANTS_IN_COMMON
    && trustType.getSelectedItem() == TrustTypes.TrustType.DISCRETIONARY_TRUST;
 }

 // Build THIS person's main residence: their own value/growth, their own downsize
 // intent/date/value. Throws on invalid shares or a downsize before the purchase.
 Property buildMainResidence(String owner) throws FormComponents.FieldValidationException {
  double value = FormComponents.readDouble(mainResidenceValue, owner + " main residence value");
  // Index -1 from an empty selection would throw here; the box's entries are expected to follow
  // Property.GrowthMode's order.
  Property.GrowthMode growthMode = Property.GrowthMode.values()[mainResidenceGrowthMode.getSelectedIndex()];
  // The growth rate is entered as a percentage and passed on as a fraction.
  double growthRate = FormComponents.readDoubleValue(mainResidenceGrowthRate, owner + " main residence growth rate") / 100;
  // The downsize year is read for either sub-option; the downsize value only
  // when downsizing without selling.
  int downsizeYear = 0;
  double downsizeValue = 0;
  // Example: with only "Sell this home" ticked, the year is read but the downsize value stays 0.
  if (mainResidencePlanToDownsize.isSelected() || mainResidencePlanToSell.isSelected())
   downsizeYear = FormComponents.readInt(mainResidenceDownsizeYear, owner + " main residence downsize year");
  if (mainResidencePlanToDownsize.isSelected() && !mainResidencePlanToSell.isSelected())
   downsizeValue = FormComponents.readDouble(mainResidenceDownsizeValue, owner + " main residence downsize value");
  // May be null, which switches off the purchase-year check and changes the downsize region
  // default below.
  Integer purchaseYear = FormComponents.readInteger(mainResidencePurchaseYear, owner + " main residence purchase year");
  double share = FormComponents.readDoubleValue(mainResidenceShare, owner + " main residence ownership share") / 100;
  // Written as a negated range so that NaN is rejected too; the field is marked invalid before the
  // throw.
  if (!(share >= 0 && share <= 1)) {
   FormComponents.markInvalid(mainResidenceShare);
   throw new FormComponents.FieldValidationException(
     owner + " main residence ownership share: must be between 0% and 100%", mainResidenceShare);
  }
  // A downsize year of 0 means none was read, so the check is skipped. Otherwise purchase 2030
  // with downsize 2030 is rejected, and 2031 passes.
  if (purchaseYear != null && downsizeYear > 0 && downsizeYear <= purchaseYear) {
   FormComponents.markInvalid(mainResidenceDownsizeYear);
   throw new FormComponents.FieldValidationException(
     owner + " main residence: the downsize year must be after the year it is bought",
     mainResidenceDownsizeYear);
  }
  // The downsize home's region: the one picked, else England/NI when no
  // purchase year is given; null otherwise.
  StampDuty.Region downsizeRegion = null;
  double downsizeOwnerShare = 0;
  // Selling alone leaves the downsize region null and the owner share 0.
  if (mainResidencePlanToDownsize.isSelected()) {
   Object region = mainResidenceDownsizeRegion.getSelectedItem();
   // With SAME_AS_HOME picked and a purchase year present, the region stays null.
   if (region != null && !SAME_AS_HOME.equals(region.toString())) {
    downsizeRegion = DutyRatesEditor.regionOf(region);
   } else if (purchaseYear == null) {
    downsizeRegion = StampDuty.Region.ENGLAND_NI;
   }
   if (!mainResidenceDownsizeShare.getText().isBlank()) {
    downsizeOwnerShare = FormComponents.readDoubleValue(mainResidenceDownsizeShare, owner + " main residence downsize ownership share") / 100;
    // Unlike the current share, 0% is rejected here; a blank field skips this check and the share
    // stays 0.
    if (!(downsizeOwnerShare > 0 && downsizeOwnerShare <= 1)) {
     FormComponents.markInvalid(mainResidenceDownsizeShare);
     throw new FormComponents.FieldValidationException(
       owner + " main residence downsize ownership share: must be over 0% and at most 100%", mainResidenceDownsizeShare);
    }
   }
  }
  // The current home's region always comes from the first region combo, separately from the
  // downsize region.
  return com.zalreren.cashure.plan.MainResidenceFactory.createMainResidence(value, growthMode, growthRate, downsizeYear, downsizeValue, purchaseYear, share,
    DutyRatesEditor.regionOf(mainResidenceRegion.getSelectedItem()), mainResidenceFirstTimeBuyer.isSelected(), downsizeRegion, downsizeOwnerShare);
 }

 // This person's ownership share of their main residence (0–1); 1 when the
 // field does not hold a share between 0 and 100.
 double getMainResidenceShare() {
  Double share = InputFieldFactory.parseNumberOrNull(
    InputFieldFactory.cleanNumberText(mainResidenceShare.getText()));
  // Example: "50" gives 0.5, while "150", "-5" or text that will not parse all give 1.
  return share == null || share < 0 || share > 100 ? 1 : share / 100;
 }

 // This person's OWNED main-residence value — face value times the ownership
 // share. Zero when the purchase year is this year or later (not yet owned).
 double getMainResidenceOwnedValue() {
  try {
   String purchaseText = mainResidencePurchaseYear.getText().trim();
   // Example: a purchase year equal to the current year returns 0; a year that is not a number
   // throws and the catch returns 0.
   if (!purchaseText.isEmpty() && Integer.parseInt(purchaseText) >= TodayProvider.today().getYear())
    return 0;
   // A value of 400000 with a share of "50" gives 200000. Any read failure also ends in the catch
   // and returns 0.
   return FormComponents.readDouble(mainResidenceValue, "Main residence value") * getMainResidenceShare();
  } catch (Exception e) {
   return 0;
  }
 }

 // --- Reset ---
 void reset() {
  // Cleared first; restoreState sets it back to true only after the saved values are applied.
  filled = false;
  firstName.setText("");
  FormComponents.markValid(firstName);
  dob.setDate(null);
  retirementDate.setDate(null);
  married.setSelected(true);
  targetIncome.setText("0");
  FormComponents.markValid(targetIncome);
  targetIncomeAfterFirstDeath.setText("0");
  FormComponents.markValid(targetIncomeAfterFirstDeath);
  // The after-death percentage goes back to 80, while the derived amount is zeroed until it is
  // recomputed.
  targetIncomeAfterFirstDeathPercent.setText("80");
  FormComponents.markValid(targetIncomeAfterFirstDeathPercent);
  flexibleIncomeAmount.setText("0");
  FormComponents.markValid(flexibleIncomeAmount);
  preRetirementTargetSpend.setText("0");
  FormComponents.markValid(preRetirementTargetSpend);
  // Uses the system clock here, whereas the field's initialiser used TodayProvider.
  assetsAsOfDate.setDate(new Date());
  syncAfterPartnerPassesToPartner.setSelected(false);
  retirementYears.setText("40");
  FormComponents.markValid(retirementYears);
  // Rows are removed from the last to the first, so the indices still to be visited stay valid.
  for (int i = dcPotModel.getRowCount() - 1; i >= 0; i--)
   dcPotModel.removeRow(i);
  // Clear the contribution fields and restore the factory settings.
  for (JTextField field : new JTextField[] { pensionEmployeeContribution, pensionEmployerFixed, pensionEmployerMatchRate,
    pensionEmployerMatchCap, pensionEmployerNiPassThrough, pensionablePayCustom }) {
   field.setText("0");
   FormComponents.markValid(field);
  }
  pensionContributionsStopYear.setText("");
  FormComponents.markValid(pensionContributionsStopYear);
  pensionEmployeeContributionBasis.setSelectedIndex(0);
  pensionablePayBasis.setSelectedIndex(0);
  pensionContributionMethod.setSelectedIndex(0);
  statePensionDeferralYears.setText("0");
  statePensionTripleLockPremium.setText("0");
  // Assigned directly instead of through setAaOutlook, so onAaOutlookChanged is not run.
  aaOutlook = null;
  for (JTextField f : new JTextField[] { statePensionDeferralYears, statePensionTripleLockPremium })
   FormComponents.markValid(f);
  for (JTextField field : aaPriorYearInputs) {
   field.setText("");
   FormComponents.markValid(field);
  }
  aaSchemeMember.setSelected(true);
  aaMpaaTriggered.setSelected(false);
  aaExcessHandling.setSelectedIndex(0);
  aaChargePayment.setSelectedIndex(0);
  // These models offer clearRows; the others below are emptied row by row from the end.
  isaModel.clearRows();
  giaModel.clearRows();
  savingsModel.clearRows();
  salaryGrowthMode.setSelectedIndex(0);
  salaryGrowthRate.setText("0");
  FormComponents.markValid(salaryGrowthRate);
  statePension.setText("12547");
  FormComponents.markValid(statePension);
  salary.setText("0");
  FormComponents.markValid(salary);
  roomRentalIncome.setText("0");
  FormComponents.markValid(roomRentalIncome);
  roomRentalReceived.setSelected(false);
  roomRentalEndYear.setText("");
  FormComponents.markValid(roomRentalEndYear);
  for (int i = giltsModel.getRowCount() - 1; i >= 0; i--)
   giltsModel.removeRow(i);
  for (int i = bondsModel.getRowCount() - 1; i >= 0; i--)
   bondsModel.removeRow(i);
  giltsTopUpMaturityYears.setText(DEFAULT_TOP_UP_TERM_YEARS);
  FormComponents.markValid(giltsTopUpMaturityYears);
  bondsTopUpMaturityYears.setText(DEFAULT_TOP_UP_TERM_YEARS);
  FormComponents.markValid(bondsTopUpMaturityYears);
  mainResidenceValue.setText("0");
  FormComponents.markValid(mainResidenceValue);
  mainResidenceGrowthMode.setSelectedIndex(0);
  mainResidenceGrowthRate.setText("0");
  FormComponents.markValid(mainResidenceGrowthRate);
  mainResidencePlanToDownsize.setSelected(false);
  mainResidencePlanToSell.setSelected(false);
  mainResidenceDownsizeYear.setText("2034");
  FormComponents.markValid(mainResidenceDownsizeYear);
  mainResidenceDownsizeValue.setText("0");
  FormComponents.markValid(mainResidenceDownsizeValue);
  mainResidencePurchaseYear.setText("");
  FormComponents.markValid(mainResidencePurchaseYear);
  mainResidenceRegion.setSelectedIndex(0);
  mainResidenceFirstTimeBuyer.setSelected(false);
  mainResidenceShare.setText("100");
  FormComponents.markValid(mainResidenceShare);
  mainResidenceDownsizeRegion.setSelectedIndex(0);
  mainResidenceDownsizeShare.setText("");
  FormComponents.markValid(mainResidenceDownsizeShare);
  for (int i = secondPropertyModel.getRowCount() - 1; i >= 0; i--)
   secondPropertyModel.removeRow(i);
  for (int i = oneOffExpenseModel.getRowCount() - 1; i >= 0; i--)
   oneOffExpenseModel.removeRow(i);
  for (int i = dbPensionModel.getRowCount() - 1; i >= 0; i--)
   dbPensionModel.removeRow(i);
  debtModel.clearRows();
  loanModel.clearRows();
  // Refreshed after every model and field feeding it has been reset.
  mainResidenceModel.refresh();
  // Top-up, sale and skim amounts back to their defaults.
  giaTopUp.setValue("0");
  bondsTopUp.setValue("0");
  giltsTopUp.setValue("0");
  giaSale.setValue("0");
  giltsSkim.setValue("0");
  bondsSkim.setValue("0");
  // Unlike the other top-ups, the ISA amount goes back to "20000" and the savings buffer to
  // "50000".
  isaTopUp.setValue("20000");
  savingsTopUp.setValue("0");
  savingsBufferTarget.setText("50000");
  FormComponents.markValid(savingsBufferTarget);
  privatePensionBasicRateDrawPercent.setText("100");
  FormComponents.markValid(privatePensionBasicRateDrawPercent);
  // The draw panel restores its own defaults.
  giaCgtExemptDraw.reset();
  // Back to defaults: all three order lists in their original order.
  middleDrawOrder.replaceItems(List.of(DrawOrderStep.values()));
  lastResortDrawOrder.replaceItems(List.of(EarlySaleStep.values()));
  topUpOrder.replaceItems(List.of(TopUpTarget.values()));
  // After a reset every partner-sync box is ticked, although they start unticked when the form is
  // built.
  syncWithdrawalStrategyToPartner.setSelected(true);
  syncIncomeDrawOrderToPartner.setSelected(true);
  syncAnnualSalesToPartner.setSelected(true);
  syncTopUpsToPartner.setSelected(true);
  syncHomeToPartner.setSelected(true);
  // Selects the first SpendingPlan.Strategy value.
  withdrawalMode.setSelectedIndex(0);
  // Each spending-strategy panel restores its own defaults.
  guytonKlingerSettings.resetToDefaults();
  vanguardDynamicSpendingSettings.resetDefaults();
  dynamicDiscretionarySpendingSettings.resetStep();
  essentialSpendingFloor.setSelected(true);
  leaveHomeToDescendants.setSelected(true);
  tenancyType.setSelectedIndex(0);
  trustType.setSelectedIndex(0);
  pensionPassesToSpouse.setSelected(true);
  isaPassesToSpouse.setSelected(true);
  otherAssetsPassToSpouse.setSelected(true);
 }

 // ---- preset fill / partner copy ----
 // Whole-form replacement with another form's values. Copies values, never
 // component references, so both forms stay independent.
 void copyFrom(PlanForm s) {
  // Dates, texts, selections and table rows are taken from s one control at a time; s itself is
  // only read.
  firstName.setText(s.firstName.getText());
  FormComponents.markValid(firstName);
  dob.setDate(s.dob.getDate());
  retirementDate.setDate(s.retirementDate.getDate());
  married.setSelected(s.married.isSelected());
  targetIncome.setText(s.targetIncome.getText());
  FormComponents.markValid(targetIncome);
  targetIncomeAfterFirstDeath.setText(s.targetIncomeAfterFirstDeath.getText());
  FormComponents.markValid(targetIncomeAfterFirstDeath);
  targetIncomeAfterFirstDeathPercent.setText(s.targetIncomeAfterFirstDeathPercent.getText());
  FormComponents.markValid(targetIncomeAfterFirstDeathPercent);

  flexibleIncomeAmount.setText(s.flexibleIncomeAmount.getText());
  FormComponents.markValid(flexibleIncomeAmount);
  preRetirementTargetSpend.setText(s.preRetirementTargetSpend.getText());
  FormComponents.markValid(preRetirementTargetSpend);
  retirementYears.setText(s.retirementYears.getText());
  FormComponents.markValid(retirementYears);
  assetsAsOfDate.setDate(s.assetsAsOfDate.getDate());
  // Each table model copies the other form's rows through its own method.
  dcPotModel.copyFrom(s.dcPotModel);
  for (var pair : new JTextField[][] { { pensionEmployeeContribution, s.pensionEmployeeContribution },
    { pensionEmployerFixed, s.pensionEmployerFixed },
    { pensionEmployerMatchRate, s.pensionEmployerMatchRate },
    { pensionEmployerMatchCap, s.pensionEmployerMatchCap },
    { pensionEmployerNiPassThrough, s.pensionEmployerNiPassThrough },
    { pensionContributionsStopYear, s.pensionContributionsStopYear },
    { pensionablePayCustom, s.pensionablePayCustom } }) {
   pair[0].setText(pair[1].getText());
   FormComponents.markValid(pair[0]);
  }
  // Combos whose labels are fixed arrays are matched by index.
  pensionEmployeeContributionBasis.setSelectedIndex(s.pensionEmployeeContributionBasis.getSelectedIndex());
  pensionablePayBasis.setSelectedIndex(s.pensionablePayBasis.getSelectedIndex());
  pensionContributionMethod.setSelectedIndex(s.pensionContributionMethod.getSelectedIndex());
  // Both forms have three prior-year fields, so the indices line up.
  for (int i = 0; i < aaPriorYearInputs.length; i++) {
   aaPriorYearInputs[i].setText(s.aaPriorYearInputs[i].getText());
   FormComponents.markValid(aaPriorYearInputs[i]);
  }
  aaSchemeMember.setSelected(s.aaSchemeMember.isSelected());
  aaMpaaTriggered.setSelected(s.aaMpaaTriggered.isSelected());
  for (JTextField f : new JTextField[] { statePensionDeferralYears, statePensionTripleLockPremium })
   FormComponents.markValid(f);
  statePensionDeferralYears.setText(s.statePensionDeferralYears.getText());
  statePensionTripleLockPremium.setText(s.statePensionTripleLockPremium.getText());
  aaExcessHandling.setSelectedIndex(s.aaExcessHandling.getSelectedIndex());
  aaChargePayment.setSelectedIndex(s.aaChargePayment.getSelectedIndex());

  // Holdings and savings rows are copied before the scalar fields that follow.
  isaModel.copyFrom(s.isaModel);
  giaModel.copyFrom(s.giaModel);
  savingsModel.copyRowsFrom(s.savingsModel);

  salaryGrowthMode.setSelectedIndex(s.salaryGrowthMode.getSelectedIndex());
  salaryGrowthRate.setText(s.salaryGrowthRate.getText());
  FormComponents.markValid(salaryGrowthRate);
  statePension.setText(s.statePension.getText());
  FormComponents.markValid(statePension);
  salary.setText(s.salary.getText());
  FormComponents.markValid(salary);
  roomRentalIncome.setText(s.roomRentalIncome.getText());
  FormComponents.markValid(roomRentalIncome);
  roomRentalReceived.setSelected(s.roomRentalReceived.isSelected());
  roomRentalEndYear.setText(s.roomRentalEndYear.getText());
  FormComponents.markValid(roomRentalEndYear);
  giltsModel.copyRowsFrom(s.giltsModel);
  bondsModel.copyRowsFrom(s.bondsModel);
  giltsTopUpMaturityYears.setText(s.giltsTopUpMaturityYears.getText());
  FormComponents.markValid(giltsTopUpMaturityYears);
  bondsTopUpMaturityYears.setText(s.bondsTopUpMaturityYears.getText());
  FormComponents.markValid(bondsTopUpMaturityYears);

  mainResidenceValue.setText(s.mainResidenceValue.getText());
  FormComponents.markValid(mainResidenceValue);
  mainResidenceGrowthMode.setSelectedIndex(s.mainResidenceGrowthMode.getSelectedIndex());
  mainResidenceGrowthRate.setText(s.mainResidenceGrowthRate.getText());
  FormComponents.markValid(mainResidenceGrowthRate);
  mainResidencePlanToDownsize.setSelected(s.mainResidencePlanToDownsize.isSelected());
  mainResidencePlanToSell.setSelected(s.mainResidencePlanToSell.isSelected());
  mainResidenceDownsizeYear.setText(s.mainResidenceDownsizeYear.getText());
  FormComponents.markValid(mainResidenceDownsizeYear);
  mainResidenceDownsizeValue.setText(s.mainResidenceDownsizeValue.getText());
  FormComponents.markValid(mainResidenceDownsizeValue);
  mainResidencePurchaseYear.setText(s.mainResidencePurchaseYear.getText());
  FormComponents.markValid(mainResidencePurchaseYear);
  mainResidenceRegion.setSelectedIndex(s.mainResidenceRegion.getSelectedIndex());
  mainResidenceFirstTimeBuyer.setSelected(s.mainResidenceFirstTimeBuyer.isSelected());
  mainResidenceShare.setText(s.mainResidenceShare.getText());
  FormComponents.markValid(mainResidenceShare);
  mainResidenceDownsizeRegion.setSelectedIndex(s.mainResidenceDownsizeRegion.getSelectedIndex());
  mainResidenceDownsizeShare.setText(s.mainResidenceDownsizeShare.getText());
  FormComponents.markValid(mainResidenceDownsizeShare);
  // Sync toggles copy too.
  syncHomeToPartner.setSelected(s.syncHomeToPartner.isSelected());
  syncAfterPartnerPassesToPartner.setSelected(s.syncAfterPartnerPassesToPartner.isSelected());
  syncWithdrawalStrategyToPartner.setSelected(s.syncWithdrawalStrategyToPartner.isSelected());
  syncIncomeDrawOrderToPartner.setSelected(s.syncIncomeDrawOrderToPartner.isSelected());
  syncAnnualSalesToPartner.setSelected(s.syncAnnualSalesToPartner.isSelected());
  syncTopUpsToPartner.setSelected(s.syncTopUpsToPartner.isSelected());
  secondPropertyModel.copyRows(s.secondPropertyModel);
  oneOffExpenseModel.copyRowsFrom(s.oneOffExpenseModel);
  dbPensionModel.replaceRows(s.dbPensionModel);
  debtModel.copyFrom(s.debtModel);
  loanModel.copyFrom(s.loanModel);
  // Refreshed once, after the home fields and second-property rows are both in place.
  mainResidenceModel.refresh();

  giaTopUp.copyFrom(s.giaTopUp);
  bondsTopUp.copyFrom(s.bondsTopUp);
  giltsTopUp.copyFrom(s.giltsTopUp);
  giaSale.copyFrom(s.giaSale);
  giltsSkim.copyFrom(s.giltsSkim);
  bondsSkim.copyFrom(s.bondsSkim);
  isaTopUp.copyFrom(s.isaTopUp);
  savingsTopUp.copyFrom(s.savingsTopUp);
  savingsBufferTarget.setText(s.savingsBufferTarget.getText());
  FormComponents.markValid(savingsBufferTarget);
  privatePensionBasicRateDrawPercent.setText(s.privatePensionBasicRateDrawPercent.getText());
  FormComponents.markValid(privatePensionBasicRateDrawPercent);
  giaCgtExemptDraw.copyFrom(s.giaCgtExemptDraw);
  // copyItems gives the source's current order, which replaceItems applies to this form's list.
  middleDrawOrder.replaceItems(s.middleDrawOrder.copyItems());
  lastResortDrawOrder.replaceItems(s.lastResortDrawOrder.copyItems());
  topUpOrder.replaceItems(s.topUpOrder.copyItems());

  // Enum-backed combos are copied by item instead of by index.
  withdrawalMode.setSelectedItem(s.withdrawalMode.getSelectedItem());
  guytonKlingerSettings.copyFrom(s.guytonKlingerSettings);
  vanguardDynamicSpendingSettings.copyFrom(s.vanguardDynamicSpendingSettings);
  dynamicDiscretionarySpendingSettings.copyFrom(s.dynamicDiscretionarySpendingSettings);
  essentialSpendingFloor.setSelected(s.essentialSpendingFloor.isSelected());
  leaveHomeToDescendants.setSelected(s.leaveHomeToDescendants.isSelected());
  tenancyType.setSelectedItem(s.tenancyType.getSelectedItem());
  trustType.setSelectedItem(s.trustType.getSelectedItem());
  pensionPassesToSpouse.setSelected(s.pensionPassesToSpouse.isSelected());
  isaPassesToSpouse.setSelected(s.isaPassesToSpouse.isSelected());
  otherAssetsPassToSpouse.setSelected(s.otherAssetsPassToSpouse.isSelected());
 }

 // ---- save/reopen state capture & restore ----
 // Never captured: targetIncomeAfterFirstDeath is derived from its percentage.
 static final Set<String> UNSAVED_FIELDS = Set.of(
   "targetIncomeAfterFirstDeath");

 /**
  * Every captured field except those in UNSAVED_FIELDS goes into the returned map.
  */
 Map<String, Object> saveState() {
  return FormBinder.collectState(this, UNSAVED_FIELDS);
 }

 // Resets the form, then applies the saved values.
 void restoreState(Map<String, Object> saved, List<String> globalFields) {
  // Resetting first means any field missing from the saved map keeps its default instead of a
  // stale value.
  reset();
  FormBinder.restoreState(this, saved, UNSAVED_FIELDS, globalFields);
  filled = true;
  // Refreshed at the end so the home model reads the restored values.
  mainResidenceModel.refresh();
 }

 /**
  * These names are skipped in the reflective walk. planUntilAge and contributionsStop are added in
  * their own forms when a control is registered for them.
  */
 private static final Set<String> COMPARE_EXCLUDED = Set.of(
   "targetIncomeAfterFirstDeath", "retirementYears", "pensionContributionsStopYear");
 /**
  * Looked up first by getControlFor, and its keys decide whether the two extra entries are
  * produced; nothing in this class fills it.
  */
 final Map<String, JComponent> diffControls = new HashMap<>();

 // For the comparison view: the value of each editable field on THIS form,
 // keyed by field name, with array fields expanded to "name[i]". Text/number/
 // date fields expose their text; checkbox = "true"/"false"; combo = selected
 // item. Fields in COMPARE_EXCLUDED are skipped; planUntilAge and
 // contributionsStop are added when they have a registered control.
 Map<String, String> getDifferingValues() {
  // Keeps insertion order, which follows whatever order getDeclaredFields returns.
  Map<String, String> out = new LinkedHashMap<>();
  // Static fields are walked too; a string constant gives a null from valueText and is skipped.
  for (Field f : PlanForm.class.getDeclaredFields()) {
   if (COMPARE_EXCLUDED.contains(f.getName()))
    continue;
   Object v;
   try {
    // setAccessible lets private fields be read; any field that still cannot be read is skipped.
    f.setAccessible(true);
    v = f.get(this);
   } catch (Exception e) {
    continue;
   }
   // Only value-bearing controls give text; array fields and everything else give null.
   String text = valueText(v);
   if (text != null)
    out.put(f.getName(), text);
   else if (v instanceof JTextField[]) {
    JTextField[] arr = (JTextField[]) v;
    for (int i = 0; i < arr.length; i++)
     out.put(f.getName() + "[" + i + "]", arr[i].getText());
   }
  }
  if (diffControls.containsKey("planUntilAge")) {
   // Last plan year minus birth year.
   Integer last = PlanForms.lastPlanYear(this);
   LocalDate dobDate = PlanForms.dateOf(dob);
   // Example: a last plan year of 2080 with a birth year of 1985 gives "95"; either value missing
   // gives "".
   out.put("planUntilAge", last == null || dobDate == null ? ""
     : String.valueOf(last - dobDate.getYear()));
  }
  if (diffControls.containsKey("contributionsStop")) {
   String stopText = pensionContributionsStopYear.getText().trim();
   // Example: "2035" becomes "last paid in 2035".
   out.put("contributionsStop", stopText.isEmpty()
     ? "at retirement" : "last paid in " + stopText);
  }
  return out;
 }

 // The control a differing field name refers to: a registered control first,
 // else the field found by reflection, including per-index JTextField[] entries.
 JComponent getControlFor(String fieldName) {
  // A registered control takes precedence over a same-named field.
  if (diffControls.containsKey(fieldName))
   return diffControls.get(fieldName);
  try {
   // Example: "aaPriorYearInputs[2]" splits into the base name "aaPriorYearInputs" and index 2.
   int bracket = fieldName.indexOf('[');
   String base = bracket < 0 ? fieldName : fieldName.substring(0, bracket);
   Field f = PlanForm.class.getDeclaredField(base);
   f.setAccessible(true);
   Object value = f.get(this);
   if (bracket >= 0) {
    // The index is read between the bracket and the last character, so a name must end in "]".
    int index = Integer.parseInt(fieldName.substring(bracket + 1, fieldName.length() - 1));
    // An index past the end gives null; a negative or malformed index throws and the catch returns
    // null.
    return value instanceof JTextField[] a && index < a.length ? a[index] : null;
   }
   // Only controls that valueText can read are returned, so containers and panels without a value
   // give null.
   return value instanceof JComponent c && valueText(value) != null ? c : null;
  } catch (Exception e) {
   // An unknown field name or a failed reflective read returns null.
   return null;
  }
 }

 private static String valueText(Object v) {
  if (v instanceof JTextField)
   return ((JTextField) v).getText();
  if (v instanceof JDateChooser) {
   Date d = ((JDateChooser) v).getDate();
   // A blank chooser gives ""; otherwise the date is shown in ISO form such as "2030-04-06", using
   // the system default zone.
   return d == null ? ""
     : d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
  }
  if (v instanceof JCheckBox)
   return String.valueOf(((JCheckBox) v).isSelected());
  if (v instanceof JComboBox) {
   Object sel = ((JComboBox<?>) v).getSelectedItem();
   return sel == null ? "" : sel.toString();
  }
  // Diff panels describe themselves through DiffHighlighter instead of exposing a single control
  // value.
  if (v instanceof DiffHighlighter.DiffPanel)
   return DiffHighlighter.describeComponent((Component) v);
  return null; // containers / non-value members
 }
}
