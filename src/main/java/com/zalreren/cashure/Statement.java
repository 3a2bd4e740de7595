/*
 * Builds a one-year statement that walks net worth from an opening figure, through named sections,
 * to the closing figure. build resolves the current and next plan rows to their nominal versions
 * and, when asked, converts the current one to real terms. It then gathers the year's flows from
 * PlanCashflows categories into a Components snapshot and emits sections in a fixed order. The
 * Other section takes the difference between the row's net worth and the opening plus what the
 * named lines explain. residualOf, inflationGain and inflationLossOf reuse the same Components
 * arithmetic outside build.
 */
package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A reconciling statement for one year: an ordered list of sections
 * (Income received, Tax, Spending, Value changes, …) between opening and
 * closing net-worth lines. Whatever the named lines leave unexplained is
 * carried by the Other section, so opening + sections = closing.
 */
public final class Statement {

    /**
     * Opening and Closing use TOTAL; addSection picks CREDIT or DEBIT from the sign of a section's
     * amount.
     */
    public enum RowKind {
        TOTAL, CREDIT, DEBIT
    }

    /**
     * When a line happens relative to the year.
     */
    public enum Timing {
        /**
         * The label text goes with each line's timing; NONE has an empty label and is used for
         * balance breakdown lines and the inflation line.
         */
        START("start of year"),
        END("end of year"),
        NONE("");

        public final String label;

        Timing(String label) {
            this.label = label;
        }
    }

    /**
     * Holds a section's lines and its unsigned total; the sign lives in kind, so a debit of 120 is
     * stored as DEBIT with total 120.
     */
    public static final class Section {
        public final String title;
        public final RowKind kind;
        /**
         * Absolute section total.
         */
        public final double total;
        /**
         * Line amounts here keep their own signs, with debits negative, unlike total.
         */
        public final List<LineItem> items;

        Section(String title, RowKind kind, double total, List<LineItem> items) {
            this.title = title;
            this.kind = kind;
            this.total = total;
            this.items = items;
        }

        /**
         * Signed contribution to net worth (credits +, debits −).
         */
        public double signedAmount() {
            // Restores the sign that addSection stripped: DEBIT with total 120 gives -120, and
            // CREDIT or TOTAL returns total as is.
            return kind == RowKind.DEBIT ? -total : total;
        }
    }

    /**
     * category is null for the unattributed "Other" balance line; balance
     * is NaN when no balance is attached to the line.
     */
    public static final class LineItem {
        public final String title;
        public final String category;
        public final double amount;
        public final Timing timing;
        public final double balance;

        /**
         * Lines made here carry no balance, so balance is NaN.
         */
        LineItem(String title, String category, double amount, Timing timing) {
            this(title, category, amount, timing, Double.NaN);
        }

        LineItem(String title, String category, double amount,
                 Timing timing, double balance) {
            this.title = title;
            this.category = category;
            this.amount = amount;
            this.timing = timing;
            this.balance = balance;
        }
    }

    /**
     * year and age always come from the row passed to build, even when the figures come from its
     * nominal or real version.
     */
    public final int year;
    public final int age;
    public final List<Section> rows;
    /**
     * True when the statement is built from the real-terms (inflation
     * adjusted) row.
     */
    public final boolean inflationAdjusted;

    private Statement(int year, int age, List<Section> rows, boolean inflationAdjusted) {
        this.year = year;
        this.age = age;
        this.rows = rows;
        this.inflationAdjusted = inflationAdjusted;
    }

