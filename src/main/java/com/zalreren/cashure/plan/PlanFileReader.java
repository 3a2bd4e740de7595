package com.zalreren.cashure.plan;

import com.zalreren.cashure.Json;

import java.util.List;
import java.util.Map;

/**
 * Reads and checks a saved-plan JSON file before anything else touches it. Expects
 * {@code formatVersion} and {@code scenarioA} at the top level, and migrates the stored
 * values of files saved by older format versions.
 */
public final class PlanFileReader {

	/**
	 * Raised when the supplied string isn't a plan file this version of the planner can open --
	 * the text isn't JSON, it isn't a plan file at all, it has no version number, it was saved by
	 * a newer version, or it's missing the people so there's nothing to restore. The message
	 * explains what's wrong.
	 */
	public static final class PlanFileException extends Exception {
		public PlanFileException(String message) { super(message); }
	}

	/**
	 * Parse a saved plan and confirm it's one this version of the planner can restore. Returns the
	 * JSON object on success, or throws a {@link PlanFileException} explaining the problem.
	 */
	public static Map<String, Object> readPlanFile(String json) throws PlanFileException {
		Object root;
		try {
			// Any parse failure is reported with the parser's own message.
			root = Json.parse(json);
		} catch (Json.JsonException e) {
			throw new PlanFileException(
					"This isn't a readable plan file: " + e.getMessage());
		}
		// The root must be a JSON object whose "file" field is exactly this marker string.
		if (!(root instanceof Map<?, ?> planObject)
				|| !"Retirement Planner plan".equals(planObject.get("file"))) {
			throw new PlanFileException("This isn't a Cashure plan file.");
		}
		// The version must be a JSON number; a quoted "4" is rejected. Fractions are truncated by
		// intValue, so 2.5 reads as 2.
		if (!(planObject.get("formatVersion") instanceof Number savedVersion)) {
			throw new PlanFileException("This plan file has no version number, so it can't be read.");
		}
		// There is no lower bound: versions 0 and below pass and run both migrations.
		if (savedVersion.intValue() > 4) {
			throw new PlanFileException("This plan was saved by a newer version of the planner (file version "
					+ savedVersion.intValue() + ", this one reads up to 4). "
					+ "Update the planner to open it.");
		}
		// The people are held under scenarioA.
		if (!(planObject.get("scenarioA") instanceof Map)) {
			throw new PlanFileException("This plan file has no people in it, so it can't be opened.");
		}
		// Files before version 2 store the main residence figures as the owner's share.
		if (savedVersion.intValue() < 2) {
			normaliseResidenceValues(planObject);
		}
		// Files before version 3 store each second property's money figures divided by the
		// ownership share; scale them back up to whole-property values.
		if (savedVersion.intValue() < 3) {
			normalisePropertyShares(planObject);
		}
		// The migrations above have already changed the parsed maps in place.
		return (Map<String, Object>) planObject;
	}

	/**
	 * v3 migration: for each saved second-property row with more than nine columns whose
	 * eleventh column isn't {@code true}, scale the money columns 1 and 2 by 100/share when the
	 * share in column 9 is partial.
	 */
	private static void normalisePropertyShares(Map<?, ?> planObject) {
		// scenarioB is optional. A missing scenario, people list or row that isn't the expected
		// shape is skipped without error.
		for (String scenarioKey : List.of("scenarioA", "scenarioB")) {
			if (!(planObject.get(scenarioKey) instanceof Map<?, ?> one)) continue;
			if (!(one.get("people") instanceof List<?> people)) continue;
			for (Object personObj : people) {
				if (!(personObj instanceof Map<?, ?> person)) continue;
				if (!(person.get("secondPropertyModel") instanceof List<?> rows)) continue;
				for (Object rowObj : rows) {
					if (!(rowObj instanceof List<?> rowList)) continue;
					List<Object> r = (List<Object>) rowList;
					// rows without the share column, or already marked as whole values, are left alone
					if (r.size() <= 9 || r.size() > 10 && Boolean.TRUE.equals(r.get(10))) continue;
					// A share saved as text is parsed; unreadable text falls back to 100, which
					// means no scaling.
					double pct = r.get(9) instanceof Number n ? n.doubleValue()
							: parseNumber(r.get(9), 100);
					if (!(pct > 0 && pct < 100)) continue; // owned whole -- whole values are unchanged
					for (int col : new int[] { 1, 2 }) {
						// For example, a stored 120 at a 40% share becomes 300. Cells saved as
						// text are left alone.
						if (r.get(col) instanceof Number n) r.set(col, n.doubleValue() * 100.0 / pct);
					}
				}
			}
		}
	}

