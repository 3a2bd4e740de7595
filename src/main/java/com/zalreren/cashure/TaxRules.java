/*
 * Holds a year's tax figures as public mutable fields and moves them on a year: forYear clones the
 * set and, for each entry in overrides, passes index a function that moves one named field by its
 * Indexation rule, damped by blendPercent. Rates, ages and years have no TaxParameter and are
 * never moved. The clone is shallow, so overrides and stampDuty are the same objects in every year
 * derived from one set.
 */
package com.zalreren.cashure;

import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/**
 * One year's UK tax rules: bands, rates, allowances and ages. The fields are public and mutable;
 * {@link #defaults()} gives a fresh set holding the UK 2026/27 figures, which
 * plan.TaxRulesBuilder then overwrites with the values the user entered. Rates are fractions
 * (0.2 = 20%).
 *
 * <p>Some names don't say what they hold: {@code thresholdFreezeYear} is the year from which
 * pensions count towards the estate, {@code maxPensionAge} the pension death-benefit age limit,
 * {@code employeeContributionRate} and {@code employerContributionRate} the NI main and additional
 * rates, {@code pensionAgeRiseEndYear} the year the salary-sacrifice NI cap starts,
 * {@code savingsBasicRate} the employer NI rate and {@code normalPensionAge} the raised minimum
 * pension age.
 */
public final class TaxRules implements Cloneable {

    // Income tax. basicRateThreshold is where the basic rate starts, i.e. the personal allowance.
    public double basicRateThreshold = 12_570;
    public double higherRateThreshold = 50_270;
    public double additionalRateThreshold = 125_140;
    public double basicRate = 0.20;
    public double higherRate = 0.40;
    public double additionalRate = 0.45;
    public double personalAllowanceTaperStart = 100_000;

    // National Insurance.
    public double niPrimaryThreshold = 12_570;
    public double niUpperEarningsLimit = 50_270;
    public double employeeContributionRate = 0.08;
    public double employerContributionRate = 0.02;

    // Inheritance tax.
    public double ihtNilRateBand = 325_000;
    public double ihtResidenceNilRateBand = 175_000;
    public double ihtTaperThreshold = 2_000_000;
    public double ihtTaperRate = 0.50;
    public double ihtRate = 0.40;
    public int thresholdFreezeYear = 2027;
    public int maxPensionAge = 75;

    // Pension and ISA allowances.
    public double lumpSumAllowance = 268_275;
    public double isaAllowance = 20_000;
    public double annualAllowance = 60_000;
    public double moneyPurchaseAllowance = 10_000;
    public double aaTaperThresholdIncome = 200_000;
    public double aaTaperAdjustedIncome = 260_000;
    public double aaTaperMinimum = 10_000;
    public double schemePaysThreshold = 2_000;
    public double qualifyingEarningsLower = 6_240;
    public double qualifyingEarningsUpper = 50_270;
    public double salarySacrificeNiCap = 2_000;
    public int pensionAgeRiseEndYear = 2029;
    public double savingsBasicRate = 0.15;
    public int minimumPensionAge = 55;
    public int normalPensionAge = 57;
    public int pensionAgeRiseStartYear = 2028;

    // Capital gains tax.
    public double cgtAnnualExempt = 3_000;
    public double cgtBasicRate = 0.18;
    public double cgtHigherRate = 0.24;

    // Pension top-up paid without earnings, and rental and savings allowances.
    public double pensionTopUpNet = 2_880;
    public double pensionTopUpGross = 3_600;
    public double propertyRentalAllowance = 1_000;
    public double rentARoomAllowance = 7_500;
    public double savingsStartingRateBand = 5_000;
    public double psaBasic = 1_000;
    public double psaHigher = 500;
    public double psaAdditional = 0;

    /** How each amount changes from one year to the next. */
    public Map<TaxParameter, Indexation> overrides = TaxParameter.allValues();
    /**
     * Shared by reference with every set derived by forYear.
     */
    public StampDuty.RateTable stampDuty = StampDuty.defaultRateTable();
    /** The fiscal-drag dial in percent: how much of each rule's yearly change happens (100 = all). */
    public double blendPercent = 100;

    /** A fresh set of today's UK rules. */
    public static TaxRules defaults() {
        // A new object each call, so changing one set's fields never touches another's.
        return new TaxRules();
    }

    /** The rules in force now. No others are held, so these are the defaults. */
    public static TaxRules current() {
        // Returns a new defaults set on every call.
        return defaults();
    }

