/*
 * Turns a yearly transfer rule, made of a kind and one number, into a concrete amount in two ways.
 * target serves amounts tied to the plan's balance, growth and inflation. cap serves a sale out of
 * what is available, using a basis the caller supplies. Both methods switch on kind, so a new kind
 * must be added to each switch.
 */
package com.zalreren.cashure;

/**
 * How much to move each year for a top-up, an annual sale or an annuity purchase: a fixed
 * amount in today's money, a percentage of the balance, or the growth alone.
 *
 * @param kind  which of the three rules applies
 * @param value the amount in pounds for {@link WithdrawalKind#FIXED_AMOUNT}, the percentage
 *              (4 = 4%) for {@link WithdrawalKind#FIXED_PERCENTAGE}; unused for growth
 */
public record Withdrawal(WithdrawalKind kind, double value) {

    public enum WithdrawalKind { FIXED_AMOUNT, FIXED_PERCENTAGE, GROWTH_AMOUNT }

    /** Moves nothing. */
    public static final Withdrawal ZERO = fixedAmount(0);

    public static Withdrawal fixedAmount(double amount) {
        return new Withdrawal(WithdrawalKind.FIXED_AMOUNT, amount);
    }

    public static Withdrawal fixedPercentage(double percent) {
        return new Withdrawal(WithdrawalKind.FIXED_PERCENTAGE, percent);
    }

    public static Withdrawal growthOnly() {
        // Both target and cap ignore the value for this kind, so the zero has no effect.
        return new Withdrawal(WithdrawalKind.GROWTH_AMOUNT, 0);
    }

    /**
     * This year's amount: the fixed amount raised by {@code inflationIndex} (the inflation since
     * the plan started), the percentage of {@code balance}, or the year's {@code growth} (none
     * when it fell).
     */
    public double target(double balance, double growth, double inflationIndex) {
        return switch (kind) {
            // The amount is raised by inflation since the start: 10,000 with an index of 1.1 gives
            // 11,000.
            case FIXED_AMOUNT -> value * inflationIndex;
            // The value is a percent, not a fraction: 4 on a 250,000 balance gives 10,000.
            case FIXED_PERCENTAGE -> balance * value / 100.0;
            // A year whose growth was negative gives 0, so this rule never asks for a negative
            // amount.
            case GROWTH_AMOUNT -> Math.max(0, growth);
        };
    }

    /**
     * This year's sale out of {@code available}: the fixed amount, the percentage of
     * {@code available}, or for the growth rule the {@code basis} the caller offers (such as the
     * sale that the CGT exemption covers, or the interest). The caller caps it at what is there.
     */
    public double cap(double available, double basis) {
        return switch (kind) {
            // Unlike target, this returns the fixed amount without raising it by inflation.
            case FIXED_AMOUNT -> value;
            case FIXED_PERCENTAGE -> available * value / 100.0;
            // The caller's basis is returned as it stands and may exceed available, so the
            // caller's cap is what bounds it.
            case GROWTH_AMOUNT -> basis;
        };
    }
}
