/*
 * Reads the property table into Property objects. Names are settled first for all rows, then each
 * row's cells are read through InputParser and checked, and the money figures are scaled to the
 * owned share. Growth-mode and region cells that match nothing fall back to fixed defaults rather
 * than failing.
 */
package com.zalreren.cashure.plan;

import com.zalreren.cashure.Property;
import com.zalreren.cashure.StampDuty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Parses the "Other properties" table into a {@code List<Property>}.
 *
 * <p>Column order: [name, value, rental income, sale year, flag, growth mode,
 * growth rate %, year purchased, region, share owned %].
 *
 * <p>Names are de-duplicated ignoring case: a second copy of "Flat 1" becomes
 * "Flat 1 (2)".
 */
public interface PropertyParser {

	/**
	 * Keeps suffixing the original proposal, not the last candidate: with "flat 1" and "Flat 1
	 * (2)" taken, "Flat 1" becomes "Flat 1 (3)".
	 */
	static String uniqueName(String proposed, Collection<String> taken) {
		String name = proposed;
		int copy = 2;
		while (true) {
			// Copied into a final local so the lambda can capture it.
			final String candidate = name;
			if (taken.stream().noneMatch(n -> n.equalsIgnoreCase(candidate))) {
				return name;
			}
			name = proposed + " (" + copy + ")";
			copy++;
		}
	}

	static List<String> readPropertyNames(List<Object[]> rows) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			String proposed = String.valueOf(rows.get(i)[0]).trim();
			// String.valueOf turns a null cell into "null", so it gets the row-numbered
			// placeholder too.
			if (proposed.isEmpty() || proposed.equals("null")) proposed = "Property " + (i + 1);
			// Each name is checked only against earlier rows, so the first copy keeps its name.
			names.add(uniqueName(proposed, names));
		}
		return names;
	}

	static Property.GrowthMode parseGrowthMode(Object modeCell) {
		if (modeCell != null) {
			for (Property.GrowthMode mode : Property.GrowthMode.values()) {
				// Needs an exact toString match; anything else, null included, becomes
				// INFLATION_LINKED.
				if (mode.toString().equals(modeCell.toString())) return mode;
			}
		}
		return Property.GrowthMode.INFLATION_LINKED;
	}

	static StampDuty.Region parseRegion(Object regionCell) {
		if (regionCell != null) {
			for (StampDuty.Region region : StampDuty.Region.values()) {
				// Either the region's label or its constant name is accepted.
				if (region.label.equals(regionCell.toString())
						|| region.name().equals(regionCell.toString())) {
					return region;
				}
			}
		}
		return StampDuty.Region.ENGLAND_NI;
	}

	/** Parse one row per property. A name left blank falls back to an indexed "Property N" placeholder; names are de-duplicated via {@link #readPropertyNames}. */
	static List<Property> readProperties(List<Object[]> values) throws PlanValidationException {
		List<Property> propertyList = new ArrayList<>();
		List<String> names = readPropertyNames(values);
		for (int i = 0; i < values.size(); i++) {
			Object[] row = values.get(i);
			String address = names.get(i);
			double value = InputParser.optionalDouble(row[1], "Property value row " + (i + 1));
			double rental = InputParser.optionalDouble(row[2], "Rental income row " + (i + 1));
			int year = InputParser.optionalInt(row[3], "Sale year row " + (i + 1));
			// Only an actual Boolean true sets the flag; text such as "true" does not.
			boolean onDeath = row[4] instanceof Boolean b && b;
			Property.GrowthMode mode = parseGrowthMode(row[5]);
			double rate = InputParser.optionalPercent(row[6], "Growth rate row " + (i + 1)) / 100;
			int purchased = InputParser.optionalInt(row[7], "Purchase year row " + (i + 1));
			StampDuty.Region region = parseRegion(row[8]);
			double share = InputParser.optionalPercent(row[9], "Ownership share row " + (i + 1)) / 100;
			// The negated form also rejects NaN; "50" becomes 0.5 and passes.
			if (!(share > 0 && share <= 1)) {
				throw new PlanValidationException(
						"Ownership share row " + (i + 1) + ": must be over 0% and at most 100%");
			}
			// Only enforced when both years are positive.
			if (purchased > 0 && year > 0 && year <= purchased) {
				throw new PlanValidationException(
						"Sale year row " + (i + 1) + ": must be after the year it is bought");
			}
			// A 400000 property at 50% is stored as 200000, and rental is scaled the same way.
			double gross = value * share;
			propertyList.add(new Property(address, gross, rental * share, 0, year, onDeath,
					mode, rate, new Property.DutyProfile(purchased, region, false, share)));
		}
		return propertyList;
	}
}