    /**
     * A copy whose amounts are moved on to {@code year} by their rules in {@link #overrides},
     * given that year's inflation. Only {@link #blendPercent} of each change is applied: at 50%,
     * a rule of inflation + 2% moves the amount by half of inflation + 1%. This set is unchanged.
     */
    public TaxRules forYear(int year, double inflation) {
        TaxRules next;
        try {
            // Object.clone copies each field as it stands; TaxRules is Cloneable, so the exception
            // cannot occur and an AssertionError marks it as impossible.
            next = (TaxRules) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        // Only parameters present in overrides are moved; anything absent keeps the cloned value.
        for (Map.Entry<TaxParameter, Indexation> rule : overrides.entrySet()) {
            // Example: threshold 12,570, a rule giving 13,000 and blendPercent 50 give 12,570 +
            // 430 * 0.5 = 12,785; at 100 the full change applies and at 0 none. The rule reads the
            // clone's amount, which starts equal to this set's, and only the clone is written.
            next.index(rule.getKey(), amount ->
                    amount + (rule.getValue().apply(amount, inflation, year) - amount) * blendPercent / 100.0);
        }
        return next;
    }

    // Replaces the amount that the parameter names with the operator's result.
    private void index(TaxParameter parameter, DoubleUnaryOperator op) {
        // Each case reads its field, applies the operator and writes the result back into the same
        // field.
        switch (parameter) {
            case BASIC_RATE_THRESHOLD -> basicRateThreshold = op.applyAsDouble(basicRateThreshold);
            case HIGHER_RATE_THRESHOLD -> higherRateThreshold = op.applyAsDouble(higherRateThreshold);
            case ADDITIONAL_RATE_THRESHOLD -> additionalRateThreshold = op.applyAsDouble(additionalRateThreshold);
            case PERSONAL_ALLOWANCE_TAPER_START -> personalAllowanceTaperStart = op.applyAsDouble(personalAllowanceTaperStart);
            case NI_PRIMARY_THRESHOLD -> niPrimaryThreshold = op.applyAsDouble(niPrimaryThreshold);
            case NI_UPPER_EARNINGS_LIMIT -> niUpperEarningsLimit = op.applyAsDouble(niUpperEarningsLimit);
            case IHT_NIL_RATE_BAND -> ihtNilRateBand = op.applyAsDouble(ihtNilRateBand);
            case IHT_RESIDENCE_NIL_RATE_BAND -> ihtResidenceNilRateBand = op.applyAsDouble(ihtResidenceNilRateBand);
            case IHT_TAPER_THRESHOLD -> ihtTaperThreshold = op.applyAsDouble(ihtTaperThreshold);
            case LUMP_SUM_ALLOWANCE -> lumpSumAllowance = op.applyAsDouble(lumpSumAllowance);
            case ISA_ALLOWANCE -> isaAllowance = op.applyAsDouble(isaAllowance);
            case PENSION_TOP_UP_NET -> pensionTopUpNet = op.applyAsDouble(pensionTopUpNet);
            case PENSION_TOP_UP_GROSS -> pensionTopUpGross = op.applyAsDouble(pensionTopUpGross);
            case ANNUAL_ALLOWANCE -> annualAllowance = op.applyAsDouble(annualAllowance);
            case MONEY_PURCHASE_ANNUAL_ALLOWANCE -> moneyPurchaseAllowance = op.applyAsDouble(moneyPurchaseAllowance);
            case AA_TAPER_THRESHOLD_INCOME -> aaTaperThresholdIncome = op.applyAsDouble(aaTaperThresholdIncome);
            case AA_TAPER_ADJUSTED_INCOME -> aaTaperAdjustedIncome = op.applyAsDouble(aaTaperAdjustedIncome);
            case AA_TAPER_MINIMUM -> aaTaperMinimum = op.applyAsDouble(aaTaperMinimum);
            case AA_SCHEME_PAYS_THRESHOLD -> schemePaysThreshold = op.applyAsDouble(schemePaysThreshold);
            case QUALIFYING_EARNINGS_LOWER -> qualifyingEarningsLower = op.applyAsDouble(qualifyingEarningsLower);
            case QUALIFYING_EARNINGS_UPPER -> qualifyingEarningsUpper = op.applyAsDouble(qualifyingEarningsUpper);
            case SALARY_SACRIFICE_NI_CAP -> salarySacrificeNiCap = op.applyAsDouble(salarySacrificeNiCap);
            case CGT_ANNUAL_EXEMPT -> cgtAnnualExempt = op.applyAsDouble(cgtAnnualExempt);
            case SAVINGS_STARTING_RATE_BAND -> savingsStartingRateBand = op.applyAsDouble(savingsStartingRateBand);
            case PSA_BASIC -> psaBasic = op.applyAsDouble(psaBasic);
            case PSA_HIGHER -> psaHigher = op.applyAsDouble(psaHigher);
            case PSA_ADDITIONAL -> psaAdditional = op.applyAsDouble(psaAdditional);
            case PROPERTY_RENTAL_ALLOWANCE -> propertyRentalAllowance = op.applyAsDouble(propertyRentalAllowance);
            case RENT_A_ROOM_ALLOWANCE -> rentARoomAllowance = op.applyAsDouble(rentARoomAllowance);
        }
    }
}
