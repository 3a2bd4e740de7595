package com.zalreren.cashure.ui;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Locale;

import javax.swing.JTextField;

/**
 * Small shared helpers for a {@link PlanForm}: copying ownership flags between two forms, totalling
 * its assets, {@link #parseAmount}, the blank/garbage-tolerant money reader, and the
 * personal-details summary.
 */
final class SlotLabels {

  /**
   * Copies the per-person ownership flags (leave-home choice, tenancy type, trust type and the
   * pass-to-spouse settings) from one form to the other.
   */
  static void copyOwnershipFlags(PlanForm from, PlanForm to) {
    // Only these six flags are copied; nothing else on the form changes.
    to.leaveHomeToDescendants.setSelected(from.leaveHomeToDescendants.isSelected());
    to.tenancyType.setSelectedItem(from.tenancyType.getSelectedItem());
    to.trustType.setSelectedItem(from.trustType.getSelectedItem());
    to.pensionPassesToSpouse.setSelected(from.pensionPassesToSpouse.isSelected());
    to.isaPassesToSpouse.setSelected(from.isaPassesToSpouse.isSelected());
    to.otherAssetsPassToSpouse.setSelected(from.otherAssetsPassToSpouse.isSelected());
  }

  /**
   * Returns the total assets of the form: the pension, ISA, GIA and savings pots, the main residence's
   * owned value, the gilts and bonds, and the second properties.
   */
  static double totalAssets(PlanForm panel) {
    // The main residence counts only its owned value, not its full value.
    return panel.dcPotModel.totalValue()
        + panel.isaModel.totalValue() + panel.giaModel.totalValue() + panel.savingsModel.totalBalance()
        + panel.getMainResidenceOwnedValue() + panel.giltsModel.totalFaceValue()
        + panel.bondsModel.totalFaceValue() + panel.secondPropertyModel.totalValue();
  }

  /** Parses a plan amount field, treating blank or garbage as zero for display purposes. */
  static double parseAmount(JTextField field) {
    try {
      // The empty label matters only for the message, which is discarded, because any exception
      // reads as 0.
      return FormComponents.readDouble(field, "");
    } catch (Exception ignored) {
      return 0;
    }
  }

  /** "19000" -> "19,000"; text that is not a whole number is returned unchanged. */
  private static String formatWithCommas(String text) {
    try {
      // Commas are stripped before parsing, so text that is already formatted reformats the same.
      // For example, "-19000" becomes "-19,000", while "1.5" fails the parse and is returned
      // unchanged.
      return NumberFormat.getIntegerInstance(
          Locale.UK).format(Long.parseLong(text.replace(",", "")));
    } catch (NumberFormatException ignored) {
      return text;
    }
  }

  /**
   * Builds a compact read-only HTML summary of a PlanForm's personal details and retirement
   * spending.
   */
  static String buildSummaryHtml(PlanForm panel) {
    java.lang.StringBuilder sb = new java.lang.StringBuilder("<html><b>Personal details</b><br/>");
    String name = panel.firstName.getText().trim();
    sb.append("Name: ").append(name.isEmpty() ? "<i>(not set)</i>" : name).append("<br/>");
    LocalDate dob = PlanForms.dateOf(panel.dob);
    sb.append("Date of birth: ").append(dob == null ? "<i>(not set)</i>" : FormComponents.formatDate(dob)).append("<br/>");
    LocalDate ret = PlanForms.dateOf(panel.retirementDate);
    sb.append("Retirement date: ").append(ret == null ? "<i>(not set)</i>" : FormComponents.formatDate(ret)).append("<br/>");
    Integer horizon = PlanForms.lastPlanYear(panel);
    sb.append("Plan until age: ").append(
        horizon != null && dob != null ? (horizon - dob.getYear()) + " (" + horizon + ")"
            : "<i>(not set)</i>").append("<br/>");
    sb.append("Married or in a civil partnership: ").append(panel.married.isSelected() ? "Yes" : "No").append("<br/>");
    sb.append("Spending in retirement: \u00a3").append(panel.targetIncome.getText().trim()).append("/yr<br/>");
    // The percentage is shown as typed; only the household amount is comma-formatted.
    sb.append("After your partner passes: ").append(panel.targetIncomeAfterFirstDeathPercent.getText().trim()).append("% (household: \u00a3").append(formatWithCommas(panel.targetIncomeAfterFirstDeath.getText().trim())).append("/yr)<br/>");
    sb.append("Flexible spending: \u00a3").append(panel.flexibleIncomeAmount.getText().trim()).append("/yr");
    sb.append("</html>");
    return sb.toString();
  }

}
