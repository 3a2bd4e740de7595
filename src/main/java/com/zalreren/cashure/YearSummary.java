/*
 * Turns one projected year into a breakdown of where money came from and went. summarise walks
 * each cashflow category's flows into Holding objects keyed by display name, each carrying Line
 * amounts per Category, and collects ReturnItem growth and charges. It then moves spending onto
 * debt, property purchase and stamp duty, applies the DisplayOptions policy by setting each line's
 * relief and residual, and sums the totals behind change. A reconciliation rebuilds the expected
 * net-worth change from gross amounts and books any residual of 1 or more as other. consolidate
 * may then run once to merge holdings and returns under a Namer's names, and taxLabel and
 * incomeTaxRate read the totals summarise filled.
 */
package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The constructor is private, so only summarise creates instances, and summarise fills the public
 * fields.
 */
public final class YearSummary {

    /** What a line's money went to. */
    public enum Category {
        SPENDING,
        POT,
        TAX,
        ANNUITY,
        DEBT,
        ELSEWHERE
    }

    /** One cashflow line tracked by the summary. */
    public static final class Line {
        public final String name;
        public final Category category;
        /**
         * Gross amount. The debt, property and stamp duty steps in summarise scale spending
         * amounts in place, and consolidate sums the amounts of lines that share a canonical name.
         */
        public double amount;
        public boolean isProtected;
        /**
         * The part of amount hidden by the display policy. Hidden or untaxed lines get the whole
         * amount here, so netAmount falls to 0.
         */
        public double relief;
        /**
         * The part of amount the policy treats as accounted for elsewhere. Tax lines take it from
         * incomeTax and transferTax, and hidden lines take the whole amount.
         */
        public double residual;

        Line(String name, Category category) {
            this.name = name;
            this.category = category;
        }

        /**
         * Clamped at 0, so a relief above the amount gives 0 rather than a negative value: amount
         * 100 with relief 120 gives 0.
         */
        public double netAmount() {
            return Math.max(0, amount - relief);
        }

        // a line is covered if the amount above its residual is below 0.50
        public boolean isCovered() {
            return Math.max(0, amount - residual) < 0.50;
        }

        /**
         * Uses the same 0.50 threshold as isCovered, but against relief: amount 100 with relief
         * 99.6 leaves 0.4 and counts as cleared.
         */
        public boolean isCleared() {
            return netAmount() < 0.50;
        }
    }

    /** The kind of source a holding represents. */
    public enum SourceKind {
        POT,
        ACCOUNT,
        EXTERNAL,
        LEGACY,
        VALUE
    }

    /**
     * A source of funds: a portfolio pot or an external income stream. Flows
     * are recorded as lines keyed by category and name.
     */
    public static final class Holding {
        public final String name;
        public final String group;
        public final boolean accountBacked;
        /**
         * Drives the summary sort, lower first, and holdingName grouping. It is 0 for pots, 1 for
         * income streams, 2 for coupon, interest and interest-tax holdings and 4 for the rest. An
         * account-backed holding of kind 1 or 2 gets the source ACCOUNT.
         */
        public final int kind;
        /**
         * The category name that first produced this holding. The unattached-tax pass matches
         * holdings to categories through it.
         */
        String originalName;
        public boolean isReceipt;
        public boolean excluded;
        /**
         * Keyed by category name, a colon and the line name, so one name can appear once under
         * each category. Iteration follows the order in which lines were first added.
         */
        public final Map<String, Line> lines = new LinkedHashMap<>();
        public boolean isNotTaxed;
        /**
         * Positive tax booked on INCOME flows. It caps the residual of tax lines when the policy's
         * isGrowthShown is false.
         */
        double incomeTax;
        /**
         * Positive tax booked on TRANSFER and TOP_UP flows. It caps the further residual added
         * when isChargesShown is false.
         */
        double transferTax;
        public double gain;
        public double taxableGain;

        public double stampDutyAmount() {
            // The key is built the same way line builds it, so this finds the stamp duty line
            // under TAX.
            Line l = lines.get(Category.TAX + ":stamp duty");
            return l == null ? 0 : l.amount;
        }

        public double taxWithoutStampDuty() {
            // Stamp duty is recorded as a TAX line, so it is taken back out here to leave only the
            // other tax.
            return totalOf(Category.TAX) - stampDutyAmount();
        }
        /**
         * Set once by the five-argument constructor; the four-argument one derives it from the
         * other fields.
         */
        public final SourceKind source;

        Holding(String name, String group, boolean accountBacked, int kind) {
            // Holdings that are not account-backed are pots, and account-backed ones of kind 1 or
            // 2 are accounts. Of the rest, Employer, HMRC and Gift received are external and any
            // other name is legacy, so an account-backed Inheritance of kind 4 becomes LEGACY.
            this(name, group, accountBacked, kind, !accountBacked ? SourceKind.POT
                    : kind == 1 || kind == 2 ? SourceKind.ACCOUNT
                    : (name.equals("Employer") || name.equals("HMRC") || name.equals("Gift received") ? SourceKind.EXTERNAL : SourceKind.LEGACY));
        }

        // true for account and external sources
        public boolean isAccountOrExternal() {
            return source == SourceKind.ACCOUNT || source == SourceKind.EXTERNAL;
        }

        Holding(String name, String group, boolean accountBacked, int kind, SourceKind source) {
            this.name = name;
            this.group = group;
            this.accountBacked = accountBacked;
            this.kind = kind;
            this.source = source;
        }

        // A holding is settled when excluded, or when it has lines and every line of at least 0.50 is cleared
        public boolean isSettled() {
            if (excluded) return true;
            // Before the line check, external and account sources count as unsettled unless they
            // are marked not taxed.
            if (isAccountOrExternal() && !isNotTaxed && source == SourceKind.EXTERNAL) return false;
            if (source == SourceKind.ACCOUNT && !isNotTaxed) return false;
            boolean any = false;
            for (Line l : lines.values()) {
                if (l.amount >= 0.5) {
                    any = true;
                    if (!l.isCleared()) return false;
                }
            }
            // A holding with no line of 0.50 or more is not settled, even though no line fails.
            return any;
        }

