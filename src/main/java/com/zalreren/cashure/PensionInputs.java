/*
 * Holds the pension side of a plan as immutable records: a top-level record with lists of
 * defined-contribution pots, defined-benefit pensions, annuities and inherited incomes, plus
 * plan-wide tax-free-cash, state pension and annual allowance settings. Each compact constructor
 * first turns null inputs into empty lists or defaults, then validates through the private require
 * helpers. Those helpers throw IllegalArgumentException naming the field, so a bad value fails at
 * construction. The DcPot convenience constructors chain down to the canonical one, and the
 * with-methods rebuild through it, so the same defaults and checks apply to every copy.
 */
package com.zalreren.cashure;

import java.util.List;

/**
 * Pension inputs: defined-contribution pots, defined-benefit pensions, annuities, tax-free cash
 * settings, state pension options, annual allowance inputs and inherited incomes.
 */
public record PensionInputs(List<DcPot> dcPots, List<DbPension> dbPensions, List<Annuity> annuities,
                            TaxFreeCashStrategy taxFreeCashStrategy, Integer pclsAge,
                            PclsDestination pclsDestination, Integer earliestAccessAgeOverride,
                            StatePensionOptions statePensionOptions, AnnualAllowanceInputs annualAllowance,
                            List<InheritedIncome> inheritedIncomes) {

    /**
     * UFPLS is the default whenever a strategy is passed as null, both per pot and plan-wide.
     */
    public enum TaxFreeCashStrategy {UFPLS, PCLS_UP_FRONT}

    /**
     * SAVINGS is the default destination when none is given, both per pot and plan-wide.
     */
    public enum PclsDestination {SAVINGS, ISA_THEN_GIA, ONE_OFF_SPEND}

    public enum ContributionMethod {NET_PAY, RELIEF_AT_SOURCE, SALARY_SACRIFICE}

    public enum ContributionBasis {PERCENT_OF_PENSIONABLE_PAY, FIXED_MONTHLY}

    public enum PensionablePayBasis {FULL_SALARY, QUALIFYING_EARNINGS, CUSTOM}

    /**
     * Shared by DB revaluation and indexation, annuity escalation and inherited incomes, each
     * paired with a rate field in its record.
     */
    public enum Indexation {NONE, INFLATION, INFLATION_CAPPED_5, INFLATION_CAPPED_2_5, FIXED, INFLATION_PLUS}

    public enum DbStatus {ACTIVE, DEFERRED, IN_PAYMENT}

    /**
     * hasAutomaticLumpSum treats AUTOMATIC and AUTOMATIC_AND_COMMUTE as the options that include
     * an automatic lump sum.
     */
    public enum DbLumpSumOption {NONE, COMMUTE, AUTOMATIC, AUTOMATIC_AND_COMMUTE}

    /**
     * PURCHASE_FROM_POT is the only source that makes an annuity's purchase and purchaseAge
     * required.
     */
    public enum AnnuitySource {EXISTING, PURCHASE_FROM_POT}

    /**
     * AnnualAllowanceInputs rejects a null value here; its DEFAULT uses PAY_CHARGE.
     */
    public enum AaExcessHandling {PAY_CHARGE, CAP_CONTRIBUTIONS}

    /**
     * AnnualAllowanceInputs rejects a null value here; its DEFAULT uses PERSONALLY.
     */
    public enum AaChargePayment {PERSONALLY, SCHEME_PAYS}

    /**
     * One defined-contribution pot. {@code equityShare} (0..1) is the equity fraction and
     * {@code bondGrowthRate} the growth rate of the non-equity part.
     */
    public record DcPot(String name, double currentValue, double equityShare, double bondGrowthRate,
                        double annualChargeRate, double fixedAnnualFee, boolean workplace,
                        ContributionBasis employeeContributionBasis, double employeeContribution,
                        PensionablePayBasis pensionablePayBasis, double customPensionablePay,
                        double employerFixedRate, double employerMatchRate, double employerMatchCap,
                        ContributionMethod contributionMethod, double employerNiPassThroughRate,
                        double personalContributionNetPerYear, Integer contributionsStopYear,
                        TaxFreeCashStrategy taxFreeCash, Integer pclsAge, PclsDestination pclsDestination,
                        Integer protectedPensionAge) {

        /**
         * Defaults are filled in before any check, so a null strategy or destination never fails.
         * bondGrowthRate, workplace and contributionsStopYear are not checked, so a negative bond
         * rate passes.
         */
        public DcPot {
            if (taxFreeCash == null) taxFreeCash = TaxFreeCashStrategy.UFPLS;
            if (pclsDestination == null) pclsDestination = PclsDestination.SAVINGS;
            // Optional ages are checked only when present, against the inclusive range 0..120 in
            // requireAge.
            if (pclsAge != null) requireAge(pclsAge, "pclsAge");
            if (protectedPensionAge != null) requireAge(protectedPensionAge, "protectedPensionAge");
            requireName(name, "DC pot");
            requireNonNegative(currentValue, "currentValue");
            // Fractions include both ends, so 0 and 1 pass and 1.01 fails.
            requireFraction(equityShare, "equityShare");
            requireNonNegative(annualChargeRate, "annualChargeRate");
            requireNonNegative(fixedAnnualFee, "fixedAnnualFee");
            requireNonNegative(employeeContribution, "employeeContribution");
            requireNonNegative(customPensionablePay, "customPensionablePay");
            requireNonNegative(employerFixedRate, "employerFixedRate");
            requireNonNegative(employerMatchRate, "employerMatchRate");
            requireNonNegative(employerMatchCap, "employerMatchCap");
            // This rate must lie in 0..1, unlike the employer rates above, which only need to be
            // non-negative.
            requireFraction(employerNiPassThroughRate, "employerNiPassThroughRate");
            requireNonNegative(personalContributionNetPerYear, "personalContributionNetPerYear");
            // The three enum choices have no default here, so they must be supplied.
            requireNonNull(employeeContributionBasis, "employeeContributionBasis");
            requireNonNull(pensionablePayBasis, "pensionablePayBasis");
            requireNonNull(contributionMethod, "contributionMethod");
        }

        /**
         * Constructor without a protected pension age — defaults to none (null).
         */
        public DcPot(String name, double currentValue, double equityShare, double bondGrowthRate,
                     double annualChargeRate, double fixedAnnualFee, boolean workplace,
                     ContributionBasis employeeContributionBasis, double employeeContribution,
                     PensionablePayBasis pensionablePayBasis, double customPensionablePay,
                     double employerFixedRate, double employerMatchRate, double employerMatchCap,
                     ContributionMethod contributionMethod, double employerNiPassThroughRate,
                     double personalContributionNetPerYear, Integer contributionsStopYear,
                     TaxFreeCashStrategy taxFreeCash, Integer pclsAge, PclsDestination pclsDestination) {
            // Passing null for protectedPensionAge means the pot has none; the canonical
            // constructor still runs all checks.
            this(name, currentValue, equityShare, bondGrowthRate, annualChargeRate, fixedAnnualFee, workplace,
                    employeeContributionBasis, employeeContribution, pensionablePayBasis, customPensionablePay,
                    employerFixedRate, employerMatchRate, employerMatchCap, contributionMethod,
                    employerNiPassThroughRate, personalContributionNetPerYear, contributionsStopYear,
                    taxFreeCash, pclsAge, pclsDestination, null);
        }

        /**
         * Constructor without tax-free-cash settings — defaults to UFPLS, no PCLS age and SAVINGS.
         */
        public DcPot(String name, double currentValue, double equityShare, double bondGrowthRate,
                     double annualChargeRate, double fixedAnnualFee, boolean workplace,
                     ContributionBasis employeeContributionBasis, double employeeContribution,
                     PensionablePayBasis pensionablePayBasis, double customPensionablePay,
                     double employerFixedRate, double employerMatchRate, double employerMatchCap,
                     ContributionMethod contributionMethod, double employerNiPassThroughRate,
                     double personalContributionNetPerYear, Integer contributionsStopYear) {
            // Chains through the 21-argument constructor, so the pot also ends up with no
            // protected pension age; the defaults given match those the compact constructor would
            // apply to nulls.
            this(name, currentValue, equityShare, bondGrowthRate, annualChargeRate, fixedAnnualFee, workplace,
                    employeeContributionBasis, employeeContribution, pensionablePayBasis, customPensionablePay,
                    employerFixedRate, employerMatchRate, employerMatchCap, contributionMethod,
                    employerNiPassThroughRate, personalContributionNetPerYear, contributionsStopYear,
                    TaxFreeCashStrategy.UFPLS, null, PclsDestination.SAVINGS);
        }

        /**
         * Returns a copy with the protected private-pension access age applied.
         */
        public DcPot withProtectedPensionAge(Integer protectedPensionAge) {
            // Every other component is carried over unchanged. Building through the canonical
            // constructor revalidates the new age, so 130 throws.
            return new DcPot(name, currentValue, equityShare, bondGrowthRate, annualChargeRate, fixedAnnualFee,
                    workplace, employeeContributionBasis, employeeContribution, pensionablePayBasis,
                    customPensionablePay, employerFixedRate, employerMatchRate, employerMatchCap,
                    contributionMethod, employerNiPassThroughRate, personalContributionNetPerYear,
                    contributionsStopYear, taxFreeCash, pclsAge, pclsDestination, protectedPensionAge);
        }

        /**
         * Returns a copy with the tax-free-cash settings applied.
         */
        public DcPot withTaxFreeCash(TaxFreeCashStrategy strategy, Integer pclsAge, PclsDestination pclsDestination) {
            // A null strategy or destination passed here is reset by the compact constructor to
            // UFPLS or SAVINGS.
            return new DcPot(name, currentValue, equityShare, bondGrowthRate, annualChargeRate, fixedAnnualFee,
                    workplace, employeeContributionBasis, employeeContribution, pensionablePayBasis,
                    customPensionablePay, employerFixedRate, employerMatchRate, employerMatchCap,
                    contributionMethod, employerNiPassThroughRate, personalContributionNetPerYear,
                    contributionsStopYear, strategy, pclsAge, pclsDestination, protectedPensionAge);
        }

        /**
         * A pot with no contributions and zero charges.
         */
        public static DcPot simple(String name, double currentValue, double equityShare, double bondGrowthRate) {
            // Zero contributions, charges and employer rates, not a workplace pot, and no stop
            // year. The 18-argument constructor it calls adds UFPLS, SAVINGS and no protected
            // pension age.
            return new DcPot(name, currentValue, equityShare, bondGrowthRate, 0, 0, false,
                    ContributionBasis.PERCENT_OF_PENSIONABLE_PAY, 0, PensionablePayBasis.FULL_SALARY, 0,
                    0, 0, 0, ContributionMethod.NET_PAY, 0, 0, null);
        }
    }

    /**
     * A defined-benefit pension.
     */
    public record DbPension(String name, DbStatus status, double annualPension, boolean spouseBenefit,
                            int normalPensionAge, int startAge,
                            double earlyReductionPerYear, double lateUpliftPerYear,
                            Indexation revaluationInDeferment, double revaluationRate,
                            Indexation indexationInPayment, double indexationRate,
                            DbLumpSumOption lumpSumOption, double commuteFraction, double commutationFactor,
                            double automaticLumpSum, double spousePensionShare,
                            double accrualRate, boolean contributory, double memberContributionRate,
                            Indexation contributionIndexation, double revalueRate,
                            double automaticLumpSumMultiple) {

        /**
         * revaluationRate, indexationRate, revalueRate, contributionIndexation and contributory
         * are not checked here. accrualRate and memberContributionRate must be fractions in 0..1.
         */
        public DbPension {
            requireName(name, "DB pension");
            requireNonNull(status, "status");
            requireNonNegative(annualPension, "annualPension");
            requireAge(normalPensionAge, "normalPensionAge");
            requireAge(startAge, "startAge");
            requireNonNegative(earlyReductionPerYear, "earlyReductionPerYear");
            requireNonNegative(lateUpliftPerYear, "lateUpliftPerYear");
            requireNonNull(revaluationInDeferment, "revaluationInDeferment");
            requireNonNull(indexationInPayment, "indexationInPayment");
            requireNonNull(lumpSumOption, "lumpSumOption");
            requireFraction(commuteFraction, "commuteFraction");
            requireNonNegative(commutationFactor, "commutationFactor");
            requireNonNegative(automaticLumpSum, "automaticLumpSum");
            requireFraction(spousePensionShare, "spousePensionShare");
            requireFraction(accrualRate, "accrualRate");
            requireFraction(memberContributionRate, "memberContributionRate");
            requireNonNegative(automaticLumpSumMultiple, "automaticLumpSumMultiple");
        }

        /** Whether the lump-sum option includes an automatic lump sum. */
        public boolean hasAutomaticLumpSum() {
            // COMMUTE and NONE both give false here.
            return lumpSumOption == DbLumpSumOption.AUTOMATIC
                    || lumpSumOption == DbLumpSumOption.AUTOMATIC_AND_COMMUTE;
        }
    }

    /**
     * A guaranteed annuity income, either existing or purchased from a pot at {@code purchaseAge}.
     */
    public record Annuity(String name, AnnuitySource source, double annualIncome,
                          Withdrawal purchase, int purchaseAge, double annuityRate,
                          Indexation escalation, double escalationRate,
                          double survivorShare) {
        /**
         * For EXISTING the purchase may be null and purchaseAge any int; both are checked only for
         * PURCHASE_FROM_POT. escalationRate is not checked.
         */
        public Annuity {
            requireName(name, "Annuity");
            requireNonNull(source, "source");
            requireNonNull(escalation, "escalation");
            requireNonNegative(annualIncome, "annualIncome");
            requireNonNegative(annuityRate, "annuityRate");
            requireFraction(survivorShare, "survivorShare");
            if (source == AnnuitySource.PURCHASE_FROM_POT) {
                requireNonNull(purchase, "purchaseAmount");
                requireAge(purchaseAge, "purchaseAge");
            }
        }
    }

    /**
     * State pension options: deferral years and triple-lock premium.
     */
    public record StatePensionOptions(int deferralYears, double tripleLockPremium) {
        /** Defaults — no deferral and no triple-lock premium. */
        public static final StatePensionOptions DEFAULT = new StatePensionOptions(0, 0.0);

        /**
         * A negative deferral throws; zero deferral with a zero premium is the DEFAULT.
         */
        public StatePensionOptions {
            if (deferralYears < 0) throw new IllegalArgumentException("deferralYears must be >= 0");
            requireNonNegative(tripleLockPremium, "tripleLockPremium");
        }
    }

    /**
     * One prior year of annual-allowance input. {@code unusedAllowanceOverride}, when non-null,
     * gives that year's unused allowance directly.
     */
    public record AaPriorYear(int year, Double pensionInput, Double unusedAllowanceOverride,
                              boolean reported) {
        /**
         * Both figures are optional, and a given figure must be non-negative; year and reported
         * are not checked.
         */
        public AaPriorYear {
            if (pensionInput != null) requireNonNegative(pensionInput, "pensionInput");
            if (unusedAllowanceOverride != null) requireNonNegative(unusedAllowanceOverride, "unusedAllowanceOverride");
        }
    }

    /**
     * Annual allowance settings: prior-year inputs, carry-forward, and how an excess and its
     * charge are handled.
     */
    public record AnnualAllowanceInputs(List<AaPriorYear> priorYears, boolean carryForwardAllowed,
                                        AaExcessHandling excessHandling, AaChargePayment chargePayment) {
        /**
         * Defaults — no prior-year history, charge paid personally.
         */
        public static final AnnualAllowanceInputs DEFAULT =
                new AnnualAllowanceInputs(List.of(), false, AaExcessHandling.PAY_CHARGE, AaChargePayment.PERSONALLY);

        public AnnualAllowanceInputs {
            // A null history becomes an empty list; otherwise it is stored as an unmodifiable
            // copy.
            priorYears = priorYears == null ? List.of() : List.copyOf(priorYears);
            if (excessHandling == null) throw new IllegalArgumentException("excessHandling must not be null");
            if (chargePayment == null) throw new IllegalArgumentException("chargePayment must not be null");
        }
    }

    /**
     * An inherited income stream starting at {@code startAge}, indexed by {@code indexation}.
     */
    public record InheritedIncome(String name, double annualAmount, int startAge,
                                  Indexation indexation, double growthRate) {
        /**
         * startAge and growthRate are not range-checked, unlike the ages in the other records.
         */
        public InheritedIncome {
            requireName(name, "Inherited income");
            requireNonNegative(annualAmount, "annualAmount");
            requireNonNull(indexation, "indexation");
        }
    }

    /**
     * Empty lists with default strategy, destination, state pension and allowance settings, and no
     * PCLS age or access override.
     */
    public static final PensionInputs NONE = new PensionInputs(List.of(), List.of(), List.of(), TaxFreeCashStrategy.UFPLS,
            null, PclsDestination.SAVINGS, null, StatePensionOptions.DEFAULT, AnnualAllowanceInputs.DEFAULT, List.of());

    public PensionInputs {
        // Each list becomes an unmodifiable copy, or empty when null, so callers cannot change the
        // record's lists afterwards; List.copyOf throws on a null element.
        dcPots = dcPots == null ? List.of() : List.copyOf(dcPots);
        dbPensions = dbPensions == null ? List.of() : List.copyOf(dbPensions);
        annuities = annuities == null ? List.of() : List.copyOf(annuities);
        inheritedIncomes = inheritedIncomes == null ? List.of() : List.copyOf(inheritedIncomes);
        if (taxFreeCashStrategy == null) taxFreeCashStrategy = TaxFreeCashStrategy.UFPLS;
        if (pclsDestination == null) pclsDestination = PclsDestination.SAVINGS;
        if (statePensionOptions == null) statePensionOptions = StatePensionOptions.DEFAULT;
        if (annualAllowance == null) annualAllowance = AnnualAllowanceInputs.DEFAULT;
        // The plan-wide ages follow the same optional 0..120 rule as DcPot.
        if (pclsAge != null) requireAge(pclsAge, "pclsAge");
        if (earliestAccessAgeOverride != null) requireAge(earliestAccessAgeOverride, "earliestAccessAgeOverride");
    }

    /**
     * Returns a copy with the inherited incomes replaced, everything else untouched.
     */
    public PensionInputs withInheritedIncomes(List<InheritedIncome> newIncomes) {
        // newIncomes goes through the compact constructor, so null gives an empty list and the
        // list is copied.
        return new PensionInputs(dcPots, dbPensions, annuities, taxFreeCashStrategy, pclsAge,
                pclsDestination, earliestAccessAgeOverride, statePensionOptions, annualAllowance,
                newIncomes);
    }

    /**
     * Sum of the DC pot values.
     */
    public double totalDcValue() {
        double sum = 0;
        for (DcPot p : dcPots) sum += p.currentValue();
        return sum;
    }

    /**
     * Value-weighted average equity share (0..100) across the DC pots. When the total value is
     * negligible, the first pot's share is used, falling back to {@code fallback} if there are none.
     */
    public double weightedEquityPercent(double fallback) {
        double total = totalDcValue();
        // Totals of 0.01 or less count as empty. Two pots of 0 with shares 0.6 and 0.4 give 60,
        // the first pot's share. With no pots, fallback is returned unscaled.
        if (total <= 0.01) return dcPots.isEmpty() ? fallback : dcPots.get(0).equityShare() * 100.0;
        double weighted = 0;
        for (DcPot p : dcPots) weighted += p.currentValue() * p.equityShare();
        // Example: pots of 100 at 0.6 and 300 at 0.2 give (60 + 60) / 400 = 0.3, returned as 30.
        return (weighted / total) * 100.0;
    }

    /**
     * Value-weighted average bond growth rate across the DC pots (fallback {@code fallback}).
     */
    public double weightedBondGrowthRate(double fallback) {
        double total = totalDcValue();
        // Same 0.01 cut-off as above; the first pot's rate and the fallback are returned as rates,
        // not percentages.
        if (total <= 0.01) return dcPots.isEmpty() ? fallback : dcPots.get(0).bondGrowthRate();
        double weighted = 0;
        for (DcPot p : dcPots) weighted += p.currentValue() * p.bondGrowthRate();
        // Example: 100 at 0.02 and 300 at 0.04 give (2 + 12) / 400 = 0.035.
        return weighted / total;
    }

    /**
     * The first workplace defined-contribution pot, or null when there is none.
     */
    public DcPot workplacePot() {
        // List order decides which pot is returned when several are workplace pots.
        for (DcPot p : dcPots) if (p.workplace()) return p;
        return null;
    }

    /**
     * Sum of the personal net contributions per year across every pot.
     */
    public double personalContributionsNetPerYear() {
        double sum = 0;
        // Adds the field as stored on each pot, whatever its workplace flag or contribution
        // method.
        for (DcPot p : dcPots) sum += p.personalContributionNetPerYear();
        return sum;
    }

    /**
     * Whether there is no guaranteed income — no defined-benefit pension, no annuity and
     * no inherited income. Defined-contribution pots do not count.
     */
    public boolean hasNoGuaranteedIncome() {
        // Only list emptiness counts: a DB pension with annualPension 0 still makes this false.
        return dbPensions.isEmpty() && annuities.isEmpty() && inheritedIncomes.isEmpty();
    }

    private static void requireName(String name, String what) {
        // Null, empty and whitespace-only names all fail, and the message starts with the record's
        // label.
        if (name == null || name.isBlank()) throw new IllegalArgumentException(what + " name must not be blank");
    }

    private static void requireNonNull(Object value, String what) {
        if (value == null) throw new IllegalArgumentException(what + " must not be null");
    }

    private static void requireNonNegative(double value, String what) {
        // The negated comparison also rejects NaN, because every comparison with NaN is false.
        if (!(value >= 0)) throw new IllegalArgumentException(what + " must be >= 0 (was " + value + ")");
    }

    private static void requireFraction(double value, String what) {
        // Inclusive at both ends and NaN fails; the message reports the bad value.
        if (!(value >= 0 && value <= 1)) throw new IllegalArgumentException(what + " must be between 0 and 1 (was " + value + ")");
    }

    private static void requireAge(int age, String what) {
        // Accepts 0 through 120 inclusive, so both -1 and 121 throw.
        if (age < 0 || age > 120) throw new IllegalArgumentException(what + " must be an age between 0 and 120 (was " + age + ")");
    }
}
