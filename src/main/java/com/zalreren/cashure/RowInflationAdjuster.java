/*
 * Converts yearly projection rows between nominal and real money. Balances and other closing
 * values are divided by the row's own cumulative inflation factor, while amounts that flow during
 * the year are divided by the previous row's factor, so a list is converted in order with each row
 * paired to the nominal row before it. Growth figures for gilts, bonds, pension, GIA and property
 * mix the two factors, and an inflation-loss figure is derived from the opening stock. Results are
 * cached per row, previous row and direction, held through weak references so they can be
 * collected.
 */
package com.zalreren.cashure;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stateless apart from the shared conversion cache, which every static entry point reaches under
 * its lock.
 */
public final class RowInflationAdjuster {
    /**
     * Each row is deflated against the nominal row before it; the first row has no previous row,
     * so its flows are divided by 1.
     */
    public static List<YearProjection> toRealRows(List<YearProjection> nominalRows) {
        return convertRows(nominalRows, true);
    }

    /**
     * Runs the same conversion with the flag cleared; in adjustRow the flag only decides whether
     * the inflation gain is taken off inflationLoss, and it is passed on to owner rows.
     */
    public static List<YearProjection> toNominalRows(List<YearProjection> realRows) {
        return convertRows(realRows, false);
    }

    /**
     * The previous row handed on is always the input row, not its converted result, so every
     * conversion reads its factors from the list it was given. An empty list gives an empty list.
     */
    private static List<YearProjection> convertRows(List<YearProjection> rows, boolean toReal) {
        List<YearProjection> result = new ArrayList<>(rows.size());
        YearProjection previous = null;
        for (YearProjection yearProjection : rows) {
            result.add(convertRow(yearProjection, previous, toReal));
            previous = yearProjection;
        }
        return result;
    }

    /**
     * A cached conversion of a row for a given previous row and direction; the result is held weakly.
     */
    private record CachedConversion(
            YearProjection previous, boolean inflationAdjusted,
            WeakReference<YearProjection> result) {}

    /** Conversions of a row, keyed weakly by the row. */
    private static final Map<YearProjection, List<CachedConversion>> rowCache = new WeakHashMap<>();

    /**
     * The lock covers only the lookup and the update, not adjustRow, so two threads converting the
     * same row may both compute it and both add an entry. A hit needs the same direction and the
     * very same previous row instance; an entry whose result has been collected is skipped and the
     * row is converted again.
     */
    private static YearProjection convertRow(YearProjection row, YearProjection previous, boolean toReal) {
        synchronized (rowCache) {
            List<CachedConversion> entries = rowCache.get(row);
            if (entries != null) {
                for (CachedConversion entry : entries) {
                    if (entry.inflationAdjusted() == toReal && entry.previous() == previous) {
                        YearProjection cached = entry.result().get();
                        if (cached != null) return cached;
                    }
                }
            }
        }
        YearProjection converted = adjustRow(row, previous, toReal);
        // A row whose factor counts as 1 comes back as the same instance and is returned without
        // caching.
        if (converted == row) return converted;
        synchronized (rowCache) {
            List<CachedConversion> entries = rowCache.computeIfAbsent(row, r -> new ArrayList<>(2));
            // Entries whose result has been collected are dropped before adding, so a row's list
            // does not keep gathering dead entries.
            entries.removeIf(entry -> entry.result().get() == null);
            entries.add(new CachedConversion(previous, toReal, new WeakReference<>(converted)));
        }
        return converted;
    }

