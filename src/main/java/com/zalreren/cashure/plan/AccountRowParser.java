package com.zalreren.cashure.plan;

import com.zalreren.cashure.Holding;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an account table's row snapshot into {@link Holding}s.
 */
public interface AccountRowParser {

    /**
     * Reads {@code accountRows} - this person's rows of one account table, in sheet order - into
     * their accounts.
     *
     * <p>Blank values read as 0; blank names are filled with the table's label and the row number.
     * The cost basis (column G) and deferred-until year (column H) are read only where the caller
     * passes {@code allowsDeferral}; otherwise both are absent.
     */
    static List<Holding> parseAccounts(
            List<Object[]> accountRows,
            String personLabel,
            String assetLabel,
            boolean allowsDeferral) throws PlanValidationException {
        final List<Holding> accounts = new ArrayList<>();
        for (int i = 0; i < accountRows.size(); i++) {
            final Object[] r = accountRows.get(i);
            final String where = personLabel + " " + assetLabel + " account " + (i + 1);
            final String l = r[0] == null ? "" : r[0].toString().trim();
            final String name = l.isEmpty() ? assetLabel + " " + (i + 1) : l;
            // Every cell is parsed before any range check, so a cell that isn't a number is
            // reported first.
            final double value = InputParser.optionalDouble(r[1], where + " value");
            // Percent cells: "4.6%" and a bare "4.6" both read 4.6.
            final double equities = InputParser.optionalPercent(r[2], where + " equities");
            final double bondRate = InputParser.optionalPercent(r[3], where + " bond rate");
            final double charges = InputParser.optionalPercent(r[4], where + " charges");
            // Fixed fee; blank reads as no fee.
            final double monthlyFee = InputParser.optionalDouble(r[5], where + " fixed fee");
            if (value < 0) {
                throw new PlanValidationException(where + " value: can't be negative");
            }
            if (equities < 0 || equities > 100) {
                throw new PlanValidationException(where + " equities: must be between 0 and 100%");
            }
            if (bondRate < -10 || bondRate > 15) {
                throw new PlanValidationException(where + " bond rate: must be between -10% and 15%");
            }
            if (charges < 0 || charges > 5) {
                throw new PlanValidationException(where + " charges: must be between 0% and 5% a year");
            }
            if (monthlyFee < 0) {
                throw new PlanValidationException(where + " fixed fee: can't be negative");
            }
            // Cost basis (optional): blank reads as no basis; read only where deferral is allowed.
            Double costBasis = null;
            // A blank cost basis stays null rather than the 0 that optionalDouble would return, so
            // no basis can be told apart from a zero basis.
            if (allowsDeferral && r[6] != null && !r[6].toString().isBlank()) {
                costBasis = InputParser.optionalDouble(r[6], where + " cost basis");
                if (costBasis < 0) {
                    throw new PlanValidationException(where + " cost basis: can't be negative");
                }
            }
            // Deferred until (optional year): blank reads as 0; read only where deferral is allowed.
            int deferredUntilYear = 0;
            // Only a Number cell is read, so a year typed as text is ignored. Zero means none; any
            // other value must be from 1900 to 2200, and a fraction is cut by intValue.
            if (allowsDeferral && r[7] instanceof final Number defYr && defYr.intValue() != 0) {
                deferredUntilYear = defYr.intValue();
                if (deferredUntilYear < 1900 || deferredUntilYear > 2200) {
                    throw new PlanValidationException(
                            where + " deferred until: enter a year, e.g. 2030 (blank for none)");
                }
            }
            // Percents become fractions here, so 0.5 becomes 0.005.
            accounts.add(new Holding(
                    name,
                    value,
                    equities / 100,
                    bondRate / 100,
                    charges / 100,
                    monthlyFee,
                    costBasis,
                    deferredUntilYear));
        }
        return accounts;
    }
}
