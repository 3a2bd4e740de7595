package com.zalreren.cashure.plan;

import com.zalreren.cashure.Holding;
import com.zalreren.cashure.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the savings panel table into a {@code List<Holding.Cash>} -- one
 * {@link Holding.Cash} per account. Column order:
 * [name, balance, growth mode, interest rate %].
 */
public interface SavingsAccountParser {

	/** The growth-mode labels, in the order of their {@link Property.GrowthMode} constants. */
	String[] growthModeLabels = { "Fixed rate", "Inflation-linked", "Inflation + offset" };

	/**
	 * Map a growth-mode label (as stored in the table) to the matching {@link Property.GrowthMode}.
	 * Defaults to {@link Property.GrowthMode#FIXED_RATE} on an unrecognised label.
	 */
	static Property.GrowthMode parseGrowthMode(Object modeCell) {
		// This order must match growthModeLabels, because the label index picks the mode.
		Property.GrowthMode[] modes = { Property.GrowthMode.FIXED_RATE, Property.GrowthMode.INFLATION_LINKED,
				Property.GrowthMode.ABOVE_INFLATION };
		// A null cell becomes "null", which matches no label and so gives FIXED_RATE.
		String label = String.valueOf(modeCell);
		for (int i = 0; i < growthModeLabels.length; i++) {
			// Labels are compared exactly, case and spacing included.
			if (growthModeLabels[i].equals(label)) return modes[i];
		}
		return Property.GrowthMode.FIXED_RATE;
	}

	static List<Holding.Cash> parseSavingsAccounts(java.util.List<Object[]> rows, String label)
			throws PlanValidationException {
		List<Holding.Cash> accounts = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			// Each row needs at least four cells, because index 3 is read.
			Object[] row = rows.get(i);
			String where = label + " savings account " + (i + 1);
			String name = row[0] == null ? "" : row[0].toString().trim();
			// Placeholder names count from 1 and are not de-duplicated.
			if (name.isEmpty()) name = "Savings " + (i + 1);
			double balance = InputParser.optionalDouble(row[1], where + " balance");
			double interestPct = InputParser
					.optionalPercent(row[3], where + " interest rate");
			if (balance < 0) throw new PlanValidationException(where + " balance: can't be negative");
			// Both bounds are inclusive, and the check is on the percentage before conversion. 4.5
			// is stored as 0.045.
			if (interestPct < -5 || interestPct > 15) {
				throw new PlanValidationException(where + " interest rate: must be between -5% and 15%");
			}
			Property.GrowthMode mode = parseGrowthMode(row[2]);
			accounts.add(new Holding.Cash(name, balance, mode, interestPct / 100));
		}
		return accounts;
	}
}
