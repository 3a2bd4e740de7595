/*
 * Holds one year's annual-allowance result as an immutable record, and gives a rescaled copy so
 * nominal figures can be shown in another money basis; only the eight amounts are divided, while
 * the three flags are carried over unchanged.
 */
package com.zalreren.cashure;

/**
 * One year's pension annual-allowance figures.
 *
 * @param totalInput         the pension input for the year
 * @param availableAllowance the allowance for the year, after any taper or money purchase limit
 * @param carryForwardUsed   unused allowance of earlier years used this year
 * @param carryForwardLeft   unused allowance still to carry forward
 * @param higherRateTax      the annual allowance charge
 * @param schemePaid         the part of the charge paid from the pension (Scheme Pays)
 * @param adjustedIncome     adjusted income, for the taper
 * @param thresholdIncome    threshold income, for the taper
 * @param payingHigherRate   whether contributions were cut to fit the allowance
 * @param sacrificeCapped    whether the allowance was tapered
 * @param mpaaApplies        whether the money purchase annual allowance applied
 */
public record TaxSummary(double totalInput, double availableAllowance, double carryForwardUsed,
                         double carryForwardLeft, double higherRateTax, double schemePaid,
                         double adjustedIncome, double thresholdIncome, boolean payingHigherRate,
                         boolean sacrificeCapped, boolean mpaaApplies) {

    /** The same figures with every amount divided by {@code factor}, e.g. to show them in today's money. */
    public TaxSummary scaled(double factor) {
        // Example: with factor 1.25 a 40,000 input becomes 32,000. A factor of zero gives
        // infinities or NaN, since dividing a double by zero never throws in Java.
        return new TaxSummary(totalInput / factor, availableAllowance / factor, carryForwardUsed / factor,
                carryForwardLeft / factor, higherRateTax / factor, schemePaid / factor,
                adjustedIncome / factor, thresholdIncome / factor, payingHigherRate, sacrificeCapped, mpaaApplies);
    }
}
