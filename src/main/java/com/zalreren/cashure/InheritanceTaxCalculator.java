package com.zalreren.cashure;

/**
 * Calculates UK Inheritance Tax (IHT) on a taxpayer's estate.
 * <br><br>
 * Tax is charged above the nil-rate band and, where the home passes to descendants,
 * the residence nil-rate band, which tapers away above a threshold.
 * Private pensions count towards the estate from the pension access year on.
 */
public final class InheritanceTaxCalculator
{
    /**
     * All configurable IHT parameters for the current request, held in a single
     * request-scoped object. The defaults come from {@link TaxRules}.
     */
    private static final class TaxParameters implements RequestScope.ScopeAware
    {
        double nilRateBand;
        double residenceNilRateBand;
        double taperThreshold;
        double taperRate;
        double taxRate;

        /** The year from which private pensions enter the taxable estate. */
        int pensionAccessYear;

        /** The pension death-benefit age limit: the first age outside the horizon. */
        int horizonYear;

        TaxParameters() { loadFrom(TaxRules.defaults()); }

        void loadFrom(TaxRules rules)
        {
            nilRateBand = rules.ihtNilRateBand;
            residenceNilRateBand = rules.ihtResidenceNilRateBand;
            taperThreshold = rules.ihtTaperThreshold;
            taperRate = rules.ihtTaperRate;
            taxRate = rules.ihtRate;
            pensionAccessYear = rules.thresholdFreezeYear;
            horizonYear = rules.maxPensionAge;
        }

        /**
         * Every field must be copied here and in loadFrom; a field added to one but not the other
         * is lost when the scope copies or merges.
         */
        private void merge(TaxParameters other)
        {
            nilRateBand = other.nilRateBand;
            residenceNilRateBand = other.residenceNilRateBand;
            taperThreshold = other.taperThreshold;
            taperRate = other.taperRate;
            taxRate = other.taxRate;
            pensionAccessYear = other.pensionAccessYear;
            horizonYear = other.horizonYear;
        }

        @Override
        public RequestScope.ScopeAware copy()
        {
            // The copy starts from the defaults and then takes every field from this object.
            var copy = new TaxParameters();
            copy.merge(this);
            return copy;
        }

        @Override
        public void merge(RequestScope.ScopeAware other) { merge((TaxParameters) other); }
    }

    /**
     * The parameters live in the current request scope and are built from TaxRules defaults on
     * first use. applyTaxSettings changes only that scope.
     */
    private static TaxParameters state() { return RequestScope.current().getOrCreate(InheritanceTaxCalculator.class, TaxParameters::new); }

    private InheritanceTaxCalculator() {} // Static utility class - no instances

    /**
     * Applies a settings change, updating the Inheritance Tax parameters held in
     * the request scope.
     */
    public static void applyTaxSettings(TaxRules rules)
    {
        state().loadFrom(rules);
    }

    public static double getNilRateBand() { return state().nilRateBand; }

    public static double getResidenceNilRateBand() { return state().residenceNilRateBand; }

    public static double getTaperThreshold() { return state().taperThreshold; }

    public static double getTaperRate() { return state().taperRate; }

    public static double getTaxRate() { return state().taxRate; }

    public static int getPensionAccessYear() { return state().pensionAccessYear; }

    public static int getHorizonYear() { return state().horizonYear; }

    // ==================== Estate ====================

    /**
     * Net estate value: the asset balances plus the loan balance, minus debt.
     * From the pension access year on, private pension assets are included;
     * before it they are excluded.
     * <br><br>
     *
     * @param p the year projection
     * @return net estate value in GBP
     */
    public static double netEstate(YearProjection p)
    {
        // Balances are summed as they are, not floored at zero. The loan balance adds to the
        // estate and the debt balance reduces it.
        double netEstate =
                p.savingsBalance + p.giltsBalance + p.bondsBalance + p.isaBalance + p.giaBalance
             + p.propertyBalance + p.loanBalance - p.debtBalance;

        // From the pension access year on, add the pension
        if (p.year >= getPensionAccessYear())
            netEstate += p.privatePensionBalance;

        return netEstate;
    }

    // ==================== Nil Rate Band ====================

    /**
     * Effective nil rate band incorporating transferred allowance from a deceased spouse.
     *
     * @param p the year projection (carries ihtNilRateBand and transferredNrbPercent)
     * @return effective NRB in GBP
     */
    public static double effectiveNilRateBand(YearProjection p)
    {
        // transferredNrbPercent is a fraction: a band of 100,000 with 0.5 transferred gives
        // 150,000.
        return p.ihtNilRateBand * (1 + p.transferredNrbPercent);
    }

    // ==================== Residence Nil Rate Band ====================