        public double spendingTotal() {
            return totalOf(Category.SPENDING);
        }

        public double spendingRemaining() {
            // Unlike spendingTotal, this sums net amounts, so spending relieved by the policy
            // drops out.
            double sum = 0;
            for (Line l : lines.values()) {
                if (l.category == Category.SPENDING) sum += l.netAmount();
            }
            return sum;
        }

        Line line(String name, Category category) {
            // Creates a zero line on first use. Later calls with the same name and category return
            // that same line, which is how repeated flows accumulate.
            return lines.computeIfAbsent(category + ":" + name, k -> new Line(name, category));
        }

        void addAmount(String name, Category category, double amount) {
			// The negated test also rejects NaN. Zero or negative amounts never create a line, so
			// a line exists only once something above 0.005 lands on it.
			if (!(amount > 0.005)) return;
            line(name, category).amount += amount;
        }

        // The gross total
        public double total() {
            double sum = 0;
            for (Line l : lines.values()) sum += l.amount;
            return sum;
        }

        public double totalOf(Category c) {
            double sum = 0;
            for (Line l : lines.values()) if (l.category == c) sum += l.amount;
            return sum;
        }

        public List<Line> visibleLines() {
            List<Line> out = new ArrayList<>();
            // Walks the categories in declaration order and keeps lines of 0.50 or more, so the
            // output is grouped by category.
            for (Category c : Category.values()) {
                List<Line> group = new ArrayList<>();
                for (Line l : lines.values()) {
                    if (l.category == c && l.amount >= 0.5) group.add(l);
                }
                // List.sort is stable, so pot lines of equal rank keep their insertion order. This
                // includes every name not in POT_ORDER, and those all come after the ranked ones.
                if (c == Category.POT) group.sort(Comparator.comparingInt(l -> potRank(l.name)));
                out.addAll(group);
            }
            return out;
        }
    }

    /** A return line: gross less charges and tax deducted. */
    public static final class ReturnItem {
        public final String name;
        public final double gross;
        public final double charge;
        public final double taxDeducted;
        /**
         * Fixed at construction as gross less charge less tax; netAmount recomputes the same value
         * from the final fields.
         */
        public final double amount;
        public final boolean isPayable;
        public boolean isIncluded;
        public boolean isDerived;
        /**
         * NaN means no rate was found for this item. Items merged by consolidate keep NaN unless
         * their group has one member.
         */
        public double rate = Double.NaN;

        ReturnItem(String name, double amount) {
            // A bare amount has no charge or tax and is marked payable.
            this(name, amount, 0, 0, true);
        }

        ReturnItem(String name, double gross, double charge, double taxDeducted, boolean isPayable) {
            this.name = name;
            this.gross = gross;
            this.charge = charge;
            this.taxDeducted = taxDeducted;
            this.isPayable = isPayable;
            this.amount = gross - charge - taxDeducted;
        }

        public double netAmount() {
            return gross - charge - taxDeducted;
        }
    }

    public final int year;
    public final double netWorth;
    public final boolean inTodaysMoney;

    public final List<Holding> holdings = new ArrayList<>();
    public final List<ReturnItem> returns = new ArrayList<>();
    /**
     * Set by consolidate, so that a second call returns at once instead of merging already merged
     * holdings again.
     */
    private boolean built;

    public double spending;
    public double taxNet;
    public double charges;
    public double annuityValue;
    public double reinvested;
    public double gains;
    public double grossSpending;
    public double taxTotal;
    public double returnDeductions;
    public double annuityPaid;

    public double potTotal;
    public double accountGains;
    /**
     * Replaced by summarise with the caller's policy. The relief, residual, hidden and isIncluded
     * decisions all read it.
     */
    public DisplayOptions policy = DisplayOptions.ALL;

    public final Map<String, Double> potBalances = new LinkedHashMap<>();

    public boolean inflationIncluded;
    public double debts;
    public double debtInterest;
    public double loanInterest;
    public double netInterest()
    {
    	// Loan interest counts as a gain and debt interest as a cost. summarise stores both as
    	// non-negative, so 300 of loan interest and 500 of debt interest give -200.
    	return -debtInterest + loanInterest;
    }
    
    public double spentElsewhere;
	public double elsewhereValue;
    public double elsewhereTotal;

    public final Map<String, Double> potGainsByName = new LinkedHashMap<>();
    public double taxableBase;
    public boolean capitalTaxable;
    public boolean incomeTaxable;
    
    public double heldTotal;
    public boolean capitalHeld;
	public boolean otherHeld;
	
	public double stampDutyGains;
	public double stampDuty;

    public double returnsTotal;
    public double inflation;
    public double other;
    public double change;

    public double computedTotal;

    private YearSummary(int year, double netWorth, boolean inTodaysMoney) {
        this.year = year;
        this.netWorth = netWorth;
        this.inTodaysMoney = inTodaysMoney;
    }

    private static double netWorthChange(YearProjection row, YearProjection previous) {
        // When row is a today's-money row it carries its nominal row, and that row's opening
        // residual is used as the base.
        YearProjection nominalRow = row.nominalRow != null ? row.nominalRow : row;
        // Without a previous year, the base is the nominal row's opening net worth.
        double base = previous != null ? previous.netWorth : Statement.residualOf(nominalRow);
        // Both net worths come from the projection rows, so this is the actual change the
        // reconciliation has to explain.
        return row.netWorth - base;
    }

