/*
 * Reads one household member's form, plus the ISA allowance from the shared panel, checking values
 * as it goes, and packs them into a PlanInputs with its ProjectionSettings. Every read is given a
 * label that starts with the slot. Reads run in a fixed order, so the first one that throws ends
 * the build and no later field is examined. Besides the plan itself, it walks all plan forms and
 * builds the loan schedules of every other filled partner, each under that partner's own slot
 * label. It returns both together in a PlanResult.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.CgtExemption;
import com.zalreren.cashure.SpendingPlan.Strategy;
import com.zalreren.cashure.GuardrailRules;
import com.zalreren.cashure.Holding.Portfolio;
import com.zalreren.cashure.PensionInputs;
import com.zalreren.cashure.Percentage;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.Thresholds;
import com.zalreren.cashure.Withdrawal;
import com.zalreren.cashure.plan.PersonLoans;
import com.zalreren.cashure.plan.PlanInputs;
import com.zalreren.cashure.plan.ProjectionSettings;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Assembles the {@link PlanInputs} for a single household slot from its {@link PlanForm} and the
 * shared settings panel, validating the fields as it reads them, and builds the personal loans of
 * every other filled partner.
 */
final class PlanBuilder {

  /** A built plan plus the personal loans of the other filled partners. */
  record PlanResult(PlanInputs plan, List<PersonLoans> loans) {
  }