    /**
     * Residence nil rate allowance including any transferred allowance, tapered
     * above the threshold and capped at the home's equity.
     * <br><br>
     *
     * @param p                        the year projection
     * @param passingHomeToDescendants whether the home passes to direct descendants
     * @param spouseInheritsEstate     whether a spouse inherits the estate
     * @return available residence nil rate allowance in GBP, 0 if conditions not met
     */
    public static double residenceAllowance(YearProjection p, boolean passingHomeToDescendants, boolean spouseInheritsEstate)
    {
        // Without a spouse-free passing of a home to descendants, or with no home, there is no
        // residence allowance.
        if (spouseInheritsEstate || !passingHomeToDescendants || p.mainResidenceBalance <= 0)
            return 0;

        double residenceNilRateBand = p.ihtResidenceNilRateBand * (1 + p.transferredRnrbPercent);

        // Taper above the threshold
        double estateTotal = netEstate(p);
        // Each pound over the threshold removes taperRate pounds of band; at 0.5, being 100,000
        // over removes 50,000. The rate comes from the request scope, while the threshold and band
        // come from the projection.
        if (estateTotal > p.ihtTaperThreshold)
            residenceNilRateBand -= (estateTotal - p.ihtTaperThreshold) * getTaperRate();

        // Cap at the home's value less the debt on it (equity only)
        return Math.max(0, Math.min(residenceNilRateBand, (p.mainResidenceBalance - p.debtOnHome)));
    }

    // ==================== Tax ====================

    /**
     * Net estate after inheritance tax.
     */
    public static double netEstateAfterTax(YearProjection p,
                                                boolean passingHomeToDescendants, boolean spouseInheritsEstate)
    {
        return netEstate(p) - inheritanceTax(p, passingHomeToDescendants, spouseInheritsEstate);
    }

    /**
     * IHT on the net estate, net of any transferred allowances, residence nil-rate
     * band (with taper), and nil-rate band.
     * <br><br>
     *
     * @param p the year projection (carries IHT-adjusted assets and NRB)
     * @return IHT amount in GBP
     */
    public static double inheritanceTax(YearProjection p,
                                 boolean passingHomeToDescendants, boolean spouseInheritsEstate)
    {
        double netEstate = netEstate(p);
        double residenceNilRateBand = residenceAllowance(p, passingHomeToDescendants, spouseInheritsEstate);
        // The taxable amount is floored at zero.
        double taxable = Math.max(0, netEstate - effectiveNilRateBand(p) - residenceNilRateBand);
        return taxable * getTaxRate();
    }

    /**
     * This is the share of the projection's nil-rate band, from 0 to 1, that the estate left after
     * the selected amounts does not use. For example, a band of 100,000 against 40,000 taxable
     * gives 0.6.
     */
    public static double unusedNilRateBandShare(YearProjection p,
                                                boolean passingHomeToDescendants,
                                                boolean spouseInheritsEstate,
                                                boolean pensionIncluded, boolean isaIncluded,
                                                boolean includeTaxable)
    {
        // A zero or negative band returns 0, which also keeps the division below from dividing by
        // zero.
        if (p.ihtNilRateBand <= 0)
            return 0;

        // spouseInheritsEstate decides whether the main residence stays in the estate,
        // pensionIncluded whether the pension comes out, isaIncluded whether the ISA comes out, and
        // includeTaxable whether the other taxable assets come out.
        double taxable = taxableAfterNilRateBand(p, spouseInheritsEstate, pensionIncluded, isaIncluded, includeTaxable);
        double available = p.ihtNilRateBand;
        double used = Math.min(taxable, available);
        return Math.max(0, Math.min(1, (available - used) / available));
    }

    public static double residenceBandAvailable(YearProjection p,
                                                boolean passingHomeToDescendants,
                                                boolean spouseInheritsEstate,
                                                boolean pensionIncluded, boolean isaIncluded,
                                                boolean includeTaxable)
    {
        // The result is 1 whenever the projection's residence band is positive, otherwise 0.
        return p.ihtResidenceNilRateBand <= 0 ? 0 : 1;
    }

    /**
     * This is the net estate less the amounts chosen by allowancesUsed, floored at zero; no band
     * is deducted here.
     */
    private static double taxableAfterNilRateBand(YearProjection p, boolean residenceStays, boolean pensionIncluded, boolean isaIncluded, boolean includeTaxable)
    {
        double used = allowancesUsed(p, residenceStays, pensionIncluded, isaIncluded, includeTaxable);
        return Math.max(0, netEstate(p) - used);
    }