    /**
     * Builds the statement from the nominal plan rows, converted to real
     * terms first when inflationAdjusted is set.
     */
    public static Statement build(YearProjection current, YearProjection next,
                                  double inflationFactor, boolean inflationAdjusted) {
        // A row that carries a nominalRow is replaced by it, so both the real-terms conversion and
        // the opening balance start from nominal figures.
        YearProjection nominalCurrent = current.nominalRow != null ? current.nominalRow : current;
        YearProjection nominalNext = next == null ? null
                : (next.nominalRow != null ? next.nominalRow : next);

        YearProjection statementCurrent = inflationAdjusted
                ? RowInflationAdjuster.toRealRow(nominalCurrent, nominalNext)
                : nominalCurrent;

        // Every statement amount is multiplied by scale; at 1 the figures pass through unchanged.
        final double scale = 1;

        PlanCashflows.Category[] cats = PlanCashflows.buildCategories(statementCurrent);
        List<Section> rows = new ArrayList<>();
        // Returns a statement with no sections before Components runs, because Components reads
        // fixed category indices up to 11. Any non-empty category array therefore needs at least
        // twelve entries.
        if (cats.length == 0) {
            return new Statement(current.year, current.age, rows, inflationAdjusted);
        }
        Components k = new Components(statementCurrent, cats);

        double statePension = k.statePension;
        double salary = k.salary;
        double rental = k.rental;
        double dbAnnuity = k.dbAnnuity;
        double couponsTotal = k.couponsTotal;

        List<LineItem> couponLines = new ArrayList<>();
        List<LineItem> valueItems = new ArrayList<>();
        // Walks the interest/coupon categories. Each one yields an optional coupon income line and
        // an optional growth line for Value changes.
        for (int index : incomeIndices) {
            String name = cats[index].name;
            // Index 2 is the gilts category in incomeIndices. For gilts the whole coupon goes to
            // income and the rest of the balance change goes to value changes. Example: balance
            // 1,000, couponSurplus 200, couponsTotal 50 gives coupons 250 and growth 800. Together
            // they are 1,050, which is the gilts share that residualNetWorth counts.
            boolean gilts = index == 2;
            double coupons = gilts ? cats[index].couponSurplus + couponsTotal : 0.0;
            double growth = cats[index].balance + (gilts ? couponsTotal : 0.0) - coupons;
            if (Math.abs(coupons) >= 0.5) {
                couponLines.add(new LineItem("Gilt coupons", name, coupons * scale, Timing.START));
            }
            // A balance is attached only when no coupon line was split off for this category;
            // otherwise it stays NaN.
            double balance = Math.abs(coupons) >= 0.5 ? Double.NaN
                    : PlanCashflows.categoryBalance(statementCurrent, cats[index]);
            Timing timing = name.equals("Savings") ? Timing.END : Timing.START;
            if (Math.abs(growth) >= 0.5) {
                // Savings and Bonds growth is relabelled as interest, Savings is timed at year
                // end, and the others at year start.
                valueItems.add(new LineItem(name.equals("Savings") ? "Savings interest"
                        : name.equals("Bonds") ? "Bond interest" : name,
                        name, growth * scale, timing, balance));
            }
        }
        // The capital categories put their whole balance change into Value changes, timed at year
        // end, with the current balance attached.
        for (int index : capitalIndices) {
            PlanCashflows.Category category = cats[index];
            if (Math.abs(category.balance) >= 0.5) {
                valueItems.add(new LineItem(PlanCashflows.withChargeNote(category.name, category),
                        category.name, category.balance * scale, Timing.END,
                        PlanCashflows.categoryBalance(statementCurrent, category)));
            }
        }

        double spending = k.spendingTotal;
        double tax = k.taxTotal;

        List<LineItem> taxItems = new ArrayList<>();
        // Savings/bond tax is split between the interest share (end of year)
        // and the rest (start of year).
        for (PlanCashflows.Category category : cats) {
            // Only a positive netChange makes tax lines; a category whose netChange is zero,
            // negative, or under 0.5 is skipped.
            double taxable = Math.max(0.0, category.netChange);
            if (taxable < 0.5) continue;
            String name = category.name;
            // Splits Savings and Bonds tax by their swept amounts. For example, Savings with
            // taxable 300 and savingsBuffer 100 gives saving 100 and exempt 200. That produces
            // "Tax on Savings withdrawals" −200 at start and "Tax on Savings interest" −100 at
            // end. Other categories put everything in exempt.
            double saving = name.equals("Savings")
                    ? Math.min(taxable, Math.max(0.0, k.savingsBuffer))
                    : (name.equals("Bonds") ? Math.min(taxable, Math.max(0.0, k.bondsTopUp)) : 0.0);
            double exempt = taxable - saving;
            if (exempt >= 0.5) {
                taxItems.add(new LineItem(taxLabel(name, false),
                        name, -exempt * scale, Timing.START));
            }
            if (saving >= 0.5) {
                taxItems.add(new LineItem(taxLabel(name, true),
                        name, -saving * scale, Timing.END));
            }
        }
        // Stamp duty that Components moved out of spending appears here as its own Property line.
        if (k.stampDuty >= 0.5) {
            taxItems.add(new LineItem("Stamp duty", "Property", -k.stampDuty * scale, Timing.START));
        }

        double taxRelief = k.pensionTaxRelief;
        double employer = k.employerContributions;
        double annuity = k.annuityPurchases;
        double netWorth = statementCurrent.netWorth;
        // explained equals the sum of the Income, Tax, Spending and Value changes section amounts,
        // before sections under 0.5 are dropped.
        double explained = residualNetWorth(cats, k);

        // Rolls the next row's nominal net worth onto this row's basis.
        double deflator = inflationAdjusted && nominalNext != null && nominalNext.cumulativeInflationFactor > 0.0 ? 1.0 / nominalNext.cumulativeInflationFactor : 1.0;
        // With a next row, the opening comes from that row's net worth; in real terms it is
        // divided by its cumulative factor, so 105,000 at factor 1.05 gives 100,000. Without a
        // next row, residualOf makes the opening whatever reconciles the current row.
        double opening = nominalNext != null ? nominalNext.netWorth * deflator : residualOf(nominalCurrent);
        double loss = inflationAdjusted ? statementCurrent.inflationLoss : 0.0;
        // Other is the unexplained remainder. For example, net worth 10,000, opening 9,000, loss
        // 200 and explained 1,150 give diff 50. Then 9,000 + 1,150 + 50 − 200 = 10,000.
        double diff = netWorth - opening + loss - explained;
        // When diff is under 1 in real terms, it is folded into the inflation line. diff 0.4 with
        // loss 200 becomes loss 199.6 and diff 0, which still reconciles.
        if (inflationAdjusted && Math.abs(diff) < 1.0) {
            loss -= diff; // sub-£1 slack goes to the inflation line
            diff = 0.0;
        }
        // The next row's balances are rebased with the same deflator as the opening total. Without
        // a next row, the categories are rebuilt only when the statement row differs from the
        // nominal one.
        List<LineItem> openingItems = nominalNext != null
                ? balanceRows(nominalNext, nominalNext.netWorth, deflator)
                : holdingRows(nominalCurrent,
                nominalCurrent == statementCurrent ? cats
                        : PlanCashflows.buildCategories(nominalCurrent), opening, 1.0);
        rows.add(new Section("Opening", RowKind.TOTAL, opening, openingItems));

        List<LineItem> income = new ArrayList<>();
        income.add(new LineItem("State Pension", "State Pension", statePension * scale, Timing.START));
        income.add(new LineItem("Salary", "Salary", salary * scale, Timing.START));
        income.add(new LineItem("Rental", "Rental", rental * scale, Timing.START));
        income.add(new LineItem("DB/Annuity", "DB/Annuity", dbAnnuity * scale, Timing.START));
        income.add(new LineItem("HMRC pension tax relief", "DC pension", taxRelief * scale, Timing.START));
        income.add(new LineItem("Employer contributions", "DC pension", employer * scale, Timing.START));
        income.add(new LineItem("Gift or inheritance received", "Savings", k.giftsReceived * scale, Timing.START));
        income.addAll(couponLines);
        // The section total sums every income line, but only lines of at least 0.5 are listed.
        addSection(rows, "Income received", sumAmounts(income), nonZeroItems(income));

        addSection(rows, "Tax", -tax * scale, taxItems);

        List<LineItem> spendingItems = new ArrayList<>();
        // Spending lines follow the LinkedHashMap's insertion order. Each line's category is the
        // first category name seen for that label.
        for (Map.Entry<String, double[]> entry : k.spendingByCategory.entrySet()) {
            spendingItems.add(new LineItem(entry.getKey(),
                    k.spendingLabels.get(entry.getKey()),
                    -entry.getValue()[0] * scale, Timing.START));
        }
        addSection(rows, "Spending", -spending * scale, spendingItems);

        valueItems.add(new LineItem("Loan interest", "Loans", k.loanInterestReceived * scale, Timing.END));
        valueItems.add(new LineItem("Debt interest", "Debts", -k.debtInterestPaid * scale, Timing.END));
        valueItems.add(new LineItem("Borrowed (not as cash)", "Debts", -k.borrowedNotCash * scale, Timing.START));
        valueItems.add(new LineItem("Annuity bought", "DC pension", -annuity * scale, Timing.START));
        addSection(rows, "Value changes", sumAmounts(valueItems),
                nonZeroItems(valueItems));

        // Other has no lines and is dropped by addSection when diff is under 0.5 either way.
        addSection(rows, "Other", diff * scale, new ArrayList<>());

        List<LineItem> inflationItems = new ArrayList<>();
        // A positive loss reads as purchasing power lost and a negative one as gained; either way
        // the line amount is -loss.
        if (Math.abs(loss) >= 0.5) {
            inflationItems.add(new LineItem(
                    loss > 0.0 ? "Purchasing power lost to inflation in "
                            + current.year
                            : "Purchasing power gained as prices fell in "
                            + current.year,
                    "Inflation", -loss, Timing.NONE));
        }
        addSection(rows, "Inflation", -loss, inflationItems);

        // Closing breaks the statement row's own balances down against its net worth, with any
        // uncovered part shown as Other.
        rows.add(new Section("Closing", RowKind.TOTAL, netWorth * scale,
                balanceRows(statementCurrent, netWorth, scale)));

        return new Statement(current.year, current.age, rows, inflationAdjusted);
    }

