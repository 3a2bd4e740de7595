package com.zalreren.cashure.plan;

import com.zalreren.cashure.PensionInputs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads one person's DC pension rows into {@link PensionInputs.DcPot} records. Each row holds the
 * pot's name, value, equity %, bond rate, charges, fixed fee, opted-out flag, personal contribution,
 * how the tax-free cash is taken, lump-sum age, where the tax-free cash goes and a protected
 * pension age.
 */
public interface DcPotSource {

    /** Labels for the "how you take the tax-free cash" select (see {@link #isLumpSum}). */
    String[] withdrawalOptions = {
            "25% of each withdrawal",
            "As one lump sum"
    };

    /** Labels for the "where the tax-free cash goes" select. */
    String[] potPurposes = {
            "Savings",
            "My ISA, then my GIA",
            "Spending (e.g. a mortgage)"
    };

    /**
     * The protected pension age a row carries, or {@code null} where the cell is not a positive
     * number.
     */
    static Integer protectedPensionAge(Object[] row) {
        // Only a Number cell counts, so text such as "55" reads as none. A fractional age is cut
        // by intValue, so 55.9 reads 55. Zero or negative reads as none.
        return row[11] instanceof final Number age && age.intValue() > 0 ? age.intValue() : null;
    }

    /** Whether {@code row}'s "how you take the tax-free cash" column reads "As one lump sum". */
    static boolean isLumpSum(Object[] row) {
        // This matches the exact label at index 1 of withdrawalOptions, so reordering that array
        // changes which choice means a lump sum. A null cell reads as not a lump sum.
        return withdrawalOptions[1].equals(row[8]);
    }

    /**
     * Reads a person's DC pension rows into the model's records, validating each value. The fields
     * the sheet has no column for take their defaults. Taking the tax-free cash as one lump sum
     * becomes {@code PCLS_UP_FRONT}; otherwise it is {@code UFPLS}.
     */
    static List<PensionInputs.DcPot> parseDcPots(List<Object[]> snapshot, String personLabel)
            throws PlanValidationException {
        final List<PensionInputs.DcPot> pots = new ArrayList<>();
        for (int i = 0; i < snapshot.size(); i++) {
            final Object[] row = snapshot.get(i);
            final String where = personLabel + " DC pension row " + (i + 1);
            // A null or all-space name falls back to "Pension N", where N is the 1-based row
            // position.
            final String label = row[0] == null ? "" : row[0].toString().trim();
            final String name = label.isEmpty() ? "Pension " + (i + 1) : label;
            // Every cell is parsed before any range check, so a cell that isn't a number is
            // reported before a value out of range.
            final double value = InputParser.optionalDouble(row[1], where + " value");
            final double equities = InputParser.optionalPercent(row[2], where + " equities");
            final double bondRate = InputParser.optionalPercent(row[3], where + " bond rate");
            final double charges = InputParser.optionalPercent(row[4], where + " charges");
            final double fixedFee = InputParser.optionalDouble(row[5], where + " fixed fee");
            final double personalContribution =
                    InputParser.optionalDouble(row[7], where + " personal contribution");
            // The checks run on the percent numbers as typed (4.6 for 4.6%), before the division
            // by 100.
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
            if (fixedFee < 0) {
                throw new PlanValidationException(where + " fixed fee: can't be negative");
            }
            if (personalContribution < 0) {
                throw new PlanValidationException(where + " personal contribution: can't be negative");
            }

            // Only a real Boolean true opts the pot out; the text "true" does not.
            final boolean optedOut = Boolean.TRUE.equals(row[6]);

            // Lump sum: the tax-free cash is taken in one go, at the given age (0 for as soon as possible).
            final boolean lumpSum = isLumpSum(row);
            // The age is rounded, so 57.5 reads 58, and a blank cell reads 0. Without a lump sum
            // this stays null, and the lumpSum test below then stops it being unboxed.
            final Integer lumpSumRaw =
                    lumpSum ? (int) Math.round(InputParser.optionalDouble(row[9], where + " lump sum age")) : null;
            // Zero is allowed as its own value; any other age must lie from 40 to 100 inclusive.
            if (lumpSum && lumpSumRaw != 0 && (lumpSumRaw < 40 || lumpSumRaw > 100)) {
                throw new PlanValidationException(where
                        + " lump sum age: must be an age between 40 and 100 (or 0 for as soon as you can)");
            }
            // Zero becomes null, which stands for taking the cash as soon as possible.
            final Integer lumpSumAge = lumpSum && lumpSumRaw != 0 ? lumpSumRaw : null;
            // Where the tax-free cash goes; an unrecognised value falls back to the first option.
            final int purposeIndex =
                    Arrays.asList(potPurposes).indexOf(String.valueOf(row[10]));
            // Only the range 40 to 60 inclusive passes; a blank cell, or one that isn't a positive
            // number, arrives as null and skips the check.
            final Integer protectedPensionAge = protectedPensionAge(row);
            // Blank (null) means no protected pension age.
            if (protectedPensionAge != null
                    && (protectedPensionAge < 40 || protectedPensionAge > 60)) {
                throw new PlanValidationException(where
                        + " protected pension age: must be an age between 40 and 60 (or blank for none)");
            }

            // Percents become fractions here, so 4.6 becomes 0.046. The purpose index picks from
            // PclsDestination.values(), so potPurposes must stay in that enum's declaration order.
            // A -1 from an unmatched or null cell is clamped to the first entry.
            pots.add(new PensionInputs.DcPot(
                    name, value, equities / 100.0, bondRate / 100.0, charges / 100.0, fixedFee,
                    optedOut,
                    // The sheet has no columns for these contribution settings, so they take defaults.
                    PensionInputs.ContributionBasis.PERCENT_OF_PENSIONABLE_PAY,
                    0,
                    PensionInputs.PensionablePayBasis.FULL_SALARY, 0, 0, 0, 0,
                    PensionInputs.ContributionMethod.NET_PAY,
                    0,
                    personalContribution,
                    null,
                    lumpSum ? PensionInputs.TaxFreeCashStrategy.PCLS_UP_FRONT
                            : PensionInputs.TaxFreeCashStrategy.UFPLS,
                    lumpSumAge,
                    PensionInputs.PclsDestination.values()[Math.max(0, purposeIndex)],
                    protectedPensionAge));
        }
        // An empty snapshot gives an empty list.
        return pots;
    }
}
