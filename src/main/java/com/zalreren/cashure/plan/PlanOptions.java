package com.zalreren.cashure.plan;

import com.zalreren.cashure.Property;

/**
 * The fixed choice lists of the people panel -- the labels for the pension option
 * combos, and the property growth-mode selector, with the label-to-mode mapping.
 */
public final class PlanOptions {

	/** Contribution-size input units. */
	public static final String[] contributionUnitLabels = { "% of pay", "£ per month" };

	/** The pensionable-pay basis labels. */
	public static final String[] pensionablePayLabels = {
			"Full salary", "Qualifying earnings", "Custom amount" };

	/** How the pension scheme collects contributions. */
	public static final String[] contributionMethodLabels = {
			"Net pay", "Relief at source", "Salary sacrifice" };

	/** What to do if contributions exceed the Annual Allowance. */
	public static final String[] aaExcessLabels = { "Pay the charge", "Cut my contributions to fit" };
	/** Who pays an AA charge. */
	public static final String[] aaChargeLabels = { "From my savings", "Scheme Pays (from the pension)" };

	/** The property growth-mode combo labels. */
	public static final String[] growthModeLabels = { "Fixed rate", "Inflation-linked", "Inflation + offset" };

	/** The {@link Property.GrowthMode} for a property growth-mode combo selection index. */
	public static Property.GrowthMode growthModeForIndex(int selectedIndex) {
		// This order must match growthModeLabels, because the combo index picks the mode.
		Property.GrowthMode[] modes = {
				Property.GrowthMode.FIXED_RATE, Property.GrowthMode.INFLATION_LINKED,
				Property.GrowthMode.ABOVE_INFLATION };
		// A negative index, such as no selection, maps to FIXED_RATE. An index of 3 or more throws
		// ArrayIndexOutOfBoundsException.
		return modes[Math.max(0, selectedIndex)];
	}
}