    /**
     * Real adjustment of one holdings category. Splits the real balance between the category and
     * the rest in proportion to their nominal amounts; if the rest's share falls outside half to
     * double its expected value, the category balance is simply deflated instead.
     */
    static double computeHoldingsAdjustment(PlanCashflows.Category category, double nominalBalance,
                                            double cumulativeInflationFactor, double previousInflationFactor) {
        // The part of the category's value beyond its balance, read from valueFor with all four
        // flags set; it is deflated at the previous year's factor further down.
        double startingBookExcess = category.valueFor(true, true, true, true) - category.balance;
        double nonBondGainShare = nominalBalance - category.balance - startingBookExcess;
        // A rest of 0.5 or less, including a negative one, would make the share below meaningless
        // or huge, so the balance is just deflated.
        if (nonBondGainShare <= 0.5) {
            return category.balance / cumulativeInflationFactor;
        }
        double giltGainShare = category.balance / nonBondGainShare;
        double realBalance = nominalBalance / cumulativeInflationFactor;
        double realBookExcess = startingBookExcess / previousInflationFactor;
        // The real balance less the real excess is split between category and rest in the ratio of
        // the share to 1. With balance 100, no excess, nominal 300 and factors 1.1 and 1.0: rest
        // 200, share 0.5, real balance 272.73, category 90.91, rest 181.82.
        double giltsHoldingAdjustment = giltGainShare * (realBalance - realBookExcess) / (1.0 + giltGainShare);
        double bondAdjustment = realBalance - giltsHoldingAdjustment - realBookExcess;
        double expectedRealGainFromNonBonds = nonBondGainShare / previousInflationFactor;
        // In the example the rest's 181.82 lies between 100 and 400, half and double of 200, so
        // 90.91 is returned.
        if (bondAdjustment < 0.5 * expectedRealGainFromNonBonds || bondAdjustment > 2.0 * expectedRealGainFromNonBonds) {
            return category.balance / cumulativeInflationFactor;
        }
        return giltsHoldingAdjustment;
    }

    /** Adjusts one nominal row for movement into real terms using the previous row's inflation factor. */
    public static YearProjection toRealRow(YearProjection nominalRow, YearProjection previousRow) {
        // Converts one row directly, without the cache; a null previousRow divides the flows by 1.
        return adjustRow(nominalRow, previousRow, true);
    }

