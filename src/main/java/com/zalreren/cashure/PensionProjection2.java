/*
 * Projects a household's finances one calendar year at a time, all inside the constructor, and
 * keeps per-year results for the getters: a YearProjection row, shortfalls, property snapshots and
 * inherited incomes. Each year the loop settles debts and loans, sets the spending need from the
 * chosen strategy, and applies property events, inheritance and pension access. collectIncome (or
 * drawBeforeRetirement before retirement) then meets that need from income and accounts in the
 * configured draw and early-sale orders, and bankSurplus sends anything above the need to savings.
 * Surplus recorded in a SurplusPool pays pension contributions, the savings buffer and configured
 * top-ups; unused maturities are then reinvested and every balance is grown. Spending-rule state
 * (initial withdrawal rate, guardrail and ratchet levels, risk scale, inflation index) lives in
 * fields and carries over between years, while a YearState holds one year's tallies that later
 * steps read from earlier ones.
 */
package com.zalreren.cashure;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;

public class PensionProjection2 {

    /**
     * Returns the full annual rate when the fraction is 1 or more, so a fraction above 1 is not
     * compounded over several years. A part year is compounded geometrically: 5% over half a year
     * gives 1.05^0.5 - 1, about 2.47%, rather than a simple 2.5%.
     */
    private static double growthOverFraction(double annualGrowth, double fraction) {
        if (fraction >= 1.0) return annualGrowth;
        return Math.pow(1.0 + annualGrowth, fraction) - 1.0;
    }

    // Pension growth net of the DC pots' weighted charges.
    private double growthAfterCharges(double growth) {
        if (dcPotRule == null) {
            return growth;
        }
        // Charges are applied to the grown value, not subtracted from the rate. For example, 6%
        // growth with a 1% weighted charge gives 1.06 * 0.99 - 1 = 4.94%, not 5%.
        return (1.0 + growth) * (1.0 - dcPotRule.weightedCharge()) - 1.0;
    }

    /**
     * Returns only a calendar year, so the month of the relevant birthday is lost. The caller
     * compares it with whole simulated years.
     */
    public static int earliestAccessYear(LocalDate dateOfBirth, Integer accessAgeOverride,
            TaxRules taxRules) {
        if (accessAgeOverride != null) {
            // An explicit access age always wins. The access year is the year of that birthday,
            // whatever the tax rules say.
            return dateOfBirth.plusYears(accessAgeOverride).getYear();
        }
        LocalDate minPensionDate = dateOfBirth.plusYears(taxRules.minimumPensionAge);
        // The minimum pension age counts only when that birthday falls strictly before 6 April of
        // the rise start year. Otherwise the normal pension age is used. For example, someone born
        // 1 May 1970 with a minimum of 55 reaches it on 1 May 2025; if the rise starts in 2028,
        // that date is earlier, so 2025 is returned.
        int accessYear = minPensionDate.isBefore(LocalDate.of(taxRules.pensionAgeRiseStartYear, 4, 6))
                ? minPensionDate.getYear() : dateOfBirth.plusYears(taxRules.normalPensionAge).getYear();
        return accessYear;
    }

    // Savings growth: the savings holdings rule when present, otherwise the savings rate.
    private double savingsGrowth(PensionPot savings, double inflation, double savingsRate) {
        // When a savings holdings rule exists, its average return depends only on inflation and
        // savingsRate is ignored. PensionPot.calculateGrowth is used only without a rule.
        return savingsRule != null
                ? savingsRule.averageRealReturn(inflation) : savings.calculateGrowth(inflation, savingsRate);
    }

    // Account growth through its holdings rule; a null rule keeps the base growth.
    private static double accountGrowth(PensionPots pots, double baseGrowth) {
        return pots == null ? baseGrowth : pots.averageRealReturn(baseGrowth);
    }

    /**
     * Gets one row appended per simulated year, in year order, at the end of each loop iteration
     * in the constructor.
     */
    private final List<YearProjection> yearlyRows = new ArrayList<>();
    /**
     * Gets an entry only for years with some retired fraction where income falls more than 0.01
     * short of the need. The value is need minus income.
     */
    private final Map<Integer, Double> shortfallByYear = new HashMap<>();
    /**
     * Holds the same ladder object the constructor works on. After construction it reflects the
     * state at the end of the projection, not the opening state.
     */
    private final GiltPortfolio giltLadder;

    // Tax-rule values this class reads, kept per thread.
    private static final class TaxRuleSnapshot implements RequestScope.ScopeAware {
        /**
         * These four values are the only tax-rule figures this class reads through rules().
         * Year-by-year rules are passed to the StateHolder separately.
         */
        double isaAllowance;
        double rentARoomAllowance;
        double pensionContributionNet;
        double pensionContributionGross;

        /**
         * A new snapshot starts from TaxRules.current(), so the first rules() call in a scope sees
         * whatever that returns until loadTaxRules replaces it.
         */
        TaxRuleSnapshot() {
            load(TaxRules.current());
        }

        void load(TaxRules taxRules) {
            isaAllowance = taxRules.isaAllowance;
            rentARoomAllowance = taxRules.rentARoomAllowance;
            pensionContributionNet = taxRules.pensionTopUpNet;
            pensionContributionGross = taxRules.pensionTopUpGross;
        }

        /**
         * Field-by-field copy. Used by both copy and merge so that the two stay in step when a
         * field is added.
         */
        private void copyFrom(TaxRuleSnapshot other) {
            isaAllowance = other.isaAllowance;
            rentARoomAllowance = other.rentARoomAllowance;
            pensionContributionNet = other.pensionContributionNet;
            pensionContributionGross = other.pensionContributionGross;
        }

        /**
         * Builds a fresh snapshot, which first loads the current rules, then overwrites every
         * field with this one's values, so the result equals this snapshot.
         */
        @Override
        public RequestScope.ScopeAware copy() {
            TaxRuleSnapshot snapshot = new TaxRuleSnapshot();
            snapshot.copyFrom(this);
            return snapshot;
        }

        /**
         * Adopts the other snapshot's values wholesale. The cast means passing any other
         * ScopeAware type throws ClassCastException.
         */
        @Override
        public void merge(RequestScope.ScopeAware snapshot) {
            copyFrom((TaxRuleSnapshot) snapshot);
        }
    }

    /**
     * Every tax figure read in this class goes through here, so the values follow whichever
     * RequestScope is current on the calling thread.
     */
    private static TaxRuleSnapshot rules() {
        // Keyed by this class; the supplier runs only when RequestScope has no snapshot for it yet.
        return RequestScope.current().getOrCreate(PensionProjection2.class, TaxRuleSnapshot::new);
    }

    /**
     * Overwrites the snapshot of the current scope. A YearState built after this call starts its
     * ISA allowance from the new value.
     */
    static void loadTaxRules(TaxRules taxRules) {
        rules().load(taxRules);
    }

    // Grosses a net pension contribution up by the configured gross/net ratio.
    private static double grossUpContribution(double net) {
        // Grosses up only when both the net and the gross figure are positive; otherwise the net
        // amount passes through unchanged. With net 2880 and gross 3600, a net payment of 1000
        // becomes 1000 * 3600 / 2880 = 1250.
        if (!(rules().pensionContributionNet <= 0.0) && !(rules().pensionContributionGross <= 0.0)) {
            return net * (rules().pensionContributionGross / rules().pensionContributionNet);
        }
        return net;
    }

    /**
     * The constructor replaces the default with max(0, argument), and the value then rises with
     * inflation every year. Ordinary savings draws may not take savings below it.
     */
    private double savingsBuffer = 50000.0;

    // Order in which income sources are drawn to meet the need.
    public enum DrawOrderStep {
        /**
         * drawBeforeRetirement has no case for PRIVATE_PENSION_REMAINING_BASIC_RATE, so that step
         * acts only in collectIncome after retirement.
         */
        GIA_REMAINING_CGT_EXEMPT,
        MATURED_GILT_PRINCIPAL,
        MATURED_BOND_PRINCIPAL,
        PRIVATE_PENSION_REMAINING_BASIC_RATE, // taxable pension only up to the basic-rate limit
        GIA_SHARES,
        ISA_SHARES
    }

    // Fallback steps taken once the draw order is exhausted.
    public enum EarlySaleStep {
        /**
         * PENSION_UNCAPPED is handled only in collectIncome. Before retirement,
         * drawBeforeRetirement drops it through its default case.
         */
        SELL_GILTS_EARLY,
        SELL_BONDS_EARLY,
        SAVINGS_BELOW_BUFFER,
        PENSION_UNCAPPED
    }

    /**
     * Defaults to every step in declaration order. A caller's list replaces it whole, so steps can
     * be left out, reordered or repeated, and each listing runs once per year.
     */
    private List<DrawOrderStep> drawOrder = List.of(DrawOrderStep.values());
    private List<EarlySaleStep> earlySaleOrder = List.of(EarlySaleStep.values());

    // Order in which surplus income tops up the accounts.
    public enum TopUpTarget { ISA, GIA, BONDS, GILTS }

    /**
     * Defaults to ISA, GIA, bonds, gilts. Each listed target can spend only what the targets
     * before it left in the surplus.
     */
    private List<TopUpTarget> topUpOrder = List.of(TopUpTarget.values());

    /**
     * Set once in the constructor from balances grown to today, less debts, plus the value of
     * loans given. It is not updated by the yearly loop.
     */
    private double totalWealth;

    // Total wealth today: balances grown from the valuation date to today, net of debts and loans.
    public double getTotalWealth() {
        return totalWealth;
    }

    private CgtExemption        returnProfile = CgtExemption.DEFAULT;
    private double              dcBandPercent = 100.0;
    private Double              withdrawalRate = null;       // set on the first flexible-strategy year
    private GuardrailRules      guardrails = GuardrailRules.DEFAULT;
    private Double              guardrailSpending = null;    // null until initialised in year 1
    /**
     * The equity return of the previous projected year. It is written after that year's spending
     * is decided and read by the guardrail rule to skip inflation after a loss.
     */
    private Double              lastMarketReturn = null;
    private Thresholds          spendingBand = Thresholds.DEFAULT_THRESHOLDS;
    private boolean             flexibleStrategy;
    /**
     * Comes from the GIA holdings rule each year and is subtracted from the portfolio that sizes
     * withdrawals. It also becomes the year's GIA reserve.
     */
    private double              bridgingNeed;                // GIA balance reserved by its holdings rule this year
    private Double              ratchetSpending = null;      // null until initialised in year 1
    private Percentage          rebalanceRule = Percentage.STANDARD;
    private Double              riskScale = null;            // null until initialised; 1.0 = full discretionary spending
    /**
     * Remembers whether the last adjustment was a cut, so a good year straight after a cut does
     * not restore the scale.
     */
    private boolean             lastRiskMoveDown = false;
    /**
     * Cumulative inflation factor since the first year, multiplied by 1 plus that year's inflation
     * growth at the end of each year. It scales rebased spending, gifts, expenses, fixed CGT
     * sales, top-up targets and annuity prices.
     */
    private double              inflationIndex = 1.0;
    private double              roomRentalIncome = 0.0;
    private int                 roomRentalEndYear = 0;       // year room rental stops; 0 = no end
    /**
     * Replaced in the constructor with a mutable ArrayList, because annuity purchases append new
     * streams during the projection.
     */
    private List<PensionProjection> dbIncomeStreams = List.of();
    /**
     * When null, the pension grows at the plain equity/bond mix and per-pot access years, locks
     * and charges are skipped.
     */
    private PensionPots dcPotRule;
    private PensionPots isaRule;
    private PensionPots giaRule;
    private PensionPots savingsRule;
    private PensionInputs.DcPot workplacePot;
    private double personalContributions;
    private AllowanceTracker allowanceTracker;
    /**
     * Stays at Integer.MIN_VALUE until the constructor sets it, and in that state every year would
     * count as accessible.
     */
    private int earliestAccessYear = Integer.MIN_VALUE;
    /**
     * Allocated only when dcPotRule exists. It holds one access year per entry of
     * pensionInputs.dcPots(), in the same index order as dcPotRule's pots.
     */
    private int[] dcPotAccessYears;

    // One tax-free cash event against one DC pot (or -1 for the whole pension).
    private static final class TaxFreeCashEvent {
        /**
         * -1 means the lump sum is taken from the usable balance of the whole pension. Any other
         * value indexes dcPotAccessYears and dcPotRule.
         */
        final int dcPotIndex;
        final int eligibleYear;
        final PensionInputs.PclsDestination destination;
        /**
         * Set the first time the event fires, so later years skip it even if cash is still
         * available.
         */
        boolean taken;

        TaxFreeCashEvent(int dcPotIndex, int eligibleYear,
                PensionInputs.PclsDestination destination) {
            this.dcPotIndex = dcPotIndex;
            this.eligibleYear = eligibleYear;
            this.destination = destination;
        }
    }

    private final List<TaxFreeCashEvent> taxFreeCashEvents = new ArrayList<>();
    /**
     * Holds only annuities bought from the pot. Each is removed once its purchase year arrives,
     * whether or not any price could be paid.
     */
    private final List<PensionInputs.Annuity> purchasedAnnuities = new ArrayList<>();
    private LocalDate dateOfBirth;
    private double statePensionGrowth;
    /**
     * Only years in which at least one stream produced an income get an entry; other years fall
     * back to an empty list in the getter.
     */
    private final Map<Integer, List<PensionInputs.InheritedIncome>> inheritedIncomeByYear = new HashMap<>();

    /**
     * The wrapper is a read-only view of the live list, not a copy.
     */
    public List<YearProjection> getYearlyRows() {
        return Collections.unmodifiableList(yearlyRows);
    }

    /**
     * Years without inherited income return an immutable empty list.
     */
    public List<PensionInputs.InheritedIncome> getInheritedIncomes(int year) {
        return inheritedIncomeByYear.getOrDefault(year, List.of());
    }

    // Copies of the let second properties as they stood in each year.
    private final Map<Integer, List<Property>> rentalPropertiesByYear = new HashMap<>();

    /**
     * Builds a new list from property.copy() of each stored entry on every call. Years with no
     * rentals give an empty list.
     */
    public List<Property> getRentalProperties(int year) {
        List<Property> copies = new ArrayList<>();
        for (Property property : rentalPropertiesByYear.getOrDefault(year, List.of())) {
            copies.add(property.copy());
        }
        return copies;
    }

    // Copies of the main residence for years with a downsize still pending.
    private final Map<Integer, Property> mainResidenceByYear = new HashMap<>();

    /**
     * Returns null for years with no pending downsize recorded, otherwise property.copy() of the
     * stored entry.
     */
    public Property getMainResidence(int year) {
        Property property = mainResidenceByYear.get(year);
        return property == null ? null : property.copy();
    }

    // Unmet need per year.
    public Map<Integer, Double> getShortfallByYear() {
        return Collections.unmodifiableMap(shortfallByYear);
    }

    public GiltPortfolio getGiltLadder() {
        return giltLadder;
    }

    /** @return the initial withdrawal rate in percent, or null if not yet set */
    public Double getWithdrawalRatePercent() {
        // Stored as a fraction; 0.04 is returned as 4.0. Stays null until the first year run with
        // a non-fixed, non-dynamic strategy.
        return withdrawalRate == null ? null : Double.valueOf(withdrawalRate.doubleValue() * 100.0);
    }

    // In extra-flexible mode the draw is lifted to at least the non-discretionary part of the need.
    private double plannedWithdrawal(SpendingPlan.Strategy spendingStrategy, double need, PensionPot savings,
            TaxFreeHolding isaHolding, GiaAccount2 shareAccount, GiltPortfolio gilts, BondPortfolio bonds,
            double inflation, double equityReturn, double discretionarySpending) {
        // In flexible mode the floor applies to every strategy except ALWAYS_TARGET_INCOME. For
        // example, with a need of 40000, discretionary spending of 10000 and 25000 after limits,
        // the draw is lifted to 30000.
        double withdrawn = withdrawalAfterLimits(spendingStrategy, need, savings, isaHolding,
                shareAccount, gilts, bonds, inflation, equityReturn, discretionarySpending);
        if (flexibleStrategy && spendingStrategy != SpendingPlan.Strategy.ALWAYS_TARGET_INCOME) {
            return Math.max(withdrawn, Math.max(0.0, need - discretionarySpending));
        }
        return withdrawn;
    }

    /**
     * True for the dynamic discretionary strategy, and for any strategy other than
     * ALWAYS_TARGET_INCOME when flexible mode is on.
     */
    private boolean isDiscretionary(SpendingPlan.Strategy spendingStrategy) {
        return spendingStrategy == SpendingPlan.Strategy.DYNAMIC_DISCRETIONARY_SPENDING
                || (flexibleStrategy && spendingStrategy != SpendingPlan.Strategy.ALWAYS_TARGET_INCOME);
    }

    // Applies the age rate; a discretionary spender keeps at least the non-discretionary need.
    private double cappedByFlexibility(double planned, double ageRate, SpendingPlan.Strategy spendingStrategy,
            double need, double discretionarySpending) {
        // The age rate always scales the planned draw. The protection below applies only when the
        // rate is under 1 and the spender is discretionary.
        double scaled = planned * ageRate;
        // The floor is the non-discretionary need, but never more than the planned draw. With
        // planned 40000, need 40000 and discretionary 10000: a rate of 0.8 gives 32000, which is
        // above the 30000 floor and is kept; a rate of 0.6 gives 24000, which is lifted to 30000.
        if (!(ageRate >= 1.0) && isDiscretionary(spendingStrategy)) {
            return Math.max(scaled, Math.min(planned, Math.max(0.0, need - discretionarySpending)));
        }
        return scaled;
    }

    /**
     * Picks the draw for the year by strategy. Only the percentage, guardrail and ratchet rules
     * look at the portfolio and the stored initial rate.
     */
    private double withdrawalAfterLimits(SpendingPlan.Strategy spendingStrategy, double need, PensionPot savings,
            TaxFreeHolding isaHolding, GiaAccount2 shareAccount, GiltPortfolio gilts, BondPortfolio bonds,
            double inflation, double equityReturn, double discretionarySpending) {
        // A fixed target ignores balances entirely and returns the need as given.
        if (spendingStrategy == SpendingPlan.Strategy.ALWAYS_TARGET_INCOME) return need;
        if (spendingStrategy == SpendingPlan.Strategy.DYNAMIC_DISCRETIONARY_SPENDING)
            return adjustForRiskMove(need, equityReturn, inflation, discretionarySpending);
        // The portfolio is savings plus ISA, GIA, gilts and bonds, less the GIA balance reserved
        // for bridging. The pension pot is not included.
        double portfolio = savings.getBalance() + isaHolding.getBalance() + shareAccount.getBalance() - bridgingNeed
                + gilts.getBalance() + (bonds != null ? bonds.getBalance() : 0.0);
        // The initial rate is fixed on the first call and never recalculated. For example, a need
        // of 40000 on a 1,000,000 portfolio gives 0.04. A portfolio of 0.01 or less gives a rate
        // of 0.
        if (withdrawalRate == null)
            withdrawalRate = portfolio > 0.01 ? need / portfolio : 0.0;
        // The draw floats with the portfolio at the initial rate: at 0.04, a portfolio that falls
        // to 900,000 yields 36,000.
        if (spendingStrategy == SpendingPlan.Strategy.PERCENT_OF_LIQUID_FUNDS)
            return portfolio * withdrawalRate;
        if (spendingStrategy == SpendingPlan.Strategy.GUYTON_KLINGER)
            return guardrailSpendingUpdate(need, portfolio, inflation);
        // Any strategy not matched above falls through to the ratchet rule.
        return ratchetSpending(need, portfolio, inflation);
    }

    // Cuts the discretionary share after a year where equities lagged inflation and
    // restores it after a good year that did not follow a cut.
    private double adjustForRiskMove(double need, double equityReturn, double inflation, double discretionarySpending) {
        // The first call sets the full scale with no adjustment, so year one always spends the
        // whole need.
        if (riskScale == null) {
            riskScale = 1.0;
            lastRiskMoveDown = false;
        } else {
            boolean belowInflation = equityReturn < inflation;
            // The percentage is turned into a step of the scale; a rule of 10 moves it by 0.1. The
            // scale is clamped between 0 and 1.
            double step = rebalanceRule.percentage / 100.0;
            // A year with equity returns below inflation cuts the scale. The next good year
            // restores a step only if it does not directly follow a cut, so the scale recovers a
            // year late.
            if (belowInflation) riskScale = Math.max(0.0, riskScale - step);
            else if (!lastRiskMoveDown) riskScale = Math.min(1.0, riskScale + step);
            lastRiskMoveDown = belowInflation;
        }
        // Only the discretionary part shrinks. With a need of 40000, discretionary spending of
        // 10000 and a scale of 0.8, the draw is 40000 - 10000 * 0.2 = 38000.
        return need - discretionarySpending * (1.0 - riskScale);
    }

    // Guyton-Klinger guardrails: spending follows inflation and is cut or raised when the
    // withdrawal rate leaves the band around the initial rate.
    private double guardrailSpendingUpdate(double need, double portfolio, double inflation) {
        // The first call fixes spending at the need and applies no guardrail that year.
        if (guardrailSpending == null) {
            guardrailSpending = need;
            return guardrailSpending;
        }
        // Inflation is skipped only when the rule asks for it and the previous year's equity
        // return was negative. Before any year has run, the return is null and inflation always
        // applies.
        double current = guardrails.skipInflationAfterLoss && hasNegativeReturn()
                ? guardrailSpending : guardrailSpending * (1.0 + inflation);
        double initialRate = withdrawalRate != null ? withdrawalRate : 0.0;
        // Guardrails need a positive initial rate and a portfolio above 0.01; otherwise spending
        // just follows inflation.
        if (initialRate > 0.0 && portfolio > 0.01) {
            double rate = current / portfolio;
            // With an initial rate of 4% and a 20% upper guardrail, the trigger is 4.8%. Spending
            // of 50000 on a 1,000,000 portfolio is 5%, so a 10% cut gives 45000. A 20% lower
            // guardrail triggers below 3.2% and raises spending by raisePct.
            if (rate > initialRate * (1.0 + guardrails.upperGuardrailPct / 100.0))
                current *= 1.0 - guardrails.cutPct / 100.0;
            else if (rate < initialRate * (1.0 - guardrails.lowerGuardrailPct / 100.0))
                current *= 1.0 + guardrails.raisePct / 100.0;
        }
        // The adjusted figure becomes next year's base, so cuts and raises compound.
        guardrailSpending = current;
        return guardrailSpending;
    }

    private boolean hasNegativeReturn() {
        // False until a market return has been recorded, which happens only after the first
        // projected year.
        return lastMarketReturn != null && lastMarketReturn < 0.0;
    }

