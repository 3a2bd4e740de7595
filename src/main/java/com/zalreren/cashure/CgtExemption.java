package com.zalreren.cashure;

/**
 * How much of the year's CGT-exempt amount to use against GIA gains:
 * {@link Mode#UP_TO_TARGET} up to the target income, {@link Mode#FULL} the
 * whole amount, {@link Mode#PERCENTAGE} a percentage of it, and
 * {@link Mode#FIXED_AMOUNT} a fixed amount capped at it.
 */
public final class CgtExemption {

    public enum Mode {
        /** Offset the gain up to the target income. */
        UP_TO_TARGET,
        FULL,
        PERCENTAGE,
        FIXED_AMOUNT
    }

    public final Mode mode;
    public final double amount;

    /**
     * Instances are built only through the factories.
     */
    private CgtExemption(Mode mode, double amount) {
        this.mode = mode;
        this.amount = amount;
    }

    public static CgtExemption upToTarget() {
        // amount is unused for UP_TO_TARGET and FULL and is stored as 0.
        return new CgtExemption(Mode.UP_TO_TARGET, 0);
    }

    public static CgtExemption full() {
        return new CgtExemption(Mode.FULL, 0);
    }

    /** @param percent the share of the CGT-exempt amount to use, in percent */
    public static CgtExemption percentage(double percent) {
        // For example 50 means half. The value is not range-checked.
        return new CgtExemption(Mode.PERCENTAGE, percent);
    }

    public static CgtExemption fixedAmount(double amount) {
        // Stored as given; no cap is applied here.
        return new CgtExemption(Mode.FIXED_AMOUNT, amount);
    }

    public static final CgtExemption DEFAULT = upToTarget();

    @Override
    public String toString() {
        return switch (mode) {
            case FULL -> "full CGT-exempt amount";
            case PERCENTAGE -> amount + "% of CGT-exempt amount";
            // Rounded to whole pounds for display only.
            case FIXED_AMOUNT -> "£" + Math.round(amount) + " (capped at CGT-exempt amount)";
            // Reached only for UP_TO_TARGET.
            default -> "up to target income";
        };
    }
}
