/*
 * Merges two people's year-by-year projections into one household series with one row for each
 * year found in either list. The constructor indexes each list by year and walks the sorted union
 * of those years. For each year, combineYear asks combineYearValues for the per-field merge, then
 * attaches the nil-rate-band values and the per-owner source rows. Money fields go through
 * sumField, where a missing row counts as zero; flags are ORed, holdings are summed by year and
 * plan entries are tagged with their owner's name. The owner names are kept as fields because the
 * tagging and the per-owner maps read them after the inputs are indexed.
 */
package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.ToDoubleFunction;

/**
 * <b>HouseholdProjection — combines two people's projections into one household
 * year series.</b>
 *
 * <p>Rows are matched by year: numeric columns sum, flags OR together, name
 * lists are joined, and the nil-rate-band columns come from the first owner's
 * row when there is one. Each combined row keeps the per-owner rows it was
 * built from.</p>
 */
public class HouseholdProjection {

    /**
     * Combined rows in ascending year order, built once in the constructor.
     */
    private final List<YearProjection> rows;
    /**
     * Owner names serve as keys in each row's ownerRows map and as tags on merged plan entries.
     */
    private final String firstOwner;
    private final String secondOwner;

    public HouseholdProjection(String firstOwner, List<YearProjection> first,
                               String secondOwner, List<YearProjection> second) {
        this.firstOwner = firstOwner;
        this.secondOwner = secondOwner;
        // Year lookups let rows be paired even when the two lists start, end or skip at different
        // years.
        Map<Integer, YearProjection> firstByYear = indexByYear(first);
        Map<Integer, YearProjection> secondByYear = indexByYear(second);
        // The TreeSet gives the union of years in ascending order; for example, first covering
        // 2030 to 2032 and second covering 2031 to 2033 yields four rows, with 2030 built from
        // first only and 2033 from second only.
        TreeSet<Integer> allYears = new TreeSet<>(firstByYear.keySet());
        allYears.addAll(secondByYear.keySet());
        List<YearProjection> combined = new ArrayList<>(allYears.size());
        for (int year : allYears) {
            // At least one of the two lookups is non-null, because every year in allYears came
            // from one of the maps.
            combined.add(combineYear(year, firstByYear.get(year), secondByYear.get(year)));
        }
        // Wrapped so callers of getRows cannot add, remove or reorder rows.
        this.rows = Collections.unmodifiableList(combined);
    }

    public List<YearProjection> getRows() { return rows; }

    private static Map<Integer, YearProjection> indexByYear(List<YearProjection> rows) {
        Map<Integer, YearProjection> byYear = new HashMap<>();
        // If a list holds two rows for the same year, the later one replaces the earlier in the
        // index.
        for (YearProjection row : rows) byYear.put(row.year, row);
        return byYear;
    }

    /** Builds the household row for one year; a missing row contributes nothing,
     * and the nil-rate-band fields come from the first owner's row when present. */
    private YearProjection combineYear(int year, YearProjection first, YearProjection second) {
        YearProjection combined = combineYearValues(year, first, second);
        // Never null here, since the constructor only asks for years present in at least one list.
        // The band values are copied from one owner rather than summed, falling back to the second
        // owner's row only for years the first lacks.
        YearProjection either = (first != null) ? first : second;
        combined.ihtNilRateBand = either.ihtNilRateBand;
        combined.ihtResidenceNilRateBand = either.ihtResidenceNilRateBand;
        combined.ihtTaperThreshold = either.ihtTaperThreshold;
        // Insertion order puts the first owner before the second; if both names are equal, the
        // second row replaces the first under that key.
        Map<String, YearProjection> ownerRows = new LinkedHashMap<>();
        if (first != null) ownerRows.put(firstOwner, first);
        if (second != null) ownerRows.put(secondOwner, second);
        combined.ownerRows = ownerRows;
        return combined;
    }

