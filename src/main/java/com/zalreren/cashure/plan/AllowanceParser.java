/*
 * Turns a source's mode and typed text into a Withdrawal or CgtExemption, throwing
 * PlanValidationException with a message prefixed by label. Both parsers return early for modes
 * that need no number and ignore the text for them. Otherwise they strip commas, "£" and "%",
 * parse a double and reject negatives. Only fixed amounts are checked against the allowance;
 * percentages and CGT amounts have no upper limit here.
 */
package com.zalreren.cashure.plan;

import com.zalreren.cashure.CgtExemption;
import com.zalreren.cashure.Withdrawal;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Validates an allowance source ({@code fixed amount}, {@code fixed percentage},
 * {@code growth amount} or {@code full allowance}) against the allowance it draws on:
 * a static tool that produces a {@link Withdrawal} without touching any screen state.
 */
public final class AllowanceParser {

    /** How an allowance source's amount is given. */
    public enum AllowanceMode {
        FIXED_AMOUNT,
        FIXED_PERCENTAGE,
        GROWTH_AMOUNT,
        FULL_ALLOWANCE
    }

    /**
     * Parses one allowance source's (mode, text) against the allowance it
     * limits. Pure and stateless.
     */
    public static Withdrawal parseAllowance(AllowanceMode mode, String txt,
            double allowance, String label) throws PlanValidationException {
        // The text is never read in this mode or in FULL_ALLOWANCE, so it may be blank there.
        if (mode == AllowanceMode.GROWTH_AMOUNT) {
            return Withdrawal.growthOnly();
        }
        if (mode == AllowanceMode.FULL_ALLOWANCE) {
            // Double.MAX_VALUE is treated as having no allowance to take in full, so this mode
            // fails rather than using that value.
            if (allowance == Double.MAX_VALUE) {
                throw new PlanValidationException(label + ": no allowance to use");
            }
            return Withdrawal.fixedAmount(allowance);
        }
        // Example: "£1,250" becomes "1250" and "4.5%" becomes "4.5". Any other stray character
        // makes parseDouble fail with a "must be a number" error.
        String clean = txt.trim().replace(",", "").replace("£", "").replace("%", "");
        double v;
        try {
            v = Double.parseDouble(clean);
        } catch (NumberFormatException ignored) {
            throw new PlanValidationException(label + ": must be a number");
        }
        if (v < 0) {
            throw new PlanValidationException(label + ": must be non-negative");
        }
        boolean pct = (mode == AllowanceMode.FIXED_PERCENTAGE);
        // The 0.01 tolerance absorbs rounding. With an allowance of 20000, an entry of 20000.005
        // is accepted but 20000.02 is rejected with "cannot exceed £20,000".
        if (!pct && v > allowance + 0.01) {
            throw new PlanValidationException(label + ": cannot exceed £"
                    + NumberFormat.getIntegerInstance(Locale.UK).format(Math.round(allowance)));
        }
        return pct ? Withdrawal.fixedPercentage(v) : Withdrawal.fixedAmount(v);
    }

    // ------------------------------------------------------------------
    // CGT exemption options: a (mode, text) shape like the above, but the
    // amount isn't bounded by an allowance and the saved choice is the exemption.
    // ------------------------------------------------------------------

    /** The CGT exemption modes, indexed by the mode passed to {@link #parseAllowanceOption}. */
    public static final String[] modeLabels = {
        "Up to target", "Full allowance", "% of allowance", "Fixed £ amount" };

    /** Parses one CGT exemption option's (mode, text) into the saved choice. */
    public static CgtExemption parseAllowanceOption(int mode, String txt, String label)
            throws PlanValidationException {
        // The mode is the index into modeLabels: 0 and 1 need no text, 2 is a percentage, and 3 or
        // any other value is read as a fixed amount.
        if (mode == 0) {
            return CgtExemption.upToTarget();
        }
        if (mode == 1) {
            return CgtExemption.full();
        }
        String clean = txt.trim().replace(",", "").replace("£", "").replace("%", "");
        double v;
        try {
            v = Double.parseDouble(clean);
        } catch (NumberFormatException ignored) {
            throw new PlanValidationException(label + ": must be a number");
        }
        if (v < 0) {
            throw new PlanValidationException(label + ": must be non-negative");
        }
        return mode == 2 ? CgtExemption.percentage(v) : CgtExemption.fixedAmount(v);
    }
}