    private static String formatNumber(double value) {
        // Whole numbers print without a decimal part, so 100.0 becomes "100", while 87.5 prints as
        // "87.5". Used in the DC pension ledger label.
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    // Inflation-linked spending pulled toward the initial rate of the portfolio, within the band.
    private double ratchetSpending(double need, double capital, double inflation) {
        // The first call fixes spending at the need; the band rule starts from the second year.
        if (ratchetSpending == null) {
            ratchetSpending = need;
            return ratchetSpending;
        }
        // Last year's spending rises with inflation to form the reference step. The new figure is
        // the target at the initial rate, capped at the ceiling above the step and raised to the
        // floor below it.
        double step = ratchetSpending * (1.0 + inflation);
        double target = capital * (withdrawalRate != null ? withdrawalRate : 0.0);
        double upper = step * (1.0 + spendingBand.ceiling / 100.0);
        // Example: previous spending 40000, inflation 2% gives a step of 40800; ceiling 10% gives
        // 44880; floor 10% gives 36720. A target of 1,100,000 * 0.04 = 44000 is inside the band
        // and is used. A target of 30000 would be lifted to 36720.
        ratchetSpending = Math.max(step * (1.0 - spendingBand.floor / 100.0), Math.min(upper, target));
        return ratchetSpending;
    }

    // Part of this year's surplus, by source.
    static final class SurplusItem {
        /**
         * The flow type the money came from. spendSurplus uses it to match a top-up target to
         * money of the same kind first.
         */
        final Cashflow.FlowType source;
        final String label;
        /**
         * Reduced as drawSurplusItems spends it, and zeroed by applyTopUps when the leftover is
         * recorded as staying in savings.
         */
        double amount;

        SurplusItem(Cashflow.FlowType source, String label, double amount) {
            this.source = source;
            this.label = label;
            this.amount = amount;
        }
    }

    // Income that may be banked back to savings, with the callback that reduces its tally.
    static final class BankableIncome {
        final Cashflow.FlowType source;
        final String label;
        /**
         * What remains of this source's net income that bankSurplus may still send to savings. It
         * falls as amounts are banked.
         */
        double amount;
        /**
         * Lowers the matching YearState income tally, so banked money is not reported as drawn for
         * spending.
         */
        final DoubleConsumer reduce;

        BankableIncome(Cashflow.FlowType source, String label, double amount, DoubleConsumer reduce) {
            this.source = source;
            this.label = label;
            this.amount = amount;
            this.reduce = reduce;
        }
    }

    /**
     * Pools the money marked as surplus this year. available is the sum of amounts added minus
     * amounts spent. The four used counters record how much of each one-off inflow has already
     * been claimed, so draws, surplus marking and redirection do not count the same money twice.
     */
    static final class SurplusPool {
        /**
         * Raised by add and lowered only by spendSurplus and by applyTopUps when it clears the
         * pool. It can differ from the sum of item amounts after bankSurplus-era additions are
         * partly spent.
         */
        double available;
        /**
         * Shared by the matured-gilt draw, surplus marking and redirection in fundFromAssets.
         * reinvestMaturities passes it to the ladder as the part not to reinvest.
         */
        double giltMaturityUsed;
        double bondMaturityUsed;
        double propertyProceedsUsed;
        double inheritanceUsed;
        final List<SurplusItem> items = new ArrayList<>();

        /**
         * Every used counter starts at zero; this is the only constructor the projection calls.
         */
        SurplusPool() {
            this(0.0, 0.0, 0.0, 0.0);
        }

        SurplusPool(double giltMaturityUsed, double bondMaturityUsed, double propertyProceedsUsed,
                double inheritanceUsed) {
            this.giltMaturityUsed = giltMaturityUsed;
            this.bondMaturityUsed = bondMaturityUsed;
            this.propertyProceedsUsed = propertyProceedsUsed;
            this.inheritanceUsed = inheritanceUsed;
        }

        /**
         * Amounts of 0.01 or less are ignored. Items keep arrival order, which drawSurplusItems
         * walks from first to last.
         */
        void add(Cashflow.FlowType source, String label, double amount) {
            if (amount <= 0.01) {
                return;
            }
            items.add(new SurplusItem(source, label, amount));
            available += amount;
        }
    }

    /**
     * Scratch tallies for one year, created fresh at the start of each loop iteration and dropped
     * after its row is written. Income fields hold net amounts; need is fixed when the state is
     * built.
     */
    static final class YearState {
        final int year;
        final Schedule ledger;
        final double need;
        final double workingFraction;
        final double retiredFraction;
        final double statePensionFraction;
        final boolean retired;
        final boolean receivesStatePension;
        /**
         * Gross value of gilts that matured this year when the ladder has a savings account;
         * otherwise 0.
         */
        double giltMatured;
        /**
         * The part of the matured gilts not earmarked for reinvestment. Without a savings account
         * it equals giltMatured, which is 0.
         */
        double giltMaturedPayout;
        /**
         * Matured gilt money that is earmarked for reinvestment and therefore kept out of ordinary
         * savings draws.
         */
        double giltMaturedReinvesting;
        double bondMatured;
        double bondMaturedPayout;
        double bondMaturedReinvesting;
        double giltCouponSurplus;
        double isaReserve;
        /**
         * Set from bridgingNeed when the year starts. GIA draws and sales may not take the balance
         * below it.
         */
        double giaReserve;
        double giltReserve;
        /**
         * Starts at the ISA allowance from the current scope's snapshot. It is reduced by tax-free
         * cash routed to the ISA and by ISA top-ups, which are capped at what is left.
         */
        double isaAllowanceLeft;
        /**
         * Sale proceeds net of debts repaid from them. Draws and surplus marking compare it with
         * propertyProceedsUsed to find what is still unclaimed.
         */
        double propertyProceeds;
        final List<String> propertyEvents = new ArrayList<>();
        /**
         * Added to the year's outgoings and to the debt payments shown in the row.
         */
        double debtRepaidFromSales;
        /**
         * Only the inheritance remainder that went to savings rather than a named destination.
         */
        double inheritanceReceived;
        double income;
        double statePension;
        double dcPension;
        double savingsDrawn;
        double giltIncome;
        double giltCoupons;
        double otherIncome;
        double bondIncome;
        double isaDrawn;
        double giaDrawn;
        double rentalIncome;
        double propertyDrawn;
        double inheritanceDrawn;
        double salaryNet;
        double salaryGross;
        double dbPensionNet;
        double dbPensionGross;
        /**
         * Net DB income counted before retirement, which spendFromSalary may bank when salary
         * covers the spending.
         */
        double dbPensionBanked;
        double statePensionBanked;
        double rentalBanked;
        /**
         * Gates state pension and rental income in the pre-retirement path, which are collected
         * only when pre-retirement spending is set.
         */
        boolean hasPreRetirementSpending;
        double inflation;
        boolean contributionsCapped;
        TaxSummary annualAllowance;
        double otherContributions;
        double incomeContributions;
        double savingsContributions;
        double workplaceContributions;
        /**
         * Income sources in the order they were collected. bankSurplus unwinds them from the end,
         * so the latest source is banked first.
         */
        final List<BankableIncome> bankable = new ArrayList<>();

        YearState(int year, Schedule ledger, double need, double workingFraction, double retiredFraction,
                double statePensionFraction, boolean retired, boolean receivesStatePension) {
            this.year = year;
            this.ledger = ledger;
            this.need = need;
            this.workingFraction = workingFraction;
            this.retiredFraction = retiredFraction;
            this.statePensionFraction = statePensionFraction;
            this.retired = retired;
            this.receivesStatePension = receivesStatePension;
            // Read through rules() at construction, so each year starts with the allowance then
            // held by the scope's snapshot.
            isaAllowanceLeft = PensionProjection2.rules().isaAllowance;
        }
    }

    /**
     * Delegates to the main constructor, which runs the whole projection. Only the position of
     * taxRules and the StateHolder differ.
     */
    public PensionProjection2(Person person, int years, double targetIncome,
            StatePension statePension, PropertyAsset propertyAsset, GiaAccount dcAccount, PensionPot savings,
            TaxFreeHolding isaHolding, GiaAccount2 shareAccount, GiltPortfolio giltLadder, Accumulator applyInc,
            GrowthBase applyGrowth, List<Property> properties, BondPortfolio bondPortfolio, Withdrawal giaTopUp,
            Withdrawal bondTopUp, Withdrawal giltTopUp, Withdrawal giltSurplusSale, Withdrawal bondSurplusSale,
            Withdrawal giaSurplusSale, AgeRateSchedule ageRateSchedule, int inheritanceYear, double inheritanceTotal,
            double isaAlloc, double propertyAlloc, double pensionAlloc, double giaAlloc, double giltAlloc,
            double bondAlloc, double savingsAlloc, boolean annuityLumpSum, int spendingRebaseYear,
            double rebasedSpending, double growthDcPct, double bondGrowth, double roomRentalIncome,
            List<Expense> expenses, double savingsBuffer, List<DrawOrderStep> drawOrder,
            List<EarlySaleStep> earlySaleOrder, CgtExemption returnProfile, double dcBandPercent,
            Withdrawal isaTopUp, Withdrawal savingsTopUp, List<TopUpTarget> topUpOrder, GuardrailRules guardrails,
            Thresholds spendingBand, SpendingPlan.Strategy spendingStrategy, double savingsRate, TaxRules taxRules,
            Integer giltTermOverride, Integer bondTermOverride, int roomRentalEndYear, double discretionarySpending,
            Percentage rebalanceRule, LocalDate valuationDate, double preRetirementSpending,
            PensionInputs pensionInputs, LoanBook loanBook, boolean flexibleStrategy) throws Exception {
        // Delegates with SettingsHub.INSTANCE as the holder of the year's tax rules. taxRules sits at a
        // different position in the two parameter lists.
        this(person, years, targetIncome, statePension, propertyAsset, dcAccount, savings, isaHolding, shareAccount,
                giltLadder, applyInc, applyGrowth, properties, bondPortfolio, giaTopUp, bondTopUp, giltTopUp,
                giltSurplusSale, bondSurplusSale, giaSurplusSale, ageRateSchedule, inheritanceYear, inheritanceTotal,
                isaAlloc, propertyAlloc, pensionAlloc, giaAlloc, giltAlloc, bondAlloc, savingsAlloc, annuityLumpSum,
                spendingRebaseYear, rebasedSpending, growthDcPct, bondGrowth, roomRentalIncome, expenses,
                savingsBuffer, drawOrder, earlySaleOrder, returnProfile, dcBandPercent, isaTopUp, savingsTopUp,
                topUpOrder, guardrails, spendingBand, spendingStrategy, savingsRate, giltTermOverride,
                bondTermOverride, roomRentalEndYear, taxRules, discretionarySpending, rebalanceRule, valuationDate,
                preRetirementSpending, SettingsHub.INSTANCE, pensionInputs, loanBook, flexibleStrategy);
    }

    /**
     * Runs the entire projection during construction; the results are read through the getters
     * afterwards. Checked exceptions from the account and tax calls propagate out of the
     * constructor.
     */
    public PensionProjection2(Person person, int years, double targetIncome,
            StatePension statePension, PropertyAsset propertyAsset, GiaAccount dcAccount, PensionPot savings,
            TaxFreeHolding isaHolding, GiaAccount2 shareAccount, GiltPortfolio giltLadder, Accumulator applyInc,
            GrowthBase applyGrowth, List<Property> properties, BondPortfolio bondPortfolio, Withdrawal giaTopUp,
            Withdrawal bondTopUp, Withdrawal giltTopUp, Withdrawal giltSurplusSale, Withdrawal bondSurplusSale,
            Withdrawal giaSurplusSale, AgeRateSchedule ageRateSchedule, int inheritanceYear, double inheritanceTotal,
            double isaAlloc, double propertyAlloc, double pensionAlloc, double giaAlloc, double giltAlloc,
            double bondAlloc, double savingsAlloc, boolean annuityLumpSum, int spendingRebaseYear,
            double rebasedSpending, double growthDcPct, double bondGrowth, double roomRentalIncome,
            List<Expense> expenses, double savingsBuffer, List<DrawOrderStep> drawOrder,
            List<EarlySaleStep> earlySaleOrder, CgtExemption returnProfile, double dcBandPercent,
            Withdrawal isaTopUp, Withdrawal savingsTopUp, List<TopUpTarget> topUpOrder, GuardrailRules guardrails,
            Thresholds spendingBand, SpendingPlan.Strategy spendingStrategy, double savingsRate,
            Integer giltTermOverride, Integer bondTermOverride, int roomRentalEndYear, TaxRules taxRules,
            double discretionarySpending, Percentage rebalanceRule, LocalDate valuationDate,
            double preRetirementSpending, StateHolder holder, PensionInputs pensionInputs, LoanBook loanBook,
            boolean flexibleStrategy) throws Exception {
        // Stored first because spending methods called later in this constructor read it.
        this.flexibleStrategy = flexibleStrategy;
        // An explicit taxRules argument wins; otherwise the holder's current rules are used.
        // Either way the choice is written back to the holder before the projection starts.
        TaxRules rules = taxRules != null ? taxRules : holder.getState();
        holder.setState(rules);
        // Advanced at the end of each year when the rules carry overrides, and pushed to the
        // holder for the next year.
        TaxRules yearRules = rules;
        this.giltLadder = giltLadder;
        // Built from the pension inputs using today's year. It is replaced with a mutable copy
        // further down so annuity purchases can add streams.
        dbIncomeStreams = PensionProjection.fromInputs(pensionInputs, person.getDateOfBirth(),
                TodayProvider.today().getYear());
        // Each holdings rule may come back null. A null rule makes growth, access and reserve
        // logic fall back to plain rates and whole-account balances.
        dcPotRule = PensionPots.fromPensionInputs(pensionInputs);
        isaRule = PensionPots.fromPots(isaHolding.getHoldings());
        giaRule = PensionPots.fromPots(shareAccount.getHoldings());
        savingsRule = PensionPots.fromPropertyRows(savings.getContributions());
        allowanceTracker = AllowanceTracker.fromInputs(pensionInputs, TodayProvider.today().getYear());
        if (pensionInputs != null) {
            workplacePot = pensionInputs.workplacePot();
            personalContributions = pensionInputs.personalContributionsNetPerYear();
        }
        dateOfBirth = person.getDateOfBirth();
        // With no pension inputs there is no override, and access follows the tax rules alone.
        Integer accessAgeOverride = pensionInputs == null ? null : pensionInputs.earliestAccessAgeOverride();
        earliestAccessYear = earliestAccessYear(person.getDateOfBirth(), accessAgeOverride, rules);
        // With per-pot rules, each pot gets its own access year: its protected pension age if set,
        // otherwise the shared override or the tax rules. The overall earliest year is the
        // minimum. For example, a pot protected at 55 reaching it in 2025 and another reaching
        // access in 2027 make 2025 the first accessible year.
        if (dcPotRule != null) {
            List<PensionInputs.DcPot> pots = pensionInputs.dcPots();
            dcPotAccessYears = new int[pots.size()];
            for (int potIndex = 0; potIndex < pots.size(); potIndex++) {
                Integer potAccessAge = pots.get(potIndex).protectedPensionAge() != null
                        ? pots.get(potIndex).protectedPensionAge() : accessAgeOverride;
                dcPotAccessYears[potIndex] = earliestAccessYear(person.getDateOfBirth(), potAccessAge, rules);
            }
            // Assumes at least one pot whenever dcPotRule exists; an empty array here would throw
            // NoSuchElementException.
            earliestAccessYear = Arrays.stream(dcPotAccessYears).min().getAsInt();
        }
        if (pensionInputs != null) {
            // Plan-level up-front tax-free cash creates a single whole-pension event. It is due in
            // the later of the pclsAge year and the latest pot access year.
            if (pensionInputs.taxFreeCashStrategy() == PensionInputs.TaxFreeCashStrategy.PCLS_UP_FRONT) {
                taxFreeCashEvents.add(new TaxFreeCashEvent(-1, taxFreeCashYear(pensionInputs.pclsAge(), -1),
                        pensionInputs.pclsDestination()));
            } else {
                List<PensionInputs.DcPot> pots = pensionInputs.dcPots();
                for (int potIndex = 0; potIndex < pots.size(); potIndex++) {
                    PensionInputs.DcPot pot = pots.get(potIndex);
                    // Without per-pot rules, a pot's lump-sum choice still creates an event, but
                    // against the whole pension (-1).
                    int eventPot = dcPotRule == null ? -1 : potIndex;
                    if (pot.taxFreeCash() == PensionInputs.TaxFreeCashStrategy.PCLS_UP_FRONT) {
                        taxFreeCashEvents.add(new TaxFreeCashEvent(eventPot, taxFreeCashYear(pot.pclsAge(), eventPot),
                                pot.pclsDestination()));
                    }
                }
            }
            // Only annuities to be bought from the pot are queued here; processPensionAccess buys
            // them once the purchase age is reached.
            for (PensionInputs.Annuity annuity : pensionInputs.annuities()) {
                if (annuity.source() == PensionInputs.AnnuitySource.PURCHASE_FROM_POT) {
                    purchasedAnnuities.add(annuity);
                }
            }
        }
        // Copied into an ArrayList so processPensionAccess can add annuity streams while the loop
        // iterates other lists.
        dbIncomeStreams = new ArrayList<>(dbIncomeStreams);
        this.roomRentalIncome = roomRentalIncome;
        this.roomRentalEndYear = roomRentalEndYear;
        // Negative buffers are clamped to zero, which leaves every pound of savings drawable by
        // the ordinary steps.
        this.savingsBuffer = Math.max(0.0, savingsBuffer);
        // A null order, profile, band or rule keeps the field default rather than disabling the
        // feature.
        if (drawOrder != null) this.drawOrder = drawOrder;
        if (earlySaleOrder != null) this.earlySaleOrder = earlySaleOrder;
        if (topUpOrder != null) this.topUpOrder = topUpOrder;
        if (returnProfile != null) this.returnProfile = returnProfile;
        if (guardrails != null) this.guardrails = guardrails;
        if (spendingBand != null) this.spendingBand = spendingBand;
        if (rebalanceRule != null) this.rebalanceRule = rebalanceRule;
        this.dcBandPercent = dcBandPercent;
        // Nulls become neutral values here (an empty schedule, Withdrawal.ZERO, the fixed-target
        // strategy, no expenses), so the loop needs no null checks for these arguments.
        if (ageRateSchedule == null) ageRateSchedule = new AgeRateSchedule();
        if (giaTopUp == null) giaTopUp = Withdrawal.ZERO;
        if (bondTopUp == null) bondTopUp = Withdrawal.ZERO;
        if (giltTopUp == null) giltTopUp = Withdrawal.ZERO;
        if (giltSurplusSale == null) giltSurplusSale = Withdrawal.ZERO;
        if (bondSurplusSale == null) bondSurplusSale = Withdrawal.ZERO;
        if (giaSurplusSale == null) giaSurplusSale = Withdrawal.ZERO;
        if (isaTopUp == null) isaTopUp = Withdrawal.ZERO;
        if (savingsTopUp == null) savingsTopUp = Withdrawal.ZERO;
        if (spendingStrategy == null) spendingStrategy = SpendingPlan.Strategy.ALWAYS_TARGET_INCOME;
        if (expenses == null) expenses = Collections.emptyList();

        LocalDate today = TodayProvider.today();
        int startYear = today.getYear();
        // Age in whole years at today. It is increased once per simulated year at the end of the
        // loop.
        int age = Period.between(person.getDateOfBirth(), today).getYears();
        int retirementYear = person.getRetirementDate().getYear();
        PensionInputs.StatePensionOptions statePensionOptions = pensionInputs == null
                ? PensionInputs.StatePensionOptions.DEFAULT : pensionInputs.statePensionOptions();
        // State pension starts at the state pension age date, pushed back by the chosen deferral
        // years.
        LocalDate statePensionStart = StatePension.pensionAgeFor(person.getDateOfBirth())
                .plusYears(statePensionOptions.deferralYears());
        int statePensionYear = statePensionStart.getYear();
        // If the start lies in the past, the first year counts in full. Otherwise the first
        // payment year counts from the start month: a start in September gives (13 - 9) / 12 =
        // 4/12 of a year.
        boolean statePensionStartsLater = statePensionYear >= startYear;
        // Payments in the first state pension year run from the start month.
        double statePensionFirstYearFraction = statePensionStartsLater
                ? (13 - statePensionStart.getMonthValue()) / 12.0 : 1.0;
        // A start year in the past is moved up to the first simulated year, so state pension is
        // received from year one.
        if (statePensionYear < startYear) statePensionYear = startYear;
        // Each deferral year adds that fixed fraction to the amount, and only when the start lies
        // ahead: two years give 1 + 2 * 0.0578, about 1.1156. The uplift is applied once, in the
        // start year.
        double deferralUplift = statePensionStartsLater
                ? 1.0 + statePensionOptions.deferralYears() * 0.057777777777777775 : 1.0;
        // Extra annual growth on top of inflation. The loop compounds both into the state pension
        // each year.
        statePensionGrowth = statePensionOptions.tripleLockPremium();
        // The end year is exclusive, so years equal to 0 produces no rows.
        int endYear = startYear + years;

        // Properties bought in a future year join the list in their purchase year.
        List<Property> futurePurchases = new ArrayList<>();
        // getJoinYear holds the purchase year of a future property. The caller's list is changed:
        // these properties are removed now and added back in their purchase year.
        for (Property property : properties) {
            // A join year above zero marks a purchase that has not yet happened. Such properties
            // are kept out of the list until their join year.
            if (property.getJoinYear() > 0) futurePurchases.add(property);
        }
        // Removes them from the caller's list; the loop adds each back in its join year.
        if (!futurePurchases.isEmpty()) properties.removeAll(futurePurchases);
        // Valuations default to today, and a date after today is treated as today.
        LocalDate simulationStart = valuationDate == null ? today : valuationDate;
        if (simulationStart.isAfter(today)) simulationStart = today;
        // Balances valued in an earlier year are grown up to the start of this year.
        if (simulationStart.getYear() < startYear) {
            // Growth covers the rest of the valuation year plus each full year up to the start of
            // this one.
            int sourceYear = simulationStart.getYear();
            int sourceDay = simulationStart.getDayOfYear();
            int sourceDays = simulationStart.isLeapYear() ? 366 : 365;
            // The remaining days include the valuation day. For example, 1 July 2022 is day 182 of
            // 365, giving (365 - 182 + 1) / 365 = 184/365, about 0.504. With startYear 2024,
            // fullYears is 2024 - 2022 - 1 = 1, so totalYears is about 1.504.
            double firstYearFraction = (double) (sourceDays - sourceDay + 1) / sourceDays;
            int fullYears = startYear - sourceYear - 1;
            double totalYears = firstYearFraction + fullYears;
            double equityBase = applyInc.getBase();
            double inflationBase = applyGrowth.getBaseValue();
            double equityWeight = growthDcPct / 100.0;
            // The pension grows at the equity/bond mix net of charges, compounded over the whole
            // gap. With a 60% equity weight, equities at 7% and bonds at 3%, the mix is 0.6 * 7 +
            // 0.4 * 3 = 5.4%.
            dcAccount.accrue(Math.pow(1.0 + growthAfterCharges(equityWeight * equityBase
                    + (1.0 - equityWeight) * bondGrowth), totalYears) - 1.0);
            savings.accrue(Math.pow(1.0 + savingsGrowth(savings, inflationBase, savingsRate), totalYears) - 1.0);
            // Gilts grow only by their share of cumulative inflation, as worked out by
            // giltShareOf.
            giltLadder.accrue(giltLadder.giltShareOf(Math.pow(1.0 + inflationBase, totalYears) - 1.0));
            isaHolding.accrue(Math.pow(1.0 + accountGrowth(isaRule, equityBase), totalYears) - 1.0);
            shareAccount.accrue(Math.pow(1.0 + accountGrowth(giaRule, equityBase), totalYears) - 1.0);
            // Bonds held through an account accrue nothing here; others grow by cumulative
            // inflation.
            if (bondPortfolio != null) {
                bondPortfolio.accrue(bondPortfolio.hasAccount() ? 0.0
                        : Math.pow(1.0 + inflationBase, totalYears) - 1.0);
            }
            // Properties grow a partial first year, then one step per full year, rather than by
            // one compounded factor.
            for (Property property : properties) {
                property.grow(inflationBase, firstYearFraction);
            }
            for (int i = 0; i < fullYears; i++) {
                for (Property property : properties) {
                    property.grow(inflationBase, 1.0);
                }
            }
            // Once the balances are brought forward, the start moves to 1 January, so the first
            // simulated year counts in full.
            simulationStart = LocalDate.of(startYear, 1, 1);
        }
        int startDay = simulationStart.getDayOfYear();
        int daysInStartYear = simulationStart.isLeapYear() ? 366 : 365;
        // The share of the start year left after the simulation start, including the start day.
        // Valued on day 100 of a 365-day year, it is 266/365.
        double startFraction = (double) (daysInStartYear - startDay + 1) / daysInStartYear;
        double openingWealth = dcAccount.getBalance() + savings.getBalance() + giltLadder.getBalance() + isaHolding.getBalance()
                + shareAccount.getBalance() + (bondPortfolio != null ? bondPortfolio.getBalance() : 0.0);
        for (Property property : properties) {
            openingWealth += property.getOwnedValue();
        }
        int todayDays = today.isLeapYear() ? 366 : 365;
        // The days from the valuation date to today as a share of this year. It is 0 when the
        // valuation falls on or after today's day of year. When the start was moved to 1 January,
        // it counts the days since then.
        double elapsedFraction = (double) Math.max(0, today.getDayOfYear() - simulationStart.getDayOfYear()) / todayDays;
        double equityBase = applyInc.getBase();
        double inflationBase = applyGrowth.getBaseValue();
        double equityWeight = growthDcPct / 100.0;
        double pensionGrowthStart = growthAfterCharges(equityWeight * equityBase + (1.0 - equityWeight) * bondGrowth);
        double inflationSoFar = Math.pow(1.0 + inflationBase, elapsedFraction) - 1.0;
        // Grows each balance from the valuation date to today for the wealth figure only; the
        // accounts themselves are not changed here.
        double wealthToday = dcAccount.getBalance() * Math.pow(1.0 + pensionGrowthStart, elapsedFraction)
                + savings.getBalance() * Math.pow(1.0 + savingsGrowth(savings, inflationBase, savingsRate), elapsedFraction)
                + giltLadder.getBalance() * (1.0 + giltLadder.giltShareOf(inflationSoFar))
                + isaHolding.getBalance() * Math.pow(1.0 + accountGrowth(isaRule, equityBase), elapsedFraction)
                + shareAccount.getBalance() * Math.pow(1.0 + accountGrowth(giaRule, equityBase), elapsedFraction)
                + (bondPortfolio != null ? bondPortfolio.getBalance()
                        * (1.0 + (bondPortfolio.hasAccount() ? 0.0 : inflationSoFar)) : 0.0);
        for (Property property : properties) {
            wealthToday += property.getOwnedValue();
        }
        // Debts are subtracted and loans given added below, so totalWealth is net wealth today.
        totalWealth = wealthToday;

        // Each loan gets a tracker that is advanced once per year; trackers are created only when
        // a loan book is supplied.
        List<LoanTracker> debts = new ArrayList<>();
        List<LoanGivenTracker> loansGiven = new ArrayList<>();
        if (loanBook != null) {
            for (Loan loan : loanBook.getLoans()) {
                debts.add(new LoanTracker(loan));
            }
            for (LoanGiven loanGiven : loanBook.getHouseholdLoans()) {
                loansGiven.add(new LoanGivenTracker(loanGiven));
            }
        }
        // Savings holdings named as a debt's source are marked on the savings rule.
        if (savingsRule != null) {
            // A savings holding named as a debt's overpayment source has its pot rates cleared in
            // the savings rule.
            List<Holding.Cash> holdings = savings.getContributions();
            for (LoanTracker debt : debts) {
                for (int holdingIndex = 0; holdingIndex < holdings.size(); holdingIndex++) {
                    if (holdings.get(holdingIndex).name().equals(debt.getLoan().getOverpaymentSurplus())) {
                        savingsRule.clearPotRates(holdingIndex);
                    }
                }
            }
        }
        for (LoanTracker debt : debts) {
            totalWealth -= debt.getBalance();
        }
        // Last year's balance of each debt, used to list debts that dropped from above 0.5 to 0.5
        // or less in a year as paid off.
        double[] previousDebtBalances = new double[debts.size()];
        for (int debtIndex = 0; debtIndex < previousDebtBalances.length; debtIndex++) {
            previousDebtBalances[debtIndex] = debts.get(debtIndex).getBalance();
        }
        for (LoanGivenTracker loanGiven : loansGiven) {
            totalWealth += loanGiven.currentValue();
        }
        // The same paid-off check for loans given, using currentValue.
        double[] previousLoanBalances = new double[loansGiven.size()];
        for (int loanIndex = 0; loanIndex < previousLoanBalances.length; loanIndex++) {
            previousLoanBalances[loanIndex] = loansGiven.get(loanIndex).currentValue();
        }

        // Both return generators are reset, then scaled so the first year's returns cover only
        // startFraction of a year.
        applyInc.reset();
        applyGrowth.reset();
        applyInc.setFactor(startFraction);
        applyGrowth.setRate(startFraction);

        // Each pass simulates one calendar year, from today's year up to endYear exclusive.
        for (int year = startYear; year < endYear; year++) {
            // Tells accounts which year their postings belong to; Account.resetAll at the end of
            // the pass clears the year's tallies.
            Account.setYear(year);
            if (!dbIncomeStreams.isEmpty()) {
                List<PensionInputs.InheritedIncome> incomes = new ArrayList<>();
                for (PensionProjection stream : dbIncomeStreams) {
                    // A stream that yields nothing this year returns null and is skipped.
                    PensionInputs.InheritedIncome income = stream.toInheritedIncome(year);
                    if (income != null) {
                        incomes.add(income);
                    }
                }
                if (!incomes.isEmpty()) {
                    // Stored as an immutable copy per year.
                    inheritedIncomeByYear.put(year, List.copyOf(incomes));
                }
            }
            List<Property> rentals = new ArrayList<>();
            for (Property property : properties) {
                // Rental snapshots are taken before this year's sales, so a property sold this
                // year still appears in this year's list.
                if (property.getTenure() == Property.Tenure.SECOND_PROPERTY && !property.isSold()
                        && property.getOwnedValue() > 0.01) {
                    rentals.add(property.copy());
                }
            }
            if (!rentals.isEmpty()) {
                rentalPropertiesByYear.put(year, rentals);
            }
            Property mainResidence = findMainResidence(properties);
            // The home is recorded only while a downsize is still pending: a downsize year is set
            // and the downsize has not happened.
            if (mainResidence != null && !mainResidence.isDownsized() && mainResidence.getDownsizeTo() != 0) {
                mainResidenceByYear.put(year, mainResidence.copy());
            }
            // Rebasing resets the spending target in the rebase year to the rebased figure in
            // today's money, inflated by the index built so far.
            if (spendingRebaseYear != 0 && year == spendingRebaseYear) {
                targetIncome = rebasedSpending * inflationIndex;
            }
            // The age rate is read at the age at the start of the year; age rises only after the
            // row is written.
            double ageRate = ageRateSchedule.rateAt(age);
            // With draw-start years on the GIA rule, the rule is rebalanced to the current GIA
            // balance and its protected part is reserved. The reserve never exceeds the balance.
            if (giaRule != null && giaRule.hasDrawStartYears()) {
                giaRule.rebalanceTo(shareAccount.getBalance());
                giaRule.updateProtection(year);
                bridgingNeed = Math.min(shareAccount.getBalance(), giaRule.protectedBalance());
            } else {
                bridgingNeed = 0.0;
            }
            double oneOffSpending = 0.0;
            double partnerCover = 0.0;
            double partnerCovered = 0.0;
            double giftsReceived = 0.0;
            for (Expense expense : expenses) {
                // Expenses match on expense.age equal to the calendar year. A one-off icon marks
                // money received, which is inflated and deposited to savings as a gift rather than
                // spent.
                if (expense.age == year && expense.icon.oneOff) {
                    giftsReceived += expense.amount * inflationIndex;
                    continue;
                }
                if (expense.age == year) {
                    // Partner-cover amounts are taken as given, while other expenses are inflated.
                    // Positive partner-cover amounts count as cover given and negative ones as
                    // cover received.
                    oneOffSpending += expense.partnerCover ? expense.amount : expense.amount * inflationIndex;
                    if (expense.partnerCover && expense.amount > 0.0) {
                        partnerCover += expense.amount;
                    }
                    if (expense.partnerCover && expense.amount < 0.0) {
                        partnerCovered -= expense.amount;
                    }
                }
            }
            // Only the first year is a part year; every later year counts in full.
            double yearFraction = year == startYear ? startFraction : 1.0;
            // From the household end year on, every tracked debt is settled and every loan that is
            // not the user's own is closed, in each remaining year.
            if (loanBook != null && loanBook.householdEndYear() > 0 && year >= loanBook.householdEndYear()) {
                for (LoanTracker debt : debts) {
                    if (debt.getLoan().isTrackedByCashure()) {
                        debt.settle();
                    }
                }
                for (LoanGivenTracker loanGiven : loansGiven) {
                    if (!loanGiven.getLoan().isOwnLoan()) {
                        loanGiven.closeHousehold();
                    }
                }
            }
            double debtInterest = 0.0;
            double debtPayments = 0.0;
            double debtExtraPayments = 0.0;
            double debtBorrowed = 0.0;
            double debtCashReceived = 0.0;
            double debtBalanceYears = 0.0;
            List<LoanTracker.LoanYearResult> debtYears = new ArrayList<>();
            for (LoanTracker debt : debts) {
                // Each debt sees the balance of the savings holding it names as its source, so it
                // can use that holding for repayments.
                LoanTracker.LoanYearResult debtYear = debt.simulateYear(year, yearFraction, linkedHoldingBalance(debt, savings),
                        inflationIndex);
                debtYears.add(debtYear);
                debtBalanceYears += debtYear.balanceYears();
                debtInterest += debtYear.interest();
                debtPayments += debtYear.payments();
                debtExtraPayments += debtYear.extraPayments();
                debtBorrowed += debtYear.borrowed();
                debtCashReceived += debtYear.cashReceived();
            }
            // Scheduled and extra payments together form the repayment part of this year's need.
            double debtRepayments = debtPayments + debtExtraPayments;
            for (Property property : properties) {
                if (property.getTenure() != Property.Tenure.SECOND_PROPERTY) {
                    continue;
                }
                double rentalDebtInterest = 0.0;
                // Interest on household loans whose note names this property is charged against
                // its rental income.
                for (int debtIndex = 0; debtIndex < debts.size(); debtIndex++) {
                    Loan loan = debts.get(debtIndex).getLoan();
                    if (loan.isFromHousehold() && property.getName().equals(loan.getDiversionNote())) {
                        rentalDebtInterest += debtYears.get(debtIndex).interest();
                    }
                }
                property.setRentalDebtInterest(rentalDebtInterest);
            }
            double loanLent = 0.0;
            double loanInterest = 0.0;
            double loanInterestReceived = 0.0;
            double loanRepaymentsReceived = 0.0;
            double loanBalanceYears = 0.0;
            List<LoanGivenTracker.Year> loanYears = new ArrayList<>();
            for (LoanGivenTracker loanGiven : loansGiven) {
                // Each loan given is advanced for the year; lending out adds to the need, and
                // repayments received go to savings.
                LoanGivenTracker.Year loanYear = loanGiven.project(year, yearFraction, inflationIndex);
                loanYears.add(loanYear);
                loanBalanceYears += loanYear.balanceYears();
                loanLent += loanYear.lent();
                loanInterest += loanYear.interest();
                loanInterestReceived += loanYear.interestReceived();
                loanRepaymentsReceived += loanYear.repaymentsReceived();
            }
            double purchaseCosts = 0.0;
            double stampDuty = 0.0;
            for (Property property : properties) {
                // A purchase costs its price plus stamp duty; a downsize in this year adds only
                // its stamp duty.
                if (property.isPurchasedIn(year)) {
                    purchaseCosts += property.getPurchasePrice() + property.getPurchaseStampDuty();
                    stampDuty += property.getPurchaseStampDuty();
                    continue;
                }
                if (property.getDownsizeTo() == year) {
                    purchaseCosts += property.getDownsizeStampDuty();
                    stampDuty += property.getDownsizeStampDuty();
                }
            }
            // Borrowing taken to buy a property this year pays that purchase directly.
            double debtToPurchase = 0.0;
            // Keyed by object identity, so the funded amount belongs to that exact property
            // instance.
            Map<Property, Double> fundedByDebt = new IdentityHashMap<>();
            for (int debtIndex = 0; debtIndex < debts.size(); debtIndex++) {
                Loan loan = debts.get(debtIndex).getLoan();
                double borrowed = debtYears.get(debtIndex).borrowed();
                // Only borrowing above 0.005 on a loan with a positive term and a diversion note
                // can fund a purchase.
                if (!(borrowed <= 0.005) && loan.getTermYears() > 0 && loan.getDiversionNote() != null) {
                    for (Property property : properties) {
                        // A note of "Home" matches any main residence bought this year; any other
                        // note must equal the property's name.
                        if (!property.isPurchasedIn(year) || ("Home".equals(loan.getDiversionNote())
                                ? property.getTenure() != Property.Tenure.MAIN_RESIDENCE
                                : !property.getName().equals(loan.getDiversionNote()))) {
                            continue;
                        }
                        // Each property takes at most its unfunded price. With a price of 300000,
                        // 200000 borrowed and nothing funded yet, 200000 goes to the purchase.
                        double funded = Math.min(borrowed, Math.max(0.0,
                                property.getPurchasePrice() - fundedByDebt.getOrDefault(property, 0.0)));
                        if (funded <= 0.005) {
                            continue;
                        }
                        fundedByDebt.merge(property, funded, Double::sum);
                        debtToPurchase += funded;
                        // Money that went to the purchase is not also deposited as cash received.
                        debtCashReceived -= Math.min(funded, debtYears.get(debtIndex).cashReceived());
                        // Each debt funds at most one property per year.
                        break;
                    }
                }
            }
            // The cash still needed for purchases after borrowing, never negative.
            double purchaseCashNeed = Math.max(0.0, purchaseCosts - debtToPurchase);
            double extraNeed = debtRepayments + loanLent + purchaseCashNeed;
            double unmetTarget = 0.0;
            boolean lifted = false;
            double workingFraction;
            double retiredFraction;
            double need;
            // Before retirement the need is pre-retirement spending plus one-offs, debt
            // repayments, lending and purchase cash.
            if (year < retirementYear) {
                workingFraction = 1.0;
                retiredFraction = 0.0;
                need = preRetirementSpending + oneOffSpending + extraNeed;
            } else if (year == retirementYear) {
                LocalDate retirementDate = person.getRetirementDate();
                // The working share is the days before the retirement date over the year length.
                // Retiring on 1 April in a 365-day year (day 91) gives 90/365, about 0.247 working
                // and 0.753 retired.
                workingFraction = (double) (retirementDate.getDayOfYear() - 1)
                        / (retirementDate.isLeapYear() ? 366 : 365);
                retiredFraction = 1.0 - workingFraction;
                // The planned draw is worked out for a full year, then scaled to the retired
                // share.
                double planned = plannedWithdrawal(spendingStrategy, targetIncome, savings, isaHolding, shareAccount,
                        giltLadder, bondPortfolio, applyGrowth.getValue(), applyInc.getBaseValue(), discretionarySpending);
                double spending = retiredFraction
                        * cappedByFlexibility(planned, ageRate, spendingStrategy, targetIncome, discretionarySpending);
                // lifted means the discretionary floor raised spending above the plain age-scaled
                // amount by more than 0.005.
                lifted = spending > planned * retiredFraction * ageRate + 0.005;
                need = spending + oneOffSpending + extraNeed;
                // The part of the plan not spent because of the age rate, never negative.
                unmetTarget = Math.max(0.0, planned * retiredFraction - spending);
            } else {
                workingFraction = 0.0;
                retiredFraction = 1.0;
                double planned = plannedWithdrawal(spendingStrategy, targetIncome, savings, isaHolding, shareAccount,
                        giltLadder, bondPortfolio, applyGrowth.getValue(), applyInc.getBaseValue(), discretionarySpending);
                double spending = cappedByFlexibility(planned, ageRate, spendingStrategy, targetIncome,
                        discretionarySpending);
                lifted = spending > planned * ageRate + 0.005;
                need = spending + oneOffSpending + extraNeed;
                unmetTarget = Math.max(0.0, planned - spending);
            }
            // Negative one-offs can push the need below zero; it is clamped so draws never run
            // backwards.
            if (need < 0.0) {
                need = 0.0;
            }
            // Only the state pension start year uses the part-year fraction.
            double statePensionFraction = year == statePensionYear ? statePensionFirstYearFraction : 1.0;
            // The deferral uplift is applied once, to the amount in force at the start year; later
            // growth compounds on the uplifted figure.
            if (year == statePensionYear && deferralUplift > 1.0) {
                statePension.setAnnualAmount(statePension.annualAmount() * deferralUplift);
            }
            YearState state = new YearState(year, new Schedule(year), need, workingFraction, retiredFraction,
                    statePensionFraction, year >= retirementYear, year >= statePensionYear);
            state.inflation = applyGrowth.getValue();
            state.hasPreRetirementSpending = preRetirementSpending > 0.01;
            // Each YearState starts with a reserve of zero, so this sets the GIA reserve to
            // bridgingNeed.
            state.giaReserve = Math.max(state.giaReserve, bridgingNeed);
            // The tax-free cash available before this year, used at the end of the year to detect
            // its exhaustion.
            double taxFreeCashBefore = dcAccount.getTaxFreeCashAvailable();
            // Maturities are processed before any draws so matured money is known to the draw and
            // surplus steps.
            giltLadder.processMaturities();
            // With a savings account, maturities land in savings and are split between payout and
            // reinvestment. Without one, all three figures stay 0.
            state.giltMatured = giltLadder.hasSavingsAccount() ? giltLadder.getReinvestGross() : 0.0;
            state.giltMaturedPayout = giltLadder.hasSavingsAccount() ? giltLadder.computeUnallocatedRedemptions() : state.giltMatured;
            state.giltMaturedReinvesting = state.giltMatured - state.giltMaturedPayout;
            // Bond maturities are filled in later by collectIncome, after the bond portfolio is
            // processed.
            state.bondMatured = 0.0;
            state.bondMaturedPayout = 0.0;
            state.bondMaturedReinvesting = 0.0;
            SurplusPool surplus = new SurplusPool();
            double arrivingPropertyValue = 0.0;
            Iterator<Property> pending = futurePurchases.iterator();
            while (pending.hasNext()) {
                Property property = pending.next();
                // A future property joins the list only in its join year; its value can then
                // absorb inheritance.
                if (property.getJoinYear() != state.year) {
                    continue;
                }
                properties.add(property);
                arrivingPropertyValue += property.getOwnedValue();
                pending.remove();
            }
            // Borrowed cash, gifts and loan repayments are deposited before any draws, so they can
            // meet this year's need.
            if (debtCashReceived > 0.01) {
                state.ledger.addEntry(new Cashflow(Cashflow.FlowType.DEBT, Cashflow.FlowSource.SAVINGS_TOP_UP,
                        debtCashReceived, "Borrowed money received"));
                savings.deposit(debtCashReceived);
            }
            if (giftsReceived > 0.005) {
                state.ledger.addEntry(new Cashflow(Cashflow.FlowType.GIFT, Cashflow.FlowSource.SAVINGS_TOP_UP, giftsReceived,
                        "Gift or inheritance received"));
                savings.deposit(giftsReceived);
            }
            if (loanRepaymentsReceived > 0.005) {
                savings.deposit(loanRepaymentsReceived);
            }
            // Property events run before inheritance and income, so sale proceeds are available to
            // the draws.
            processPropertyEvents(state, surplus, properties, savings, debts);
            // Sale repayments count as debt payments in the row.
            double debtPaymentsLeft = debtPayments + state.debtRepaidFromSales;
            // The estate is split across the configured destinations in this order.
            if (state.year == inheritanceYear && inheritanceTotal > 0.01) {
                // Each destination takes up to its allocation from what the earlier ones left.
                // With 100000 in total, ISA 20000, pension 50000 and GIA 50000 allocated, the GIA
                // gets only 30000.
                double toIsa = Math.min(Math.max(0.0, isaAlloc), inheritanceTotal);
                double toHome = Math.min(Math.max(0.0, propertyAlloc), inheritanceTotal - toIsa);
                double toPension = Math.min(Math.max(0.0, pensionAlloc), inheritanceTotal - toIsa - toHome);
                double toGia = Math.min(Math.max(0.0, giaAlloc), inheritanceTotal - toIsa - toHome - toPension);
                double toGilts = Math.min(Math.max(0.0, giltAlloc),
                        inheritanceTotal - toIsa - toHome - toPension - toGia);
                double toBonds = Math.min(Math.max(0.0, bondAlloc),
                        inheritanceTotal - toIsa - toHome - toPension - toGia - toGilts);
                double toSavings = Math.min(Math.max(0.0, savingsAlloc),
                        inheritanceTotal - toIsa - toHome - toPension - toGia - toGilts - toBonds);
                // Any estate left after the named destinations goes first to properties joining
                // this year, up to their value. This is a ledger entry only; no balance changes.
                double toNewProperty = Math.min(arrivingPropertyValue, Math.max(0.0,
                        inheritanceTotal - toIsa - toHome - toPension - toGia - toGilts - toBonds - toSavings));
                double remainder = inheritanceTotal - toIsa - toHome - toPension - toGia - toGilts - toBonds
                        - toSavings - toNewProperty;
                if (toNewProperty > 0.01) {
                    state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.PROPERTY_TOP_UP,
                            toNewProperty, "Inherited estate proceeds").withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                }
                if (toIsa > 0.01) {
                    isaHolding.deposit(toIsa);
                    state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.ISA_TOP_UP, toIsa,
                            "Inherited estate proceeds").withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                }
                if (toHome > 0.01) {
                    Property home = findMainResidence(properties);
                    if (home != null) {
                        home.addEquity(toHome);
                        home.recalculate();
                        state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.PROPERTY_TOP_UP,
                                toHome, "Inherited estate proceeds").withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                    } else {
                        // With no owned home, the home share falls into the remainder that goes to
                        // savings.
                        remainder += toHome;
                    }
                }
                if (toPension > 0.01) {
                    // With annuityLumpSum, the pension share is drawn down rather than deposited.
                    if (annuityLumpSum) {
                        dcAccount.drawDown(toPension);
                    } else {
                        dcAccount.deposit(toPension);
                    }
                    state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.PENSION_TOP_UP,
                            toPension, "Inherited estate proceeds").withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                }
                if (toGia > 0.01) {
                    shareAccount.deposit(toGia);
                    state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.GIA_TOP_UP, toGia,
                            "Inherited estate proceeds").withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                }
                if (toGilts > 0.01) {
                    // With a gilt ladder in use, the gilt share becomes a new gilt copying the
                    // latest holding's coupon and term, or the ladder's defaults when it has none.
                    // Otherwise it is a plain transfer.
                    if (giltLadder.hasSavingsAccount() && (!giltLadder.getGilts().isEmpty() || giltLadder.isConfigured())) {
                        List<GiltPortfolio.Gilt> holdings = giltLadder.getGilts();
                        double couponRate;
                        int termYears;
                        if (!holdings.isEmpty()) {
                            GiltPortfolio.Gilt last = holdings.get(holdings.size() - 1);
                            couponRate = last.couponRate;
                            termYears = last.termYears;
                        } else {
                            couponRate = giltLadder.getCouponRate();
                            termYears = giltLadder.getTermYears();
                        }
                        int maturityYear = state.year + termYears;
                        giltLadder.addGilt(new GiltPortfolio.Gilt("Inherited gilt " + state.year, toGilts,
                                couponRate, maturityYear, termYears, true));
                        state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.GILTS_TOP_UP,
                                toGilts, "Inherited estate proceeds \u2014 new holding matures " + maturityYear)
                                .withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                    } else {
                        giltLadder.transferIn(toGilts);
                        state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.GILTS_TOP_UP,
                                toGilts, "Inherited estate proceeds").withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                    }
                }
                // The bond share follows the same rule. With no bond portfolio, it joins the
                // remainder.
                if (toBonds > 0.01 && bondPortfolio != null) {
                    if (bondPortfolio.hasAccount()
                            && (!bondPortfolio.getBonds().isEmpty() || bondPortfolio.hasValue())) {
                        List<BondPortfolio.Bond> holdings = bondPortfolio.getBonds();
                        double couponRate;
                        int termYears;
                        boolean fixedRate;
                        if (!holdings.isEmpty()) {
                            BondPortfolio.Bond last = holdings.get(holdings.size() - 1);
                            couponRate = last.rate;
                            termYears = last.termYears;
                            fixedRate = last.sellableEarly;
                        } else {
                            couponRate = bondPortfolio.getLastRate();
                            termYears = bondPortfolio.getLastTerm();
                            fixedRate = bondPortfolio.isLastSellable();
                        }
                        int maturityYear = state.year + termYears;
                        bondPortfolio.add(new BondPortfolio.Bond("Inherited bond " + state.year, toBonds,
                                couponRate, maturityYear, termYears, true, fixedRate));
                        state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.BONDS_TOP_UP,
                                toBonds, "Inherited estate proceeds \u2014 new holding matures " + maturityYear)
                                .withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                    } else {
                        bondPortfolio.transferIn(toBonds);
                        state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.BONDS_TOP_UP,
                                toBonds, "Inherited estate proceeds").withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                    }
                } else if (toBonds > 0.01) {
                    remainder += toBonds;
                }
                if (toSavings > 0.01) {
                    state.ledger.addEntry(new Cashflow(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.SAVINGS_TOP_UP,
                            toSavings, "Inherited estate proceeds").withAdjustment(Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER));
                    savings.deposit(toSavings);
                }
                // The remainder is deposited to savings and recorded as inheritanceReceived, which
                // later draws spend first or which is marked as surplus.
                if (remainder > 0.01) {
                    savings.deposit(remainder);
                    state.inheritanceReceived += remainder;
                }
            }
            // Pension access runs before income so today's locks, tax-free cash and annuity
            // streams apply to this year's draws.
            processPensionAccess(state, savings, isaHolding, shareAccount, dcAccount);
            collectIncome(state, surplus, statePension, propertyAsset, dcAccount, savings, isaHolding, shareAccount,
                    giltLadder, bondPortfolio, properties);
            // A retirement-year pass uses the retired path; salary earned in its working part is
            // spent through spendFromSalary.
            if (state.retired) {
                markSurplusSales(state, surplus, savings, shareAccount, giltLadder, bondPortfolio, giltSurplusSale,
                        bondSurplusSale, giaSurplusSale);
                // Pension contributions and the buffer are paid from surplus before the allowance
                // test, so those inputs are counted in it.
                fundContributionsAndBuffer(state, surplus, savings, isaHolding, shareAccount, giltLadder,
                        bondPortfolio, dcAccount);
                if (preRetirementSpending > 0.01 && state.workingFraction > 0.001) {
                    spendFromSalary(state, surplus, savings, preRetirementSpending * state.workingFraction);
                }
                assessAnnualAllowance(state, savings, dcAccount);
                applyTopUps(state, surplus, savings, isaHolding, shareAccount, giltLadder, bondPortfolio, giaTopUp,
                        bondTopUp, giltTopUp, isaTopUp, savingsTopUp, giltTermOverride, bondTermOverride);
            } else {
                // Salary counts as income while the pre-retirement need is drawn.
                if (preRetirementSpending > 0.01 || extraNeed > 0.01) {
                    state.income += state.salaryNet;
                    drawBeforeRetirement(state, surplus, savings, isaHolding, shareAccount, giltLadder, bondPortfolio);
                    // After the pre-retirement draws, salary is taken back out, so state.income
                    // holds only the non-salary income and draws.
                    state.income = Math.max(0.0, state.income - state.salaryNet);
                }
                markMaturitySurplus(state, surplus, savings, giltLadder, bondPortfolio, giltSurplusSale,
                        bondSurplusSale);
                if (preRetirementSpending > 0.01) {
                    spendFromSalary(state, surplus, savings, state.need);
                }
                assessAnnualAllowance(state, savings, dcAccount);
                applyTopUps(state, surplus, savings, isaHolding, shareAccount, giltLadder, bondPortfolio, giaTopUp,
                        bondTopUp, giltTopUp, isaTopUp, savingsTopUp, giltTermOverride, bondTermOverride);
            }
            // Reinvestment runs after every step has claimed matured money, so only the unclaimed
            // part is reinvested.
            reinvestMaturities(state, surplus, giltLadder, bondPortfolio);
            if (giltLadder.getReinvestCost() > 0.01) {
                state.ledger.record(Cashflow.FlowType.GILTS_MATURITY, Cashflow.FlowSource.GILTS_TOP_UP,
                        giltLadder.getReinvestCost(), "Gilt matured, reinvested into a new holding");
            }
            if (bondPortfolio != null && bondPortfolio.getReinvested() > 0.01) {
                state.ledger.record(Cashflow.FlowType.BONDS_MATURITY, Cashflow.FlowSource.BONDS_TOP_UP,
                        bondPortfolio.getReinvested(), "Bond matured, reinvested into a new holding");
            }
            // Growth runs after all draws and deposits, so it applies to the balances left at the
            // end of the year.
            double growthFraction = year == startYear ? startFraction : 1.0;
            double equityReturn = applyInc.getBaseValue();
            double inflation = applyGrowth.getValue();
            double equityGrowth = growthOverFraction(equityReturn, growthFraction);
            double inflationGrowth = growthOverFraction(inflation, growthFraction);
            // Recorded now, so next year's guardrail check sees this year's return.
            lastMarketReturn = equityReturn;
            double pensionEquityWeight = growthDcPct / 100.0;
            double pensionGrowth = growthOverFraction(pensionEquityWeight * equityReturn
                    + (1.0 - pensionEquityWeight) * bondGrowth, growthFraction);
            // With per-pot rules, pot-level returns replace the simple mix.
            if (dcPotRule != null) {
                pensionGrowth = dcPotRule.growWithReturns(equityReturn, growthFraction, dcAccount.getBalance());
            }
            dcAccount.grow(pensionGrowth);
            if (dcPotRule != null) {
                // Charges are taken after growth, as a separate draw on the pot.
                dcAccount.draw(dcPotRule.applyCharges(growthFraction, inflationGrowth));
            }
            savings.grow(savingsRule != null ? savingsRule.growWithReturns(inflation, growthFraction, savings.getBalance())
                    : growthOverFraction(savings.calculateGrowth(inflation, savingsRate), growthFraction));
            // Savings interest tax is recorded only when above 0.01, as gross growth against
            // growth net of tax.
            if (savings.getTax() > 0.01) {
                state.ledger.record(Cashflow.FlowType.SAVINGS, Cashflow.FlowSource.SAVINGS_BUFFER, savings.getGrowth(),
                        savings.getGrowth() - savings.getTax(), "Savings interest tax");
            }
            if (loanRepaymentsReceived > 0.005) {
                // Tax on loan interest is paid from savings, never more than the balance; the
                // received entry shows repayments gross and net.
                double interestTax = Math.min(loanInterestTax(loanInterestReceived), savings.getBalance());
                if (interestTax > 0.005) {
                    savings.transferOut(interestTax);
                }
                state.ledger.addEntry(new Cashflow(Cashflow.FlowType.LOAN, Cashflow.FlowSource.SAVINGS_TOP_UP,
                        loanRepaymentsReceived, loanRepaymentsReceived - interestTax, "Loan repayments received"));
            }
            giltLadder.grow(giltLadder.giltShareOf(inflationGrowth));
            isaHolding.grow(isaRule == null ? equityGrowth
                    : isaRule.growWithReturns(equityReturn, growthFraction, isaHolding.getBalance()));
            if (isaRule != null) {
                isaHolding.draw(isaRule.applyCharges(growthFraction, inflationGrowth));
            }
            shareAccount.grow(giaRule == null ? equityGrowth
                    : giaRule.growWithReturns(equityReturn, growthFraction, shareAccount.getBalance()));
            if (giaRule != null) {
                shareAccount.draw(giaRule.applyCharges(growthFraction, inflationGrowth));
            }
            if (bondPortfolio != null) {
                bondPortfolio.grow(inflationGrowth);
            }
            // The state pension compounds by inflation and then by the extra premium, both over
            // the year's fraction.
            statePension.setAnnualAmount(statePension.annualAmount() * (1.0 + inflationGrowth)
                    * (1.0 + growthOverFraction(statePensionGrowth, growthFraction)));
            for (PensionProjection stream : dbIncomeStreams) {
                stream.applyGrowth(inflation, growthFraction);
            }
            propertyAsset.growValue(inflation, growthFraction);
            // Property growth is measured as owned value after growth minus owned value before.
            double propertyBefore = 0.0;
            for (Property property : properties) {
                propertyBefore += property.getOwnedValue();
            }
            for (Property property : properties) {
                property.grow(inflation, growthFraction);
            }
            double propertyAfter = 0.0;
            for (Property property : properties) {
                propertyAfter += property.getOwnedValue();
            }
            double propertyGrowth = propertyAfter - propertyBefore;
            // The index advances by this year's inflation growth after all of this year's uses of
            // it.
            inflationIndex *= 1.0 + inflationGrowth;
            double spendingTarget = targetIncome;
            double preRetirementNeed;
            if (year < retirementYear) {
                preRetirementNeed = state.need;
            } else if (year == retirementYear) {
                // The retirement year keeps the working part of pre-retirement spending for the
                // row.
                preRetirementNeed = preRetirementSpending * workingFraction;
            } else {
                preRetirementNeed = 0.0;
            }
            double totalNeed = state.need;
            if (year == retirementYear) {
                // Only the retirement year adds pre-retirement spending on top of the need.
                totalNeed += preRetirementNeed;
            }
            double totalOutgoings = totalNeed + state.debtRepaidFromSales;
            // A shortfall counts only in years with some retirement and income more than 0.01
            // below the need.
            boolean shortfall = state.retiredFraction > 0.001 && state.income < state.need - 0.01;
            // An essential shortfall allows for the discretionary part not already cut. With a
            // need of 40000, discretionary spending of 10000 and nothing unmet, it is flagged when
            // income is below 30000 - 0.01.
            boolean essentialShortfall = state.retiredFraction > 0.001
                    && state.income < state.need - Math.max(0.0, discretionarySpending - unmetTarget) - 0.01;
            if (shortfall) {
                shortfallByYear.put(year, state.need - state.income);
            }
            double spendingIncome = state.income - oneOffSpending - extraNeed;
            // The part of the target the age rate leaves unspent. A target of 40000, fully
            // retired, at a rate of 0.9 leaves 4000. When spending was lifted, it is capped at
            // what actually went unmet.
            double unspent = spendingTarget * state.retiredFraction * Math.max(0.0, 1.0 - ageRate);
            if (lifted) {
                unspent = Math.min(unspent, unmetTarget);
            }
            double plannedSpending = lifted ? spendingTarget * state.retiredFraction - unspent
                    : spendingTarget * state.retiredFraction * ageRate;
            double propertyValue = 0.0;
            for (Property property : properties) {
                propertyValue += property.getOwnedValue();
            }
            double homeValue = 0.0;
            for (Property property : properties) {
                if (property.getTenure() == Property.Tenure.MAIN_RESIDENCE) {
                    homeValue += property.getOwnedValue();
                }
            }
            // Lending and repayments that income could not fund are reversed.
            double committedOutgoings = extraNeed - purchaseCashNeed;
            // Only debt repayments and lending count here; purchase cash is left out.
            if (committedOutgoings > 0.005) {
                // The unfunded part is what income (plus salary before retirement) failed to
                // cover. Committed outgoings of 10000 against income of 6000 leave 4000 unfunded.
                double unfunded = Math.min(committedOutgoings, Math.max(0.0, committedOutgoings
                        - (state.income + (year < retirementYear ? state.salaryNet : 0.0))));
                // Lending is reversed first, spread across loans by their share of this year's
                // lending.
                double unfundedLending = Math.min(loanLent, unfunded);
                if (unfundedLending > 0.005) {
                    for (int loanIndex = 0; loanIndex < loansGiven.size(); loanIndex++) {
                        loansGiven.get(loanIndex).reverseLending(unfundedLending * loanYears.get(loanIndex).lent() / loanLent);
                    }
                    loanLent -= unfundedLending;
                }
                // Whatever the lending reversal did not cover is put back on the debts, in
                // proportion to each debt's total repaid this year.
                double unfundedRepayment = Math.min(debtRepayments, unfunded - unfundedLending);
                if (unfundedRepayment > 0.005) {
                    for (int debtIndex = 0; debtIndex < debts.size(); debtIndex++) {
                        debts.get(debtIndex).applyPayment(
                                unfundedRepayment * debtYears.get(debtIndex).totalRepaid() / debtRepayments);
                    }
                    // The reversal comes off scheduled payments first and then off extra payments,
                    // so the row's payment total stays consistent.
                    double fromPayments = Math.min(unfundedRepayment, debtPaymentsLeft);
                    debtPaymentsLeft -= fromPayments;
                    debtExtraPayments -= unfundedRepayment - fromPayments;
                }
            }
            double debtBalance = 0.0;
            double loanBalance = 0.0;
            for (LoanTracker debt : debts) {
                debtBalance += debt.getBalance();
            }
            for (LoanGivenTracker loanGiven : loansGiven) {
                loanBalance += loanGiven.currentValue();
            }
            // Net worth is every balance plus the property value, less debts, plus loans given,
            // measured after growth.
            double netWorth = dcAccount.getBalance() + savings.getBalance() + giltLadder.getBalance()
                    + (bondPortfolio != null ? bondPortfolio.getBalance() : 0.0) + isaHolding.getBalance()
                    + shareAccount.getBalance() + propertyValue - debtBalance + loanBalance;
            double bondValue = bondPortfolio != null ? bondPortfolio.getBalance() : 0.0;
            // Bond and gilt draws are summed from the ledger by flow type through totalFrom.
            double bondDrawn = bondPortfolio != null ? totalFrom(state.ledger, Cashflow.FlowType.BONDS_MATURITY)
                    + totalFrom(state.ledger, Cashflow.FlowType.BONDS_SOLD) : 0.0;
            double bondYearGrowth = bondPortfolio != null ? bondPortfolio.getGrowth() : 0.0;
            double giltDrawn = totalFrom(state.ledger, Cashflow.FlowType.GILTS_COUPON)
                    + totalFrom(state.ledger, Cashflow.FlowType.GILTS_MATURITY)
                    + totalFrom(state.ledger, Cashflow.FlowType.GILTS_SOLD);
            YearProjection row = new YearProjection(year, age, netWorth, state.income, dcAccount.getBalance(),
                    savings.getBalance(), giltLadder.getBalance(), bondValue, isaHolding.getBalance(), shareAccount.getBalance(),
                    propertyValue, dcAccount.getWithdrawn(), totalFrom(state.ledger, Cashflow.FlowType.SAVINGS),
                    giltDrawn, bondDrawn, totalFrom(state.ledger, Cashflow.FlowType.ISA),
                    totalFrom(state.ledger, Cashflow.FlowType.GIA), dcAccount.getGrowth(), savings.getGrowth(),
                    giltLadder.getGrowth(), bondYearGrowth, isaHolding.getGrowth(), shareAccount.getGrowth(),
                    statePension.getWithdrawn(), state.statePension, state.dcPension, state.savingsDrawn,
                    state.giltIncome, state.bondIncome, state.isaDrawn, state.giaDrawn, state.rentalIncome,
                    state.propertyDrawn, state.inheritanceDrawn, state.incomeContributions, state.savingsContributions,
                    state.otherContributions, state.giltCoupons, state.otherIncome, state.giltMatured,
                    state.bondMatured, state.salaryNet, state.salaryGross, spendingTarget, totalOutgoings,
                    savings.getGrowth(), isaHolding.getGrowth(), shareAccount.getGrowth(), state.ledger, shortfall,
                    inflationIndex, giltLadder.faceByMaturityYear(),
                    bondPortfolio != null ? bondPortfolio.incomeByYear() : Collections.emptyList(), homeValue,
                    propertyGrowth, essentialShortfall, spendingIncome, plannedSpending, discretionarySpending)
                    .setPreRetirementTargetPortion(preRetirementNeed).setPhaseCutThisYear(unspent);
            if (partnerCover > 0.0) {
                row.partnerCoverAmount = partnerCover;
            }
            if (partnerCovered > 0.0) {
                row.partnerCoveredAmount = partnerCovered;
            }
            if (!debts.isEmpty()) {
                row.debtBalance = debtBalance;
                row.debtInterest = debtInterest;
                row.debtPayments = debtPaymentsLeft + debtExtraPayments;
                row.debtBorrowed = debtBorrowed;
                row.debtCashReceived = Math.max(0.0, debtCashReceived);
                row.debtToPurchase = debtToPurchase;
                double debtOnHome = 0.0;
                double householdDebt = 0.0;
                for (LoanTracker debt : debts) {
                    if ("Home".equals(debt.getLoan().getDiversionNote())) {
                        debtOnHome += debt.getBalance();
                    }
                    if (debt.getLoan().isTrackedByCashure()) {
                        householdDebt += debt.getBalance();
                    }
                }
                row.debtOnHome = debtOnHome;
                row.householdDebtBalance = householdDebt;
                StringBuilder taken = new StringBuilder();
                StringBuilder paidOff = new StringBuilder();
                for (int debtIndex = 0; debtIndex < debts.size(); debtIndex++) {
                    LoanTracker debt = debts.get(debtIndex);
                    String label = YearProjection.joinPair(debt.getLoan().getCategory(), debt.getLoan().name());
                    if (debtYears.get(debtIndex).borrowed() > 0.5) {
                        if (taken.length() > 0) {
                            taken.append("\u001e");
                        }
                        taken.append(YearProjection.joinWithAmount(debt.getLoan().getCategory(), debt.getLoan().name(),
                                debtYears.get(debtIndex).borrowed()));
                    }
                    // A debt counts as paid off in the year its balance drops from above 0.5 to
                    // 0.5 or less.
                    if (previousDebtBalances[debtIndex] > 0.5 && debt.getBalance() <= 0.5) {
                        if (paidOff.length() > 0) {
                            paidOff.append("\u001e");
                        }
                        paidOff.append(label);
                    }
                    // Updated every year, so a paid-off debt is reported once.
                    previousDebtBalances[debtIndex] = debt.getBalance();
                }
                row.debtTypesTaken = taken.toString();
                row.debtTypesPaidOff = paidOff.toString();
            }
            if (!loansGiven.isEmpty()) {
                row.loanBalance = loanBalance;
                row.loanLent = loanLent;
                row.loanInterest = loanInterest;
                StringBuilder lent = new StringBuilder();
                StringBuilder repaid = new StringBuilder();
                for (int loanIndex = 0; loanIndex < loansGiven.size(); loanIndex++) {
                    LoanGivenTracker loanGiven = loansGiven.get(loanIndex);
                    String label = YearProjection.joinPair("Loan given", loanGiven.getLoan().name());
                    if (loanYears.get(loanIndex).lent() > 0.5) {
                        if (lent.length() > 0) {
                            lent.append("\u001e");
                        }
                        lent.append(YearProjection.joinWithAmount("Loan given", loanGiven.getLoan().name(),
                                loanYears.get(loanIndex).lent()));
                    }
                    if (previousLoanBalances[loanIndex] > 0.5 && loanGiven.currentValue() <= 0.5) {
                        if (repaid.length() > 0) {
                            repaid.append("\u001e");
                        }
                        repaid.append(label);
                    }
                    previousLoanBalances[loanIndex] = loanGiven.currentValue();
                }
                row.loansLentNames = lent.toString();
                row.loansRepaidNames = repaid.toString();
                row.loanInterestReceived = loanInterestReceived;
                row.loanRepaymentsReceived = loanRepaymentsReceived;
                double householdLoans = 0.0;
                for (LoanGivenTracker loanGiven : loansGiven) {
                    if (!loanGiven.getLoan().isOwnLoan()) {
                        householdLoans += loanGiven.currentValue();
                    }
                }
                row.householdLoanBalance = householdLoans;
            }
            if (!debts.isEmpty() || !loansGiven.isEmpty()) {
                row.debtBalanceYears = debtBalanceYears;
                row.loanBalanceYears = loanBalanceYears;
            }
            if (stampDuty > 0.005) {
                row.stampDutyPaid = stampDuty;
            }
            if (state.propertyProceeds > 0.005) {
                row.propertySaleProceeds = state.propertyProceeds;
            }
            row.propertyEvents = String.join("\u001e", state.propertyEvents);
            LocalDate retirementDate = person.getRetirementDate();
            // The retirement date is shown only in its own year and only when it lies after today.
            if (retirementDate != null && retirementDate.getYear() == state.year && retirementDate.isAfter(today)) {
                row.retirementDate = retirementDate;
            }
            if (state.inheritanceReceived > 0.005) {
                row.inheritanceReceived = state.inheritanceReceived;
            }
            if (state.year == inheritanceYear && inheritanceTotal > 0.01) {
                row.inheritanceTotal = inheritanceTotal;
            }
            if (giftsReceived > 0.005) {
                row.giftReceived = giftsReceived;
            }
            row.flexibleSpending = spendingStrategy != SpendingPlan.Strategy.ALWAYS_TARGET_INCOME;
            if (state.dbPensionGross > 0.0) {
                row.dbPensionIncome = state.dbPensionNet;
                row.dbPensionWithdrawn = state.dbPensionGross;
            }
            if (state.annualAllowance != null) {
                row.annualAllowance = state.annualAllowance;
            }
            if (dcAccount.getDrawn() > 0.0) {
                row.pensionCharges = dcAccount.getDrawn();
            }
            if (isaHolding.getDrawn() > 0.0 || shareAccount.getDrawn() > 0.0) {
                row.isaCharges = isaHolding.getDrawn();
                row.giaCharges = shareAccount.getDrawn();
            }
            // Flags the year the tax-free cash ran out: above 0.5 before, 0.5 or less after.
            if (taxFreeCashBefore > 0.5 && dcAccount.getTaxFreeCashAvailable() <= 0.5) {
                row.pensionTaxFreeCashExhausted = true;
                row.pensionTaxFreeCashTaken = dcAccount.getCostBasis();
                row.pensionTaxFreeAllowanceReached = dcAccount.getTaxableGain() <= 0.5;
            }
            yearlyRows.add(row);
            double closingWealth = netWorth;
            // Spending targets, the buffer and room rent all rise with the year's inflation growth
            // before the next year.
            targetIncome *= 1.0 + inflationGrowth;
            discretionarySpending *= 1.0 + inflationGrowth;
            preRetirementSpending *= 1.0 + inflationGrowth;
            this.savingsBuffer *= 1.0 + inflationGrowth;
            this.roomRentalIncome *= 1.0 + inflationGrowth;
            // Tax rules with overrides are rolled forward to the next year and pushed to the
            // holder. Without overrides the same rules stay in force.
            if (rules.overrides != null) {
                yearRules = yearRules.forYear(state.year + 1, inflationGrowth);
                holder.setState(yearRules);
            }
            // Static account and tax tallies are reset and the generators advanced, so each year's
            // tax is computed from a clean state.
            applyInc.increment();
            applyGrowth.nextYear();
            Account.resetAll();
            TaxWrapper.reset();
            TaxState.resetAllowanceUsed();
            TaxBands.reset();
            age++;
        }
    }

    // The main residence currently owned, or null when none is.
    private static Property findMainResidence(List<Property> properties) {
        // Returns the first bought main residence in list order; any later one is ignored.
        for (Property property : properties) {
            if (property.getTenure() == Property.Tenure.MAIN_RESIDENCE && property.isBought()) {
                return property;
            }
        }
        return null;
    }

    private static String propertyLabel(Property property, String action) {
        // Second properties use their name, or "Second property" when the name is null or blank.
        if (property.getTenure() == Property.Tenure.MAIN_RESIDENCE) {
            return "Main home " + action;
        }
        String name = property.getName();
        return (name != null && !name.isBlank() ? name : "Second property") + " " + action;
    }

    // Purchases, downsizes and sales this year; sale proceeds first repay debts secured on the property.
    private void processPropertyEvents(YearState state, SurplusPool surplus, List<Property> properties,
            PensionPot savings, List<LoanTracker> debts) throws Exception {
        for (Property property : properties) {
            // A purchase year records the cost and skips the sale checks for that property.
            if (property.isPurchasedIn(state.year)) {
                double cost = property.purchaseCost();
                if (cost > 0.01) {
                    state.ledger.addEntry(new Cashflow(Cashflow.FlowType.PURCHASE, Cashflow.FlowSource.PROPERTY_TOP_UP, cost,
                            "Bought " + property.getName()));
                }
                state.propertyEvents.add(YearProjection.formatEntry("bought", propertyLabel(property, "bought"), cost));
                continue;
            }
            double proceeds = 0.0;
            String event = null;
            double stampDuty = 0.0;
            // A downsize records an event only if it took effect. With no owned value left
            // afterwards, it is reported as sold.
            if (property.getTenure() == Property.Tenure.MAIN_RESIDENCE && property.getDownsizeTo() == state.year
                    && !property.isDownsized()) {
                stampDuty = property.getDownsizeStampDuty();
                proceeds = property.downsize();
                if (property.isDownsized()) {
                    event = propertyLabel(property, property.getOwnedValue() > 0.01 ? "downsized" : "sold");
                }
            } else if (property.getTenure() == Property.Tenure.SECOND_PROPERTY && property.getSaleYear() == state.year
                    && !property.isSold()) {
                proceeds = property.sell();
                if (property.isSold()) {
                    event = propertyLabel(property, "sold");
                }
            }
            double debtRepaid = 0.0;
            // Proceeds go to savings first. Debts noted against this property are then repaid from
            // them, each repayment limited by the proceeds left and the savings balance.
            if (proceeds > 0.01) {
                savings.deposit(proceeds);
                state.propertyProceeds += proceeds;
                String debtProperty = property.getTenure() == Property.Tenure.MAIN_RESIDENCE ? "Home" : property.getName();
                double left = proceeds;
                for (LoanTracker debt : debts) {
                    if (debtProperty.equals(debt.getLoan().getDiversionNote()) && !(debt.getBalance() <= 0.005)) {
                        double repaid = debt.repay(Math.min(left, savings.getBalance()));
                        if (repaid <= 0.005) {
                            continue;
                        }
                        left -= repaid;
                        savings.transferOut(repaid);
                        // Repayments reduce the free proceeds. A sale of 200000 with a 120000
                        // mortgage leaves 80000 for spending.
                        state.propertyProceeds -= repaid;
                        state.ledger.record(Cashflow.FlowType.SAVINGS, Cashflow.FlowSource.INCOME, repaid,
                                debt.getLoan().name() + " repaid from the sale of " + property.getName());
                        state.debtRepaidFromSales += repaid;
                        debtRepaid += repaid;
                    }
                }
            }
            if (event != null) {
                // The event amount is net of debt repaid and stamp duty, never negative.
                state.propertyEvents.add(YearProjection.formatEntry(debtRepaid > 0.5 ? "sold, debt repaid" : "sold", event,
                        Math.max(0.0, proceeds - debtRepaid - stampDuty)));
            }
        }
    }

    // Balance of the savings holding a debt names as its source, or 0 when none matches.
    private double linkedHoldingBalance(LoanTracker debt, PensionPot savings) {
        // Matches the debt's overpayment source against the savings holding names by exact string.
        String sourceNote = debt.getLoan().getOverpaymentSurplus();
        if (sourceNote != null && savingsRule != null) {
            List<Holding.Cash> holdings = savings.getContributions();
            for (int holdingIndex = 0; holdingIndex < holdings.size(); holdingIndex++) {
                if (sourceNote.equals(holdings.get(holdingIndex).name())) {
                    // The rule is rebalanced to the current balance before a holding's share is
                    // read.
                    savingsRule.rebalanceTo(savings.getBalance());
                    return savingsRule.balanceOf(holdingIndex);
                }
            }
            return 0.0;
        }
        return 0.0;
    }

    // Tax due on loan interest received after the tax-free savings allowance.
    private static double loanInterestTax(double interest) throws Exception {
        // Interest of 0.005 or less is taxed at zero.
        if (interest <= 0.005) {
            return 0.0;
        }
        Portfolio tax = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        // The savings allowance is used first and its part recorded as tax-free. With interest of
        // 1500 and 1000 of allowance left, only 500 is taxed.
        double taxFree = TaxBands.useAllowance(interest);
        TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(taxFree);
        double taxable = interest - taxFree;
        if (taxable <= 0.0) {
            return 0.0;
        }
        double before = tax.getCachedTax();
        tax.addGross(taxable);
        // The tax is the increase in cached tax from adding the taxable interest.
        return tax.getCachedTax() - before;
    }

    private void spendFromSalary(YearState state, SurplusPool surplus, PensionPot savings, double spending)
            throws Exception {
        // The excess counts salary plus DB, state pension and rental income already marked
        // bankable, less the spending.
        double excess = state.salaryNet + state.dbPensionBanked + state.statePensionBanked + state.rentalBanked
                - spending;
        if (excess <= 0.01) {
            return;
        }
        // Salary is added last, so bankSurplus banks it before the earlier sources.
        state.bankable.add(new BankableIncome(Cashflow.FlowType.SALARY, "Salary surplus banked", state.salaryNet,
                amount -> state.salaryNet -= amount));
        bankSurplus(excess, state, surplus, savings);
    }

    private void drawBeforeRetirement(YearState state, SurplusPool surplus, PensionPot savings,
            TaxFreeHolding isaHolding, GiaAccount2 shareAccount, GiltPortfolio gilts, BondPortfolio bonds)
            throws Exception {
        // Before retirement, unclaimed property proceeds are spent first, limited by the savings
        // balance.
        if (state.income < state.need - 0.01) {
            double available = Math.min(Math.max(0.0, state.propertyProceeds - surplus.propertyProceedsUsed),
                    savings.getBalance());
            double drawn = Math.min(state.need - state.income, available);
            if (drawn > 0.01) {
                savings.transferOut(drawn);
                surplus.propertyProceedsUsed += drawn;
                state.income += drawn;
                state.propertyDrawn += drawn;
                state.ledger.record(Cashflow.FlowType.PROPERTY, Cashflow.FlowSource.INCOME, drawn,
                        "One-off property sale proceeds");
            }
        }
        if (state.income < state.need - 0.01) {
            double available = Math.min(Math.max(0.0, state.inheritanceReceived - surplus.inheritanceUsed),
                    savings.getBalance());
            double drawn = Math.min(state.need - state.income, available);
            if (drawn > 0.01) {
                savings.transferOut(drawn);
                surplus.inheritanceUsed += drawn;
                state.income += drawn;
                state.inheritanceDrawn += drawn;
                state.ledger.record(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.INCOME, drawn,
                        "Inherited estate proceeds");
            }
        }
        if (state.income < state.need - 0.01) {
            // Ordinary savings draws protect the buffer, reinvesting maturities and unclaimed
            // proceeds and inheritance.
            double protectedSavings = savingsBuffer + state.giltMaturedReinvesting + state.bondMaturedReinvesting
                    + Math.max(0.0, state.propertyProceeds - surplus.propertyProceedsUsed)
                    + Math.max(0.0, state.inheritanceReceived - surplus.inheritanceUsed);
            double available = Math.max(0.0, savings.getBalance() - protectedSavings);
            double gross = Math.min(state.need - state.income, available);
            if (gross > 0.01) {
                double net = savings.withdraw(gross);
                state.savingsDrawn += net;
                state.income += net;
                state.ledger.record(Cashflow.FlowType.SAVINGS, Cashflow.FlowSource.INCOME, gross, net, "Savings above buffer");
            }
        }
        // Only the steps with cases here act before retirement; the pension step is skipped.
        for (DrawOrderStep step : drawOrder) {
            switch (step) {
                case GIA_REMAINING_CGT_EXEMPT:
                    drawGiaCgtExempt(state, surplus, shareAccount);
                    break;
                case MATURED_GILT_PRINCIPAL:
                    drawGiltPrincipal(state, surplus, gilts, savings);
                    break;
                case MATURED_BOND_PRINCIPAL:
                    drawBondPrincipal(state, surplus, bonds, savings);
                    break;
                case GIA_SHARES:
                    drawGiaTaxable(state, surplus, shareAccount);
                    break;
                case ISA_SHARES:
                    drawIsa(state, surplus, isaHolding);
                    break;
                default:
                    break;
            }
        }
        for (EarlySaleStep step : earlySaleOrder) {
            switch (step) {
                case SELL_GILTS_EARLY:
                    sellGiltsEarly(state, surplus, gilts);
                    break;
                case SELL_BONDS_EARLY:
                    sellBondsEarly(state, surplus, bonds);
                    break;
                case SAVINGS_BELOW_BUFFER:
                    drawSavingsBelowBuffer(state, surplus, savings);
                    break;
                default:
                    break;
            }
        }
    }

    // Rental income counted before retirement.
    private void collectRentalIncome(YearState state, List<Property> properties) throws Exception {
        // Rental income counts before retirement only when there is pre-retirement spending.
        if (!state.hasPreRetirementSpending) {
            return;
        }
        for (Property property : properties) {
            if (property.getTenure() == Property.Tenure.SECOND_PROPERTY && property.getRentalIncome() > 0.0) {
                double gross = property.getRentalIncome();
                double net = property.netRentalIncome(state.income);
                if (net > 0.0) {
                    addRentalIncome(state, gross, net, "Rental income", "Rental surplus banked");
                }
            }
        }
        // Room rent above the rent-a-room allowance is taxed at the marginal rate. Rent of 9000
        // against an allowance of 7500 taxes 1500.
        if (roomRentalIncome > 0.0 && (roomRentalEndYear == 0 || state.year < roomRentalEndYear)) {
            Portfolio tax = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
            double before = tax.getCachedTax();
            tax.withdraw(Math.max(0.0, roomRentalIncome - rules().rentARoomAllowance));
            double roomTax = Math.max(0.0, tax.getCachedTax() - before);
            double net = roomRentalIncome - roomTax;
            if (net > 0.0) {
                addRentalIncome(state, roomRentalIncome, net, "Room rental income", "Room rental surplus banked");
            }
        }
    }

    /**
     * Also marks the rent as bankable, so spendFromSalary can send it to savings.
     */
    private void addRentalIncome(YearState state, double gross, double net, String description, String bankedLabel) {
        state.income += net;
        state.rentalIncome += net;
        state.rentalBanked += net;
        state.ledger.record(Cashflow.FlowType.RENTAL, Cashflow.FlowSource.INCOME, gross, net, description);
        state.bankable.add(new BankableIncome(Cashflow.FlowType.RENTAL, bankedLabel, net,
                amount -> state.rentalIncome -= amount));
    }

    // State pension counted before retirement.
    private void collectStatePension(YearState state, StatePension statePension) throws Exception {
        // Collected before retirement only when pre-retirement spending is set.
        if (state.receivesStatePension && state.hasPreRetirementSpending) {
            double gross = statePension.annualAmount() * state.statePensionFraction;
            double net = statePension.collect(gross);
            if (net <= 0.01) {
                return;
            }
            state.statePension += net;
            state.income += net;
            // Assigned rather than added, so it holds this year's net state pension.
            state.statePensionBanked = net;
            state.ledger.record(Cashflow.FlowType.STATE_PENSION, Cashflow.FlowSource.INCOME, gross, net, "State pension");
            state.bankable.add(new BankableIncome(Cashflow.FlowType.STATE_PENSION, "State pension surplus banked", net,
                    amount -> state.statePension -= amount));
        }
    }

    // Collects the year's income and draws on the accounts until the need is met; anything above
    // the need is banked to savings.
    private void collectIncome(YearState state, SurplusPool surplus, StatePension statePension,
            PropertyAsset propertyAsset, GiaAccount dcAccount, PensionPot savings, TaxFreeHolding isaHolding,
            GiaAccount2 shareAccount, GiltPortfolio gilts, BondPortfolio bonds, List<Property> properties)
            throws Exception {
        // Salary runs only while working with a positive salary asset; otherwise every DB stream
        // is deactivated for the year.
        if (state.workingFraction > 0.001 && propertyAsset != null && propertyAsset.getValue() > 0.0) {
            processSalary(state, propertyAsset, dcAccount);
        } else {
            for (PensionProjection stream : dbIncomeStreams) {
                stream.deactivate();
            }
        }
        // Bond maturities are taken from the processed portfolio; the payout is the value not
        // reinvested.
        if (bonds != null && bonds.hasAccount()) {
            bonds.processYear();
            state.bondMatured = bonds.getRedeemed();
            state.bondMaturedPayout = bonds.remainingValue();
            state.bondMaturedReinvesting = state.bondMatured - state.bondMaturedPayout;
            if (bonds.getTaxableGain() > 0.01) {
                state.ledger.record(Cashflow.FlowType.BONDS_COUPON, Cashflow.FlowSource.BONDS_TOP_UP, bonds.getTotalValue(),
                        bonds.getCashPortion(), "Bond interest tax");
            }
        }
        // The pre-retirement path only collects income here; the caller does the draws.
        if (!state.retired) {
            collectStatePension(state, statePension);
            collectRentalIncome(state, properties);
            collectDbIncome(state, surplus, savings, dcAccount);
            state.dbPensionBanked = state.dbPensionNet;
            return;
        }
        // Retired years start the count at zero. Salary from a part year stays in salaryNet and is
        // handled by spendFromSalary.
        state.income = 0.0;
        if (state.receivesStatePension) {
            double gross = statePension.annualAmount() * state.statePensionFraction;
            double net = statePension.collect(gross);
            state.statePension += net;
            state.income += net;
            if (net > 0.01) {
                state.ledger.record(Cashflow.FlowType.STATE_PENSION, Cashflow.FlowSource.INCOME, gross, net, "State pension");
                state.bankable.add(new BankableIncome(Cashflow.FlowType.STATE_PENSION, "State pension surplus banked",
                        net, amount -> state.statePension -= amount));
            }
        }
        if (!dbIncomeStreams.isEmpty()) {
            collectDbIncome(state, surplus, savings, dcAccount);
            // After each source, income above the need is banked, so the next source starts from a
            // met need.
            double excess = Math.max(0.0, state.income - state.need);
            if (excess > 0.01) {
                bankSurplus(excess, state, surplus, savings);
                state.income = state.need;
            }
        }
        if (gilts.hasSavingsAccount()) {
            // Gilt coupons are drawn only as far as drawIncome allows given the income and need.
            // The rest of the net coupon goes to savings as surplus.
            double coupons = gilts.drawIncome(state.income, state.need);
            state.giltCouponSurplus = gilts.getGrossCouponIncome() - gilts.getTaxFromIncome() - coupons;
            state.giltIncome += coupons;
            state.giltCoupons += coupons;
            state.income += coupons;
            if (coupons > 0.01) {
                state.ledger.record(Cashflow.FlowType.GILTS_COUPON, Cashflow.FlowSource.INCOME, coupons + gilts.getTaxFromIncome(),
                        coupons, "Gilt coupon income");
                state.bankable.add(new BankableIncome(Cashflow.FlowType.GILTS_COUPON, "Gilt coupon surplus banked",
                        coupons, amount -> {
                            state.giltIncome -= amount;
                            state.giltCoupons -= amount;
                        }));
            }
            if (state.giltCouponSurplus > 0.01) {
                state.ledger.record(Cashflow.FlowType.GILTS_COUPON, Cashflow.FlowSource.SAVINGS_BUFFER,
                        state.giltCouponSurplus, "Gilt coupon surplus to savings");
            }
            double excess = Math.max(0.0, state.income - state.need);
            if (excess > 0.01) {
                bankSurplus(excess, state, surplus, savings);
                state.income = state.need;
            }
        }
        for (Property property : properties) {
            if (property.getTenure() == Property.Tenure.SECOND_PROPERTY && property.getRentalIncome() > 0.0) {
                double gross = property.getRentalIncome();
                double net = property.netRentalIncome(state.income);
                if (net > 0.0) {
                    state.income += net;
                    state.rentalIncome += net;
                    state.ledger.record(Cashflow.FlowType.RENTAL, Cashflow.FlowSource.INCOME, gross, net, "Rental income");
                    state.bankable.add(new BankableIncome(Cashflow.FlowType.RENTAL, "Rental surplus banked", net,
                            amount -> state.rentalIncome -= amount));
                    double excess = Math.max(0.0, state.income - state.need);
                    if (excess > 0.01) {
                        bankSurplus(excess, state, surplus, savings);
                        state.income = state.need;
                    }
                }
            }
        }
        if (roomRentalIncome > 0.0 && (roomRentalEndYear == 0 || state.year < roomRentalEndYear)) {
            Portfolio roomTax = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
            double before = roomTax.getCachedTax();
            roomTax.withdraw(Math.max(0.0, roomRentalIncome - rules().rentARoomAllowance));
            double taxDue = Math.max(0.0, roomTax.getCachedTax() - before);
            double net = roomRentalIncome - taxDue;
            if (net > 0.0) {
                state.income += net;
                state.rentalIncome += net;
                state.ledger.record(Cashflow.FlowType.RENTAL, Cashflow.FlowSource.INCOME, roomRentalIncome, net,
                        "Room rental income");
                state.bankable.add(new BankableIncome(Cashflow.FlowType.RENTAL, "Room rental surplus banked", net,
                        amount -> state.rentalIncome -= amount));
                double excess = Math.max(0.0, state.income - state.need);
                if (excess > 0.01) {
                    bankSurplus(excess, state, surplus, savings);
                    state.income = state.need;
                }
            }
        }
        Portfolio tax = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        if (dcAccount.getMaxWithdrawal() > 0.0) {
            double withdrawnBefore = dcAccount.getWithdrawn();
            // The DC pension is drawn to the band whatever the need, then any excess is banked to
            // savings.
            double net = drawPensionToBand(dcAccount, tax, Double.MAX_VALUE, tax.netWorth(), dcBandPercent);
            double gross = dcAccount.getWithdrawn() - withdrawnBefore;
            state.dcPension += net;
            state.income += net;
            if (net > 0.01) {
                state.ledger.record(Cashflow.FlowType.PRIVATE_PENSION, Cashflow.FlowSource.INCOME, gross, net,
                        "DC pension (drawn to " + formatNumber(dcBandPercent) + "% up the basic-rate band)");
                state.bankable.add(new BankableIncome(Cashflow.FlowType.PRIVATE_PENSION, "DC pension surplus banked",
                        net, amount -> state.dcPension -= amount));
            }
            double excess = Math.max(0.0, state.income - state.need);
            if (excess > 0.01) {
                bankSurplus(excess, state, surplus, savings);
                state.income = state.need;
            }
        }
        // Proceeds, inheritance and savings above the buffer are drawn next, each only while the
        // need is unmet.
        if (state.income < state.need - 0.01) {
            double available = Math.min(Math.max(0.0, state.propertyProceeds - surplus.propertyProceedsUsed),
                    savings.getBalance());
            double drawn = Math.min(state.need - state.income, available);
            if (drawn > 0.01) {
                savings.transferOut(drawn);
                surplus.propertyProceedsUsed += drawn;
                state.income += drawn;
                state.propertyDrawn += drawn;
                state.ledger.record(Cashflow.FlowType.PROPERTY, Cashflow.FlowSource.INCOME, drawn,
                        "One-off property sale proceeds");
            }
        }
        if (state.income < state.need - 0.01) {
            double available = Math.min(Math.max(0.0, state.inheritanceReceived - surplus.inheritanceUsed),
                    savings.getBalance());
            double drawn = Math.min(state.need - state.income, available);
            if (drawn > 0.01) {
                savings.transferOut(drawn);
                surplus.inheritanceUsed += drawn;
                state.income += drawn;
                state.inheritanceDrawn += drawn;
                state.ledger.record(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.INCOME, drawn,
                        "Inherited estate proceeds");
            }
        }
        if (state.income < state.need - 0.01) {
            double protectedSavings = savingsBuffer + state.giltMaturedReinvesting + state.bondMaturedReinvesting
                    + Math.max(0.0, state.propertyProceeds - surplus.propertyProceedsUsed)
                    + Math.max(0.0, state.inheritanceReceived - surplus.inheritanceUsed);
            double available = Math.max(0.0, savings.getBalance() - protectedSavings);
            double gross = Math.min(state.need - state.income, available);
            if (gross > 0.01) {
                double net = savings.withdraw(gross);
                state.savingsDrawn += net;
                state.income += net;
                state.ledger.record(Cashflow.FlowType.SAVINGS, Cashflow.FlowSource.INCOME, gross, net, "Savings above buffer");
            }
        }
        // GIA sale sized by the CGT exemption setting.
        if (shareAccount.getBalance() > state.giaReserve) {
            double available = shareAccount.getBalance() - state.giaReserve;
            double gain = shareAccount.getUnrealisedGain();
            double gainRatio = shareAccount.getBalance() > 0.0 && gain > 0.0 ? gain / shareAccount.getBalance() : 0.0;
            // The exempt sale is the sale whose gain uses up the remaining allowance. A balance of
            // 100000 with a gain of 25000 has a ratio of 0.25, so 3000 of allowance allows a 12000
            // sale. With no gain, the whole available balance qualifies.
            double exemptSale = gainRatio > 0.0 ? shareAccount.remainingCgtAllowance() / gainRatio : available;
            double wanted;
            // FULL sells the whole exempt amount and PERCENTAGE a share of it. FIXED_AMOUNT caps
            // it at the inflated fixed amount. Any other mode sells only what the unmet need
            // requires.
            switch (returnProfile.mode) {
                case FULL:
                    wanted = exemptSale;
                    break;
                case PERCENTAGE:
                    wanted = exemptSale * returnProfile.amount / 100.0;
                    break;
                case FIXED_AMOUNT:
                    wanted = Math.min(exemptSale, returnProfile.amount * inflationIndex);
                    break;
                default:
                    wanted = state.income < state.need - 0.01 ? Math.min(exemptSale, state.need - state.income) : 0.0;
                    break;
            }
            double sale = Math.min(available, Math.max(0.0, wanted));
            if (sale > 0.01) {
                double net = shareAccount.withdraw(sale);
                state.giaDrawn += net;
                state.income += net;
                state.ledger.record(Cashflow.FlowType.GIA, Cashflow.FlowSource.INCOME, sale, net, "GIA (within CGT exempt)");
                state.bankable.add(new BankableIncome(Cashflow.FlowType.GIA, "GIA surplus banked", net,
                        amount -> state.giaDrawn -= amount));
            }
        }
        // After the CGT sale, the draw order runs, then the early sales, each step acting only
        // while the need is unmet.
        for (DrawOrderStep step : drawOrder) {
            switch (step) {
                case GIA_REMAINING_CGT_EXEMPT:
                    drawGiaCgtExempt(state, surplus, shareAccount);
                    break;
                case MATURED_GILT_PRINCIPAL:
                    drawGiltPrincipal(state, surplus, gilts, savings);
                    break;
                case MATURED_BOND_PRINCIPAL:
                    drawBondPrincipal(state, surplus, bonds, savings);
                    break;
                case PRIVATE_PENSION_REMAINING_BASIC_RATE:
                    drawPensionBasicRate(state, surplus, dcAccount);
                    break;
                case GIA_SHARES:
                    drawGiaTaxable(state, surplus, shareAccount);
                    break;
                case ISA_SHARES:
                    drawIsa(state, surplus, isaHolding);
                    break;
                default:
                    break;
            }
        }
        for (EarlySaleStep step : earlySaleOrder) {
            switch (step) {
                case SELL_GILTS_EARLY:
                    sellGiltsEarly(state, surplus, gilts);
                    break;
                case SELL_BONDS_EARLY:
                    sellBondsEarly(state, surplus, bonds);
                    break;
                case SAVINGS_BELOW_BUFFER:
                    drawSavingsBelowBuffer(state, surplus, savings);
                    break;
                case PENSION_UNCAPPED:
                    drawPensionUncapped(state, surplus, dcAccount);
                    break;
                default:
                    break;
            }
        }
        // A final sweep banks any overshoot left by the steps.
        if (state.income > state.need + 0.01) {
            bankSurplus(state.income - state.need, state, surplus, savings);
            state.income = state.need;
        }
    }

    private void drawGiltPrincipal(YearState state, SurplusPool surplus, GiltPortfolio gilts, PensionPot savings)
            throws Exception {
        // With a savings account, matured principal already in savings is drawn, limited by what
        // is unclaimed and the balance. Without one, the ladder is drawn directly above its
        // reserve.
        if (state.income < state.need - 0.01) {
            if (gilts.hasSavingsAccount()) {
                double available = Math.min(Math.max(0.0, state.giltMatured - surplus.giltMaturityUsed),
                        savings.getBalance());
                double drawn = Math.min(state.need - state.income, available);
                if (drawn > 0.01) {
                    savings.transferOut(drawn);
                    surplus.giltMaturityUsed += drawn;
                    state.giltIncome += drawn;
                    state.income += drawn;
                    state.ledger.record(Cashflow.FlowType.GILTS_MATURITY, Cashflow.FlowSource.INCOME, drawn,
                            "Matured gilt principal");
                }
            } else {
                double available = Math.max(0.0, gilts.getBalance() - state.giltReserve);
                double gross = Math.min(state.need - state.income, available);
                if (gross > 0.01) {
                    double net = gilts.withdraw(gross);
                    state.giltIncome += net;
                    state.income += net;
                    state.ledger.record(Cashflow.FlowType.GILTS_MATURITY, Cashflow.FlowSource.INCOME, gross, net,
                            "Gilt draw for income");
                }
            }
        }
    }

    private void drawBondPrincipal(YearState state, SurplusPool surplus, BondPortfolio bonds, PensionPot savings)
            throws Exception {
        // Bond principal follows the same split; with no portfolio the step does nothing.
        if (state.income < state.need - 0.01 && bonds != null) {
            if (bonds.hasAccount()) {
                double available = Math.min(Math.max(0.0, state.bondMatured - surplus.bondMaturityUsed),
                        savings.getBalance());
                double drawn = Math.min(state.need - state.income, available);
                if (drawn > 0.01) {
                    savings.transferOut(drawn);
                    surplus.bondMaturityUsed += drawn;
                    state.bondIncome += drawn;
                    state.income += drawn;
                    state.ledger.record(Cashflow.FlowType.BONDS_MATURITY, Cashflow.FlowSource.INCOME, drawn,
                            "Matured bond principal");
                }
            } else {
                double gross = Math.min(state.need - state.income, bonds.getBalance());
                if (gross > 0.01) {
                    double net = bonds.withdraw(gross);
                    state.bondIncome += net;
                    state.income += net;
                    state.ledger.record(Cashflow.FlowType.BONDS_MATURITY, Cashflow.FlowSource.INCOME, gross, net,
                            "Bond draw for income");
                }
            }
        }
    }

    private void drawGiaCgtExempt(YearState state, SurplusPool surplus, GiaAccount2 shareAccount) throws Exception {
        // Sells up to the exempt amount, but only what the unmet need requires and never below the
        // GIA reserve.
        if (state.income < state.need - 0.01 && shareAccount.getBalance() > state.giaReserve) {
            double available = shareAccount.getBalance() - state.giaReserve;
            double gain = shareAccount.getUnrealisedGain();
            double gainRatio = shareAccount.getBalance() > 0.0 && gain > 0.0 ? gain / shareAccount.getBalance() : 0.0;
            double exemptSale = gainRatio > 0.0 ? shareAccount.remainingCgtAllowance() / gainRatio : available;
            double sale = Math.min(state.need - state.income, Math.min(available, exemptSale));
            if (sale > 0.01) {
                double net = shareAccount.withdraw(sale);
                state.giaDrawn += net;
                state.income += net;
                state.ledger.record(Cashflow.FlowType.GIA, Cashflow.FlowSource.INCOME, sale, net, "GIA (remaining CGT exempt)");
                state.bankable.add(new BankableIncome(Cashflow.FlowType.GIA, "GIA surplus banked", net,
                        amount -> state.giaDrawn -= amount));
            }
        }
    }

    private void drawPensionBasicRate(YearState state, SurplusPool surplus, GiaAccount dcAccount) throws Exception {
        // Draws the pension to the top of the basic-rate band, limited to the unmet need.
        if (state.income < state.need - 0.01 && dcAccount.getMaxWithdrawal() > 0.0) {
            Portfolio tax = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
            double withdrawnBefore = dcAccount.getWithdrawn();
            double net = drawPensionToBand(dcAccount, tax, state.need - state.income, tax.netWorth(), 100.0);
            double gross = dcAccount.getWithdrawn() - withdrawnBefore;
            if (net > 0.01) {
                state.dcPension += net;
                state.income += net;
                state.ledger.record(Cashflow.FlowType.PRIVATE_PENSION, Cashflow.FlowSource.INCOME, gross, net,
                        "DC pension (remaining basic-rate band)");
            }
        }
    }

    private void drawGiaTaxable(YearState state, SurplusPool surplus, GiaAccount2 shareAccount) throws Exception {
        if (state.income < state.need - 0.01 && shareAccount.getBalance() > state.giaReserve) {
            double available = shareAccount.getBalance() - state.giaReserve;
            // Sells the gross needed for the net shortfall, as worked out by grossForNet, capped
            // at the balance above the reserve.
            double sale = Math.min(shareAccount.grossForNet(state.need - state.income), available);
            double net = shareAccount.withdraw(sale);
            if (net > 0.01) {
                state.giaDrawn += net;
                state.income += net;
                state.ledger.record(Cashflow.FlowType.GIA, Cashflow.FlowSource.INCOME, sale, net, "GIA (CGT payable)");
                state.bankable.add(new BankableIncome(Cashflow.FlowType.GIA, "GIA surplus banked", net,
                        amount -> state.giaDrawn -= amount));
            }
        }
    }

    private void drawIsa(YearState state, SurplusPool surplus, TaxFreeHolding isaHolding) throws Exception {
        if (state.income < state.need - 0.01) {
            // The ISA is drawn down to its reserve.
            double available = Math.max(0.0, isaHolding.getBalance() - state.isaReserve);
            double gross = Math.min(state.need - state.income, available);
            if (gross > 0.01) {
                double net = isaHolding.withdraw(gross);
                state.isaDrawn += net;
                state.income += net;
                state.ledger.record(Cashflow.FlowType.ISA, Cashflow.FlowSource.INCOME, gross, net, "ISA income draw");
            }
        }
    }

    private void sellGiltsEarly(YearState state, SurplusPool surplus, GiltPortfolio gilts) throws Exception {
        if (state.income < state.need - 0.01 && gilts.hasSavingsAccount()) {
            // Early gilt sales need the savings account; the gilt portfolio decides the cash
            // raised.
            double raised = gilts.raiseCash(state.need - state.income);
            if (raised > 0.01) {
                state.giltIncome += raised;
                state.income += raised;
                state.ledger.record(Cashflow.FlowType.GILTS_SOLD, Cashflow.FlowSource.INCOME, raised,
                        "Sale of unmatured gilts (early)");
            }
        }
    }

    private void sellBondsEarly(YearState state, SurplusPool surplus, BondPortfolio bonds) throws Exception {
        if (state.income < state.need - 0.01 && bonds != null && bonds.hasAccount()) {
            // Early bond sales likewise need a bond account.
            double raised = bonds.sellEarly(state.need - state.income);
            if (raised > 0.01) {
                state.bondIncome += raised;
                state.income += raised;
                state.ledger.record(Cashflow.FlowType.BONDS_SOLD, Cashflow.FlowSource.INCOME, raised,
                        "Sale of unmatured bonds (early)");
            }
        }
    }

    private void drawSavingsBelowBuffer(YearState state, SurplusPool surplus, PensionPot savings) throws Exception {
        if (state.income < state.need - 0.01 && savings.getBalance() > 0.01) {
            // The last-resort draw may eat into the buffer. Reinvesting maturities, money already
            // in the surplus pool and unclaimed one-offs stay protected.
            double protectedSavings = state.giltMaturedReinvesting + state.bondMaturedReinvesting + surplus.available
                    + Math.max(0.0, state.propertyProceeds - surplus.propertyProceedsUsed)
                    + Math.max(0.0, state.inheritanceReceived - surplus.inheritanceUsed);
            double available = Math.max(0.0, savings.getBalance() - protectedSavings);
            double gross = Math.min(state.need - state.income, available);
            if (gross > 0.01) {
                double net = savings.withdraw(gross);
                state.savingsDrawn += net;
                state.income += net;
                state.ledger.record(Cashflow.FlowType.SAVINGS, Cashflow.FlowSource.INCOME, gross, net,
                        "Savings below buffer (last resort)");
            }
        }
    }

    private void drawPensionUncapped(YearState state, SurplusPool surplus, GiaAccount dcAccount) throws Exception {
        if (state.income < state.need - 0.01 && dcAccount.getMaxWithdrawal() > 0.0) {
            double withdrawnBefore = dcAccount.getWithdrawn();
            // Draws the net shortfall from the pension regardless of band.
            double net = dcAccount.withdrawNet(state.need - state.income);
            double gross = dcAccount.getWithdrawn() - withdrawnBefore;
            state.dcPension += net;
            state.income += net;
            if (net > 0.01) {
                state.ledger.record(Cashflow.FlowType.PRIVATE_PENSION, Cashflow.FlowSource.INCOME, gross, net,
                        "DC pension (uncapped fallback)");
            }
        }
    }

    // Salary, workplace and personal contributions, capped to the annual allowance when configured.
    private void processSalary(YearState state, PropertyAsset propertyAsset, GiaAccount dcAccount) throws Exception {
        // Salary is the salary asset's value times the working share of the year.
        double salary = propertyAsset.getValue() * state.workingFraction;
        Integer stopYear = workplacePot != null ? workplacePot.contributionsStopYear() : null;
        // Contributions need a workplace pot or positive personal contributions, and stop after
        // the workplace pot's stop year.
        boolean contributing = !(workplacePot == null && !(personalContributions > 0.0)
                || stopYear != null && state.year > stopYear.intValue());
        PensionCalculator.PensionResult contributions = contributing
                ? PensionCalculator.contribute(workplacePot, personalContributions, salary, state.workingFraction,
                        state.year)
                : PensionCalculator.PensionResult.EMPTY;
        double dbContributions = 0.0;
        // DB member contributions come off salary, and each stream accrues on this year's salary.
        for (PensionProjection stream : dbIncomeStreams) {
            dbContributions += stream.incomeFor(salary);
            stream.accrue(salary, state.workingFraction);
        }
        // Capping runs only when set to cap and when DC contributions exist. contributionsCapped
        // is set only when capTo returns a different PensionResult.
        if (allowanceTracker.excessHandling == PensionInputs.AaExcessHandling.CAP_CONTRIBUTIONS
                && contributions.grossAmount() + contributions.directRelief() > 0.0) {
            // DB accrual counts toward the allowance cap alongside employer contributions.
            double dbInput = 0.0;
            for (PensionProjection stream : dbIncomeStreams) {
                dbInput += stream.projectedValue(state.inflation, AllowanceTracker.valuationFactor());
            }
            PensionCalculator.PensionResult capped = PensionCalculator.capTo(contributions,
                    allowanceTracker.capFor(contributions.netPay(),
                            salary + contributions.employerTotal() + dbInput,
                            contributions.employerTotal() + dbInput));
            if (capped != contributions) {
                contributions = capped;
                state.contributionsCapped = true;
            }
        }
        // The year's DC input is gross plus direct relief; the tracker also records employer input
        // separately.
        state.workplaceContributions = contributions.grossAmount() + contributions.directRelief();
        allowanceTracker.addInput(state.workplaceContributions);
        allowanceTracker.addEmployerInput(contributions.employerTotal());
        if (workplacePot != null && contributions.employeeAmount() > 0.0) {
            // Net-pay and salary-sacrifice contributions are reported to the tracker by method;
            // relief at source is not.
            if (workplacePot.contributionMethod() == PensionInputs.ContributionMethod.NET_PAY) {
                allowanceTracker.addNetPayContribution(contributions.employeeAmount());
            } else if (workplacePot.contributionMethod() == PensionInputs.ContributionMethod.SALARY_SACRIFICE) {
                allowanceTracker.addSalarySacrifice(contributions.employeeAmount());
            }
        }
        ((Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate)).addEarnedIncome(salary - contributions.netPay());
        // Pay less pre-tax deductions is tallied as earned income; netPay taxes it. Employee
        // contributions come off net pay only when the PensionResult says so; personal contributions
        // always do.
        double netPay = propertyAsset.netPay(salary, contributions.netPay() + dbContributions,
                contributions.sacrificeBase())
                - (contributions.reliefAtSource() ? contributions.employeeAmount() : 0.0)
                - contributions.directAmount();
        // Deducted covers employee, direct and DB contributions, so the ledger's gross salary is
        // salary less these.
        double deducted = contributions.employeeAmount() + contributions.directAmount() + dbContributions;
        state.salaryNet += netPay;
        state.salaryGross += salary - dbContributions;
        // A part year shows its percentage in the label, rounded to whole percent.
        long percent = Math.round(state.workingFraction * 100.0);
        String label = percent >= 100L ? "Salary" : "Salary (" + percent + "% of year)";
        if (dbContributions > 0.5) {
            label = label + ", after \u00a3" + Math.round(dbContributions) + " DB member contributions";
        }
        state.ledger.record(Cashflow.FlowType.SALARY, Cashflow.FlowSource.INCOME, salary - deducted, netPay, label);
        if (contributions.employeeAmount() > 0.01) {
            // The pot is credited with grossAmount while the ledger shows employeeAmount.
            dcAccount.transferIn(contributions.grossAmount());
            // Per-pot rules receive the same contribution amounts as the whole pot.
            if (dcPotRule != null) {
                dcPotRule.addContribution(contributions.grossAmount());
            }
            Cashflow flow = new Cashflow(Cashflow.FlowType.SALARY, Cashflow.FlowSource.PENSION_TOP_UP,
                    contributions.employeeAmount(),
                    "Workplace pension contribution" + contributionMethodLabel(workplacePot.contributionMethod()));
            state.ledger.addEntry(contributions.reliefAtSource() ? flow
                    : flow.withAdjustment(Cashflow.Adjustment.NO_RELIEF_CONTRIBUTION));
        }
        if (contributions.directAmount() > 0.01) {
            dcAccount.transferIn(contributions.directRelief());
            if (dcPotRule != null) {
                dcPotRule.addContribution(contributions.directRelief());
            }
            state.ledger.addEntry(new Cashflow(Cashflow.FlowType.SALARY, Cashflow.FlowSource.PENSION_TOP_UP,
                    contributions.directAmount(), "Personal pension contribution"));
        }
        if (contributions.employerTotal() > 0.01) {
            dcAccount.transferIn(contributions.employerTotal());
            if (dcPotRule != null) {
                dcPotRule.addContribution(contributions.employerTotal());
            }
            // The employer entry names any NI saving included, rounded to whole pounds.
            String employerLabel = "Employer pension contribution" + (contributions.employerNi() > 0.5
                    ? " (incl. \u00a3" + Math.round(contributions.employerNi()) + " of its NI saving)" : "");
            state.ledger.addEntry(new Cashflow(Cashflow.FlowType.EMPLOYER, Cashflow.FlowSource.PENSION_TOP_UP,
                    contributions.employerTotal(), employerLabel).withAdjustment(Cashflow.Adjustment.NO_RELIEF_CONTRIBUTION));
        }
    }

    // Annual allowance test; a charge is paid from savings or by the scheme.
    private void assessAnnualAllowance(YearState state, PensionPot savings, GiaAccount dcAccount) throws Exception {
        // DB accrual is added as input before the assessment; drawn pension income triggers the
        // money purchase allowance.
        for (PensionProjection stream : dbIncomeStreams) {
            allowanceTracker.addDbInput(stream.projectedValue(state.inflation, AllowanceTracker.valuationFactor()));
        }
        if (dcAccount.getPendingIncome() > 0.01) {
            allowanceTracker.triggerMoneyPurchaseAllowance();
        }
        Portfolio tax = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        AllowanceTracker.Assessment assessment = allowanceTracker.assess(tax.getGross(), tax.earnedIncome());
        // Years with under 0.5 of input and excess are skipped without a summary.
        if (assessment.totalInput() < 0.5 && assessment.excess() < 0.5) {
            return;
        }
        // The charge is the extra tax on the excess on top of this year's income, worked out on a
        // copy of the tax state.
        double charge = assessment.excess() > 0.5 ? extraTax(tax, tax.getGross(), assessment.excess()) : 0.0;
        double schemePaid = 0.0;
        if (charge > 0.5) {
            // The scheme pays when the user chose SCHEME_PAYS, or when the charge exceeds the
            // threshold and input exceeds the standard allowance. Otherwise savings pay first.
            boolean schemePays = !(allowanceTracker.chargePayment != PensionInputs.AaChargePayment.SCHEME_PAYS
                    && (!(charge > AllowanceTracker.schemePaysThreshold())
                            || !(assessment.totalInput() > AllowanceTracker.standardAllowance())));
            double fromSavings = schemePays ? 0.0 : savings.transferOut(charge);
            if (fromSavings > 0.01) {
                state.ledger.record(Cashflow.FlowType.SAVINGS, Cashflow.FlowSource.INCOME, fromSavings, 0.0,
                        "Annual allowance charge");
            }
            // Whatever savings could not pay is taken from the pension.
            double left = charge - fromSavings;
            if (left > 0.01) {
                schemePaid = dcAccount.transferOut(left);
                if (schemePaid > 0.01) {
                    state.ledger.record(Cashflow.FlowType.PRIVATE_PENSION, Cashflow.FlowSource.INCOME, schemePaid, 0.0,
                            "Annual allowance charge (Scheme Pays)");
                }
            }
        }
        state.annualAllowance = new TaxSummary(assessment.totalInput(), assessment.availableAllowance(),
                assessment.carryForwardUsed(), assessment.carryForwardLeft(), charge, schemePaid,
                assessment.adjustedIncome(), assessment.thresholdIncome(), state.contributionsCapped,
                assessment.taperApplies(), assessment.mpaaApplies());
    }

    // Opens pension access, takes due tax-free cash, locks pots not yet accessible and
    // buys annuities whose start age has been reached.
    private void processPensionAccess(YearState state, PensionPot savings, TaxFreeHolding isaHolding,
            GiaAccount2 shareAccount, GiaAccount dcAccount) throws Exception {
        // Access opens from the earliest access year; pots not yet accessible are locked.
        boolean accessible = state.year >= earliestAccessYear;
        boolean[] locked = dcPotRule == null ? null : new boolean[dcPotAccessYears.length];
        if (locked != null) {
            // Pot balances are rebalanced to the pot before locks and cash are read.
            dcPotRule.rebalanceTo(dcAccount.getBalance());
            for (int potIndex = 0; potIndex < locked.length; potIndex++) {
                locked[potIndex] = state.year < dcPotAccessYears[potIndex];
            }
        }
        double lockedAmount = 0.0;
        if (!taxFreeCashEvents.isEmpty()) {
            Map<PensionInputs.PclsDestination, Double> taken = new EnumMap<>(PensionInputs.PclsDestination.class);
            for (TaxFreeCashEvent event : taxFreeCashEvents) {
                if (event.taken) {
                    continue;
                }
                // A due event takes cash from the whole usable balance, or from one pot, whose
                // balance is reduced to match.
                if (accessible && state.year >= event.eligibleYear) {
                    event.taken = true;
                    double cash = dcAccount.takeTaxFreeCash(event.dcPotIndex < 0 ? dcAccount.getUsableBalance()
                            : dcPotRule.balanceOf(event.dcPotIndex));
                    if (event.dcPotIndex >= 0) {
                        dcPotRule.reduceBalance(event.dcPotIndex, cash);
                    }
                    if (cash > 0.01) {
                        taken.merge(event.destination, cash, Double::sum);
                    }
                    continue;
                }
                // An event not yet due locks the whole pension when it covers it, or locks its own
                // pot.
                if (event.dcPotIndex < 0) {
                    lockedAmount = Double.POSITIVE_INFINITY;
                    continue;
                }
                locked[event.dcPotIndex] = true;
            }
            // Cash is grouped by destination, so one routing per destination runs.
            for (Map.Entry<PensionInputs.PclsDestination, Double> entry : taken.entrySet()) {
                routeTaxFreeCash(state, entry.getValue().doubleValue(), entry.getKey(), savings, isaHolding,
                        shareAccount);
            }
        }
        if (locked != null) {
            for (int potIndex = 0; potIndex < locked.length; potIndex++) {
                dcPotRule.setProtected(potIndex, locked[potIndex]);
                // The locked amount sums the locked pots' balances, unless the whole pension is
                // locked.
                if (locked[potIndex] && lockedAmount != Double.POSITIVE_INFINITY) {
                    lockedAmount += dcPotRule.balanceOf(potIndex);
                }
            }
        }
        // The pension may be drawn only above the locked amount.
        dcAccount.setDrawLimit(lockedAmount);
        dcAccount.setSimpleMode(accessible);
        if (accessible && !purchasedAnnuities.isEmpty()) {
            Iterator<PensionInputs.Annuity> pending = purchasedAnnuities.iterator();
            while (pending.hasNext()) {
                PensionInputs.Annuity annuity = pending.next();
                // An annuity is bought once the year reaches birth year plus its purchase age.
                if (state.year < dateOfBirth.getYear() + annuity.purchaseAge()) {
                    continue;
                }
                pending.remove();
                double available = dcAccount.getMaxWithdrawal();
                // The price is the annuity's target, inflated and capped at the maximum
                // withdrawal.
                double price = dcAccount.transferOut(
                        Math.min(annuity.purchase().target(available, 0.0, inflationIndex), available));
                if (price <= 0.01) {
                    continue;
                }
                // A bought annuity becomes a new income stream.
                dbIncomeStreams.add(PensionProjection.fromAnnuityScaled(annuity, price, state.year, dateOfBirth));
                state.ledger.addEntry(new Cashflow(Cashflow.FlowType.PRIVATE_PENSION, Cashflow.FlowSource.ANNUITY_PURCHASE,
                        price, price, "Annuity bought: " + annuity.name()).withAdjustment(Cashflow.Adjustment.ANNUITY_PURCHASE));
            }
        }
    }

    // Year the tax-free cash becomes due: the later of pension access and the chosen age.
    private int taxFreeCashYear(Integer age, int dcPotIndex) {
        // Tax-free cash falls due in the later of the relevant access year and the chosen age's
        // year. With access in 2027 and age 60 reached in 2030, it is 2030. A null age uses the
        // access year.
        return Math.max(dcPotAccessYears == null ? earliestAccessYear
                : dcPotIndex >= 0 ? dcPotAccessYears[dcPotIndex] : Arrays.stream(dcPotAccessYears).max().getAsInt(),
                age == null ? Integer.MIN_VALUE : dateOfBirth.getYear() + age.intValue());
    }

    private void routeTaxFreeCash(YearState state, double cash, PensionInputs.PclsDestination destination,
            PensionPot savings, TaxFreeHolding isaHolding, GiaAccount2 shareAccount) throws Exception {
        switch (destination) {
            case SAVINGS: {
                savings.deposit(cash);
                recordTaxFreeCash(state, Cashflow.FlowSource.SAVINGS_TOP_UP, cash, "Tax-free lump sum");
                break;
            }
            case ISA_THEN_GIA: {
                // Cash goes to the ISA up to the allowance left, and the rest to the GIA.
                double toIsa = Math.min(cash, Math.max(0.0, state.isaAllowanceLeft));
                if (toIsa > 0.01) {
                    isaHolding.deposit(toIsa);
                    state.isaAllowanceLeft -= toIsa;
                    recordTaxFreeCash(state, Cashflow.FlowSource.ISA_TOP_UP, toIsa, "Tax-free lump sum");
                }
                double rest = cash - toIsa;
                if (rest > 0.01) {
                    // While bridging with every GIA pot protected, the rest goes to savings
                    // instead.
                    if (bridgingNeed > 0.01 && giaRule != null && !giaRule.hasUnprotectedPot()) {
                        savings.deposit(rest);
                        recordTaxFreeCash(state, Cashflow.FlowSource.SAVINGS_TOP_UP, rest, "Tax-free lump sum");
                        break;
                    }
                    shareAccount.deposit(rest);
                    recordTaxFreeCash(state, Cashflow.FlowSource.GIA_TOP_UP, rest, "Tax-free lump sum");
                }
                break;
            }
            case ONE_OFF_SPEND:
                // Spent cash is only recorded; no balance changes.
                recordTaxFreeCash(state, Cashflow.FlowSource.INCOME, cash, "Tax-free lump sum (spent)");
                break;
            default:
                break;
        }
    }

    private static void recordTaxFreeCash(YearState state, Cashflow.FlowSource target, double amount, String description) {
        // Tax-free cash entries have equal gross and net and are tagged as lump sums.
        state.ledger.addEntry(new Cashflow(Cashflow.FlowType.PRIVATE_PENSION, target, amount, amount, description)
                .withAdjustment(Cashflow.Adjustment.TAX_FREE_LUMP_SUM));
    }

    private static String contributionMethodLabel(PensionInputs.ContributionMethod method) {
        // The switch covers every method, so each gets a label suffix.
        return switch (method) {
            case NET_PAY -> "";
            case RELIEF_AT_SOURCE -> " (relief at source)";
            case SALARY_SACRIFICE -> " (salary sacrifice)";
        };
    }

    // Defined-benefit pensions and their lump sums; lump sums are banked to savings.
    private void collectDbIncome(YearState state, SurplusPool surplus, PensionPot savings, GiaAccount dcAccount)
            throws Exception {
        if (dbIncomeStreams.isEmpty()) {
            return;
        }
        Portfolio tax = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        for (PensionProjection stream : dbIncomeStreams) {
            // Each stream pays its income and any lump sum for the year.
            PensionProjection.Payout payment = stream.payout(state.year, dcAccount);
            if (payment.income() > 0.01) {
                double before = tax.getCachedTax();
                tax.withdraw(payment.income());
                // Net income is the gross less the extra marginal tax it adds.
                double net = payment.income() - Math.max(0.0, tax.getCachedTax() - before);
                state.income += net;
                state.dbPensionNet += net;
                state.dbPensionGross += payment.income();
                state.ledger.record(Cashflow.FlowType.DB_PENSION, Cashflow.FlowSource.INCOME, payment.income(), net,
                        stream.label);
                state.bankable.add(new BankableIncome(Cashflow.FlowType.DB_PENSION, stream.label + " surplus banked",
                        net, amount -> state.dbPensionNet -= amount));
            }
            // A commutation is taxed; a lump sum is recorded as tax-free.
            double lumpSum = payment.lumpSum() + payment.commutation();
            if (lumpSum > 0.01) {
                double lumpTax = 0.0;
                if (payment.commutation() > 0.01) {
                    double before = tax.getCachedTax();
                    tax.withdraw(payment.commutation());
                    lumpTax = Math.max(0.0, tax.getCachedTax() - before);
                }
                if (payment.lumpSum() > 0.01) {
                    TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(payment.lumpSum());
                }
                double net = lumpSum - lumpTax;
                state.income += net;
                state.dbPensionNet += net;
                state.dbPensionGross += lumpSum;
                String label = stream.label + " lump sum";
                state.ledger.record(Cashflow.FlowType.DB_PENSION, Cashflow.FlowSource.INCOME, lumpSum, net, label);
                state.bankable.add(new BankableIncome(Cashflow.FlowType.DB_PENSION, label + " banked", net,
                        amount -> state.dbPensionNet -= amount));
                // The whole net lump sum is banked and taken out of income, so lump sums never
                // fund the year's need directly.
                bankSurplus(net, state, surplus, savings);
                state.income -= net;
            }
        }
    }

    // Banks excess income to savings, unwinding the most recent income sources first.
    private void bankSurplus(double amount, YearState state, SurplusPool surplus, PensionPot savings)
            throws Exception {
        if (amount <= 0.01) {
            return;
        }
        // The full amount is deposited first; the loop then only attributes it to sources.
        savings.deposit(amount);
        double left = amount;
        List<BankableIncome> bankable = state.bankable;
        // Sources are unwound from the latest back. With state pension 10000 then DC 8000 and an
        // excess of 9000, DC banks 8000 and state pension 1000.
        for (int index = bankable.size() - 1; index >= 0 && left > 0.01; index--) {
            BankableIncome income = bankable.get(index);
            if (!(income.amount <= 0.01)) {
                double banked = Math.min(left, income.amount);
                income.amount -= banked;
                left -= banked;
                income.reduce.accept(banked);
                surplus.add(income.source, income.label, banked);
                state.ledger.record(income.source, Cashflow.FlowSource.SAVINGS_BUFFER, banked, income.label);
            }
        }
        // Anything left over after every source is banked as overshoot.
        if (left > 0.01) {
            surplus.add(Cashflow.FlowType.INCOME_SURPLUS, "Income overshoot banked to savings", left);
            state.ledger.record(Cashflow.FlowType.INCOME_SURPLUS, Cashflow.FlowSource.SAVINGS_BUFFER, left,
                    "Income overshoot banked to savings");
        }
    }

    private void markSurplusSales(YearState state, SurplusPool surplus, PensionPot savings, GiaAccount2 shareAccount,
            GiltPortfolio gilts, BondPortfolio bonds, Withdrawal giltSurplusSale, Withdrawal bondSurplusSale,
            Withdrawal giaSurplusSale) throws Exception {
        // Maturity surplus is marked before the GIA sale.
        markMaturitySurplus(state, surplus, savings, gilts, bonds, giltSurplusSale, bondSurplusSale);
        if (shareAccount.getBalance() > state.giaReserve) {
            double available = shareAccount.getBalance() - state.giaReserve;
            double gain = shareAccount.getUnrealisedGain();
            double gainRatio = shareAccount.getBalance() > 0.0 && gain > 0.0 ? gain / shareAccount.getBalance() : 0.0;
            // The annual GIA sale is capped by the configured rule, given the available balance
            // and the exempt amount.
            double sale = Math.min(available, giaSurplusSale.cap(available,
                    gainRatio > 0.0 ? shareAccount.remainingCgtAllowance() / gainRatio : available));
            if (sale > 0.01) {
                double net = shareAccount.withdraw(sale);
                if (net > 0.01) {
                    savings.deposit(net);
                    surplus.add(Cashflow.FlowType.GIA, "GIA annual sale to surplus", net);
                    state.ledger.addEntry(new Cashflow(Cashflow.FlowType.GIA, Cashflow.FlowSource.SAVINGS_BUFFER, sale, net,
                            "GIA annual sale to surplus").withAdjustment(Cashflow.Adjustment.ANNUAL_SALE_TO_SURPLUS));
                }
            }
        }
    }

    // Marks maturities, one-off proceeds and savings above the buffer as this year's surplus.
    private void markMaturitySurplus(YearState state, SurplusPool surplus, PensionPot savings, GiltPortfolio gilts,
            BondPortfolio bonds, Withdrawal giltSurplusSale, Withdrawal bondSurplusSale) {
        if (gilts.hasSavingsAccount()) {
            // The gilt payout not already claimed is marked as surplus.
            double payout = Math.max(0.0, state.giltMaturedPayout - surplus.giltMaturityUsed);
            if (payout > 0.01) {
                surplus.giltMaturityUsed += payout;
                surplus.add(Cashflow.FlowType.GILTS_MATURITY, "Gilt maturity (non-reinvesting) to surplus", payout);
                state.ledger.addEntry(new Cashflow(Cashflow.FlowType.GILTS_MATURITY, Cashflow.FlowSource.SAVINGS_BUFFER, payout,
                        "Gilt maturity (non-reinvesting) to surplus").withAdjustment(Cashflow.Adjustment.ANNUAL_SALE_TO_SURPLUS));
            }
        }
        if (gilts.hasSavingsAccount()) {
            // Reinvesting gilts are reduced by any amount claimed beyond the payout.
            double reinvesting = Math.max(0.0, state.giltMaturedReinvesting
                    - Math.max(0.0, surplus.giltMaturityUsed - state.giltMaturedPayout));
            double sale = Math.min(reinvesting, giltSurplusSale.cap(reinvesting, 0.0));
            if (sale > 0.01) {
                surplus.giltMaturityUsed += sale;
                surplus.add(Cashflow.FlowType.GILTS_MATURITY, "Gilt maturity (reinvesting) annual sale to surplus", sale);
                state.ledger.addEntry(new Cashflow(Cashflow.FlowType.GILTS_MATURITY, Cashflow.FlowSource.SAVINGS_BUFFER, sale,
                        "Gilt maturity (reinvesting) annual sale to surplus")
                        .withAdjustment(Cashflow.Adjustment.ANNUAL_SALE_TO_SURPLUS));
            }
        }
        if (bonds != null && bonds.hasAccount()) {
            double payout = Math.max(0.0, state.bondMaturedPayout - surplus.bondMaturityUsed);
            if (payout > 0.01) {
                surplus.bondMaturityUsed += payout;
                surplus.add(Cashflow.FlowType.BONDS_MATURITY, "Bond maturity (non-reinvesting) to surplus", payout);
                state.ledger.addEntry(new Cashflow(Cashflow.FlowType.BONDS_MATURITY, Cashflow.FlowSource.SAVINGS_BUFFER, payout,
                        "Bond maturity (non-reinvesting) to surplus").withAdjustment(Cashflow.Adjustment.ANNUAL_SALE_TO_SURPLUS));
            }
        }
        if (bonds != null && bonds.hasAccount()) {
            double reinvesting = Math.max(0.0, state.bondMaturedReinvesting
                    - Math.max(0.0, surplus.bondMaturityUsed - state.bondMaturedPayout));
            // The reinvesting bond sale is capped by the configured rule and the reinvestable
            // value.
            double sale = Math.min(reinvesting, bondSurplusSale.cap(reinvesting, bonds.reinvestableValue()));
            if (sale > 0.01) {
                surplus.bondMaturityUsed += sale;
                surplus.add(Cashflow.FlowType.BONDS_MATURITY, "Bond maturity (reinvesting) annual sale to surplus", sale);
                state.ledger.addEntry(new Cashflow(Cashflow.FlowType.BONDS_MATURITY, Cashflow.FlowSource.SAVINGS_BUFFER, sale,
                        "Bond maturity (reinvesting) annual sale to surplus")
                        .withAdjustment(Cashflow.Adjustment.ANNUAL_SALE_TO_SURPLUS));
            }
        }
        // Unclaimed property proceeds and inheritance are marked as surplus.
        double proceeds = Math.max(0.0, state.propertyProceeds - surplus.propertyProceedsUsed);
        if (proceeds > 0.01) {
            surplus.propertyProceedsUsed += proceeds;
            surplus.add(Cashflow.FlowType.PROPERTY, "One-off sale proceeds to surplus", proceeds);
            state.ledger.record(Cashflow.FlowType.PROPERTY, Cashflow.FlowSource.SAVINGS_BUFFER, proceeds,
                    "One-off sale proceeds to surplus");
        }
        double inheritance = Math.max(0.0, state.inheritanceReceived - surplus.inheritanceUsed);
        if (inheritance > 0.01) {
            surplus.inheritanceUsed += inheritance;
            surplus.add(Cashflow.FlowType.INHERITANCE, "Inherited estate proceeds to surplus", inheritance);
            state.ledger.record(Cashflow.FlowType.INHERITANCE, Cashflow.FlowSource.SAVINGS_BUFFER, inheritance,
                    "Inherited estate proceeds to surplus");
        }
        double giltReinvesting = Math.max(0.0, state.giltMaturedReinvesting
                - Math.max(0.0, surplus.giltMaturityUsed - state.giltMaturedPayout));
        double bondReinvesting = Math.max(0.0, state.bondMaturedReinvesting
                - Math.max(0.0, surplus.bondMaturityUsed - state.bondMaturedPayout));
        // Savings above the buffer, reinvesting maturities and existing surplus are marked as
        // surplus.
        double protectedSavings = savingsBuffer + giltReinvesting + bondReinvesting + surplus.available;
        double aboveBuffer = Math.max(0.0, savings.getBalance() - protectedSavings);
        if (aboveBuffer > 0.01) {
            surplus.add(Cashflow.FlowType.SAVINGS, "Savings above GBP50k buffer marked as surplus", aboveBuffer);
            state.ledger.record(Cashflow.FlowType.SAVINGS, Cashflow.FlowSource.SAVINGS_BUFFER, aboveBuffer,
                    "Savings above GBP50k buffer marked as surplus");
        }
    }

    // Pays the annual pension contribution and restores the savings buffer, from surplus first.
    private void fundContributionsAndBuffer(YearState state, SurplusPool surplus, PensionPot savings,
            TaxFreeHolding isaHolding, GiaAccount2 shareAccount, GiltPortfolio gilts, BondPortfolio bonds,
            GiaAccount dcAccount) throws Exception {
        // The contribution is the net figure scaled by the gross left after workplace
        // contributions. Net 2880, gross 3600 and workplace 1800 give 2880 * 1800 / 3600 = 1440.
        double contribution = rules().pensionContributionNet;
        if (rules().pensionContributionNet > 0.0 && rules().pensionContributionGross > 0.0) {
            double grossLeft = Math.max(0.0, rules().pensionContributionGross - state.workplaceContributions);
            contribution = rules().pensionContributionNet * (grossLeft / rules().pensionContributionGross);
        }
        // Surplus pays first, grossed up into the pot and the allowance tracker.
        double fromSurplus = spendSurplus(contribution, state.ledger, surplus, savings, Cashflow.FlowSource.PENSION_TOP_UP,
                Cashflow.FlowSource.PENSION_TOP_UP, "Annual pension contribution");
        if (fromSurplus > 0.01) {
            dcAccount.transferIn(grossUpContribution(fromSurplus));
            allowanceTracker.addInput(grossUpContribution(fromSurplus));
            contribution -= fromSurplus;
        }
        if (contribution > 0.01) {
            // Any shortfall is then raised from assets and grossed up the same way.
            double fromAssets = fundFromAssets(contribution, state.ledger, surplus, savings, gilts, bonds, shareAccount,
                    isaHolding, state.giltMaturedReinvesting, state.bondMaturedReinvesting, state.giltMaturedPayout,
                    state.bondMaturedPayout, state.giaReserve, state.isaReserve, Cashflow.FlowSource.PENSION_TOP_UP,
                    Cashflow.FlowSource.PENSION_TOP_UP, "Annual pension contribution (SO)");
            if (fromAssets > 0.01) {
                dcAccount.transferIn(grossUpContribution(fromAssets));
                allowanceTracker.addInput(grossUpContribution(fromAssets));
            }
        }
        // Savings contributions are summed from the year's ledger entries of type SAVINGS to the
        // pension.
        for (Cashflow flow : state.ledger.getEntries()) {
            if (flow.kind == Cashflow.FlowType.SAVINGS && flow.source == Cashflow.FlowSource.PENSION_TOP_UP) {
                state.savingsContributions += flow.gross;
            }
        }
        double giltReinvesting = Math.max(0.0, state.giltMaturedReinvesting
                - Math.max(0.0, surplus.giltMaturityUsed - state.giltMaturedPayout));
        double bondReinvesting = Math.max(0.0, state.bondMaturedReinvesting
                - Math.max(0.0, surplus.bondMaturityUsed - state.bondMaturedPayout));
        // Free savings exclude reinvesting maturities; the buffer is restored from surplus, then
        // from assets.
        double freeSavings = savings.getBalance() - giltReinvesting - bondReinvesting;
        if (freeSavings < savingsBuffer - 0.01) {
            double shortfall = savingsBuffer - freeSavings;
            if (shortfall > 0.01 && surplus.available > 0.01) {
                shortfall -= spendSurplus(shortfall, state.ledger, surplus, savings, Cashflow.FlowSource.SAVINGS_BUFFER,
                        Cashflow.FlowSource.SAVINGS_BUFFER, "Savings buffer maintained",
                        Cashflow.Adjustment.SAVINGS_BUFFER_MAINTENANCE);
            }
            if (shortfall > 0.01) {
                double raised = fundFromAssets(shortfall, state.ledger, surplus, savings, gilts, bonds, shareAccount,
                        isaHolding, state.giltMaturedReinvesting, state.bondMaturedReinvesting,
                        state.giltMaturedPayout, state.bondMaturedPayout, state.giaReserve, state.isaReserve,
                        Cashflow.FlowSource.SAVINGS_BUFFER, Cashflow.FlowSource.SAVINGS_BUFFER,
                        "Savings buffer maintained (SO)", Cashflow.Adjustment.SAVINGS_BUFFER_MAINTENANCE);
                if (raised > 0.01) {
                    // Money raised from assets is deposited to savings.
                    savings.deposit(raised);
                }
            }
        }
    }

    private void reinvestMaturities(YearState state, SurplusPool surplus, GiltPortfolio gilts, BondPortfolio bonds)
            throws Exception {
        // Reinvestment passes the claimed amounts; the ladder reinvests the rest.
        gilts.reinvestMaturedGilts(surplus.giltMaturityUsed, 0.0);
        if (bonds != null) {
            bonds.reinvestMatured(surplus.bondMaturityUsed, 0.0);
        }
    }

    // Configured top-ups paid from the surplus in the chosen order; leftover surplus stays in savings.
    private void applyTopUps(YearState state, SurplusPool surplus, PensionPot savings, TaxFreeHolding isaHolding,
            GiaAccount2 shareAccount, GiltPortfolio gilts, BondPortfolio bonds, Withdrawal giaTopUp,
            Withdrawal bondTopUp, Withdrawal giltTopUp, Withdrawal isaTopUp, Withdrawal savingsTopUp,
            Integer giltTermOverride, Integer bondTermOverride) throws Exception {
        // Each target is worked out from the balances before any top-up runs.
        double giaAmount = giaTopUp.target(shareAccount.getBalance(), 0.0, inflationIndex);
        double bondAmount = bonds != null
                ? bondTopUp.target(bonds.getBalance() + state.bondMaturedReinvesting, 0.0, inflationIndex) : 0.0;
        double giltAmount = giltTopUp.target(gilts.getBalance() + state.giltMaturedReinvesting, 0.0, inflationIndex);
        double isaAmount = isaTopUp.target(isaHolding.getBalance(), 0.0, inflationIndex);
        double savingsAmount = savingsTopUp.target(savings.getBalance(), 0.0, inflationIndex);
        for (TopUpTarget target : topUpOrder) {
            switch (target) {
                case ISA:
                    topUpIsa(state, surplus, savings, isaHolding, isaAmount);
                    break;
                case GIA:
                    topUpGia(state, surplus, savings, shareAccount, giaAmount);
                    break;
                case BONDS:
                    topUpBonds(state, surplus, savings, bonds, bondAmount, bondTermOverride);
                    break;
                case GILTS:
                    topUpGilts(state, surplus, savings, gilts, giltAmount, giltTermOverride);
                    break;
                default:
                    break;
            }
        }
        // A savings top-up only relabels surplus already in savings.
        if (savingsAmount > 0.01) {
            spendSurplus(savingsAmount, state.ledger, surplus, savings, Cashflow.FlowSource.SAVINGS_BUFFER,
                    Cashflow.FlowSource.SAVINGS_BUFFER, "Savings top-up (configured)");
        }
        // Surplus left over stays in savings and is recorded per item, then cleared.
        if (surplus.available > 0.01) {
            for (SurplusItem item : surplus.items) {
                if (item.amount > 0.01) {
                    state.ledger.record(item.source, Cashflow.FlowSource.SAVINGS_BUFFER, item.amount,
                            "Remaining surplus stays in savings above GBP50k (" + item.label + ")", true);
                    item.amount = 0.0;
                }
            }
            surplus.available = 0.0;
        }
    }

    private void topUpIsa(YearState state, SurplusPool surplus, PensionPot savings, TaxFreeHolding isaHolding,
            double amount) throws Exception {
        // ISA top-ups are capped at the allowance left.
        if (amount > 0.01 && state.isaAllowanceLeft > 0.01) {
            double paid = spendSurplus(Math.min(amount, state.isaAllowanceLeft), state.ledger, surplus, savings,
                    Cashflow.FlowSource.ISA_TOP_UP, Cashflow.FlowSource.ISA_TOP_UP, "ISA top-up (configured)");
            if (paid > 0.01) {
                isaHolding.deposit(paid);
                state.isaAllowanceLeft -= paid;
            }
        }
    }

    private void topUpGia(YearState state, SurplusPool surplus, PensionPot savings, GiaAccount2 shareAccount,
            double amount) throws Exception {
        // GIA top-ups are skipped while bridging with every GIA pot protected.
        if (bridgingNeed > 0.01 && giaRule != null && !giaRule.hasUnprotectedPot()) {
            return;
        }
        if (amount > 0.01) {
            double paid = spendSurplus(amount, state.ledger, surplus, savings, Cashflow.FlowSource.GIA_TOP_UP,
                    Cashflow.FlowSource.GIA_TOP_UP, "GIA top-up (configured)");
            if (paid > 0.01) {
                shareAccount.deposit(paid);
            }
        }
    }

    private void topUpBonds(YearState state, SurplusPool surplus, PensionPot savings, BondPortfolio bonds,
            double amount, Integer termOverride) throws Exception {
        if (amount > 0.01 && bonds != null) {
            // With a bond account, a new bond copies the latest holding or the portfolio's
            // defaults, and the term override applies when positive.
            if (bonds.hasAccount()) {
                List<BondPortfolio.Bond> holdings = bonds.getBonds();
                if (!holdings.isEmpty() || bonds.hasValue()) {
                    double couponRate;
                    int termYears;
                    boolean fixedRate;
                    if (!holdings.isEmpty()) {
                        BondPortfolio.Bond last = holdings.get(holdings.size() - 1);
                        couponRate = last.rate;
                        termYears = last.termYears;
                        fixedRate = last.sellableEarly;
                    } else {
                        couponRate = bonds.getLastRate();
                        termYears = bonds.getLastTerm();
                        fixedRate = bonds.isLastSellable();
                    }
                    if (termOverride != null && termOverride.intValue() > 0) {
                        termYears = termOverride;
                    }
                    int maturityYear = state.year + termYears;
                    double paid = spendSurplus(amount, state.ledger, surplus, savings, Cashflow.FlowSource.BONDS_TOP_UP,
                            Cashflow.FlowSource.BONDS_TOP_UP,
                            "Bonds top-up (configured) \u2014 new holding matures " + maturityYear);
                    if (paid > 0.01) {
                        bonds.add(new BondPortfolio.Bond("Bond top-up " + state.year, paid, couponRate,
                                maturityYear, termYears, true, fixedRate));
                    }
                }
            } else {
                double paid = spendSurplus(amount, state.ledger, surplus, savings, Cashflow.FlowSource.BONDS_TOP_UP,
                        Cashflow.FlowSource.BONDS_TOP_UP, "Bonds top-up (configured)");
                if (paid > 0.01) {
                    bonds.transferIn(paid);
                }
            }
        }
    }

    private void topUpGilts(YearState state, SurplusPool surplus, PensionPot savings, GiltPortfolio gilts,
            double amount, Integer termOverride) throws Exception {
        if (amount > 0.01) {
            // Gilt top-ups follow the same rule.
            if (gilts.hasSavingsAccount()) {
                List<GiltPortfolio.Gilt> holdings = gilts.getGilts();
                if (!holdings.isEmpty() || gilts.isConfigured()) {
                    double couponRate;
                    int termYears;
                    if (!holdings.isEmpty()) {
                        GiltPortfolio.Gilt last = holdings.get(holdings.size() - 1);
                        couponRate = last.couponRate;
                        termYears = last.termYears;
                    } else {
                        couponRate = gilts.getCouponRate();
                        termYears = gilts.getTermYears();
                    }
                    if (termOverride != null && termOverride.intValue() > 0) {
                        termYears = termOverride;
                    }
                    int maturityYear = state.year + termYears;
                    double paid = spendSurplus(amount, state.ledger, surplus, savings, Cashflow.FlowSource.GILTS_TOP_UP,
                            Cashflow.FlowSource.GILTS_TOP_UP,
                            "Gilts top-up (configured) \u2014 new holding matures " + maturityYear);
                    if (paid > 0.01) {
                        gilts.addGilt(new GiltPortfolio.Gilt("Gilt top-up " + state.year, paid, couponRate,
                                maturityYear, termYears, true));
                    }
                }
            } else {
                double paid = spendSurplus(amount, state.ledger, surplus, savings, Cashflow.FlowSource.GILTS_TOP_UP,
                        Cashflow.FlowSource.GILTS_TOP_UP, "Gilts top-up (configured)");
                if (paid > 0.01) {
                    gilts.transferIn(paid);
                }
            }
        }
    }

    private double spendSurplus(double amount, Schedule ledger, SurplusPool surplus, PensionPot savings,
            Cashflow.FlowSource target, Cashflow.FlowSource destination, String description) throws Exception {
        // Uses no adjustment tag.
        return spendSurplus(amount, ledger, surplus, savings, target, destination, description, Cashflow.Adjustment.NONE);
    }

    // Spends from the surplus, preferring surplus from the source matching the target; returns the amount spent.
    private double spendSurplus(double amount, Schedule ledger, SurplusPool surplus, PensionPot savings,
            Cashflow.FlowSource target, Cashflow.FlowSource destination, String description, Cashflow.Adjustment tag)
            throws Exception {
        if (!(amount <= 0.01) && !(surplus.available <= 0.01)) {
            double wanted = Math.min(amount, surplus.available);
            // Money not going to the buffer leaves savings, so it is capped at the savings
            // balance.
            boolean leavesSavings = destination != Cashflow.FlowSource.SAVINGS_BUFFER;
            double payable = leavesSavings ? Math.min(wanted, savings.getBalance()) : wanted;
            if (payable <= 0.01) {
                return 0.0;
            }
            Cashflow.FlowType preferred = sourceFor(target);
            double left = payable;
            if (preferred != null) {
                // Surplus of the matching type is spent first, then any other.
                left = drawSurplusItems(surplus, ledger, target, description, left, preferred, tag);
            }
            double spent = payable - drawSurplusItems(surplus, ledger, target, description, left, null, tag);
            if (spent <= 0.01) {
                return 0.0;
            }
            if (leavesSavings) {
                savings.transferOut(spent);
            }
            surplus.available -= spent;
            return spent;
        }
        return 0.0;
    }

    private static Cashflow.FlowType sourceFor(Cashflow.FlowSource target) {
        // Maps each top-up target to the matching flow type, or null when there is none.
        switch (target) {
            case GIA_TOP_UP:
                return Cashflow.FlowType.GIA;
            case ISA_TOP_UP:
                return Cashflow.FlowType.ISA;
            case GILTS_TOP_UP:
                return Cashflow.FlowType.GILTS_MATURITY;
            case BONDS_TOP_UP:
                return Cashflow.FlowType.BONDS_MATURITY;
            case PENSION_TOP_UP:
                return Cashflow.FlowType.PRIVATE_PENSION;
            case SAVINGS_BUFFER:
                return Cashflow.FlowType.SAVINGS;
            default:
                return null;
        }
    }

    // Takes from the surplus items (only those from the given source, when set); returns what is left.
    private static double drawSurplusItems(SurplusPool surplus, Schedule ledger, Cashflow.FlowSource target,
            String description, double amount, Cashflow.FlowType source, Cashflow.Adjustment tag) {
        for (SurplusItem item : surplus.items) {
            if (amount <= 0.01) {
                break;
            }
            // With a source given, only items of that type are used.
            if (item.amount <= 0.01 || source != null && item.source != source) {
                continue;
            }
            double used = Math.min(amount, item.amount);
            item.amount -= used;
            amount -= used;
            ledger.addEntry(new Cashflow(item.source, target, used, used,
                    description + " from surplus (" + item.label + ")", true).withAdjustment(tag));
        }
        return amount;
    }

    // Total drawn from a source, excluding surplus entries (and buffer entries for savings).
    private static double totalFrom(Schedule ledger, Cashflow.FlowType source) {
        double total = 0.0;
        for (Cashflow flow : ledger.getEntries()) {
            // For savings, buffer-source entries are skipped; for other types, entries flagged
            // tax-free are skipped.
            if (flow.kind != source || (source == Cashflow.FlowType.SAVINGS
                    ? flow.source == Cashflow.FlowSource.SAVINGS_BUFFER : flow.taxFree)) {
                continue;
            }
            total += flow.gross;
        }
        return total;
    }

    private static boolean allowsAccountSales(Cashflow.FlowSource target) {
        // GIA and ISA sales are allowed only for income, the buffer and pension top-ups.
        return target == Cashflow.FlowSource.INCOME || target == Cashflow.FlowSource.SAVINGS_BUFFER
                || target == Cashflow.FlowSource.PENSION_TOP_UP;
    }

    // Extra tax from adding an amount on top of the given income, on a copy of the tax state.
    private static double extraTax(Portfolio tax, double income, double amount) {
        // A copy keeps the real tax state unchanged.
        Portfolio copy = new Portfolio(tax.price, tax.income, tax.cost,
                tax.rentalYield, tax.taxRate, tax.growthRate, tax.threshold);
        copy.addEarnedIncome(tax.earnedIncome());
        copy.addGross(income);
        double before = copy.getCachedTax();
        copy.addGross(amount);
        return copy.getCachedTax() - before;
    }

    // Draws the pension up to the given share of the band between the personal allowance and the band top.
    private double drawPensionToBand(GiaAccount dcAccount, Portfolio tax, double limit, double bandTop,
            double bandPercent) throws Exception {
        if (!(limit < 0.01) && !(dcAccount.getMaxWithdrawal() <= 0.0)) {
            double incomeSoFar = tax.getGross();
            double allowance = tax.price;
            // The room is the allowance plus the chosen share of the band, less income so far.
            // With an allowance of 12000, a top of 50000 and 50%, the limit is 31000; with income
            // of 20000 so far, 11000 remains.
            double room = Math.max(0.0, allowance + (bandTop - allowance) * bandPercent / 100.0 - incomeSoFar);
            if (room < 0.01) {
                return 0.0;
            }
            // grossUpForTax turns the taxable room into a gross withdrawal, capped at the
            // accessible balance.
            double gross = Math.min(dcAccount.grossUpForTax(room), dcAccount.getMaxWithdrawal());
            if (gross < 0.01) {
                return 0.0;
            }
            // If the net of the full gross covers the limit, exactly the limit is drawn net;
            // otherwise the whole gross is drawn.
            if (limit <= gross - extraTax(tax, incomeSoFar, gross - dcAccount.getTaxFreeCashFrom(gross))) {
                return dcAccount.withdrawNet(limit);
            }
            return dcAccount.withdraw(gross);
        }
        return 0.0;
    }

    private double fundFromAssets(double amount, Schedule ledger, SurplusPool surplus, PensionPot savings,
            GiltPortfolio gilts, BondPortfolio bonds, GiaAccount2 shareAccount, TaxFreeHolding isaHolding,
            double giltReinvesting, double bondReinvesting, double giltPayout, double bondPayout, double giaReserve,
            double isaReserve, Cashflow.FlowSource target, Cashflow.FlowSource destination, String description)
            throws Exception {
        // Uses no adjustment tag.
        return fundFromAssets(amount, ledger, surplus, savings, gilts, bonds, shareAccount, isaHolding,
                giltReinvesting, bondReinvesting, giltPayout, bondPayout, giaReserve, isaReserve, target, destination,
                description, Cashflow.Adjustment.NONE);
    }

    // Raises an amount from reinvesting maturities, the GIA, the ISA, gilt sales and savings, in that order.
    private double fundFromAssets(double amount, Schedule ledger, SurplusPool surplus, PensionPot savings,
            GiltPortfolio gilts, BondPortfolio bonds, GiaAccount2 shareAccount, TaxFreeHolding isaHolding,
            double giltReinvesting, double bondReinvesting, double giltPayout, double bondPayout, double giaReserve,
            double isaReserve, Cashflow.FlowSource target, Cashflow.FlowSource destination, String description,
            Cashflow.Adjustment tag) throws Exception {
        double remaining = amount;
        double raised = 0.0;
        // Reinvesting gilt maturities are redirected first, limited by savings.
        if (remaining > 0.01 && gilts.hasSavingsAccount()) {
            double redirected = Math.min(remaining, Math.min(Math.max(0.0,
                    giltReinvesting - Math.max(0.0, surplus.giltMaturityUsed - giltPayout)), savings.getBalance()));
            if (redirected > 0.01) {
                savings.transferOut(redirected);
                surplus.giltMaturityUsed += redirected;
                raised += redirected;
                remaining -= redirected;
                ledger.addEntry(new Cashflow(Cashflow.FlowType.GILTS_MATURITY, target, redirected,
                        description + " from reinvesting gilt maturity (redirected)").withAdjustment(tag));
            }
        }
        if (remaining > 0.01 && bonds != null && bonds.hasAccount()) {
            double redirected = Math.min(remaining, Math.min(Math.max(0.0,
                    bondReinvesting - Math.max(0.0, surplus.bondMaturityUsed - bondPayout)), savings.getBalance()));
            if (redirected > 0.01) {
                savings.transferOut(redirected);
                surplus.bondMaturityUsed += redirected;
                raised += redirected;
                remaining -= redirected;
                ledger.addEntry(new Cashflow(Cashflow.FlowType.BONDS_MATURITY, target, redirected,
                        description + " from reinvesting bond maturity (redirected)").withAdjustment(tag));
            }
        }
        // A CGT-free GIA sale follows, only for allowed targets.
        if (remaining > 0.01 && allowsAccountSales(target) && shareAccount.getBalance() > giaReserve) {
            double available = shareAccount.getBalance() - giaReserve;
            double gain = shareAccount.getUnrealisedGain();
            double gainRatio = shareAccount.getBalance() > 0.0 && gain > 0.0 ? gain / shareAccount.getBalance() : 0.0;
            double sale = Math.min(remaining, Math.min(available,
                    gainRatio > 0.0 ? shareAccount.remainingCgtAllowance() / gainRatio : available));
            if (sale > 0.01) {
                double net = shareAccount.withdraw(sale);
                raised += net;
                remaining -= net;
                ledger.addEntry(new Cashflow(Cashflow.FlowType.GIA, target, sale, net, description + " from GIA (CGT-free)")
                        .withAdjustment(tag));
            }
        }
        // The ISA is then drawn down to its reserve.
        if (remaining > 0.01 && allowsAccountSales(target)) {
            double gross = Math.min(remaining, Math.max(0.0, isaHolding.getBalance() - isaReserve));
            if (gross > 0.01) {
                double net = isaHolding.withdraw(gross);
                raised += net;
                remaining -= net;
                ledger.addEntry(new Cashflow(Cashflow.FlowType.ISA, target, gross, net, description + " from ISA").withAdjustment(tag));
            }
        }
        // Gilts are sold or drawn next.
        if (remaining > 0.01) {
            if (gilts.hasSavingsAccount()) {
                double sold = gilts.raiseCash(remaining);
                if (sold > 0.01) {
                    raised += sold;
                    remaining -= sold;
                    ledger.addEntry(new Cashflow(Cashflow.FlowType.GILTS_SOLD, target, sold,
                            description + " from gilts (sold early)").withAdjustment(tag));
                }
            } else if (gilts.getBalance() > 0.0) {
                double gross = Math.min(remaining, gilts.getBalance());
                double net = gilts.withdraw(gross);
                raised += net;
                remaining -= net;
                ledger.addEntry(new Cashflow(Cashflow.FlowType.GILTS_SOLD, target, gross, net,
                        description + " from gilts (sold early)").withAdjustment(tag));
            }
        }
        // A taxable GIA sale follows.
        if (remaining > 0.01 && allowsAccountSales(target) && shareAccount.getBalance() > giaReserve) {
            double available = shareAccount.getBalance() - giaReserve;
            double sale = Math.min(shareAccount.grossForNet(remaining), available);
            double net = shareAccount.withdraw(sale);
            if (net > 0.01) {
                raised += net;
                remaining -= net;
                ledger.addEntry(new Cashflow(Cashflow.FlowType.GIA, target, sale, net, description + " from GIA (taxable)")
                        .withAdjustment(tag));
            }
        }
        // Savings are used last, except when the destination is the buffer, keeping reinvesting
        // maturities and surplus protected.
        if (remaining > 0.01 && destination != Cashflow.FlowSource.SAVINGS_BUFFER && savings.getBalance() > 0.01) {
            double protectedSavings = Math.max(0.0, giltReinvesting - Math.max(0.0, surplus.giltMaturityUsed - giltPayout))
                    + Math.max(0.0, bondReinvesting - Math.max(0.0, surplus.bondMaturityUsed - bondPayout))
                    + surplus.available;
            double gross = Math.min(remaining, Math.max(0.0, savings.getBalance() - protectedSavings));
            if (gross > 0.01) {
                double net = savings.withdraw(gross);
                raised += net;
                remaining -= net;
                ledger.addEntry(new Cashflow(Cashflow.FlowType.SAVINGS, target, gross, net,
                        description + " from savings below GBP50k").withAdjustment(tag));
            }
        }
        return raised;
    }
}