    /**
     * IHT on the estate left after the selected amounts are taken out and the nil-rate band applied.
     */
    public static double extraTax(YearProjection p,
                                  boolean passingHomeToDescendants,
                                  boolean spouseInheritsEstate,
                                  boolean pensionIncluded, boolean isaIncluded,
                                  boolean includeTaxable)
    {
        // take the selected amounts out of the estate, reducing the taxable amount
        double taxable = taxableAfterNilRateBand(p, spouseInheritsEstate, pensionIncluded, isaIncluded, includeTaxable);
        // includeTaxable decides whether the other taxable assets are taken out. Only the
        // effective nil-rate band is deducted; the residence band is not.
        double nilRateBand = effectiveNilRateBand(p);
        double taxableOn = Math.max(0, taxable - nilRateBand);
        return taxableOn * getTaxRate();
    }

    /**
     * Net estate less {@link #extraTax}.
     */
    public static double taxRelief(YearProjection p,
                                   boolean passingHomeToDescendants,
                                   boolean spouseInheritsEstate,
                                   boolean pensionIncluded, boolean isaIncluded,
                                   boolean includeTaxable)
    {
        double relieved = netEstate(p);
        return relieved - extraTax(p, passingHomeToDescendants, spouseInheritsEstate, pensionIncluded, isaIncluded, includeTaxable);
    }

    /**
     * The given value scaled by the share of the net estate left after inheritance tax;
     * zero when the net estate is about zero or less.
     */
    public static double shareOfTax(YearProjection p,
                                    boolean passingHomeToDescendants, boolean spouseInheritsEstate,
                                    double value)
    {
        double estate = netEstate(p);
        // Estates of a penny or less return zero rather than divide by a tiny or negative amount.
        if (estate <= 1e-2)
            return 0;

        // Example: an estate of 500,000 with 100,000 tax gives a ratio of 0.8, so a value of 1,000
        // becomes 800.
        double ratio = netEstateAfterTax(p, passingHomeToDescendants, spouseInheritsEstate) / estate;
        return value * ratio;
    }

    public static double allowancesUsed(YearProjection p, boolean residenceStays, boolean pensionIncluded, boolean isaIncluded, boolean otherAssetsIncluded)
    {
        // The main residence counts when its flag is false, the reverse of the pension and ISA
        // flags.
        double used =
                mainResidenceAmount(p, residenceStays)
              + pensionAmount(p, pensionIncluded)
              + isaAmount(p, isaIncluded);
        if (otherAssetsIncluded)
            used += taxableAssets(p);
        return used;
    }

    private static double taxableAssets(YearProjection p)
    {
        // savings, gilts, bonds, GIA and property other than the main residence
        double otherProperty = Math.max(0.0, p.propertyBalance - p.mainResidenceBalance);
        // Negative balances count as zero, and the main residence is left out of property.
        return Math.max(0.0, p.savingsBalance)
                + Math.max(0.0, p.giltsBalance)
                + Math.max(0.0, p.bondsBalance)
                + Math.max(0.0, p.giaBalance)
                + otherProperty;
    }

    /** ISA balance when the flag is set, otherwise zero. */
    public static double isaAmount(YearProjection p, boolean included)
    {
        return included ? Math.max(0, p.isaBalance) : 0;
    }

    /** Main-residence balance when the flag is not set, otherwise zero. */
    public static double mainResidenceAmount(YearProjection p, boolean staysInEstate)
    {
        return staysInEstate ? 0 : Math.max(0, p.mainResidenceBalance);
    }

    /** Private-pension balance when the flag is set, otherwise zero. */
    public static double pensionAmount(YearProjection p, boolean included)
    {
        return included ? Math.max(0, p.privatePensionBalance) : 0;
    }

    /** GIA balance when the flag is set, otherwise zero. */
    public static double giaAmount(YearProjection p, boolean included)
    {
        return included ? Math.max(0, p.giaBalance) : 0;
    }

    public static double giltsAmount(YearProjection p, boolean included)
    {
        return included ? Math.max(0, p.giltsBalance) : 0;
    }

    public static double bondsAmount(YearProjection p, boolean included)
    {
        return included ? Math.max(0, p.bondsBalance) : 0;
    }

    public static double savingsAmount(YearProjection p, boolean included)
    {
        return included ? Math.max(0, p.savingsBalance) : 0;
    }

    /** Property other than the main residence when the flag is set, otherwise zero. */
    public static double otherPropertyAmount(YearProjection p, boolean included)
    {
        // Property at or below the main residence's value gives zero.
        return included ? Math.max(0, p.propertyBalance - p.mainResidenceBalance) : 0;
    }

    // ==================== Horizon ====================

    /**
     * Whether an age lies inside the horizon, the pension death-benefit age limit.
     */
    public static boolean isBeforeHorizon(int age)
    {
        // The limit itself lies outside.
        return age < getHorizonYear();
    }
}