    private YearProjection combineYearValues(int year, YearProjection first, YearProjection second) {
        // Arguments are positional, so each sum must stay in the same slot as the matching
        // YearProjection constructor parameter. Money figures add, the two flags are true if
        // either owner's flag is true, and the inflation factor is the larger of the two.
        YearProjection row = new YearProjection(year, year,
                sumField(first, second, r -> r.netWorth),
                sumField(first, second, r -> r.income),
                sumField(first, second, r -> r.privatePensionBalance),
                sumField(first, second, r -> r.savingsBalance),
                sumField(first, second, r -> r.giltsBalance),
                sumField(first, second, r -> r.bondsBalance),
                sumField(first, second, r -> r.isaBalance),
                sumField(first, second, r -> r.giaBalance),
                sumField(first, second, r -> r.propertyBalance),
                sumField(first, second, r -> r.privatePensionWithdrawn),
                sumField(first, second, r -> r.savingsWithdrawn),
                sumField(first, second, r -> r.giltsWithdrawn),
                sumField(first, second, r -> r.bondsWithdrawn),
                sumField(first, second, r -> r.isaWithdrawn),
                sumField(first, second, r -> r.giaWithdrawn),
                sumField(first, second, r -> r.privatePensionGrowth),
                sumField(first, second, r -> r.savingsGrowth),
                sumField(first, second, r -> r.giltsGrowth),
                sumField(first, second, r -> r.bondsGrowth),
                sumField(first, second, r -> r.isaGrowth),
                sumField(first, second, r -> r.giaGrowth),
                sumField(first, second, r -> r.statePensionWithdrawn),
                sumField(first, second, r -> r.statePensionIncome),
                sumField(first, second, r -> r.privatePensionIncome),
                sumField(first, second, r -> r.savingsIncome),
                sumField(first, second, r -> r.giltsIncome),
                sumField(first, second, r -> r.bondsIncome),
                sumField(first, second, r -> r.isaIncome),
                sumField(first, second, r -> r.giaIncome),
                sumField(first, second, r -> r.rentalIncome),
                sumField(first, second, r -> r.equityReleaseIncome),
                sumField(first, second, r -> r.inheritanceIncome),
                sumField(first, second, r -> r.giaPensionTopUp),
                sumField(first, second, r -> r.savingsPensionTopUp),
                sumField(first, second, r -> r.isaToSavings),
                sumField(first, second, r -> r.giltsCouponIncome),
                sumField(first, second, r -> r.bondsCouponIncome),
                sumField(first, second, r -> r.giltsMaturingToSavings),
                sumField(first, second, r -> r.bondsMaturingToSavings),
                sumField(first, second, r -> r.salaryIncome),
                sumField(first, second, r -> r.salaryWithdrawn),
                sumField(first, second, r -> r.targetIncome),
                sumField(first, second, r -> r.effectiveTargetIncome),
                sumField(first, second, r -> r.savingsNetGrowth),
                sumField(first, second, r -> r.isaNetGrowth),
                sumField(first, second, r -> r.giaNetGrowth),
                mergePlanItems(year, first, second),
                (first != null && first.ranOutOfMoney) || (second != null && second.ranOutOfMoney),
                maxInflationFactor(first, second),
                mergeHoldings(first, second, true),
                mergeHoldings(first, second, false),
                sumField(first, second, r -> r.mainResidenceBalance),
                sumField(first, second, r -> r.propertyGrowth),
                (first != null && first.severeShortfall) || (second != null && second.severeShortfall),
                sumField(first, second, r -> r.incomeExOneOff),
                sumField(first, second, r -> r.proratedBaseTargetIncome),
                sumField(first, second, r -> r.flexibleIncomeAmountThisYear));
        // Fields outside the constructor are set afterwards with the same rule, so a missing owner
        // adds zero.
        row.preRetirementTargetPortion = sumField(first, second, r -> r.preRetirementTargetPortion);
        row.phaseCutThisYear = sumField(first, second, r -> r.phaseCutThisYear);
        row.dbPensionIncome = sumField(first, second, r -> r.dbPensionIncome);
        row.dbPensionWithdrawn = sumField(first, second, r -> r.dbPensionWithdrawn);
        row.pensionCharges = sumField(first, second, r -> r.pensionCharges);
        row.isaCharges = sumField(first, second, r -> r.isaCharges);
        row.giaCharges = sumField(first, second, r -> r.giaCharges);
        row.debtBalance = sumField(first, second, r -> r.debtBalance);
        row.debtInterest = sumField(first, second, r -> r.debtInterest);
        row.debtPayments = sumField(first, second, r -> r.debtPayments);
        row.debtBorrowed = sumField(first, second, r -> r.debtBorrowed);
        row.debtCashReceived = sumField(first, second, r -> r.debtCashReceived);
        row.debtToPurchase = sumField(first, second, r -> r.debtToPurchase);
        row.loanBalance = sumField(first, second, r -> r.loanBalance);
        row.loanLent = sumField(first, second, r -> r.loanLent);
        row.loanInterest = sumField(first, second, r -> r.loanInterest);
        row.loanInterestReceived = sumField(first, second, r -> r.loanInterestReceived);
        row.loanRepaymentsReceived = sumField(first, second, r -> r.loanRepaymentsReceived);
        row.debtOnHome = sumField(first, second, r -> r.debtOnHome);
        row.householdDebtBalance = sumField(first, second, r -> r.householdDebtBalance);
        row.householdLoanBalance = sumField(first, second, r -> r.householdLoanBalance);
        row.debtBalanceYears = sumField(first, second, r -> r.debtBalanceYears);
        row.loanBalanceYears = sumField(first, second, r -> r.loanBalanceYears);
        row.stampDutyPaid = sumField(first, second, r -> r.stampDutyPaid);
        row.propertySaleProceeds = sumField(first, second, r -> r.propertySaleProceeds);
        row.inheritanceReceived = sumField(first, second, r -> r.inheritanceReceived);
        row.inheritanceTotal = sumField(first, second, r -> r.inheritanceTotal);
        row.giftReceived = sumField(first, second, r -> r.giftReceived);
        // Flexible spending applies to the household if either owner uses it.
        row.flexibleSpending = (first != null && first.flexibleSpending)
                || (second != null && second.flexibleSpending);
        // A missing row is passed as an empty string so the join helpers never receive null.
        row.loansLentNames = joinNames(first == null ? "" : first.loansLentNames,
                second == null ? "" : second.loansLentNames);
        row.propertyEvents = YearProjection.mergeRecords(first == null ? "" : first.propertyEvents,
                second == null ? "" : second.propertyEvents);
        row.loansRepaidNames = joinNames(first == null ? "" : first.loansRepaidNames,
                second == null ? "" : second.loansRepaidNames);
        row.debtTypesTaken = joinNames(first == null ? "" : first.debtTypesTaken,
                second == null ? "" : second.debtTypesTaken);
        row.debtTypesPaidOff = joinNames(first == null ? "" : first.debtTypesPaidOff,
                second == null ? "" : second.debtTypesPaidOff);
        return row;
    }