	/** v2 migration: re-scale a saved residence's value figures to the whole home by the stored
	 *  ownership share; a home synced to the partner is treated as held half each. */
	private static void normaliseResidenceValues(Map<?, ?> planObject) {
		for (String scenarioKey : List.of("scenarioA", "scenarioB")) {
			if (!(planObject.get(scenarioKey) instanceof Map<?, ?> one)) continue;
			if (!(one.get("people") instanceof List<?> people)) continue;
			Map<String, Object> pa = people.size() > 0 && people.get(0) instanceof Map<?, ?> p0
					? (Map<String, Object>) p0 : null;
			Map<String, Object> pb = people.size() > 1 && people.get(1) instanceof Map<?, ?> p1
					? (Map<String, Object>) p1 : null;
			// The home counts as co-owned only when the second person has syncHomeToPartner set to
			// true.
			boolean coOwned = pb != null && Boolean.TRUE.equals(pb.get("syncHomeToPartner"));
			for (int k = 0; k < 2; k++) {
				Map<String, Object> person = k == 0 ? pa : pb;
				// When co-owned, the second person is skipped, because only the first person's
				// figures are rescaled.
				if (person == null || (k == 1 && coOwned)) continue;
				// the whole value is the stored figure divided by the stored share
				// (no share field reads as 100, so the figure is unchanged)
				double share = parseNumber(person.get("mainResidenceShare"), 100);
				double scale;
				// A co-owned home stored at a full share is treated as half each. Its figures are
				// doubled and the share rewritten to "50".
				if (k == 0 && coOwned && share >= 99.99) {
					scale = 2;
					person.put("mainResidenceShare", "50");
				} else {
					// For example, a 25% share gives scale 4. A share of 0, 100 or more, or
					// unreadable text leaves the figures unchanged.
					scale = share > 0 && share < 100 ? 100.0 / share : 1;
				}
				// A downsize share of 0 or none means the downsize figure uses the residence
				// scale.
				double downsizeShare = parseNumber(person.get("mainResidenceDownsizeShare"), 0);
				scaleStoredValue(person, "mainResidenceValue", scale);
				// the downsize figure is re-scaled by its own share when a partial one is stored
				scaleStoredValue(person, "mainResidenceDownsizeValue",
						downsizeShare > 0 && downsizeShare < 100 ? 100.0 / downsizeShare : scale);
			}
		}
	}

	/**
	 * Null and unparseable values both give the fallback; money formatting is stripped before
	 * parsing.
	 */
	private static double parseNumber(Object value, double fallback) {
		Double parsed = value == null
				? null : InputParser.parseDoubleOrNull(InputParser.stripMoneyFormatting(String.valueOf(value)));
		return parsed == null ? fallback : parsed;
	}

	private static void scaleStoredValue(Map<String, Object> person, String key, double scale) {
		// A scale of 1 leaves the stored text exactly as it was. Otherwise the figure is rewritten
		// via formatWholeNumber.
		if (scale == 1 || person.get(key) == null) return;
		Double v = InputParser.parseDoubleOrNull(InputParser.stripMoneyFormatting(String.valueOf(person.get(key))));
		if (v != null) person.put(key, InputParser.formatWholeNumber(v * scale));
	}
}
