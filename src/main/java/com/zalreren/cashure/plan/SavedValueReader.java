package com.zalreren.cashure.plan;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads individual values out of a saved-plan file -- converting the tagged
 * enum/date objects in the parsed tree, renaming type names from the old package
 * prefix, and reading the plan's table collections leniently (a cell from a file
 * with fewer columns falls back to a default).
 */
public final class SavedValueReader {

	/** Map an enum's saved class name from the old package prefix to the current one. */
	static String mapLegacyClassName(String className) {
		// Only names starting with this exact prefix are rewritten; all other names are returned
		// unchanged.
		String oldPrefix = "com.zalreren.retirementplanner.";
		return className.startsWith(oldPrefix)
				? "com.zalreren.cashure." + className.substring(oldPrefix.length())
				: className;
	}

	/**
	 * Convert one saved table cell back to its live value. Enums and dates are
	 * saved as tagged objects; this undoes that, leniently: anything that no
	 * longer resolves -- a removed type, a renamed enum value, an unreadable
	 * date -- becomes {@code null} with a note appended to {@code warnings}.
	 */
	public static Object convertCell(Object cell, String where, List<String> warnings) {
		if (cell instanceof Map<?, ?> tagged) {
			if (tagged.containsKey("enum")) {
				try {
					// An unknown class throws ClassNotFoundException, which is caught as a
					// ReflectiveOperationException. A class that isn't an enum falls through to
					// the warning.
					Class<?> enumClass = Class.forName(mapLegacyClassName(String.valueOf(tagged.get("enum"))));
					if (enumClass.isEnum()) {
						// The constant name must match exactly, case included. An unknown name
						// throws IllegalArgumentException, which is caught.
						return Enum.valueOf((Class<Enum>) enumClass, String.valueOf(tagged.get("name")));
					}
				} catch (ReflectiveOperationException | IllegalArgumentException ignored) {
					// not a constant of this version; note it below
				}
				warnings.add(where + ": '" + tagged.get("name") + "' no longer exists, so it was left blank");
				return null;
			}
			if (tagged.containsKey("date")) {
				try {
					// LocalDate.parse needs the ISO yyyy-MM-dd form.
					return LocalDate.parse(String.valueOf(tagged.get("date")));
				} catch (Exception e) {
					warnings.add(where + ": a date wasn't readable, so it was left blank");
					return null;
				}
			}
			warnings.add(where + ": a table cell wasn't understood, so it was left blank");
			return null;
		}
		// Lists and nested values are returned without conversion.
		return cell; // other values pass straight through
	}

	/**
	 * Read a saved table (a list of row lists) into raw cell arrays of at least
	 * {@code expectedColumns} columns. {@code defaults}, when non-null, is applied
	 * to any column the file lacks; a null {@code defaults} leaves missing columns
	 * null and adds a warning.
	 */
	public static List<Object[]> readTable(List<?> rawTable, int expectedColumns, Object[] defaults,
			String where, List<String> warnings) {
		List<Object[]> rows = new ArrayList<>();
		boolean padded = false;
		for (int r = 0; r < rawTable.size(); r++) {
			// Row numbers in messages count from 1 in the file. A skipped row is not added, so
			// later rows shift down in the result.
			if (!(rawTable.get(r) instanceof List<?> savedRow)) {
				warnings.add(where + ": row " + (r + 1) + " wasn't readable, so it was skipped");
				continue;
			}
			// The array is never shorter than the saved row, so extra saved columns are kept
			// rather than cut off.
			Object[] cells = new Object[Math.max(expectedColumns, savedRow.size())];
			for (int c = 0; c < cells.length; c++) {
				if (c < savedRow.size()) {
					cells[c] = convertCell(savedRow.get(c), where + " row " + (r + 1), warnings);
				} else {
					padded = true;
					// A column beyond the end of defaults is left null without its own warning.
					cells[c] = defaults != null && c < defaults.length ? defaults[c] : null;
				}
			}
			rows.add(cells);
		}
		// The warning is added at most once per table, not once per padded row.
		if (padded && defaults == null) {
			warnings.add(where + ": the file has fewer columns than this version, so some cells were left blank");
		}
		return rows;
	}
}
