/*
 * Collects one person's pension input through a year from the add calls, then assess compares it
 * with the year's tapered allowance, spends the three-year carry-forward oldest first, applies the
 * MPAA test, rolls the carry-forward on and clears the counters for the next year. The allowance
 * figures sit in one Limits object per request scope, filled with default rules on first use and
 * replaced by load. fromInputs reads the standard allowance when it runs, so a load must come
 * before it to affect prior years. capFor can be asked mid-year how much more member input fits.
 */
package com.zalreren.cashure;

/**
 * The pension annual allowance, assessed once a year: the year's pension input (the member's
 * relievable contributions, the employer's, and DB build-up) against the allowance, tapered for
 * high incomes, with unused allowance carried forward from the last three years, and the money
 * purchase allowance (MPAA) for DC input once taxable pension money has been drawn.
 */
public final class AllowanceTracker {

    /** This request's allowance figures. */
    private static final class Limits implements RequestScope.ScopeAware {
        double standard;
        double moneyPurchase;
        double taperThreshold;
        double taperAdjusted;
        double taperMinimum;
        double schemePays;
        /** Gross contributions that get relief without earnings. */
        double basicAmount;

        /**
         * Loading defaults here means a scope that never calls load still has usable figures.
         */
        Limits() {
            load(TaxRules.defaults());
        }

        void load(TaxRules rules) {
            standard = rules.annualAllowance;
            moneyPurchase = rules.moneyPurchaseAllowance;
            taperThreshold = rules.aaTaperThresholdIncome;
            taperAdjusted = rules.aaTaperAdjustedIncome;
            taperMinimum = rules.aaTaperMinimum;
            schemePays = rules.schemePaysThreshold;
            basicAmount = rules.pensionTopUpGross;
        }

        @Override
        public RequestScope.ScopeAware copy() {
            // The new Limits starts from defaults, and merge then overwrites every field, so the
            // copy matches this one exactly.
            Limits copy = new Limits();
            copy.merge(this);
            return copy;
        }

        @Override
        public void merge(RequestScope.ScopeAware other) {
            // Only another Limits can be merged; any other ScopeAware fails this cast with a
            // ClassCastException.
            Limits o = (Limits) other;
            standard = o.standard;
            moneyPurchase = o.moneyPurchase;
            taperThreshold = o.taperThreshold;
            taperAdjusted = o.taperAdjusted;
            taperMinimum = o.taperMinimum;
            schemePays = o.schemePays;
            basicAmount = o.basicAmount;
        }
    }

    private static Limits limits() {
        // Keyed by this class, so every tracker in the same request shares one set of figures.
        return RequestScope.current().getOrCreate(AllowanceTracker.class, Limits::new);
    }

    /** Loads the allowance figures from a set of tax rules. */
    static void load(TaxRules rules) {
        limits().load(rules);
    }

    /** DB input is this many times the year's rise in the yearly pension above inflation. */
    static int valuationFactor() {
        // A fixed factor that load never changes.
        return 16;
    }

    /** The charge above which Scheme Pays must be offered. */
    static double schemePaysThreshold() {
        return limits().schemePays;
    }

    static double standardAllowance() {
        return limits().standard;
    }

    /** One year's result: the input, the excess charged, the year's (tapered) allowance, carry-forward used and left for next year, and the incomes the taper tests. */
    record Assessment(double totalInput, double excess, double availableAllowance, double carryForwardUsed,
                      double carryForwardLeft, double adjustedIncome, double thresholdIncome,
                      boolean taperApplies, boolean mpaaApplies) {
    }

    final PensionInputs.AaExcessHandling excessHandling;
    final PensionInputs.AaChargePayment chargePayment;
    /** Unused allowance of the last three years, oldest first. */
    private final double[] unused;
    /**
     * mpaa governs the year being collected; a trigger only sets mpaaFromNextYear, which assess
     * folds in after it has assessed the year.
     */
    private boolean mpaa;
    private boolean mpaaFromNextYear;
    private double input;
    private double employerInput;
    private double netPayContributions;
    private double salarySacrifice;
    private double dbInput;