    /**
     * Per-category flow/balance facts shared by the section builders.
     */
    private static final class Components {
        /**
         * Every amount here is built once per row by the constructor and read by build,
         * inflationGain and residualNetWorth.
         */
        final double statePension, salary, rental, dbAnnuity;
        final double pensionTaxRelief, employerContributions;
        final double taxTotal, spendingTotal;
        final double giftsReceived, annuityPurchases, purchasesTotal, stampDuty;
        final double couponsTotal;
        final double savingsBuffer;
        final double bondsTopUp;
        final double debtInterestPaid;
        final double borrowedNotCash;
        final double loanInterestReceived;
        /**
         * Spending detail in cashflow order, one key per withdrawal label.
         */
        final Map<String, double[]> spendingByCategory = new LinkedHashMap<>();
        final Map<String, String> spendingLabels = new LinkedHashMap<>();

        /**
         * Reads categories by fixed position: 6 for the state pension balance, 9 to 11 for gross
         * incomes, 2 for gilt coupons, 7 for purchases, 0 for contributions and annuities, and 1
         * for gifts.
         */
        Components(YearProjection row, PlanCashflows.Category[] cats) {
            statePension = cats[6].balance;
            salary = cats[9].grossIncome;
            rental = cats[10].grossIncome;
            dbAnnuity = cats[11].grossIncome;
            // Gilt coupons other than the surplus ones.
            double coupons = 0.0;
            // couponsTotal adds max(0, gross − net) for each gilt coupon flow that PlanCashflows
            // does not mark as surplus.
            for (Cashflow flow : cats[2].transactions) {
                if (flow.kind == Cashflow.FlowType.GILTS_COUPON && !PlanCashflows.isGiltCouponSurplus(flow)) {
                    coupons += Math.max(0.0, flow.gross - flow.net);
                }
            }
            couponsTotal = coupons;
            double spending = 0;
            for (PlanCashflows.Category category : cats) {
                // Spending is any INCOME flow with a negative amount, taken as a positive payment
                // and grouped under its withdrawal label.
                for (PlanCashflows.Flow flow : PlanCashflows.flowsOf(category, row, false)) {
                    if (flow.kind != PlanCashflows.Flow.Kind.INCOME) continue;
                    double paid = -flow.amount;
                    if (paid <= 0.0) continue;
                    spending += paid;
                    String label = withdrawalLabel(category.name, flow.note);
                    spendingByCategory.computeIfAbsent(label, key -> new double[1])[0] += paid;
                    spendingLabels.putIfAbsent(label, category.name);
                }
            }
            double purchases = 0.0;
            for (Cashflow flow : cats[7].contributions) {
                if (flow.kind == Cashflow.FlowType.PURCHASE) purchases += flow.net;
            }
            // Debt payments, loans lent and cash-funded purchases are taken
            // out of spending, scaling every spending line proportionally.
            double purchaseCash = Math.max(0.0, purchases - Math.max(0.0, row.debtToPurchase));
            double debtComponent = Math.min(Math.max(0.0, row.debtPayments) + Math.max(0.0, row.loanLent)
                    + purchaseCash, spending);
            // The debt, lending and purchase share is capped at spending, so keep stays between 0
            // and 1. For example, spending 1,000 and debtComponent 200 give keep 0.8, every line
            // is multiplied by 0.8, and spending drops to 800.
            if (debtComponent > 0.005 && spending > 0.005) {
                double keep = (spending - debtComponent) / spending;
                for (double[] total : spendingByCategory.values()) total[0] *= keep;
                spending -= debtComponent;
            }
            purchasesTotal = Math.max(0.0, purchases);
            // Stamp duty moves from spending to the tax section.
            double stamp = Math.min(Math.max(0.0, row.stampDutyPaid), spending);
            // Stamp duty is removed the same way after the first cut. Stamp 50 from spending 800
            // gives keep 0.9375 and spending 750.
            if (stamp > 0.005 && spending > 0.005) {
                double keep = (spending - stamp) / spending;
                for (double[] total : spendingByCategory.values()) total[0] *= keep;
                spending -= stamp;
            }
            stampDuty = Math.max(0.0, stamp);
            debtInterestPaid = Math.max(0.0, row.debtInterest);
            loanInterestReceived = Math.max(0.0, row.loanInterest);
            // Unlike the interest fields, borrowedNotCash is not clamped at zero.
            borrowedNotCash = row.getNetDebtBorrowed();
            spendingTotal = spending;

            double taxed = 0;
            // taxTotal sums each category's signed netChange plus stamp duty, so it matches the
            // Tax section total that build shows.
            for (PlanCashflows.Category category : cats) taxed += category.netChange;
            taxTotal = taxed + stampDuty;

            double savingsSwept = 0, bondsSwept = 0;
            // Collects gross − net of savings-buffer and bonds-top-up flows; build uses these to
            // split Savings and Bonds tax into interest and non-interest lines.
            for (Cashflow flow : row.plan.getEntries()) {
                if (flow.kind == Cashflow.FlowType.SAVINGS
                        && flow.source == Cashflow.FlowSource.SAVINGS_BUFFER) {
                    savingsSwept += flow.gross - flow.net;
                } else if (flow.kind == Cashflow.FlowType.BONDS_COUPON
                        && flow.source == Cashflow.FlowSource.BONDS_TOP_UP) {
                    bondsSwept += flow.gross - flow.net;
                }
            }
            savingsBuffer = savingsSwept;
            bondsTopUp = bondsSwept;
            double taxRelief = 0, employer = 0;
            // Only pension top-up contributions count. Employer ones go to employerContributions,
            // the two excluded adjustment kinds are skipped, and the rest give relief of net ×
            // 0.25, so 800 gives 200.
            for (Cashflow flow : cats[0].contributions) {
                if (flow.source != Cashflow.FlowSource.PENSION_TOP_UP) continue;
                if (flow.kind == Cashflow.FlowType.EMPLOYER) {
                    employer += flow.net;
                    continue;
                }
                if (flow.adjustment == Cashflow.Adjustment.DIRECT_INHERITANCE_TRANSFER
                        || flow.adjustment == Cashflow.Adjustment.NO_RELIEF_CONTRIBUTION)
                    continue;
                taxRelief += flow.net * 0.25;
            }
            pensionTaxRelief = taxRelief;
            employerContributions = employer;
            giftsReceived = Math.max(0.0, cats[1].reliefAmount);
            double annuityBought = 0;
            for (Cashflow flow : cats[0].transactions) {
                if (flow.source == Cashflow.FlowSource.ANNUITY_PURCHASE) annuityBought += flow.net;
            }
            annuityPurchases = annuityBought;
        }
    }

