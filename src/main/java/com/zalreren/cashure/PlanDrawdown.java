package com.zalreren.cashure;

import java.util.List;

/**
 * The drawdown policy of a projected plan, for the what-if insights: the plan's portfolio, in
 * today's money, earning the real returns the projection gave it year by year and paying what the
 * target income needs beyond the plan's other income once the salary stops.
 *
 * <p>{@link #simulate} reads the assumptions as {@link SustainableRateSolver} sets them: the
 * return rate scales the target income, the inflation rate scales the starting portfolio and the
 * years shift retirement by that many months (negative is earlier).
 */
public final class PlanDrawdown implements DrawdownPolicy {

    private final double portfolio;
    private final double[] returns;
    private final double[] target;
    private final double[] otherIncome;
    private final int monthsToRetirement;
    private final double flexible;
    private final boolean trims;

    private PlanDrawdown(double portfolio, double[] returns, double[] target, double[] otherIncome,
                         int monthsToRetirement, double flexible, boolean trims) {
        this.portfolio = portfolio;
        this.returns = returns;
        this.target = target;
        this.otherIncome = otherIncome;
        this.monthsToRetirement = monthsToRetirement;
        this.flexible = flexible;
        this.trims = trims;
    }

    /** The policy of {@code rows} up to the plan-end row before {@code cutoffYear}; null for no rows. */
    public static PlanDrawdown of(List<YearProjection> rows, int cutoffYear) {
        int end = Inheritance.planEndRow(rows, cutoffYear);
        if (end < 0) return null;
        double[] returns = new double[end + 1], target = new double[end + 1], other = new double[end + 1];
        int retire = end + 1;
        double flexible = 0;
        boolean trims = false;
        for (int i = 0; i <= end; i++) {
            YearProjection y = rows.get(i);
            double k = toToday(y);
            target[i] = y.getCurrentTargetIncome() / k;
            other[i] = (y.statePensionIncome + y.dbPensionIncome + y.rentalIncome) / k;
            if (retire > end && y.salaryIncome < 0.5) {
                retire = i;
                flexible = y.flexibleIncomeAmountThisYear / k;
            }
            trims |= y.flexibleSpending;
            if (i > 0) {
                YearProjection prev = nominal(rows.get(i - 1)), cur = nominal(y);
                double start = Inheritance.portfolio(prev);
                double nominalReturn = start < 1 ? 0 : (Inheritance.growth(cur) - cur.pensionCharges - cur.isaCharges
                        - cur.giaCharges) / start;
                returns[i] = (1 + nominalReturn) / (factor(cur) / factor(prev)) - 1;
            }
        }
        YearProjection first = rows.get(0);
        return new PlanDrawdown(Inheritance.portfolio(first) / toToday(first), returns, target, other,
                Math.min(retire, end + 1) * 12, flexible, trims);
    }

    @Override
    public DrawdownResult simulate(Assumptions assumptions) {
        double balance = portfolio * assumptions.inflationRate();
        int working = monthsToRetirement + assumptions.years();
        for (int i = 1; i < returns.length; i++) {
            balance *= 1 + returns[i];
            double retiredShare = 1 - Math.max(0, Math.min(12, working - 12 * i)) / 12.0;
            balance -= retiredShare * Math.max(0, target[i] * assumptions.returnRate() - otherIncome[i]);
            if (balance < 0) return new DrawdownResult(false, true, balance);
        }
        return new DrawdownResult(true, false, balance);
    }

    /** The target income in the first year of retirement, in today's money. */
    @Override
    public double startRate() {
        int first = Math.min(monthsToRetirement / 12, target.length - 1);
        return target[first];
    }

    /** The flexible part of the spending in the first year of retirement. */
    @Override
    public double endRate() {
        return flexible;
    }

    /** The portfolio at the start: pensions, savings, ISAs, GIAs, gilts and bonds. */
    @Override
    public double floor() {
        return portfolio;
    }

    /** Whether the plan's withdrawal strategy already trims discretionary spending. */
    @Override
    public boolean isExhausted() {
        return trims;
    }

    /** Months until retirement. */
    @Override
    public int horizonYears() {
        return monthsToRetirement;
    }

    private static YearProjection nominal(YearProjection y) {
        return y.nominalRow != null ? y.nominalRow : y;
    }

    /** What divides the row's money into today's money: 1 for a real-terms row. */
    private static double toToday(YearProjection y) {
        return y.nominalRow != null ? 1 : factor(y);
    }

    private static double factor(YearProjection y) {
        return y.cumulativeInflationFactor > 0 ? y.cumulativeInflationFactor : 1;
    }
}