    private AllowanceTracker(PensionInputs.AaExcessHandling excessHandling,
                             PensionInputs.AaChargePayment chargePayment, double[] unused, boolean mpaa) {
        this.excessHandling = excessHandling;
        this.chargePayment = chargePayment;
        this.unused = unused;
        this.mpaa = mpaa;
    }

    /**
     * A tracker for the years from {@code year}, carrying forward the unused allowance of the
     * three years before it: a year's override, else the standard allowance less its input when
     * the person was a scheme member that year ({@code reported}); nothing when the input is
     * blank. The inputs' {@code carryForwardAllowed} holds the plan's "MPAA already triggered" box.
     */
    static AllowanceTracker fromInputs(PensionInputs inputs, int year) {
        PensionInputs.AnnualAllowanceInputs aa = inputs == null
                ? PensionInputs.AnnualAllowanceInputs.DEFAULT : inputs.annualAllowance();
        double[] unused = new double[3];
        for (PensionInputs.AaPriorYear prior : aa.priorYears()) {
            // Maps a prior year onto the ring, oldest first: for year 2024, 2021 goes to slot 0
            // and 2023 to slot 2; any other year is skipped. A repeated year overwrites the
            // earlier entry.
            int slot = prior.year() - (year - 3);
            if (slot < 0 || slot > 2) {
                continue;
            }
            if (prior.unusedAllowanceOverride() != null) {
                unused[slot] = prior.unusedAllowanceOverride();
            } else if (prior.reported() && prior.pensionInput() != null) {
                // Uses the standard allowance in force now, untapered: 60,000 less an input of
                // 45,000 leaves 15,000, and input above the allowance leaves 0.
                unused[slot] = Math.max(0, standardAllowance() - prior.pensionInput());
            }
        }
        return new AllowanceTracker(aa.excessHandling(), aa.chargePayment(), unused, aa.carryForwardAllowed());
    }

    /** The member's gross contributions, salary sacrifice included. */
    void addInput(double amount) {
        input += amount;
    }

    void addEmployerInput(double amount) {
        employerInput += amount;
    }

    /** Member contributions taken from pay before tax (already in {@link #addInput}). */
    void addNetPayContribution(double amount) {
        netPayContributions += amount;
    }

    /** Salary given up for employer contributions (already in {@link #addInput}). */
    void addSalarySacrifice(double amount) {
        salarySacrifice += amount;
    }

    void addDbInput(double amount) {
        dbInput += amount;
    }

    /** Taxable money was drawn from a DC pension: the MPAA applies from next year. */
    void triggerMoneyPurchaseAllowance() {
        mpaaFromNextYear = true;
    }

    private static double allowanceFor(double thresholdIncome, double adjustedIncome) {
        Limits l = limits();
        // Tapered by half the adjusted income above its limit, only when the threshold income is
        // over its own limit too: 280,000 adjusted takes 60,000 to 50,000.
        if (thresholdIncome > l.taperThreshold && adjustedIncome > l.taperAdjusted) {
            return Math.max(l.taperMinimum, l.standard - (adjustedIncome - l.taperAdjusted) / 2);
        }
        return l.standard;
    }

    /**
     * The gross member contributions that still fit this year, estimated from pay: the allowance
     * for the incomes implied (the adjusted income less the other input and pre-tax deductions
     * giving the threshold income), plus carry-forward, less the other input and what is already
     * in. Under the MPAA the other input is set against it too.
     */
    double capFor(double preTaxDeductions, double adjustedIncome, double otherInput) {
        // The threshold income is not known yet, so it is estimated from the adjusted income by
        // taking off the other input and the pre-tax deductions.
        double allowance = allowanceFor(adjustedIncome - otherInput - preTaxDeductions, adjustedIncome);
        if (mpaa) {
            // Under the MPAA no carry-forward counts, and the lower of the year's allowance and
            // the MPAA caps the input.
            return Math.max(0, Math.min(allowance, limits().moneyPurchase) - otherInput - input);
        }
        // With an allowance of 60,000, carry-forward of 10,000 + 5,000 + 0, other input of 20,000
        // and 30,000 already in, 25,000 more fits; the result is never negative.
        return Math.max(0, allowance + unused[0] + unused[1] + unused[2] - otherInput - input);
    }