    /**
     * Change in this year's named flows and gilt/bond growth when re-based
     * from the next row's cumulative inflation factor to inflationFactor;
     * 0 when a row or the plan is missing or a factor is not positive.
     */
    public static double inflationGain(YearProjection current,
                                       YearProjection next, double inflationFactor) {
        // Returns 0 when either row, the plan or either factor is unusable; Components needs a
        // plan, and the shift divides by the next row's factor.
        if (current == null || next == null || current.plan == null
                || inflationFactor <= 0.0 || next.cumulativeInflationFactor <= 0.0) {
            return 0.0;
        }
        PlanCashflows.Category[] cats = PlanCashflows.buildCategories(current);
        if (cats.length == 0) {
            return 0.0;
        }
        Components k = new Components(current, cats);
        double marked = k.statePension + k.salary + k.rental + k.dbAnnuity
                + k.pensionTaxRelief + k.employerContributions + k.giftsReceived
                - k.taxTotal - k.spendingTotal - k.annuityPurchases - k.purchasesTotal
                + cats[2].balance + k.couponsTotal + k.bondsTopUp + propertyValue(cats)
                - k.borrowedNotCash;
        // inflationFactor 1.05 over a next factor of 1.0 gives shift 0.05, so marked 2,000
        // contributes 100 before excessShift is added.
        double shift = inflationFactor / next.cumulativeInflationFactor - 1.0;
        double excessShift = (next.giltsGrowth + next.bondsGrowth)
                / next.cumulativeInflationFactor
                - (current.giltsGrowth + current.bondsGrowth);
        return marked * shift + excessShift;
    }

