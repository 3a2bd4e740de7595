package com.zalreren.cashure.plan;

import java.text.NumberFormat;
import java.util.Locale;

/** Pure input-string parsing and formatting. */
public final class InputParser {

    /** The raw money input with the pound sign, commas and percent signs stripped off. */
    public static String stripMoneyFormatting(String raw) {
        // This removes every pound sign, comma and percent sign, so "£1,250.50" becomes "1250.50".
        // A null input gives "".
        return raw == null ? "" : raw.replace("£", "").replace(",", "").replace("%", "").trim();
    }

    /** A clean {@code Double}, or {@code null} when the stripped input is not a number. */
    public static Double parseDoubleOrNull(String clean) {
        try {
            // The input must not be null. Double.parseDouble also accepts forms such as "1e3" and
            // "NaN".
            return Double.parseDouble(clean);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A whole number with UK digit grouping. */
    public static String formatWholeNumber(double value) {
        // The value is rounded half up before grouping, so 1234567.5 formats as "1,234,568".
        return NumberFormat.getIntegerInstance(Locale.UK).format(Math.round(value));
    }

    /** A row cell as a number - blank for blank, a bad number flagged. */
    public static double optionalDouble(Object cell, String label) throws PlanValidationException {
        // Blank reads as 0, so a missing value can't be told apart from a typed 0.
        if (cell == null || cell.toString().trim().isEmpty()) {
            return 0;
        }
        try {
            // Commas are stripped but pound signs are not, so "£5" is flagged.
            return Double.parseDouble(cell.toString().trim().replace(",", ""));
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be a number");
        }
    }

    /**
     * A percent cell as a percent number, so "4.6%" reads 4.6; a bare "4.6" reads 4.6 too.
     */
    public static double optionalPercent(Object cell, String label) throws PlanValidationException {
        if (cell == null || cell.toString().trim().isEmpty()) {
            return 0;
        }
        try {
            // Only the percent sign is stripped; "1,000%" is flagged.
            return Double.parseDouble(cell.toString().trim().replace("%", ""));
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be a number");
        }
    }

    /** A row cell as a whole number - blank or "0" read as 0, a bad number flagged. */
    public static int optionalInt(Object cell, String label) throws PlanValidationException {
        if (cell == null || cell.toString().trim().isEmpty() || cell.toString().trim().equals("0")) {
            return 0;
        }
        try {
            // Text with a decimal point, such as "2030.5", is flagged rather than rounded.
            return Integer.parseInt(cell.toString().trim());
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be a whole number");
        }
    }

    /** A row cell as a required number, a bad number flagged. */
    public static double requireDouble(Object cell, String label) throws PlanValidationException {
        try {
            // The cell must not be null. Blank and comma-grouped text are both flagged as not a
            // number.
            return Double.parseDouble(cell.toString().trim());
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be a number");
        }
    }

    /** A row cell as a required whole number - see {@link #requireDouble}. */
    public static int requireInt(Object cell, String label) throws PlanValidationException {
        try {
            return Integer.parseInt(cell.toString().trim());
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be a whole number");
        }
    }

    /** A raw string as a non-negative number, flagged with its field label on the spot. */
    public static double parseNonNegativeDouble(String raw, String label) throws PlanValidationException {
        try {
            // A negative value is rethrown as a parse failure, so both cases share one message.
            // Commas and pound signs are stripped, so "£1,000" reads 1000.
            final double v = Double.parseDouble(raw.trim().replace(",", "").replace("£", ""));
            if (v < 0) {
                throw new NumberFormatException();
            }
            return v;
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be a non-negative number");
        }
    }

    /**
     * A raw string as an optional non-negative number: blank reads as "not set", anything else
     * is read as {@link #parseNonNegativeDouble} does.
     */
    public static Double parseOptionalNonNegative(String raw, String label) throws PlanValidationException {
        // The input must not be null. A blank input gives null, kept apart from a typed 0.
        if (raw.trim().isEmpty()) {
            return null;
        }
        try {
            return parseNonNegativeDouble(raw, label);
        } catch (final PlanValidationException e) {
            // The error is rethrown so that its message also allows a blank.
            throw new PlanValidationException(label + ": must be blank, or a non-negative number");
        }
    }

    /** A raw string as a positive whole number, flagged with its field label on the spot. */
    public static int parsePositiveInt(String raw, String label) throws PlanValidationException {
        try {
            // Commas are stripped, so "1,000" reads 1000. Zero and negatives are flagged.
            final int v = Integer.parseInt(raw.trim().replace(",", ""));
            if (v <= 0) {
                throw new NumberFormatException();
            }
            return v;
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be a positive whole number");
        }
    }

    /**
     * A raw string as an optional positive whole number: blank reads as "not set", anything else
     * is read as {@link #parsePositiveInt} does.
     */
    public static Integer parseOptionalPositiveInt(String raw, String label) throws PlanValidationException {
        final String t = raw.trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            final int v = Integer.parseInt(t.replace(",", ""));
            if (v <= 0) {
                throw new NumberFormatException();
            }
            return v;
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be blank, or a positive whole number");
        }
    }

    /** A raw string as a number zero or greater, flagged with its field label on the spot. */
    public static double parseZeroOrMoreDouble(String raw, String label) throws PlanValidationException {
        try {
            // Unlike parseNonNegativeDouble, a pound sign here is flagged.
            final double v = Double.parseDouble(raw.trim().replace(",", ""));
            if (v < 0) {
                throw new NumberFormatException();
            }
            return v;
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be a number, zero or greater");
        }
    }

    /** A raw string as any decimal number, flagged with its field label on the spot. */
    public static double parseDecimal(String raw, String label) throws PlanValidationException {
        try {
            // Nothing is stripped, so "1,000" and "£5" are flagged.
            return Double.parseDouble(raw.trim());
        } catch (final NumberFormatException e) {
            throw new PlanValidationException(label + ": must be a number (e.g. 6.27)");
        }
    }
}