    /**
     * Assesses the year and starts the next. Member contributions count only up to the larger of
     * relevant earnings ({@code earnedIncome} plus net-pay contributions) and the basic amount.
     * Threshold income is total income less relief-at-source contributions plus salary
     * sacrifice; adjusted income adds back net-pay contributions, salary sacrifice, the
     * employer's input and DB input.
     */
    Assessment assess(double totalIncome, double earnedIncome) {
        Limits l = limits();
        // The member's own contributions, salary sacrifice taken out, since sacrifice is added
        // back in full below.
        double own = input - salarySacrifice;
        // Own contributions of 50,000 with earnings of 30,000, no net-pay and a basic amount of
        // 3,600 count as 30,000, plus any sacrifice.
        double memberInput = Math.min(own, Math.max(earnedIncome + netPayContributions, l.basicAmount))
                + salarySacrifice;
        double moneyPurchaseInput = memberInput + employerInput;
        double totalInput = moneyPurchaseInput + dbInput;
        // own less net-pay contributions is the relief-at-source part; the result is floored at 0.
        double thresholdIncome = Math.max(0, totalIncome - (own - netPayContributions) + salarySacrifice);
        double adjustedIncome = totalIncome + netPayContributions + salarySacrifice + employerInput + dbInput;
        boolean taperApplies = thresholdIncome > l.taperThreshold && adjustedIncome > l.taperAdjusted;
        double allowance = allowanceFor(thresholdIncome, adjustedIncome);
        double over = Math.max(0, totalInput - allowance);
        double carryForwardUsed = Math.min(over, unused[0] + unused[1] + unused[2]);
        double excess = over - carryForwardUsed;
        // The MPAA test runs only when DC input exceeds the MPAA; otherwise the standard test's
        // excess stands.
        if (mpaa && moneyPurchaseInput > l.moneyPurchase) {
            // DC input over the MPAA is charged with no carry forward, plus DB input over the
            // allowance left beside it; the larger of the two tests stands.
            double mpaaExcess = moneyPurchaseInput - l.moneyPurchase
                    + Math.max(0, dbInput - Math.max(0, allowance - l.moneyPurchase));
            if (mpaaExcess > excess) {
                excess = mpaaExcess;
                carryForwardUsed = 0;
            }
        }
        // Carry-forward is used oldest year first; then the oldest year drops out and this year's
        // unused allowance joins.
        double toUse = carryForwardUsed;
        // Unused of [4,000, 6,000, 10,000] with 7,000 to use becomes [0, 3,000, 10,000].
        for (int i = 0; i < unused.length; i++) {
            double used = Math.min(toUse, unused[i]);
            unused[i] -= used;
            toUse -= used;
        }
        // The shift drops the oldest slot, so any amount left in it after the spending above is
        // lost.
        unused[0] = unused[1];
        unused[1] = unused[2];
        // The year's own unused allowance is the tapered allowance less the total input, even
        // under the MPAA; 60,000 against 50,000 leaves 10,000, and an overspend leaves 0.
        unused[2] = Math.max(0, allowance - totalInput);
        Assessment result = new Assessment(totalInput, excess, allowance, carryForwardUsed,
                unused[0] + unused[1] + unused[2], adjustedIncome, thresholdIncome, taperApplies, mpaa);
        // Cleared so the next year's add calls start from zero; the ring and the MPAA flags carry
        // over.
        input = 0;
        employerInput = 0;
        netPayContributions = 0;
        salarySacrifice = 0;
        dbInput = 0;
        // Once set, the MPAA stays on for every later year, because nothing clears mpaa.
        mpaa |= mpaaFromNextYear;
        return result;
    }
}