    /**
     * Categories whose balance change is interest or coupons: gilts, bonds,
     * savings.
     */
    private static final int[] incomeIndices = {2, 3, 1};
    /**
     * Categories whose balance change is shown as a value change: DC
     * pension, ISA, GIA, property.
     */
    private static final int[] capitalIndices = {0, 4, 5, 7};

    /**
     * Net-worth change explained by the statement's named lines; build puts
     * the rest in Other and residualOf subtracts it from net worth.
     */
    private static double residualNetWorth(PlanCashflows.Category[] cats, Components k) {
        // Gilts coupons plus the interest categories' balance changes form the taxable part, and
        // the capital categories' balance changes form the capital part.
        double taxable = k.couponsTotal;
        double capital = 0.0;
        for (int index : incomeIndices) {
            taxable += cats[index].balance;
        }
        for (int index : capitalIndices) {
            capital += cats[index].balance;
        }
        return k.statePension + k.salary + k.rental + k.dbAnnuity
                + k.pensionTaxRelief + k.employerContributions + k.giftsReceived
                + taxable + capital
                - k.taxTotal - k.spendingTotal - k.annuityPurchases
                - k.debtInterestPaid
                - k.borrowedNotCash
                + k.loanInterestReceived;
    }

    /**
     * Net worth minus what the statement's named lines explain, i.e. the
     * opening balance that makes the statement reconcile with the row.
     */
    public static double residualOf(YearProjection current) {
        PlanCashflows.Category[] cats = PlanCashflows.buildCategories(current);
        // Components reads the plan's entries, so without a plan, or with no categories, net worth
        // itself is the residual.
        if (cats.length == 0 || current.plan == null) {
            return current.netWorth;
        }
        return current.netWorth - residualNetWorth(cats, new Components(current, cats));
    }