    private static YearProjection adjustRow(YearProjection nominalRow, YearProjection previousRow, boolean toReal) {
        // A missing or non-positive factor counts as 1, and at exactly 1 the input row itself is
        // returned, with no copy made.
        double inflationFactor = nominalRow.cumulativeInflationFactor > 0 ? nominalRow.cumulativeInflationFactor : 1.0;
        if (inflationFactor == 1.0) {
            return nominalRow;
        }
        // With no previous row, or a non-positive factor on it, the year's flows are divided by 1.
        double previousInflationFactor = previousRow != null && previousRow.cumulativeInflationFactor > 0
                ? previousRow.cumulativeInflationFactor : 1.0;

        // Each cash-flow entry keeps its kind, source, description, tax-free flag, adjustment and
        // tag; only gross and net are deflated, at the previous year's factor since they flow
        // during the year.
        Schedule realSchedule = null;
        if (nominalRow.plan != null) {
            realSchedule = new Schedule(nominalRow.plan.index);
            for (Cashflow entry : nominalRow.plan.getEntries()) {
                Cashflow realEntry = new Cashflow(entry.kind, entry.source,
                                entry.gross / previousInflationFactor,
                                entry.net / previousInflationFactor,
                                entry.description, entry.taxFree)
                        .withAdjustment(entry.adjustment);
                // Carry the entry's tag over.
                if (entry.tag != null) realEntry = realEntry.withTag(entry.tag);
                realSchedule.addEntry(realEntry);
            }
        }

        // Real property uplift: closing value at this year's factor less the opening value
        // at the previous year's factor.
        double previousInflationFactorNominal = previousRow != null && previousRow.cumulativeInflationFactor > 0
                ? previousRow.cumulativeInflationFactor : 1.0;
        // The opening property value is the closing balance less growth. With balance 110, growth
        // 10 and factors 1.1 and 1.0, both terms are 100 and the real uplift is zero, so property
        // that kept pace with inflation shows no real gain.
        double nominalPropertyStart = nominalRow.propertyBalance - nominalRow.propertyGrowth;
        double propertyResidualUplift = (nominalRow.propertyBalance / inflationFactor)
                - (nominalPropertyStart / previousInflationFactorNominal);

        double rowStartingFlowNominal = nominalRow.giltsGrowth;
        PlanCashflows.Category[] rowCategories = PlanCashflows.buildCategories(nominalRow);
        // Opening gilts holdings are the balance of the category paired here with gilts, less this
        // year's gilts growth.
        double startingHoldingsNominal = rowCategories[2].balance - rowStartingFlowNominal;
        double giltsRealFlowGrowth;
        // When opening holdings exceed 0.5 and the growth is under 0.5 either way, that small
        // growth is deflated at this year's factor; otherwise the real growth is the category
        // adjustment less the opening holdings at the previous factor.
        if (startingHoldingsNominal > 0.5 && Math.abs(nominalRow.giltsGrowth) < 0.5) {
            giltsRealFlowGrowth = nominalRow.giltsGrowth / inflationFactor;
        } else {
            giltsRealFlowGrowth = computeHoldingsAdjustment(rowCategories[2],
                    nominalRow.giltsBalance, inflationFactor, previousInflationFactorNominal)
                    - (rowCategories[2].balance - rowStartingFlowNominal)
                    / previousInflationFactorNominal;
        }

        // Bond top-up coupons, net of their cash part and in the previous year's money,
        // come off the bonds adjustment.
        double rowBondTopUpInterest = 0;
        // Only coupon entries from the bonds top-up source count, each adding its gross less net
        // at the previous year's factor.
        if (nominalRow.plan != null) {
            for (Cashflow entry : nominalRow.plan.getEntries()) {
                if (entry.kind == Cashflow.FlowType.BONDS_COUPON
                        && entry.source == Cashflow.FlowSource.BONDS_TOP_UP) {
                    rowBondTopUpInterest += (entry.gross - entry.net)
                            / previousInflationFactorNominal;
                }
            }
        }
        // Unlike gilts, bonds always take the category adjustment, and opening holdings are not
        // subtracted.
        double bondsRealFlowGrowth = computeHoldingsAdjustment(rowCategories[3],
                nominalRow.bondsBalance, inflationFactor, previousInflationFactorNominal)
                - rowBondTopUpInterest;

        // Pension and GIA growth: the category balance is deflated at this year's factor,
        // the remaining growth at the previous year's.
        double pensionFlowNominal = nominalRow.privatePensionGrowth - rowCategories[0].balance;
        double giaFlowNominal = nominalRow.giaNetGrowth - rowCategories[5].balance;
        // With pension growth 50, category balance 30 and factors 1.1 and 1.05: 30 / 1.1 is 27.27,
        // the remaining 20 / 1.05 is 19.05, giving 46.32 of real growth; GIA net growth is worked
        // the same way.
        double pensionRealGrowth = rowCategories[0].balance / inflationFactor
                + pensionFlowNominal / previousInflationFactorNominal;
        double giaRealNetGrowth = rowCategories[5].balance / inflationFactor
                + giaFlowNominal / previousInflationFactorNominal;

        // Balances, closing values and IHT bands take this year's factor; incomes, withdrawals,
        // transfers and targets take the previous year's; flags such as ranOutOfMoney and
        // severeShortfall are copied as they stand.
        YearProjection real = new YearProjection(
                nominalRow.year,
                nominalRow.age,
                nominalRow.netWorth / inflationFactor,
                nominalRow.income / previousInflationFactor,
                nominalRow.privatePensionBalance / inflationFactor,
                nominalRow.savingsBalance / inflationFactor,
                nominalRow.giltsBalance / inflationFactor,
                nominalRow.bondsBalance / inflationFactor,
                nominalRow.isaBalance / inflationFactor,
                nominalRow.giaBalance / inflationFactor,
                nominalRow.propertyBalance / inflationFactor,
                nominalRow.privatePensionWithdrawn / previousInflationFactor,
                nominalRow.savingsWithdrawn / previousInflationFactor,
                nominalRow.giltsWithdrawn / previousInflationFactor,
                nominalRow.bondsWithdrawn / previousInflationFactor,
                nominalRow.isaWithdrawn / previousInflationFactor,
                nominalRow.giaWithdrawn / previousInflationFactor,
                pensionRealGrowth,
                nominalRow.savingsGrowth / inflationFactor,
                giltsRealFlowGrowth,
                bondsRealFlowGrowth,
                nominalRow.isaGrowth / inflationFactor,
                nominalRow.giaGrowth / inflationFactor,
                nominalRow.statePensionWithdrawn / previousInflationFactor,
                nominalRow.statePensionIncome / previousInflationFactor,
                nominalRow.privatePensionIncome / previousInflationFactor,
                nominalRow.savingsIncome / previousInflationFactor,
                nominalRow.giltsIncome / previousInflationFactor,
                nominalRow.bondsIncome / previousInflationFactor,
                nominalRow.isaIncome / previousInflationFactor,
                nominalRow.giaIncome / previousInflationFactor,
                nominalRow.rentalIncome / previousInflationFactor, nominalRow.equityReleaseIncome / previousInflationFactor,
                nominalRow.inheritanceIncome / previousInflationFactor,
                nominalRow.giaPensionTopUp / previousInflationFactor,
                nominalRow.savingsPensionTopUp / previousInflationFactor,
                nominalRow.isaToSavings / previousInflationFactor,
                nominalRow.giltsCouponIncome / previousInflationFactor,
                nominalRow.bondsCouponIncome / previousInflationFactor,
                nominalRow.giltsMaturingToSavings / previousInflationFactor,
                nominalRow.bondsMaturingToSavings / previousInflationFactor,
                nominalRow.salaryIncome / previousInflationFactor, nominalRow.salaryWithdrawn / previousInflationFactor,
                nominalRow.targetIncome / previousInflationFactor,
                nominalRow.effectiveTargetIncome / previousInflationFactor,
                nominalRow.savingsNetGrowth / inflationFactor,
                nominalRow.isaNetGrowth / inflationFactor,
                giaRealNetGrowth,
                realSchedule,
                nominalRow.ranOutOfMoney,
                1.0,
                scaleHoldings(nominalRow.giltsHoldings, inflationFactor),
                scaleHoldings(nominalRow.bondsHoldings, inflationFactor),
                nominalRow.mainResidenceBalance / inflationFactor, propertyResidualUplift,
                nominalRow.severeShortfall, nominalRow.incomeExOneOff / previousInflationFactor,
                nominalRow.proratedBaseTargetIncome / previousInflationFactor,
                nominalRow.flexibleIncomeAmountThisYear / previousInflationFactor)
                .setTransferredPercents(nominalRow.transferredNrbPercent, nominalRow.transferredRnrbPercent)
                .setIhtBands(nominalRow.ihtNilRateBand / inflationFactor,
                        nominalRow.ihtResidenceNilRateBand / inflationFactor,
                        nominalRow.ihtTaperThreshold / inflationFactor)
                .setPreRetirementTargetPortion(nominalRow.preRetirementTargetPortion / previousInflationFactor)
                .setPhaseCutThisYear(nominalRow.phaseCutThisYear / previousInflationFactor);
        // Fields set after construction keep the same split: balances, charges and accrued
        // interest use this year's factor, while payments, receipts, proceeds and amounts lent use
        // the previous year's.
        real.partnerCoverAmount = nominalRow.partnerCoverAmount / previousInflationFactor;
        real.partnerCoveredAmount = nominalRow.partnerCoveredAmount / previousInflationFactor;
        real.dbPensionIncome = nominalRow.dbPensionIncome / previousInflationFactor;
        real.dbPensionWithdrawn = nominalRow.dbPensionWithdrawn / previousInflationFactor;
        // A missing allowance stays null; otherwise it is scaled with the previous year's factor.
        real.annualAllowance = nominalRow.annualAllowance == null ? null
                : nominalRow.annualAllowance.scaled(previousInflationFactor);
        real.pensionCharges = nominalRow.pensionCharges / inflationFactor;
        real.isaCharges = nominalRow.isaCharges / inflationFactor;
        real.giaCharges = nominalRow.giaCharges / inflationFactor;
        real.debtBalance = nominalRow.debtBalance / inflationFactor;
        real.debtInterest = nominalRow.debtInterest / inflationFactor;
        real.debtPayments = nominalRow.debtPayments / previousInflationFactor;
        real.debtBorrowed = nominalRow.debtBorrowed / previousInflationFactor;
        real.debtCashReceived = nominalRow.debtCashReceived / previousInflationFactor;
        real.debtToPurchase = nominalRow.debtToPurchase / previousInflationFactor;
        real.loanBalance = nominalRow.loanBalance / inflationFactor;
        real.loanLent = nominalRow.loanLent / previousInflationFactor;
        real.loanInterest = nominalRow.loanInterest / inflationFactor;
        real.loanInterestReceived = nominalRow.loanInterestReceived / previousInflationFactor;
        real.loanRepaymentsReceived = nominalRow.loanRepaymentsReceived / previousInflationFactor;
        real.debtOnHome = nominalRow.debtOnHome / inflationFactor;
        real.householdDebtBalance = nominalRow.householdDebtBalance / inflationFactor;
        real.householdLoanBalance = nominalRow.householdLoanBalance / inflationFactor;
        real.stampDutyPaid = nominalRow.stampDutyPaid / previousInflationFactor;
        real.propertySaleProceeds = nominalRow.propertySaleProceeds / previousInflationFactor;
        real.inheritanceReceived = nominalRow.inheritanceReceived / previousInflationFactor;
        real.inheritanceTotal = nominalRow.inheritanceTotal / previousInflationFactor;
        real.giftReceived = nominalRow.giftReceived / previousInflationFactor;
        // Copied without deflating, as are the repaid-loan and paid-off-debt names, the retirement
        // date and the two tax-free-cash flags.
        real.flexibleSpending = nominalRow.flexibleSpending;
        // Lent loans, debt types taken and property events are rescaled with the previous year's
        // factor through YearProjection helpers.
        real.loansLentNames = YearProjection.scaleAmounts(nominalRow.loansLentNames, previousInflationFactor);
        real.loansRepaidNames = nominalRow.loansRepaidNames;
        real.propertyEvents = YearProjection.scaleRecords(nominalRow.propertyEvents, previousInflationFactor);
        real.retirementDate = nominalRow.retirementDate;
        real.pensionTaxFreeCashExhausted = nominalRow.pensionTaxFreeCashExhausted;
        real.pensionTaxFreeAllowanceReached = nominalRow.pensionTaxFreeAllowanceReached;
        real.pensionTaxFreeCashTaken = nominalRow.pensionTaxFreeCashTaken / inflationFactor;
        real.debtTypesTaken = YearProjection.scaleAmounts(nominalRow.debtTypesTaken, previousInflationFactor);
        real.debtTypesPaidOff = nominalRow.debtTypesPaidOff;
        // Each owner row is adjusted against the previous row's owner row of the same key, or
        // none, which makes that owner's previous factor 1; these calls go straight to adjustRow
        // and bypass the cache, and the nominal map's order is kept.
        if (nominalRow.ownerRows != null) {
            Map<String, YearProjection> realOwners = new LinkedHashMap<>();
            Map<String, YearProjection> previousOwners = previousRow != null ? previousRow.ownerRows : null;
            for (Map.Entry<String, YearProjection> e : nominalRow.ownerRows.entrySet()) {
                YearProjection previousOwner = previousOwners != null ? previousOwners.get(e.getKey()) : null;
                realOwners.put(e.getKey(), adjustRow(e.getValue(), previousOwner, toReal));
            }
            real.ownerRows = realOwners;
        }
        // The real row keeps a reference to the nominal row it came from.
        real.nominalRow = nominalRow;

        // Inflation loss over the year: the opening assets (excluding property growth, with
        // debt added back and loans taken off) lose value between the two factors; debt
        // relieves the loss and loans add to it.
        double startingInflatedStockNominal = previousRow != null
                ? previousRow.netWorth - previousRow.propertyBalance
                + Math.max(0, previousRow.propertyBalance - nominalPropertyStart)
                : Statement.residualOf(nominalRow) - nominalPropertyStart;
        // Without a previous row, opening debt is rebuilt from this row as closing balance less
        // interest and borrowing, plus payments.
        double startingDebt = previousRow != null
                ? previousRow.debtBalance
                : nominalRow.debtBalance - nominalRow.debtInterest - nominalRow.debtBorrowed + nominalRow.debtPayments;
        // Opening loans are rebuilt the same way, less interest and new lending, plus repayments
        // received.
        double receivedLoans = previousRow != null
                ? previousRow.loanBalance
                : nominalRow.loanBalance - nominalRow.loanInterest - nominalRow.loanLent + nominalRow.loanRepaymentsReceived;
        // Each opening amount loses the gap between the reciprocals of the two factors. With
        // opening stock 1000, no debt or loans, and factors 1.0 and 1.1, the loss is 1000 × (1 −
        // 0.9091) = 90.91; debt and loans cancel out unless the first term is floored at zero.
        double inflationLoss = Math.max(0, startingInflatedStockNominal + startingDebt - receivedLoans)
                * (1 / previousInflationFactorNominal - 1 / inflationFactor)
                - startingDebt * (1 / previousInflationFactorNominal - 1 / inflationFactor)
                + receivedLoans * (1 / previousInflationFactorNominal - 1 / inflationFactor);
        // In real terms the row's inflation gain is taken off the loss.
        real.inflationLoss = !toReal ? inflationLoss : inflationLoss - Statement.inflationGain(real, nominalRow, previousInflationFactor);
        return real;
    }

    /**
     * Returns a new list in which each holding keeps its year and has its amount divided by the
     * factor; a null list throws.
     */
    static List<YearAmount> scaleHoldings(List<YearAmount> holdings, double inflationFactor) {
        List<YearAmount> realHoldings = new ArrayList<>(holdings.size());
        for (YearAmount holding : holdings) {
            realHoldings.add(new YearAmount(holding.year, holding.amount / inflationFactor));
        }
        return realHoldings;
    }

}