    public static YearSummary summarise(YearProjection row, YearProjection previous, PlanCashflows.Category[] breakdown, Predicate<String> isProtected, DisplayOptions policy) {
		
        // A non-null nominalRow marks the row as already converted to today's money; the inflation
        // handling below depends on this.
        boolean inTodaysMoney = row.nominalRow != null;
        YearSummary summary = new YearSummary(row.year, row.netWorth, inTodaysMoney);
        summary.policy = policy;
        // Only affects how holdingFor treats an Inheritance category.
        boolean mainPlan = breakdown.length > 8 && breakdown[8].hasOwner;
        // Index 0 is Savings and 1 is Bonds in both arrays. Positive growth for those categories
        // is gathered here rather than booked as lines.
        double[] growthGross = new double[2];
        double[] growthTax = new double[2];
		
        // Sum of pension relief on top-ups, booked later as a single HMRC receipt.
        double dcWithdrawals = 0;
		// Losses per category name for Savings, Bonds and Gilts, later turned into negative return
		// items.
		Map<String, Double> growthByName = new LinkedHashMap<>();

        Map<String, Holding> holdings = new LinkedHashMap<>();
		
        // Build lines from each category's flows
        Map<String, Map<Cashflow.FlowType, Double>> sourcesByCategory = new LinkedHashMap<>();
        // These three categories are not read as flows; debt, loan and inflation figures are taken
        // from row fields further down.
        for (PlanCashflows.Category c : breakdown) {
            String cat = c.name;
            if (cat.equals("Inflation") || cat.equals("Debts") || cat.equals("Loans")) continue;

            for (PlanCashflows.Flow flow : PlanCashflows.flowsOf(c, row, true)) {

            	switch(flow.kind)
            	{
            	case INCOME:
	            {
                	// Outgoing flows are negative, so income is the negated amount. Anything at or
                	// below 0.5 is ignored.
                	double income = -flow.amount;
                    if (income <= 0.5) break;
                    Holding h = holdingFor(holdings, cat, flow.note, mainPlan);
                    h.addAmount("spending", Category.SPENDING, income);
                    // addAmount drops a zero or negative pensionAmount and incomeTax keeps only
                    // its positive part, so the two agree.
                    h.addAmount("tax", Category.TAX, flow.pensionAmount);
                    h.incomeTax += Math.max(0, flow.pensionAmount);
                    break;
	            }
            	case TRANSFER:
            	{
                    // Only transfers out of at least 0.5 are booked, as positive POT or ANNUITY
                    // amounts on the source holding.
                    if (flow.amount > -0.5) break;
                    Holding h = holdingFor(holdings, cat, flow.note, mainPlan);
                    // A DC pension transfer to DB/Annuity is recorded as an annuity purchase
                    // rather than as a move into another pot.
                    boolean drawdown = cat.equals("DC pension") && "DB/Annuity".equals(flow.counterparty);
                    if (drawdown) h.addAmount("annuity", Category.ANNUITY, -flow.amount);
                    else h.addAmount(flow.counterparty, Category.POT, -flow.amount);
                    h.addAmount("tax", Category.TAX, flow.pensionAmount);
                    h.transferTax += Math.max(0, flow.pensionAmount);
                    break;
            	}
            	case TOP_UP:
            	{
            		if(flow.reliefAmount > 0.5)
            		{
            			// Relief is counted before the fromSurplus check, so it reaches the HMRC
            			// receipt even when the top-up itself is skipped.
            			dcWithdrawals += flow.reliefAmount;
            		}
            		
                    if (flow.fromSurplus) break;
                    // With relief, the gross magnitude is used, so the pot line includes the
                    // relief; otherwise the flow amount is used.
                    double amount = flow.reliefAmount > 0.5 ? flow.magnitude : flow.amount;
                    if (amount <= 0.5) break;
                    
                    // A top-up recorded against Savings for another category is first split across
                    // the funding sources PlanCashflows reports for that category, in the order
                    // they appear.
                    if ("Savings".equals(flow.counterparty) && !cat.equals("Savings")) {
                    	// The source totals are copied once per category and reduced as they are
                    	// used, so later top-ups in the same category only see what is left.
                    	Map<Cashflow.FlowType, Double> sources = sourcesByCategory.computeIfAbsent(cat, k -> new LinkedHashMap<Cashflow.FlowType, Double>(PlanCashflows.sourceTotals(row, c)));
                        for (Map.Entry<Cashflow.FlowType, Double> s : sources.entrySet()) {
                            // Each source gives at most what is left of the top-up. An amount of
                            // 1000 against sources of 600 and 800 takes 600 and then 400, leaving
                            // 400 in the second source.
                            double take = Math.min(s.getValue(), amount);
                            if (take <= 0.5) continue;
                            // Coupon and early-sale source types get notes, so that for a Gilts or
                            // Bonds label holdingFor picks the coupon or sold holding.
                            String note = s.getKey().name().endsWith("_COUPON") ? "coupon" : s.getKey().name().endsWith("_SOLD") ? "early sale" : null;
                            Holding src = holdingFor(holdings, PlanCashflows.categoryLabel(s.getKey()), note, mainPlan);
                            src.addAmount(cat, Category.POT, take);
                            s.setValue(s.getValue() - take);
                            amount -= take;
                        }
                        // When the sources cover the whole top-up, nothing is left for the
                        // counterparty holding and its tax lines below are not added.
                        if (amount <= 0.5) break;
                    }
                    // The remainder is credited to the holding named after the counterparty, as a
                    // POT line named after this category.
                    Holding h = holdingFor(holdings, flow.counterparty, flow.note, mainPlan);
                    h.addAmount(cat, Category.POT, amount);
                    h.addAmount("tax", Category.TAX, flow.pensionAmount);
                    h.transferTax += Math.max(0, flow.pensionAmount);
                    break;
            	}
            	case GROWTH:
            	{
	            	// ai picks the growthGross slot. Other categories get -1 and never take the
	            	// first branch.
	            	int ai = cat.equals("Savings") ? 0 : cat.equals("Bonds") ? 1 : -1;
	                if (ai >= 0 && flow.amount > 0) {
	                    growthGross[ai] += flow.magnitude;
	                    growthTax[ai] += flow.pensionAmount;
	                    break;
	                }
	                // Losses of at least 0.5 are kept per category for Savings, Bonds and Gilts;
	                // other negative growth is dropped here.
	                if (flow.amount < -0.5 && (ai >= 0 || cat.equals("Gilts"))) {
	                    growthByName.merge(cat, flow.amount, Double::sum);
	                }
	                break;
            	}
            	}
            }
        }
        if (dcWithdrawals > 0.5) {
            // HMRC is an account-backed kind 4 holding, and its name makes its source EXTERNAL.
            Holding employer = holdings.computeIfAbsent("HMRC", k -> new Holding(k, "DC pension", true, 4));
            employer.isReceipt = true;
            employer.addAmount("DC pension", Category.POT, dcWithdrawals);
        } 

        // Savings and bond growth
        String[] act = {"Savings", "Bonds"};
        String[] earnings = {"Savings interest", "Bond interest"};
        String[] taxNames = {"Savings interest tax", "Bond interest tax"};
        for (int i = 0; i < 2; i++) {
            if (growthGross[i] < 0.5) continue;
            int index = i;
            // The interest holding already shows what was paid out of this growth, so only the
            // rest is reported as a return.
            Holding e = holdings.get(earnings[i]);
            double eTotal = e == null ? 0 : e.total();
            double eTax = e == null ? 0 : e.totalOf(Category.TAX);
            double taxPaid = Math.max(eTax, growthTax[i]);
            // This is the gain left after tax and after the interest holding's non-tax amounts.
            // With gross 1000, growth tax 200 and an interest holding of 300 that includes 50 of
            // tax, taxPaid is 200, the gain 550 and taxDue 150.
            double growthGain = growthGross[i] - taxPaid - (eTotal - eTax);
            double taxDue = taxPaid - eTax;
            if (growthGain < 0.5 && taxDue < 0.5) continue;
            // Gross is the gain plus the tax due, and the tax is deducted, so amount equals the
            // clamped gain: 550 in the example.
            ReturnItem ri = new ReturnItem(act[i], Math.max(0, growthGain) + taxDue, 0, taxDue, policy.isTaxShown());
            ri.isDerived = true;
            // The Savings rate is read from breakdown[1] and the Bonds rate from breakdown[3],
            // which must match those categories' positions.
            ri.rate = PlanCashflows.returnRate(breakdown[i == 0 ? 1 : 3], row);
            summary.returns.add(ri);
            if (!(taxDue >= 0.5)) continue;
            // The unpaid tax gets its own VALUE holding, tied back to its category through
            // originalName so the next pass counts it as attached.
            Holding utax = holdings.computeIfAbsent(taxNames[i], k -> new Holding(k, act[index], false, 2, SourceKind.VALUE));
            utax.originalName = act[i];
            utax.addAmount("tax", Category.TAX, taxDue);
        }

        // Category tax not yet attached to a holding
        for (PlanCashflows.Category c : breakdown) {
            String cat = c.name;
            if (cat.equals("Inflation") || cat.equals("Debts") || cat.equals("Loans")) continue;
            double attached = 0;
            Holding income = null;
            // Sums the tax already on every holding that came from this category. It keeps the
            // holding with the lowest kind, the first found on ties, to carry any extra.
            for (Holding h : holdings.values()) {
                if (!cat.equals(h.originalName)) continue;
                attached += h.totalOf(Category.TAX);
                if (income == null || h.kind < income.kind) income = h;
            }
            // A positive net change is the category's tax withheld. Tax already on its holdings is
            // subtracted, so it is not counted twice.
            double tax = Math.max(0, c.netChange) - attached;
            if (tax < 0.5) continue;
            // With no such holding, one is created through holdingFor, so the tax is not dropped.
            if (income == null) income = holdingFor(holdings, cat, null, mainPlan);
            income.addAmount("tax", Category.TAX, tax);
        }


        // New debt or lent loan fund a share of all spending
        double drawn = 0;
        for (Holding h : holdings.values()) {
            drawn += h.totalOf(Category.SPENDING);
        }
        // The debt or loan amount is capped at total spending, so the fraction kept is never
        // negative.
        double debtDrawn = Math.min(
                Math.max(0, row.debtPayments) + Math.max(0, row.loanLent), drawn);
        if (debtDrawn > 0.005 && drawn > 0.005) {
            // This is the fraction of each spending line that stays spending. Drawn 10000 and
            // debtDrawn 2000 give 0.8, so a 5000 line keeps 4000 and 1000 moves to a DEBT line on
            // the same holding.
            double pension = (drawn - debtDrawn) / drawn;
            for (Holding h : holdings.values()) {
                double going = 0;
                for (Line l : h.lines.values()) {
                    if (l.category != Category.SPENDING) continue;
                    going += l.amount * (1 - pension);
                    l.amount *= pension;
                }
                // Each holding's total is unchanged; only its split between categories moves.
                h.addAmount("debts and loans", Category.DEBT, going);
            }
        }

        // Property purchase
        Holding buy = holdings.get("Property purchase");
        if (buy != null) {
            // The purchase is met first by any new mortgage, then by other holdings' spending, up
            // to what they have.
            double bought = buy.totalOf(Category.POT);
            double mortgage = Math.min(Math.max(0, row.debtToPurchase), bought);
            double otherDraw = 0;
            for (Holding h : holdings.values()) {
                if (h != buy) otherDraw += h.totalOf(Category.SPENDING);
            }
            // A 300000 purchase with a 200000 mortgage and 150000 of other spending takes 100000
            // from spending, leaving 50000 spent (within is 1/3).
            double pension = Math.min(bought - mortgage, otherDraw);
            if (pension > 0.005) {
                // otherDraw is positive here, because pension is at most otherDraw and must exceed
                // 0.005.
                double within = (otherDraw - pension) / otherDraw;
                for (Holding h : holdings.values()) {
                    if (h == buy) continue;
                    double going = 0;
                    for (Line l : h.lines.values()) {
                        if (l.category != Category.SPENDING) continue;
                        going += l.amount * (1 - within);
                        l.amount *= within;
                    }
                    h.addAmount("Property", Category.POT, going);
                }
            }
            // The mortgage part is shown as a POT move into Property from the Borrowed holding.
            if (mortgage > 0.005) holdingFor(holdings, "Debts", null, mainPlan).addAmount("Property", Category.POT, mortgage);
            if (pension > 0.005 || mortgage > 0.005) {
                // Whatever the mortgage and spending did not cover stays on the purchase holding,
                // scaled down. If nothing is left, as with 300000 less 100000 less 200000 in the
                // example, the holding is removed.
                double kept = bought - pension - mortgage;
                if (kept > 0.005) {
                    buy.lines.values().forEach(l -> l.amount *= kept / bought);
                } else {
                    holdings.remove("Property purchase");
                }
            }
        }

        // Borrowed money left unabsorbed
        if (row.getNetDebtBorrowed() > 0.5) {
            // Borrowing not absorbed elsewhere is shown against Borrowed as spent elsewhere.
            holdingFor(holdings, "Debts", null, mainPlan)
                    .addAmount("spent elsewhere", Category.ELSEWHERE, row.getNetDebtBorrowed());
        }

        // Stamp duty taken out of spending
        double stampDutyTax = Math.max(0, row.stampDutyPaid);
        if (stampDutyTax > 0.005) {
            double spends = 0;
            for (Holding h : holdings.values()) spends += h.totalOf(Category.SPENDING);
            // Stamp duty is taken from spending pro rata and moved to a stamp duty TAX line on
            // each holding, the key stampDutyAmount looks up. Any duty above total spending is not
            // placed.
            double absorbed = Math.min(stampDutyTax, spends);
            if (absorbed > 0.005) {
                double pension = (spends - absorbed) / spends;
                for (Holding h : holdings.values()) {
                    double going = 0;
                    for (Line l : h.lines.values()) {
                        if (l.category != Category.SPENDING) continue;
                        going += l.amount * (1 - pension);
                        l.amount *= pension;
                    }
                    h.addAmount("stamp duty", Category.TAX, going);
                }
            }
        }

        // Apply the display policy to each line
        for (Holding h : holdings.values()) {
            // Holdings under 0.5 in total are dropped here and never reach summary.holdings.
            if (h.total() < 0.5) continue;
            // A protected group marks the whole holding excluded. Account and external holdings
            // are also untaxed when income is not shown.
            boolean notTaxed = h.group != null && isProtected.test(h.group);
            h.excluded = notTaxed;
            h.isNotTaxed = notTaxed || (h.isAccountOrExternal() && !policy.isIncomeShown());
            for (Line l : h.lines.values()) {
                // A POT line is protected when its destination name passes isProtected, and
                // protected pot lines are always hidden.
                l.isProtected = l.category == Category.POT && isProtected.test(l.name);
                boolean hidden = switch (l.category) {
                    case SPENDING -> !policy.isGrowthShown();
					case POT -> l.isProtected || (h.source == SourceKind.EXTERNAL ? !policy.isIncomeShown() : !policy.isChargesShown());
                    case ELSEWHERE -> !policy.isChargesShown();
                    case ANNUITY -> !policy.isDebtShown();
                    default -> false;
                };
                if (notTaxed || hidden) {
                    // Hidden and untaxed lines are fully relieved, so their net amount is 0 and
                    // they count as cleared and covered.
                    l.relief = l.residual = l.amount;
                    continue;
                }
                if (l.category == Category.TAX && "stamp duty".equals(l.name)) {
                    // Stamp duty is shown in full when isGrowthShown is true and fully relieved
                    // otherwise.
                    l.relief = l.residual = policy.isGrowthShown() ? 0.0 : l.amount;
                } else if (l.category == Category.TAX) {
                    double residual = 0;
                    if (h.source == SourceKind.ACCOUNT) residual = 0;
                    else if (h.source == SourceKind.VALUE) {
                        residual = policy.isDebtShown() ? 0.0 : l.amount;
                    } else {
                        // The residual builds from income tax, then transfer tax, each capped by
                        // what is left of the line. A 500 line with incomeTax 300 and transferTax
                        // 400, both hidden, gives 300 and then min(400, 200), so 500.
                        if (!policy.isGrowthShown()) residual += Math.min(h.incomeTax, l.amount);
                        if (!policy.isChargesShown()) residual += Math.min(h.transferTax, l.amount - residual);
                    }
                    l.residual = residual;
                    // When tax is shown, only the residual is relieved; otherwise the whole tax
                    // line is.
                    l.relief = policy.isTaxShown() ? residual : l.amount;
                }
            }
            summary.holdings.add(h);
        }
        // Lower kind comes first, then the larger gross total within a kind.
        summary.holdings.sort(Comparator.comparingInt((Holding h) -> h.kind)
                .thenComparing(h -> -h.total()));

        // Returns for the remaining categories, with their charges
        for (int i : new int[]{0, 4, 5, 7}) {
            PlanCashflows.Category c = breakdown[i];
            double fee = Math.max(0, c.charges);
            if (fee < 0.5) {
                fee = 0;
            }
            // Charges are added back, so the item shows gross growth with the fee deducted.
            // Balance 900 and charges 100 give gross 1000, charge 100 and amount 900; a charge
            // under 0.5 is added back but not deducted.
            double amount = c.balance + Math.max(0, c.charges);
            if (Math.abs(amount) < 0.5 && fee == 0) continue;
            ReturnItem ri = new ReturnItem(c.name, amount, fee, 0, policy.isTaxShown());
            ri.rate = PlanCashflows.returnRate(c, row);
		
            summary.returns.add(ri);
        }

        // returns
        summary.inflationIncluded = isProtected.test("Inflation");
        for (Map.Entry<String, Double> e : growthByName.entrySet()) {
            // Only losses of at least 0.5 are reported. A loss return has no charge or tax, and
            // Gilts gets no rate.
            if (e.getValue() > -0.5) continue;
            ReturnItem ri = new ReturnItem(e.getKey(), e.getValue());
            ri.isDerived = true;
            if (e.getKey().equals("Savings")) ri.rate = PlanCashflows.returnRate(breakdown[1], row);
            else if (e.getKey().equals("Bonds")) ri.rate = PlanCashflows.returnRate(breakdown[3], row);
            summary.returns.add(ri);
        }
        for (ReturnItem ri : summary.returns) {
        	// When isDebtShown is false every return is included; otherwise only those with
        	// protected names are.
        	ri.isIncluded = !policy.isDebtShown() || isProtected.test(ri.name);
        }

        // Totals and net change per holding
        for (Holding h : summary.holdings) {
            double spending = 0;
            double taxNet = 0; 
            double annuity = 0;
            double reinvested = 0;
            double debt = 0;
            double stampDuty = 0;
            double tax = 0;
            double elsewhere = 0;
            // External holdings bring new money in. Their POT lines count towards the holding's
            // reinvested figure but not towards the pot totals or summary.reinvested.
            boolean fresh = h.source == SourceKind.EXTERNAL;
            double gross = h.taxWithoutStampDuty();
            for (Line l : h.lines.values()) {
                double gross2 = l.amount;
                double net2 = l.netAmount();
                switch (l.category) {
                    case SPENDING -> {
                        summary.grossSpending += gross2;
                        spending += net2;
                    }
                    case POT -> {
                        reinvested += net2;
                        // continue moves on to the next line, skipping the pot totals for external
                        // holdings.
                        if (fresh) continue;
                        summary.potTotal += gross2;
                        summary.potBalances.merge(l.name, gross2, Double::sum);
                        if (net2 >= 0.005) summary.potGainsByName.merge(l.name, net2, Double::sum);
                    }
                    case TAX -> {
                        summary.taxTotal += gross2;
                        taxNet += net2;
                        // Gross tax less its residual, used by the POT branch of change below.
                        tax += Math.max(0, gross2 - l.residual);
                        if ("stamp duty".equals(l.name)) {
                            summary.stampDuty += gross2;
                            summary.stampDutyGains += net2;
                            stampDuty += net2;
                        }
                    }
                    case ANNUITY -> {
                        summary.annuityPaid += gross2;
                        annuity += net2;
                    }
                    case DEBT -> debt += net2;
                    case ELSEWHERE -> {
                        summary.elsewhereTotal += gross2;
                        elsewhere += net2;
                    }
                }
            }
			double gain = 0;
            double net = 0, taxable = 0;
            if (h.isAccountOrExternal()) {
                // For account and external holdings, the gain is everything booked on them except
                // tax other than stamp duty. Untaxed holdings keep the gain but report no taxable
                // part.
                double grossGain = h.total() - gross;
                net = h.isNotTaxed ? 0 : grossGain;
                gain = grossGain;
                taxable = h.isNotTaxed ? 0 : gain;
                h.gain = gain;
                h.taxableGain = taxable;
                summary.accountGains += gain;
                summary.gains += taxable;
            }
            summary.debts += debt;
            summary.elsewhereValue += elsewhere;
            summary.annuityValue += annuity;
            summary.spending += spending;
            summary.taxNet += taxNet;
            if (!fresh) summary.reinvested += reinvested;
            // Holdings with tax other than stamp duty feed heldTotal and record whether GIA or
            // Property groups, or other groups, carry that tax. taxLabel falls back to these
            // flags.
            if (h.taxWithoutStampDuty() > 0.5) {
                summary.heldTotal += h.total();
                if (h.group != null && (h.group.equals("GIA") || h.group.equals("Property"))) summary.capitalHeld = true;
                else summary.otherHeld = true;
            }
            // The same split, made on net tax excluding stamp duty, sets the flags taxLabel
            // prefers when there is such net tax.
            if (taxNet - stampDuty > 0.5) {
                summary.taxableBase += h.total();
                if (h.group != null && (h.group.equals("GIA") || h.group.equals("Property"))) summary.capitalTaxable = true;
                else summary.incomeTaxable = true;
            }
            // Each source kind adds to change in its own way from its net figures; VALUE holdings
            // add nothing here.
            switch (h.source) {
                case ACCOUNT -> summary.change += net - spending - stampDuty;
                case POT -> summary.change -= spending + tax + annuity + elsewhere;
                case EXTERNAL -> summary.change += net;
                case LEGACY -> summary.change += reinvested + debt;
                default -> {
                }
            }
        }

        // Interest and borrowing
        summary.debtInterest = Math.max(0, row.debtInterest);
        summary.loanInterest = Math.max(0, row.loanInterest);
        summary.spentElsewhere = row.getNetDebtBorrowed();

        // Returns
        for (ReturnItem ri : summary.returns) {
            // Only returns that are not included count towards returnsTotal and charges.
            // returnDeductions sums the charges of every return.
            if (!ri.isIncluded) summary.returnsTotal += ri.amount;
            summary.returnDeductions += ri.charge;
            if (!ri.isIncluded) summary.charges += ri.charge;
        }

        summary.change += summary.returnsTotal;
        // Interest joins change only when isDebtShown is true.
        if (policy.isDebtShown()) summary.change += summary.netInterest();
        // In today's money the row's own inflation loss is used; nominal rows derive it from the
        // previous year.
        summary.inflation = inTodaysMoney
                ? -row.inflationLoss : -Statement.inflationLossOf(row, previous);
        // Inflation joins change only for today's-money rows, and only when Inflation is not
        // protected.
        if (inTodaysMoney && !summary.inflationIncluded) summary.change += summary.inflation;

        // Reconciliation
        double predicted = summary.returnsNetTotal() + summary.netInterest();
        for (Holding h : summary.holdings) {
            double pot = 0;
            for (Line l : h.lines.values()) if (l.category == Category.POT) pot += l.amount;
            switch (h.source) {
                case ACCOUNT -> predicted += h.total() - h.taxWithoutStampDuty() - h.stampDutyAmount() - h.spendingTotal();
                case POT -> predicted -= h.spendingTotal() + h.totalOf(Category.TAX) + h.totalOf(Category.ANNUITY) + h.totalOf(Category.ELSEWHERE);
                case EXTERNAL -> predicted += h.total();
                case LEGACY -> predicted += pot + h.totalOf(Category.DEBT);
                default -> {
                }
            }
        }
        if (inTodaysMoney) predicted += summary.inflation;
        // Actual change less predicted change.
        double residual = netWorthChange(row, previous) - predicted;
        summary.other = Math.abs(residual) < 1.0 ? 0.0 : residual; // sub-£1 rounding to zero
        summary.change += summary.other;
        // With a residual of 1 or more, computedTotal equals the actual net-worth change; a
        // smaller residual leaves it off by that much.
        summary.computedTotal = predicted + summary.other;
		
        return summary;
    }