  /**
   * Validate one PlanForm and build its PlanInputs, or throw with a slot-prefixed message. Also
   * builds the loans of every other filled partner, labelled with that partner's slot.
   */
  static PlanResult buildPlan(PlanForm plan, String slot,
      PlanInputsPanel panel, PlanForm[] planForms, IntFunction<String> slotLabel) throws Exception {
    // Both dates are read before either is validated, so an unreadable retirement date is reported
    // ahead of any range problem with the date of birth.
    LocalDate dob = FormComponents.getSelectedDate(plan.dob, slot
        + " date of birth");
    LocalDate retirement = FormComponents.getSelectedDate(plan.retirementDate, slot
        + " retirement date");
    FormComponents.validateDateAgainstToday(plan.dob, dob, slot);
    // The retirement date is checked against the date of birth just read, so this step depends on
    // the two reads above it.
    FormComponents.validateDateRange(plan.retirementDate, dob, retirement, slot);
    LocalDate assetsAsOf = FormComponents.getSelectedDate(plan.assetsAsOfDate, slot
        + " balances as of date");
    FormComponents.validateDateNotAfterToday(plan.assetsAsOfDate, assetsAsOf, slot);
    double targetSpend = FormComponents.readDouble(plan.targetIncome, slot + " target income");
    double targetSpendAfter = FormComponents.readDouble(plan.targetIncomeAfterFirstDeath, slot + " target income after partner passes");
    double flexibleAmount = FormComponents.readDouble(plan.flexibleIncomeAmount, slot + " flexible income amount");
    // The flexible amount is checked against both target incomes, so both must already be read;
    // reordering these lines would pass unread values.
    FormComponents.validateAmountRange(plan.flexibleIncomeAmount, flexibleAmount, targetSpend, targetSpendAfter, slot);
    double preRetirementTargetSpend = FormComponents.readDouble(plan.preRetirementTargetSpend, slot + " target spend");
    PensionInputs pension = plan.buildPensionInputs(slot);
    Portfolio portfolio = new Portfolio(plan.isaModel.buildPositions(slot), plan.giaModel.buildPositions(slot),
        plan.savingsModel.buildAccount(slot));
    double salaryGrowth = FormComponents.readDoubleValue(plan.salaryGrowthRate, slot + " salary growth rate");
    double statePensionAnnual = FormComponents.readDouble(plan.statePension, slot + " state pension");
    double salary = FormComponents.readDouble(plan.salary, slot + " salary");
    // Income is read only while the checkbox is ticked; otherwise it is 0 and the field's text is
    // never parsed, even if it is invalid. The end year below is read either way.
    double roomRental = plan.roomRentalReceived.isSelected()
        ? FormComponents.readDouble(plan.roomRentalIncome, slot + " room rental income") : 0;
    Integer roomRentalEndYear = FormComponents.readInteger(plan.roomRentalEndYear, slot
        + " room rental end year");
    Withdrawal giaTopUp = plan.giaTopUp.parseAmount(slot + " GIA top-up");
    Withdrawal bondsTopUp = plan.bondsTopUp.parseAmount(slot + " bonds top-up");
    Withdrawal giltsTopUp = plan.giltsTopUp.parseAmount(slot + " gilts top-up");
    Integer giltsTopUpMaturityYears = FormComponents.readInteger(plan.giltsTopUpMaturityYears, slot +
        " Gilts top-up maturity");
    Integer bondsTopUpMaturityYears = FormComponents.readInteger(plan.bondsTopUpMaturityYears, slot +
        " Bonds top-up maturity");
    Withdrawal giaSale = plan.giaSale.parseAmount(slot + " GIA annual sale");
    Withdrawal giltsSkim = plan.giltsSkim.parseAmount(slot + " gilts maturity skim");
    Withdrawal bondsSkim = plan.bondsSkim.parseAmount(slot + " bonds maturity skim");
    // The ISA top-up is capped to the ISA annual allowance set on the shared panel.
    double isaAnnualAllowance = FormComponents.readDouble(panel.taxIsaAnnualAllowance, "ISA annual allowance");
    // The allowance read on the line above is the cap, so an invalid allowance fails before the
    // ISA top-up itself is parsed.
    Withdrawal isaTopUp = plan.isaTopUp.parseAmountCapped(slot
        + " ISA top-up", isaAnnualAllowance);
    Withdrawal savingsTopUp = plan.savingsTopUp.parseAmount(slot + " savings top-up");
    double savingsBufferTarget = FormComponents.readDouble(plan.savingsBufferTarget, slot
        + " savings buffer target");
    List middleDrawOrder = plan.middleDrawOrder.copyItems();
    List lastResortDrawOrder = plan.lastResortDrawOrder.copyItems();
    List taxEfficientTopUpOrder = plan.topUpOrder.copyItems();
    CgtExemption giaCgtExemptDraw = plan.giaCgtExemptDraw.createDraw(slot
        + " GIA CGT-exempt draw");
    double dcBasicRateDrawPercent = FormComponents.readDoubleValue(plan.privatePensionBasicRateDrawPercent,
        slot + " DC pension basic-rate draw");
    // The selected item is cast directly; an empty selection passes through as null rather than
    // failing here.
    Strategy withdrawalMode = (Strategy) plan.withdrawalMode.getSelectedItem();
    GuardrailRules guytonKlingerSettings = plan.guytonKlingerSettings.toRules(slot
        + " Guyton-Klinger settings");
    Thresholds vanguardDynamicSpendingSettings = plan.vanguardDynamicSpendingSettings
        .parseSpendingBand(slot + " Vanguard dynamic spending settings");
    Percentage dynamicDiscretionarySpendingSettings = plan.dynamicDiscretionarySpendingSettings
        .toStep(slot + " dynamic discretionary spending settings");
    double ceasesAtRetirementLength = FormComponents.readCurrency(plan.retirementYears, slot
        + " retirement length");
    // The retirement length is validated against the already-read birth and retirement dates.
    FormComponents.validateAmountInDateRange(plan.retirementYears, dob, retirement, ceasesAtRetirementLength, slot);
    List giltsForSale = plan.giltsModel.buildLots(slot);
    List bondsForSale = plan.bondsModel.buildPlan(slot);
    Property mainResidence = plan.buildMainResidence(slot);
    List secondProperties = plan.secondPropertyModel.toProperties();
    List oneOffExpenses = plan.oneOffExpenseModel.collectEntries(slot);
    List debts = plan.debtModel.buildDebts(slot, plan.secondPropertyNames(), plan.savingsAccountNames());
    // The personal loans of every other filled partner, labelled with that partner's slot.
      List<PersonLoans> partnerLoans = new ArrayList<>();
      // Forms are skipped by identity, not by equality, so only this exact form and unfilled forms
      // are left out. The index i also picks the label, keeping each label tied to that form's
      // position. Example: forms [A, B, C] built for A, with B filled and C not, yield one
      // PersonLoans, labelled slotLabel(1).
      for (int i = 0; i < planForms.length; i++) {
        PlanForm other = planForms[i];
        if (other == plan || !other.filled) {
          continue;
        }
        String otherSlot = slotLabel.apply(i);
        // Errors raised while building another partner's loans carry that partner's slot label,
        // yet they still abort this plan's build.
        partnerLoans.add(new PersonLoans(otherSlot, other.loanModel.buildSchedule(otherSlot,
            PlanInputsPanel.otherPersonNames(other, planForms))));
      }
      // This plan's own loans use the same helper as its partners' loans, with the names of the
      // other people passed in.
      List loans = plan.loanModel.buildSchedule(slot, PlanInputsPanel.otherPersonNames(plan, planForms));
      // The arguments are positional and must match the ProjectionSettings constructor's order
      // exactly. Several are adjacent values of the same type, such as the two maturity years and
      // the top-up withdrawals, so a swap would still compile.
      ProjectionSettings projectionSettings = new ProjectionSettings(
          giaTopUp, bondsTopUp, giltsTopUp, giltsTopUpMaturityYears, bondsTopUpMaturityYears,
          giaSale, giltsSkim, bondsSkim, isaTopUp, savingsTopUp, savingsBufferTarget,
          middleDrawOrder, lastResortDrawOrder, taxEfficientTopUpOrder, giaCgtExemptDraw,
          dcBasicRateDrawPercent, withdrawalMode, guytonKlingerSettings,
          vanguardDynamicSpendingSettings, dynamicDiscretionarySpendingSettings);
      // The first name is trimmed here. The salary growth mode is read here rather than earlier,
      // so it is outside the ordered validation above.
      PlanInputs inputs = new PlanInputs(plan.firstName.getText().trim(), dob, retirement, assetsAsOf,
          ceasesAtRetirementLength, targetSpend, targetSpendAfter, flexibleAmount,
          preRetirementTargetSpend, plan.essentialSpendingFloor.isSelected(), salary, statePensionAnnual,
          salaryGrowth, GrowthModeBoxes.readGrowthMode(plan.salaryGrowthMode), roomRental,
          roomRentalEndYear, pension, portfolio, giltsForSale, bondsForSale, mainResidence, secondProperties,
          oneOffExpenses, debts, loans, projectionSettings);
      // The partner loans travel beside the plan rather than inside it.
      return new PlanResult(inputs, partnerLoans);
  }
}
