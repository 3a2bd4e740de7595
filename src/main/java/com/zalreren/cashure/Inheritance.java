package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The plan statistics of the stats tiles: what a run left behind in tax, charges and inflation,
 * how its portfolio grew, and how much of the spending target it met.
 *
 * <p>Rows are read in nominal terms, up to the plan-end row ({@link #planEndRow}) or the year the
 * money ran out; money figures are given in today's money.
 */
public final class Inheritance {

    /** One run's statistics; a rate with nothing to measure it on is NaN. */
    public record InheritanceStats(double taxPaid, double taxRate, double chargesPaid, double chargesRate,
                                   double inflationLost, double inflationRate, double balanceShare,
                                   double nominalGrowth, double inflationGrowth,
                                   double nominalAverage, double inflationAverage,
                                   double simpleNominal, double simpleReal,
                                   double returnOrderEffect, double inflationOrderEffect,
                                   double requiredGrowth, double volatility, double nominalVolatility,
                                   double yearCount, double downYearCount, double gainsTotal, double lossesTotal,
                                   double depletionYear, double planYears,
                                   double averageIncome, double incomeTargetShare) {

        InheritanceStats withRequiredGrowth(double rate) {
            return new InheritanceStats(taxPaid, taxRate, chargesPaid, chargesRate, inflationLost, inflationRate,
                    balanceShare, nominalGrowth, inflationGrowth, nominalAverage, inflationAverage, simpleNominal,
                    simpleReal, returnOrderEffect, inflationOrderEffect, rate, volatility, nominalVolatility,
                    yearCount, downYearCount, gainsTotal, lossesTotal, depletionYear, planYears,
                    averageIncome, incomeTargetShare);
        }
    }

    /** The statistics of every run of a distribution, indexed by the run's original index. */
    public record InheritanceRule(InheritanceStats[] results) {
    }

    private Inheritance() {
    }

    /**
     * Index of the row at which the plan ends: the last row before {@code cutoffYear} (the first
     * year past the plan's horizon), never before the first row; -1 for no rows.
     */
    public static int planEndRow(List<YearProjection> rows, int cutoffYear) {
        if (rows == null || rows.isEmpty()) return -1;
        int end = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).year < cutoffYear) end = i;
        }
        return end;
    }

    /** The statistics of every run of {@code plan}, or null once {@code cancelled} says so. */
    public static InheritanceRule compute(ScenarioRanking plan, int cutoffYear, BooleanSupplier cancelled) {
        InheritanceStats[] results = new InheritanceStats[plan.size()];
        for (RankedOutcome o : plan.byRankList()) {
            if (cancelled.getAsBoolean()) return null;
            List<YearProjection> rows = new ArrayList<>();
            for (YearProjection y : o.years()) rows.add(y.nominalRow != null ? y.nominalRow : y);
            if (rows.isEmpty() || o.index() < 0 || o.index() >= results.length) continue;
            results[o.index()] = compute(rows, cutoffYear, true, statsFor(rows, cutoffYear));
        }
        return new InheritanceRule(results);
    }

    /**
     * Completes {@code stats} of {@code rows}: with {@code solveNeed}, the real growth the plan
     * needs to last to its end is worked out too.
     */
    public static InheritanceStats compute(List<YearProjection> rows, int cutoffYear, boolean solveNeed,
                                           InheritanceStats stats) {
        if (!solveNeed || stats == null) return stats;
        return stats.withRequiredGrowth(requiredGrowth(rows, measuredEnd(rows, cutoffYear)));
    }

    /** The statistics of one run of nominal rows, without the growth the plan needs. */
    public static InheritanceStats statsFor(List<YearProjection> rows, int cutoffYear) {
        int end = measuredEnd(rows, cutoffYear);
        int planEnd = planEndRow(rows, cutoffYear);
        double taxPaid = 0, netIncome = 0, charges = 0, balances = 0, lost = 0;
        double grown = 0, inflated = 0, started = 0, orderReturn = 0, orderInflation = 0;
        double income = 0, target = 0, met = 0;
        List<double[]> years = new ArrayList<>();
        int incomeYears = 0;
        for (int i = 0; i <= end; i++) {
            YearProjection y = rows.get(i);
            if (y.deceased) continue;
            double today = factor(y);
            for (Cashflow c : y.plan != null ? y.plan.getEntries() : List.<Cashflow>of()) {
                if (!c.taxFree && c.gross - c.net > 0) taxPaid += (c.gross - c.net) / today;
                // The salary counts at its gross: its net pay here and its tax in taxPaid.
                if (c.kind == Cashflow.FlowType.SALARY && c.source == Cashflow.FlowSource.INCOME) {
                    netIncome += c.net / today;
                }
            }
            netIncome += y.income / today;
            income += (y.income + y.salaryIncome) / today;
            incomeYears++;
            double goal = y.getCurrentTargetIncome();
            if (goal > 0.5) {
                target += goal / today;
                met += Math.min(y.income, goal) / today;
            }
            double charge = y.pensionCharges + y.isaCharges + y.giaCharges;
            charges += charge / today;
            if (i == 0) continue;
            YearProjection prev = rows.get(i - 1);
            double start = portfolio(prev);
            if (start < 1) continue;
            double inflation = factor(y) / factor(prev) - 1;
            double nominal = (growth(y) - charge) / start;
            balances += start / today;
            lost += start * inflation / today;
            started += start;
            grown += start * nominal;
            inflated += start * inflation;
            years.add(new double[] {nominal, inflation, start / today});
        }
        int n = years.size();
        double nominalAverage = Double.NaN, inflationAverage = Double.NaN, simpleReal = Double.NaN;
        double volatility = Double.NaN, nominalVolatility = Double.NaN;
        double gains = 0, losses = 0;
        int down = 0;
        if (n > 0) {
            double sumN = 0, sumI = 0, sumR = 0;
            for (double[] yr : years) {
                double real = (1 + yr[0]) / (1 + yr[1]) - 1;
                sumN += yr[0];
                sumI += yr[1];
                sumR += real;
                if (real < 0) { down++; losses -= real; } else gains += real;
            }
            nominalAverage = sumN / n;
            inflationAverage = sumI / n;
            simpleReal = sumR / n;
            double varN = 0, varR = 0;
            for (double[] yr : years) {
                double real = (1 + yr[0]) / (1 + yr[1]) - 1;
                varN += (yr[0] - nominalAverage) * (yr[0] - nominalAverage);
                varR += (real - simpleReal) * (real - simpleReal);
                // What the year's return and inflation gave beyond steady average ones.
                orderReturn += yr[2] * (yr[0] - nominalAverage);
                orderInflation -= yr[2] * (yr[1] - inflationAverage);
            }
            nominalVolatility = n > 1 ? Math.sqrt(varN / (n - 1)) : Double.NaN;
            volatility = n > 1 ? Math.sqrt(varR / (n - 1)) : Double.NaN;
        }
        double invested = 0;
        for (int i = 0; i < end; i++) invested += portfolio(rows.get(i)) / factor(rows.get(i));
        double averageBalance = end > 0 ? invested / end : Double.NaN;
        boolean hasBase = balances >= 1;
        return new InheritanceStats(taxPaid,
                taxPaid + netIncome >= 0.5 ? taxPaid / (taxPaid + netIncome) : Double.NaN,
                charges, hasBase ? charges / balances : Double.NaN,
                lost, hasBase ? lost / balances : Double.NaN,
                averageBalance >= 1 ? lost / averageBalance : Double.NaN,
                hasBase ? grown / started : Double.NaN, hasBase ? inflated / started : Double.NaN,
                nominalAverage, inflationAverage, nominalAverage, simpleReal,
                n > 0 ? orderReturn : Double.NaN, n > 0 ? orderInflation : Double.NaN,
                Double.NaN, volatility, nominalVolatility,
                n, down, n > 0 ? gains : Double.NaN, n > 0 ? losses : Double.NaN,
                end < planEnd ? end : Double.NaN, planEnd + 1,
                incomeYears > 0 ? income / incomeYears : 0,
                target >= 0.5 ? met / target : Double.NaN);
    }

    /** The last row measured: the plan-end row, or the first year the money ran out before it. */
    private static int measuredEnd(List<YearProjection> rows, int cutoffYear) {
        int end = planEndRow(rows, cutoffYear);
        for (int i = 0; i < end; i++) {
            if (rows.get(i).ranOutOfMoney) return i;
        }
        return end;
    }

    /**
     * The steady real rate at which the first year's portfolio, less the real money the run took
     * out each year, lasts to {@code end}; NaN when no rate between -20% and +20% does or any does.
     */
    private static double requiredGrowth(List<YearProjection> rows, int end) {
        if (end < 1) return Double.NaN;
        double[] out = new double[end + 1];
        for (int i = 1; i <= end; i++) {
            YearProjection prev = rows.get(i - 1), y = rows.get(i);
            double real = (1 + (growth(y) - y.pensionCharges - y.isaCharges - y.giaCharges)
                    / Math.max(1, portfolio(prev))) / (factor(y) / factor(prev));
            out[i] = portfolio(prev) / factor(prev) * real - portfolio(y) / factor(y);
        }
        double start = portfolio(rows.get(0)) / factor(rows.get(0));
        double low = -0.2, high = 0.2;
        if (lasts(start, out, low) || !lasts(start, out, high)) return Double.NaN;
        for (int k = 0; k < 50; k++) {
            double mid = (low + high) / 2;
            if (lasts(start, out, mid)) high = mid; else low = mid;
        }
        return high;
    }

    private static boolean lasts(double start, double[] out, double rate) {
        double balance = start;
        for (int i = 1; i < out.length; i++) {
            balance = balance * (1 + rate) - out[i];
            if (balance < 0) return false;
        }
        return true;
    }

    private static double factor(YearProjection y) {
        return y.cumulativeInflationFactor > 0 ? y.cumulativeInflationFactor : 1;
    }

    /** The invested portfolio at the year's end: pensions, savings, gilts, bonds, ISA and GIA. */
    static double portfolio(YearProjection y) {
        return y.privatePensionBalance + y.savingsBalance + y.giltsBalance + y.bondsBalance
                + y.isaBalance + y.giaBalance;
    }

    /**
     * The portfolio's return in the year: its accounts' growth less the money paid into savings,
     * ISAs and GIAs (the flow view's top-ups), which those accounts count as growth.
     */
    static double growth(YearProjection y) {
        double paidIn = 0;
        for (PlanCashflows.Category c : PlanCashflows.buildCategories(y)) {
            if (c.name.equals("Savings") || c.name.equals("ISA") || c.name.equals("GIA")) paidIn += c.inflows;
        }
        return y.privatePensionGrowth + y.savingsGrowth + y.giltsGrowth + y.bondsGrowth
                + y.isaGrowth + y.giaGrowth - paidIn;
    }
}