    @Override
    public String toString() {
        // Rounded dump with one line per holding, then returns and the headline totals. The debts
        // figure printed is netInterest.
        StringBuilder s = new StringBuilder()
                .append("YearSummary ").append(year).append(" nw=")
                .append(Math.round(netWorth)).append("\n");
        for (Holding h : holdings) {
            s.append("  ").append(h.name).append(" ").append(Math.round(h.total()))
                    .append(h.excluded ? " (excluded)" : "").append(" ->");
            for (Line l : h.lines.values()) {
                s.append(" ").append(l.name).append(":").append(l.category)
                        .append("=").append(Math.round(l.amount));
            }
            s.append("\n");
        }
        for (ReturnItem ri : returns) {
            s.append("  returns ").append(ri.name).append(" ")
             .append(Math.round(ri.amount)).append("\n");
        }
        s.append("  spending=").append(Math.round(spending))
         .append(" tax=").append(Math.round(taxNet))
         .append(" charges=").append(Math.round(charges))
         .append(" reinvested=").append(Math.round(reinvested))
         .append(" returns=").append(Math.round(returnsTotal))
         .append(" inflation=").append(Math.round(inflation))
         .append(" debts=").append(Math.round(netInterest()))
         .append(" other=").append(Math.round(other))
         .append(" change=").append(Math.round(change));
        return s.toString();
    }