    /**
     * Property flows other than the property top-up, counted only when the
     * property category has no owner row.
     */
    private static double propertyValue(PlanCashflows.Category[] cats) {
        // Returns 0 when the category at index 8 has an owner; otherwise it sums the net of every
        // transaction except the property top-up ones.
        PlanCashflows.Category property = cats[8];
        if (property.hasOwner) {
            return 0.0;
        }
        double value = 0.0;
        for (Cashflow flow : property.transactions) {
            if (flow.source != Cashflow.FlowSource.PROPERTY_TOP_UP) value += flow.net;
        }
        return value;
    }

    /**
     * The values follow the same order as the names array in breakdownItems, so each balance gets
     * the matching label.
     */
    private static List<LineItem> balanceRows(YearProjection row, double total, double scale) {
        return breakdownItems(new double[]{row.privatePensionBalance, row.savingsBalance, row.giltsBalance,
                row.bondsBalance, row.isaBalance, row.giaBalance, row.propertyBalance}, total, scale);
    }

    private static List<LineItem> holdingRows(YearProjection row, PlanCashflows.Category[] cats,
                                              double total, double scale) {
        // Index 6 is skipped so the seven values line up with breakdownItems' seven names.
        int[] indices = {0, 1, 2, 3, 4, 5, 7};
        double[] values = new double[indices.length];
        for (int i = 0; i < indices.length; i++) {
            PlanCashflows.Category category = cats[indices[i]];
            // Each holding is its category balance minus valueFor(true, true, true, true), floored
            // at zero.
            values[i] = Math.max(0.0, PlanCashflows.categoryBalance(row, category)
                    - category.valueFor(true, true, true, true));
        }
        return breakdownItems(values, total, scale);
    }