    /** Sums the two people's gilt (or bond) holdings by year. */
    private static List<YearAmount> mergeHoldings(YearProjection first, YearProjection second,
                                                  boolean gilts) {
        List<YearAmount> firstRows = first == null ? List.of()
                : (gilts ? first.giltsHoldings : first.bondsHoldings);
        List<YearAmount> secondRows = second == null ? List.of()
                : (gilts ? second.giltsHoldings : second.bondsHoldings);
        // With nothing to merge, an empty list is returned without building a map.
        if (firstRows.isEmpty() && secondRows.isEmpty()) return Collections.emptyList();
        // The TreeMap orders years ascending and adds amounts that share a year; for example,
        // first [(2030,100)] with second [(2030,50),(2031,20)] gives [(2030,150),(2031,20)].
        TreeMap<Integer, Double> byYear = new TreeMap<>();
        for (YearAmount entry : firstRows) byYear.merge(entry.year, entry.amount, Double::sum);
        for (YearAmount entry : secondRows) byYear.merge(entry.year, entry.amount, Double::sum);
        List<YearAmount> merged = new ArrayList<>();
        for (Map.Entry<Integer, Double> entry : byYear.entrySet()) {
            merged.add(new YearAmount(entry.getKey(), entry.getValue()));
        }
        return merged;
    }

    /** Cumulative inflation factor — the larger of the two. */
    private static double maxInflationFactor(YearProjection first, YearProjection second) {
        // With only one row its factor is used as is; with neither, the neutral factor 1.0. For
        // example, 1.10 and 1.12 give 1.12.
        if (first == null) return second != null ? second.cumulativeInflationFactor : 1.0;
        if (second == null) return first.cumulativeInflationFactor;
        return Math.max(first.cumulativeInflationFactor, second.cumulativeInflationFactor);
    }

    /** Merges the two people's plan entries into the household schedule,
     * tagging each with its owner's name. */
    private Schedule mergePlanItems(int year, YearProjection first, YearProjection second) {
        // A schedule is always returned for the year, empty when neither owner has a plan.
        Schedule merged = new Schedule(year);
        if (first != null && first.plan != null) {
            for (Cashflow flow : first.plan.getEntries()) {
                // Each entry is tagged with the owner's name so household views can tell whose
                // cashflow it is; the first owner's entries are added before the second's.
                merged.addEntry(flow.withTag(firstOwner));
            }
        }
        if (second != null && second.plan != null) {
            for (Cashflow flow : second.plan.getEntries()) {
                merged.addEntry(flow.withTag(secondOwner));
            }
        }
        return merged;
    }

    private static String joinNames(String a, String b) {
        // The separator is added only when both sides are non-empty: "" and "Car" give "Car",
        // while "A" and "B" give "A", the separator, then "B".
        return a.isEmpty() ? b : b.isEmpty() ? a : a + '\u001E' + b;
    }

    private static double sumField(YearProjection first, YearProjection second,
                                   ToDoubleFunction<YearProjection> getter) {
        // A missing row contributes 0.0, so a year with first at 1200 and second absent sums to
        // 1200.
        return (first == null ? 0.0 : getter.applyAsDouble(first))
                + (second == null ? 0.0 : getter.applyAsDouble(second));
    }
}
