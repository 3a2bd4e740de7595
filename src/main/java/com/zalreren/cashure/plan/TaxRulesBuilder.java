/*
 * Fills a TaxRules object, starting from the defaults, with the values a Lookup returns for a
 * fixed set of keys, then attaches the indexation overrides and stamp-duty table. Each read goes
 * through RateReader, which skips keys the Lookup doesn't have, parses and stores the rest, and
 * calls markUsed only after a value has been stored. The first invalid value throws a
 * PlanValidationException that carries its key, and the partly filled TaxRules is never returned.
 */
package com.zalreren.cashure.plan;

import com.zalreren.cashure.Indexation;
import com.zalreren.cashure.StampDuty;
import com.zalreren.cashure.TaxParameter;
import com.zalreren.cashure.TaxRules;

import java.util.Map;

/**
 * Builds a {@link TaxRules} from a supplied rate lookup plus the plan-file-supplied
 * overrides and stamp-duty table. Does not touch any UI.
 */
public final class TaxRulesBuilder {

    /**
     * Supplies the typed text for each key; the builder never reads the values from anywhere else.
     */
    public interface Lookup {
        /**
         * Returns the entered text for {@code key}, or {@code null} if not present.
         * Callers that need to track key usage should also implement {@link #markUsed}.
         */
        String lookup(String key);

        /** Optional: called with the key each time it's consumed. Default no-op. */
        default void markUsed(String key) {}
    }

    /** Reads all rule rows plus the saved UK-tax overrides into a {@link TaxRules}. */
    public static TaxRules buildRates(Lookup lookup,
            Map<TaxParameter, Indexation> overrides, StampDuty.RateTable stampDuty)
            throws PlanValidationException {
        // Any key the Lookup returns null for keeps the default value from TaxRules.defaults().
        TaxRules r = TaxRules.defaults();
        RateReader g = new RateReader(lookup);
        // Amounts must parse as non-negative numbers and are stored as entered.
        g.readAmount("taxBasicRateThreshold", "Basic-rate threshold", v -> r.basicRateThreshold = v);
        g.readAmount("taxHigherRateThreshold", "Higher-rate threshold", v -> r.higherRateThreshold = v);
        g.readAmount("taxAdditionalRateThreshold", "Additional-rate threshold", v -> r.additionalRateThreshold = v);
        // Percentages are divided by 100, so "20" is stored as 0.2.
        g.readPercent("taxBasicRatePercent", "Basic rate", v -> r.basicRate = v);
        g.readPercent("taxHigherRatePercent", "Higher rate", v -> r.higherRate = v);
        g.readPercent("taxAdditionalRatePercent", "Additional rate", v -> r.additionalRate = v);
        g.readAmount("taxPersonalAllowanceTaperStart", "Personal allowance taper start", v -> r.personalAllowanceTaperStart = v);
        g.readAmount("taxNiPrimaryThreshold", "NI Primary Threshold", v -> r.niPrimaryThreshold = v);
        g.readAmount("taxNiUpperEarningsLimit", "NI Upper Earnings Limit", v -> r.niUpperEarningsLimit = v);
        g.readPercent("taxNiMainRatePercent", "NI main rate", v -> r.employeeContributionRate = v);
        g.readPercent("taxNiAdditionalRatePercent", "NI additional rate", v -> r.employerContributionRate = v);
        g.readAmount("taxIhtNilRateBand", "IHT nil-rate band", v -> r.ihtNilRateBand = v);
        g.readAmount("taxIhtResidenceNilRateBand", "IHT residence nil-rate band", v -> r.ihtResidenceNilRateBand = v);
        g.readAmount("taxIhtTaperThreshold", "IHT RNRB taper threshold", v -> r.ihtTaperThreshold = v);
        g.readPercent("taxIhtTaperRatePercent", "IHT RNRB taper rate", v -> r.ihtTaperRate = v);
        g.readPercent("taxIhtRatePercent", "IHT rate", v -> r.ihtRate = v);
        // Integer fields must parse as positive integers.
        g.readInt("taxIhtPensionsInEstateFromYear", "Pensions-in-estate year", v -> r.thresholdFreezeYear = v);
        g.readInt("taxIhtPensionDeathBenefitAgeLimit", "Pension death-benefit age limit", v -> r.maxPensionAge = v);
        g.readAmount("taxPensionLifetimeLumpSumAllowance", "Pension lifetime lump sum allowance", v -> r.lumpSumAllowance = v);
        g.readAmount("taxIsaAnnualAllowance", "ISA annual allowance", v -> r.isaAllowance = v);
        g.readAmount("taxAnnualAllowance", "Annual allowance", v -> r.annualAllowance = v);
        g.readAmount("taxMoneyPurchaseAnnualAllowance", "Money purchase annual allowance", v -> r.moneyPurchaseAllowance = v);
        g.readAmount("taxAaTaperThresholdIncome", "Taper threshold income", v -> r.aaTaperThresholdIncome = v);
        g.readAmount("taxAaTaperAdjustedIncome", "Taper adjusted income", v -> r.aaTaperAdjustedIncome = v);
        g.readAmount("taxAaTaperMinimum", "Tapered annual allowance minimum", v -> r.aaTaperMinimum = v);
        g.readAmount("taxAaSchemePaysThreshold", "Scheme Pays threshold", v -> r.schemePaysThreshold = v);
        g.readAmount("taxQualifyingEarningsLower", "Qualifying earnings lower limit", v -> r.qualifyingEarningsLower = v);
        g.readAmount("taxQualifyingEarningsUpper", "Qualifying earnings upper limit", v -> r.qualifyingEarningsUpper = v);
        g.readAmount("taxSalarySacrificeNiCap", "Salary sacrifice NI cap", v -> r.salarySacrificeNiCap = v);
        g.readInt("taxSalarySacrificeNiCapFromYear", "Salary sacrifice NI cap year", v -> r.pensionAgeRiseEndYear = v);
        g.readPercent("taxEmployerNiRatePercent", "Employer NI rate", v -> r.savingsBasicRate = v);
        g.readInt("taxMinimumPensionAge", "Minimum pension age", v -> r.minimumPensionAge = v);
        g.readInt("taxRaisedMinimumPensionAge", "Raised minimum pension age", v -> r.normalPensionAge = v);
        g.readInt("taxMinimumPensionAgeRiseYear", "Minimum pension age rise year", v -> r.pensionAgeRiseStartYear = v);
        g.readAmount("taxCgtAnnualExempt", "CGT annual exempt amount", v -> r.cgtAnnualExempt = v);
        g.readPercent("taxCgtBasicRatePercent", "CGT basic rate", v -> r.cgtBasicRate = v);
        g.readPercent("taxCgtHigherRatePercent", "CGT higher rate", v -> r.cgtHigherRate = v);
        g.readAmount("taxPensionTopUpNetContribution", "Pension top-up net contribution", v -> r.pensionTopUpNet = v);
        g.readAmount("taxPensionTopUpGrossContribution", "Pension top-up gross contribution", v -> r.pensionTopUpGross = v);
        g.readAmount("taxPropertyRentalAllowance", "Property rental allowance", v -> r.propertyRentalAllowance = v);
        g.readAmount("taxRentARoomAllowance", "Rent-a-Room allowance", v -> r.rentARoomAllowance = v);
        g.readAmount("taxSavingsStartingRateBand", "Starting rate for savings band", v -> r.savingsStartingRateBand = v);
        g.readAmount("taxPsaBasicRate", "Personal Savings Allowance (basic rate)", v -> r.psaBasic = v);
        g.readAmount("taxPsaHigherRate", "Personal Savings Allowance (higher rate)", v -> r.psaHigher = v);
        g.readAmount("taxPsaAdditionalRate", "Personal Savings Allowance (additional rate)", v -> r.psaAdditional = v);
        // Both are stored as given; a null argument is stored as null.
        r.overrides = overrides;
        r.stampDuty = stampDuty;
        // This value is not divided by 100, and it is clamped to the range 0 to 100: "150" becomes
        // 100 and "-5" becomes 0.
        g.readFraction("taxFiscalDragPercent", "Fiscal drag", v -> r.blendPercent = Math.max(0.0, Math.min(100.0, v)));
        return r;
    }