    /**
     * One line per asset class, plus an "Other" line for any part of total
     * the classes do not cover, sorted by amount.
     */
    private static List<LineItem> breakdownItems(double[] values, double total, double scale) {
        List<LineItem> list = new ArrayList<>();
        // Values are matched to names by position, so values must have at most seven entries.
        String[] names = {"DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "Property"};
        double sum = 0.0;
        for (int i = 0; i < values.length; i++) {
            // sum includes values under 0.5 even though they get no line, so they do not reappear
            // inside Other.
            sum += values[i];
            if (values[i] >= 0.5) {
                list.add(new LineItem(names[i], names[i], values[i] * scale, Timing.NONE));
            }
        }
        // For example, values 500 and 0.3 against total 600 give a DC pension line of 500 and an
        // Other line of 99.7. Other is added only when the gap is at least 0.5, and a negative gap
        // adds nothing.
        if (total - sum >= 0.5) {
            list.add(new LineItem("Other", null, (total - sum) * scale, Timing.NONE));
        }
        // Lines are sorted by amount in ascending order, so in that example Other comes before DC
        // pension.
        list.sort(Comparator.comparingDouble(item -> item.amount));
        return list;
    }

    private static double sumAmounts(List<LineItem> items) {
        double sum = 0.0;
        for (LineItem item : items) sum += item.amount;
        return sum;
    }

    private static List<LineItem> nonZeroItems(List<LineItem> items) {
        List<LineItem> out = new ArrayList<>();
        for (LineItem item : items) {
            // Lines whose size is under 0.5 are dropped either way; the section totals still
            // include them.
            if (Math.abs(item.amount) >= 0.5) out.add(item);
        }
        return out;
    }

    /**
     * Sections under 0.5 in size are left out entirely; otherwise the sign picks CREDIT or DEBIT,
     * with zero treated as CREDIT, and the stored total is unsigned.
     */
    private static void addSection(List<Section> rows, String title, double amount, List<LineItem> items) {
        if (Math.abs(amount) < 0.5) {
            return;
        }
        rows.add(new Section(title, amount >= 0.0 ? RowKind.CREDIT : RowKind.DEBIT, Math.abs(amount), items));
    }

    /**
     * isInterest changes the label only for Savings and Bonds; any unlisted category gets "Tax on"
     * plus its name.
     */
    private static String taxLabel(String category, boolean isInterest) {
        switch (category) {
            case "DC pension": return "Income tax on pension";
            case "State Pension": return "Income tax on State Pension";
            case "Salary": return "Income tax on salary";
            case "Rental": return "Income tax on rental";
            case "DB/Annuity": return "Income tax on DB pension / annuity";
            case "GIA": return "Capital gains tax (GIA)";
            case "Savings": return isInterest
                    ? "Tax on Savings interest" : "Tax on Savings withdrawals";
            case "Bonds": return isInterest
                    ? "Tax on Bond interest" : "Tax on Bond maturities/sales";
            case "Gilts": return "Tax on Gilt coupons";
            case "ISA": return "Tax on ISA";
            default: return "Tax on " + category;
        }
    }

    /**
     * Purchasing-power loss for a nominal plan row, scaled by its cumulative
     * inflation factor; 0 for rows that are already real or have no plan.
     */
    public static double inflationLossOf(YearProjection current,
                                         YearProjection next) {
        // Rows that already carry a nominalRow, or have no plan, give 0. Otherwise the real-terms
        // loss is scaled back to nominal, so a loss of 100 at factor 1.1 gives 110.
        if (current == null || current.nominalRow != null
                || current.plan == null) {
            return 0.0;
        }
        YearProjection realCurrent = RowInflationAdjuster.toRealRow(
                current, next == null ? null
                        : (next.nominalRow != null ? next.nominalRow : next));
        return realCurrent == null ? 0.0
                : realCurrent.inflationLoss * current.cumulativeInflationFactor;
    }

    /**
     * A statement with no sections.
     */
    public static Statement empty(int year, boolean inflationAdjusted) {
        // Age is 0 here because there is no row to take it from.
        return new Statement(year, 0, new ArrayList<>(), inflationAdjusted);
    }

    private static String withdrawalLabel(String category, String note) {
        // A null note is treated as empty, so Gilts and Bonds fall back to their maturities/sales
        // labels; the case-insensitive match uses the UK locale.
        String day = note == null ? "" : note.toLowerCase(Locale.UK);
        switch (category) {
            case "Gilts": return day.contains("coupon") ? "Gilt coupons" : "Gilt maturities/sales";
            case "Bonds": return !day.contains("coupon") && !day.contains("interest")
                    ? "Bond maturities/sales" : "Bond interest";
            case "ISA": return "ISA withdrawals";
            case "GIA": return "GIA withdrawals";
            case "DC pension": return "Pension withdrawals";
            case "Savings": return "Savings";
            default: return category;
        }
    }
}