    /**
     * Sums every return, included or not, which is what the reconciliation needs.
     */
    private double returnsNetTotal() {
        double sum = 0;
        for (ReturnItem ri : returns) sum += ri.netAmount();
        return sum;
    }

    public String taxLabel() {
        // Uses the taxable flags when net tax beyond stamp duty is at least 0.5, and the held
        // flags otherwise.
        boolean capital = (taxNet - stampDutyGains) >= 0.5 ? capitalTaxable : capitalHeld;
        boolean mixed = capital && ((taxNet - stampDutyGains) >= 0.5 ? !incomeTaxable : !otherHeld);
        // Capital tax alone gives Capital gains tax, capital together with other tax gives Tax,
        // and no capital tax gives Income tax.
        return mixed ? "Capital gains tax" : capital ? "Tax" : "Income tax";
    }

    public double incomeTaxRate() {
        // Net tax beyond stamp duty over taxableBase, so 2000 over 10000 gives 0.2. It is NaN when
        // the base is 0.5 or less or the label is not Income tax.
        return taxableBase > 0.5 && taxLabel().equals("Income tax")
				? (taxNet-stampDutyGains) / taxableBase : Double.NaN;
	}

	/**
	 * displayName names a grouped holding, and canonicalName is the key that pot lines and returns
	 * are merged under.
	 */
	public interface Namer {
        String displayName(String name);
        String canonicalName(String name);
    }