    /** Bundles the field-reading helpers used by {@link #buildRates}. */
    private static final class RateReader {
        private final Lookup lookup;
        RateReader(Lookup lookup) { this.lookup = lookup; }

        void readAmount(String key, String name, java.util.function.DoubleConsumer dest)
                throws PlanValidationException {
            String v = lookup.lookup(key);
            if (v == null) return;
            // The error is rethrown with the same message plus the key. markUsed is skipped when
            // parsing fails and when the key is absent.
            try { dest.accept(InputParser.parseNonNegativeDouble(v, name)); lookup.markUsed(key); }
            catch (PlanValidationException e) { throw new PlanValidationException(e.getMessage(), key); }
        }

        void readFraction(String key, String name, java.util.function.DoubleConsumer dest)
                throws PlanValidationException {
            String v = lookup.lookup(key);
            if (v == null) return;
            try { dest.accept(InputParser.parseDecimal(v, name)); lookup.markUsed(key); }
            catch (PlanValidationException e) { throw new PlanValidationException(e.getMessage(), key); }
        }

        void readPercent(String key, String name, java.util.function.DoubleConsumer dest)
                throws PlanValidationException {
            // Reuses readFraction, so it gets the same absent-key skipping, markUsed call and
            // error handling before scaling the value.
            readFraction(key, name, p -> dest.accept(p / 100.0));
        }

        void readInt(String key, String name, java.util.function.IntConsumer dest)
                throws PlanValidationException {
            String v = lookup.lookup(key);
            if (v == null) return;
            // A value that fails parsePositiveInt's check is reported in the same way, with the
            // key attached.
            try { dest.accept(InputParser.parsePositiveInt(v, name)); lookup.markUsed(key); }
            catch (PlanValidationException e) { throw new PlanValidationException(e.getMessage(), key); }
        }
    }
}