    public void consolidate(Namer namer) {
        // Runs at most once per summary. The local list declared below shares the field's name;
        // the field is what stops a second run.
        if (built) return;
        built = true;

        Map<String, Holding> grouped = new LinkedHashMap<>();
        List<Holding> built = new ArrayList<>();
        for (Holding h : holdings) {
            String key = holdingName(h, namer);
            // Holdings that are not grouped stay as they are, but their pot lines are renamed, so
            // lines with the same canonical name merge by summing amount, relief and residual.
            if (key == null) {
                List<Line> own = new ArrayList<>(h.lines.values());
                h.lines.clear();
                for (Line old : own) {
                    String name = old.category == Category.POT ? namer.canonicalName(old.name) : old.name;
                    Line d = h.line(name, old.category);
                    d.amount += old.amount;
                    d.relief += old.relief;
                    d.residual += old.residual;
                    d.isProtected |= old.isProtected;
                }
                built.add(h);
                continue;
            }
            // Grouping is by source and display name, so a pot and an account with the same
            // display name stay apart.
            Holding combined = grouped.get(h.source + ":" + key);
            if (combined == null) {
                combined = new Holding(key, key, h.accountBacked, h.kind, h.source);
                // These flags start true and are ANDed with each member's, so the group is
                // excluded or untaxed only if every member was.
                combined.excluded = true;
                combined.isNotTaxed = true;
                grouped.put(h.source + ":" + key, combined);
                // The group takes the list position of its first member; later members only add to
                // it.
                built.add(combined);
            }
            combined.excluded &= h.excluded;
            combined.isNotTaxed &= h.isNotTaxed;
            combined.gain += h.gain;
            combined.taxableGain += h.taxableGain;
            combined.incomeTax += h.incomeTax;
            combined.transferTax += h.transferTax;
            for (Line old : h.lines.values()) {
                Line d = combined.line(old.category == Category.POT ? namer.canonicalName(old.name) : old.name, old.category);
                d.amount += old.amount;
                d.relief += old.relief;
                d.residual += old.residual;
                d.isProtected |= old.isProtected;
            }
        }
        this.holdings.clear();
        this.holdings.addAll(built);

        Map<String, List<ReturnItem>> byName = new LinkedHashMap<>();
        for (ReturnItem r : returns) {
            String key = namer.canonicalName(r.name);
            byName.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<ReturnItem> merged = new ArrayList<>();
        for (Map.Entry<String, List<ReturnItem>> e : byName.entrySet()) {
            List<ReturnItem> group = e.getValue();
            // A lone return already under its canonical name is kept unchanged. Any other group,
            // even of one item, is rebuilt under the canonical name.
            if (group.size() == 1 && group.get(0).name.equals(e.getKey())) {
                merged.add(group.get(0));
                continue;
            }
            double gross = 0;
            double charge = 0;
            double tax = 0;
            boolean included = true;
            for (ReturnItem r : group) {
                gross += r.gross;
                charge += r.charge;
                tax += r.taxDeducted;
                // A merged return is included only if all its parts were.
                included &= r.isIncluded;
            }
            ReturnItem joined = new ReturnItem(e.getKey(), gross, charge, tax, group.get(0).isPayable);
            joined.isIncluded = included;
            // The rate and the derived flag carry over only from a single renamed item; larger
            // groups keep a NaN rate.
            if (group.size() == 1) {
                joined.rate = group.get(0).rate;
                joined.isDerived = group.get(0).isDerived;
            }
            merged.add(joined);
        }
        returns.clear();
        returns.addAll(merged);
    }

    // Identify individual holdings that should be grouped
    private static String holdingName(Holding h, Namer namer) {
        // Only pot and account holdings with a group are grouped; null means the holding is left
        // alone.
        if (h.group == null || h.source == SourceKind.EXTERNAL || h.source == SourceKind.VALUE || h.source == SourceKind.LEGACY) return null;
        // All account coupon and interest holdings share one fixed key that bypasses the namer.
        if (h.kind == 2) return "Interest & coupons";
        // Property holdings are grouped under the display name for Equity release, and others
        // under their group's display name.
        return namer.displayName("Property".equals(h.group) ? "Equity release" : h.group);
    }

    private static String withdrawalLabel(String name) {
        return switch (name) {
            case "DC pension" -> "DC pension drawn";
            case "ISA" -> "ISA withdrawn";
            case "GIA" -> "GIA sold";
            default -> name;
        };
    }

    private static boolean isCouponOrInterest(String note) {
        if (note == null) return false;
        // Lower-cased with a fixed UK locale, so the match does not depend on the default locale.
        String l = note.toLowerCase(Locale.UK);
        return l.contains("coupon") || l.contains("interest");
    }

    /**
     * The holding a cashflow line lands in, created on demand.
     */
    private static Holding holdingFor(Map<String, Holding> holdings, String cat, String note, boolean mainPlan) {
        // Defaults are the category as name and group, not account-backed and kind 0; the switch
        // adjusts them.
        String name = cat;
        String group = cat;
        boolean accountBacked = false;
        int kind = 0;
        switch (cat) {
            case "DC pension", "ISA", "GIA" -> name = withdrawalLabel(cat);
            case "Property" -> name = cat;
            case "Savings" -> name = "Savings drawn";
            // Notes mentioning coupon or interest go to an account-backed kind 2 holding, and
            // early or sale of means sold. Anything else, including a null note, means maturing.
            case "Gilts" -> {
                if (isCouponOrInterest(note)) {
                    name = "Gilt coupons";
                    accountBacked = true;
                    kind = 2;
                } else if (note != null && (note.toLowerCase(Locale.UK).contains("early")
                        || note.toLowerCase(Locale.UK).contains("sale of"))) {
                    name = "Gilts sold";
                } else {
                    name = "Gilts maturing";
                }
            }
            // Follows the same note rules as Gilts, with bond names.
            case "Bonds" -> {
                if (isCouponOrInterest(note)) {
                    name = "Bond interest";
                    accountBacked = true;
                    kind = 2;
                } else if (note != null && (note.toLowerCase(Locale.UK).contains("early")
                        || note.toLowerCase(Locale.UK).contains("sale of"))) {
                    name = "Bonds sold";
                } else {
                    name = "Bonds maturing";
                }
            }
            // Regular income streams are kind 1 accounts under their own name.
            case "Salary", "State Pension", "Rental",
                    "DB/Annuity" -> {
                accountBacked = true;
                kind = 1;
            }
            case "Employer" -> {
                name = "Employer";
                group = "Salary";
                accountBacked = true;
                kind = 4;
            }
            case "Gift" -> {
                name = "Gift received";
                group = null;
                accountBacked = true;
                kind = 4;
            }
            case "Inheritance" -> {
                // On the main plan an inheritance is a pot. Otherwise it is account-backed and,
                // with kind 4 and a name the constructor does not list, becomes LEGACY.
                accountBacked = !mainPlan;
                kind = 4;
            }
            case "Income surplus" -> {
                group = null;
                accountBacked = true;
                kind = 4;
            }
            case "Purchase" -> {
                name = "Property purchase";
                group = null;
                accountBacked = true;
                kind = 4;
            }
            // Borrowed and Loan repayments stay as kind 4 pots, because they are not
            // account-backed.
            case "Debts" -> {
                name = "Borrowed";
                kind = 4;
            }
            case "Loans" -> {
                name = "Loan repayments";
                kind = 4;
            }
            // Any other category is a kind 4 pot under its own name.
            default -> kind = 4;
        }
        final String finalName = name;
        final String finalGroup = group;
        final boolean finalAccountBacked = accountBacked;
        final int finalKind = kind;
        // Holdings are keyed by name, so different categories that map to one name share a
        // holding, and the first of them decides its settings.
        Holding h = holdings.computeIfAbsent(name, k -> new Holding(finalName, finalGroup, finalAccountBacked, finalKind));
        // Only the first category to reach a holding is recorded.
        if (h.originalName == null) h.originalName = cat;
        return h;
    }

    // Order that pot claims should appear in summary
    private static final String[] POT_ORDER = {"DC pension", "ISA", "GIA", "Gilts", "Bonds", "Property", "Savings"};

    /**
     * Returns the position in POT_ORDER, or one past the end for any other name, so unknown pots
     * sort last.
     */
    private static int potRank(String name) {
        for (int i = 0; i < POT_ORDER.length; i++) if (POT_ORDER[i].equals(name)) return i;
        return POT_ORDER.length;
    }
}
