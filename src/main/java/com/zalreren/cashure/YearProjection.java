/*
 * Holds one projection year's figures (balances, withdrawals, growth, income by source and target
 * income), most fixed at construction, plus mutable partner, debt, loan, property, inheritance-tax
 * and event fields that are filled in after the row is built. The shortfall queries isBelowTarget,
 * isFlexibleShortfall, getShortfallAmount and canApplyPhaseCut all check first for an unmet
 * pre-retirement portion, which is summed across ownerRows when that map is set, and then compare
 * incomeExOneOff with getCurrentTargetIncome. Static helpers build, read, scale and merge encoded
 * strings of records, where each record holds two text fields and an optional whole-number amount.
 * copyWithTransfers derives a row from an existing one, and createDeceased builds an all-zero row.
 */
package com.zalreren.cashure;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Data class holding projection results for a single year.
 *
 * Also carries the individual gilt and bond holdings for the year, partner
 * death fields, debt/loan/property figures and inheritance tax bands.
 */
public class YearProjection {
    public final int year;
    public final int age;
    public final double netWorth;
    public final double income;
    public final double privatePensionBalance;
    public final double savingsBalance;
    public final double giltsBalance;
    public final double bondsBalance;
    public final double isaBalance;
    public final double giaBalance;
    public final double propertyBalance;
    public final double mainResidenceBalance;
    public final double privatePensionWithdrawn;
    public final double savingsWithdrawn;
    public final double giltsWithdrawn;
    public final double bondsWithdrawn;
    public final double isaWithdrawn;
    public final double statePensionWithdrawn;
    public final double privatePensionGrowth;
    public final double savingsGrowth;
    public final double giltsGrowth;
    public final double bondsGrowth;
    public final double isaGrowth;
    public final double giaGrowth;
    public final double propertyGrowth;
    public final double savingsNetGrowth;
    public final double isaNetGrowth;
    public final double giaNetGrowth;

    // Partner death fields
    public boolean deceased = false;
    /**
     * Counts as an event in hasEvent when positive.
     */
    public double partnerCoverAmount = 0;
    /**
     * Any amount here marks the row as an event in hasEvent. isBelowTargetAfterPartnerCover takes
     * it away from incomeExOneOff to test whether the target was met only thanks to this amount.
     */
    public double partnerCoveredAmount = 0;

    // Defined-benefit pension, salary and target income
    public double dbPensionIncome = 0;
    public double dbPensionWithdrawn = 0;
    public final double salaryIncome;
    public final double salaryWithdrawn;
    public final double targetIncome;
    public final double effectiveTargetIncome;

    // Annual allowance and product charges (per-year)
    /** Annual-allowance assessment for the year; {@code null} when not set. */
    public TaxSummary annualAllowance = null;

    public double pensionCharges = 0;
    public double isaCharges = 0;
    public double giaCharges = 0;

    // Finance / debt fields
    public double debtBalance = 0;
    public double debtInterest = 0;
    public double debtBalanceYears = 0;
    public double debtPayments = 0;
    public double debtBorrowed = 0;
    public double debtCashReceived = 0;
    public double debtToPurchase = 0;
    /** Borrowing not taken as cash or used for a purchase, floored at zero. */
    public double getNetDebtBorrowed() { return Math.max(0, debtBorrowed - debtCashReceived - debtToPurchase); }
    public double loanBalance = 0;
    public double loanLent = 0;
    public double loanInterest = 0;
    public double loanBalanceYears = 0;
    public double debtOnHome = 0;
    public double householdDebtBalance = 0;
    public double householdLoanBalance = 0;
    public double loanInterestReceived = 0;
    public double loanRepaymentsReceived = 0;
    // Property and inheritance fields
    public double stampDutyPaid = 0;
    public double propertySaleProceeds = 0;
    public double inheritanceReceived = 0;
    public double inheritanceTotal = 0;
    public double giftReceived = 0;
    // Debt types and loan names recorded this year
    public String debtTypesTaken = "";
    public String debtTypesPaidOff = "";
    public String loansLentNames = "";
    public String loansRepaidNames = "";
    // Property events this year (see the PROPERTY_* constants)
    public String propertyEvents = "";

    /**
     * A non-null date counts as an event in hasEvent.
     */
    public LocalDate retirementDate = null;

    // Tax-free lump sum tracking
    public boolean pensionTaxFreeCashExhausted = false;
    public double pensionTaxFreeCashTaken = 0;
    public boolean pensionTaxFreeAllowanceReached = false;

    // Income breakdown
    public final double statePensionIncome;
    public final double privatePensionIncome;
    public final double savingsIncome;
    public final double giltsIncome;
    public final double bondsIncome;
    public final double isaIncome;
    public final double giaIncome;
    public final double rentalIncome;
    public final double equityReleaseIncome;
    public final double inheritanceIncome;
    public final double giaWithdrawn;
    public final double giaPensionTopUp;
    public final double savingsPensionTopUp;
    public final double isaToSavings;
    public final double giltsCouponIncome;
    public final double bondsCouponIncome;
    public final double giltsMaturingToSavings;
    public final double bondsMaturingToSavings;

    /**
     * When true, canApplyPhaseCut returns false whatever the other figures are.
     */
    public final boolean severeShortfall;
    /**
     * Income compared against the target in every shortfall test.
     */
    public final double incomeExOneOff;
    /**
     * getCurrentTargetIncome adds phaseCutThisYear to this. When both this and
     * preRetirementTargetPortion are above 0.01, hasPreRetirementTarget is true and the portion is
     * left out of the unmet total.
     */
    public final double proratedBaseTargetIncome;
    /**
     * The shortfall tests subtract this from the target before comparing, so income may fall short
     * by up to this much without counting as a flexible shortfall.
     */
    public final double flexibleIncomeAmountThisYear;
    public double phaseCutThisYear; // 0 = full income, >0 = income cut applied this year
    /**
     * Set to 0 by the public constructors and changed only through setPreRetirementTargetPortion
     * or by direct assignment. getUnmetPortionTotal compares it with getSalaryCoverage.
     */
    public double preRetirementTargetPortion;
    public final boolean ranOutOfMoney;
    public final Schedule plan;
    // Cumulative inflation factor in force this year
    public final double cumulativeInflationFactor;

    // Individual gilts held this year
    public final List<YearAmount> giltsHoldings;
    // Individual bonds held this year
    public final List<YearAmount> bondsHoldings;

    /**
     * Main constructor. Fields it takes no parameter for start at their defaults, except that the
     * inheritance-tax bands are read when the row is built and the transferred fractions are set
     * to 0.
     */
    public YearProjection(int year, int age, double netWorth
            , double income, double privatePensionBalance, double savingsBalance
            , double giltsBalance, double bondsBalance, double isaBalance, double giaBalance, double propertyBalance
            , double privatePensionWithdrawn, double savingsWithdrawn, double giltsWithdrawn, double bondsWithdrawn, double isaWithdrawn, double giaWithdrawn
            , double privatePensionGrowth, double savingsGrowth, double giltsGrowth, double bondsGrowth, double isaGrowth, double giaGrowth
            , double statePensionWithdrawn, double statePensionIncome, double privatePensionIncome
            , double savingsIncome, double giltsIncome, double bondsIncome, double isaIncome, double giaIncome
            , double rentalIncome, double equityReleaseIncome, double inheritanceIncome
            , double giaPensionTopUp, double savingsPensionTopUp, double isaToSavings
            , double giltsCouponIncome, double bondsCouponIncome, double giltsMaturingToSavings, double bondsMaturingToSavings
            , double salaryIncome, double salaryWithdrawn, double targetIncome
            , double effectiveTargetIncome, double savingsNetGrowth, double isaNetGrowth, double giaNetGrowth, Schedule plan, boolean ranOutOfMoney, double cumulativeInflationFactor
            , List<YearAmount> giltsHoldings, List<YearAmount> bondsHoldings, double mainResidenceBalance, double propertyGrowth, boolean severeShortfall
            , double incomeExOneOff, double proratedBaseTargetIncome, double flexibleIncomeAmountThisYear) {
        this.year = year;
        this.age = age;
        this.netWorth = netWorth;
        this.income = income;
        this.privatePensionBalance = privatePensionBalance;
        this.savingsBalance = savingsBalance;
        this.giltsBalance = giltsBalance;
        this.bondsBalance = bondsBalance;
        this.isaBalance = isaBalance;
        this.giaBalance = giaBalance;
        this.propertyBalance = propertyBalance;
        this.privatePensionWithdrawn = privatePensionWithdrawn;
        this.savingsWithdrawn = savingsWithdrawn;
        this.giltsWithdrawn = giltsWithdrawn;
        this.bondsWithdrawn = bondsWithdrawn;
        this.isaWithdrawn = isaWithdrawn;
        this.giaWithdrawn = giaWithdrawn;
        this.privatePensionGrowth = privatePensionGrowth;
        this.savingsGrowth = savingsGrowth;
        this.giltsGrowth = giltsGrowth;
        this.bondsGrowth = bondsGrowth;
        this.isaGrowth = isaGrowth;
        this.giaGrowth = giaGrowth;
        this.statePensionWithdrawn = statePensionWithdrawn;
        this.statePensionIncome = statePensionIncome;
        this.privatePensionIncome = privatePensionIncome;
        this.savingsIncome = savingsIncome;
        this.giltsIncome = giltsIncome;
        this.bondsIncome = bondsIncome;
        this.isaIncome = isaIncome;
        this.giaIncome = giaIncome;
        this.rentalIncome = rentalIncome;
        this.equityReleaseIncome = equityReleaseIncome;
        this.inheritanceIncome = inheritanceIncome;
        this.giaPensionTopUp = giaPensionTopUp;
        this.savingsPensionTopUp = savingsPensionTopUp;
        this.isaToSavings = isaToSavings;
        this.giltsCouponIncome = giltsCouponIncome;
        this.bondsCouponIncome = bondsCouponIncome;
        this.giltsMaturingToSavings = giltsMaturingToSavings;
        this.bondsMaturingToSavings = bondsMaturingToSavings;
        this.salaryIncome = salaryIncome;
        this.salaryWithdrawn = salaryWithdrawn;
        this.targetIncome = targetIncome;
        this.effectiveTargetIncome = effectiveTargetIncome;
        // Starts at zero on every row built here. The setter supplies the real value afterwards,
        // so a row that never calls it has no unmet portion of its own.
        this.preRetirementTargetPortion = 0;
        this.savingsNetGrowth = savingsNetGrowth;
        this.isaNetGrowth = isaNetGrowth;
        this.giaNetGrowth = giaNetGrowth;
        this.plan = plan;
        this.ranOutOfMoney = ranOutOfMoney;
        this.severeShortfall = severeShortfall;
        this.incomeExOneOff = incomeExOneOff;
        this.proratedBaseTargetIncome = proratedBaseTargetIncome;
        this.flexibleIncomeAmountThisYear = flexibleIncomeAmountThisYear;
        this.cumulativeInflationFactor = cumulativeInflationFactor;
        // A null holdings list becomes an immutable empty list, so readers never need a null
        // check. A non-null list is stored as the same reference.
        this.giltsHoldings = giltsHoldings != null ? giltsHoldings : Collections.emptyList();
        this.bondsHoldings = bondsHoldings != null ? bondsHoldings : Collections.emptyList();
        this.mainResidenceBalance = mainResidenceBalance;
        this.propertyGrowth = propertyGrowth;
        // With no transfer recorded, both fractions start at 0. setTransferredPercents or
        // copyWithTransfers sets them later.
        this.transferredNrbPercent = 0;
        this.transferredRnrbPercent = 0;
        // Each band is taken from InheritanceTaxCalculator at the moment the row is built, so a
        // row keeps those values even if the calculator's bands change later. setIhtBands
        // overrides them for the row.
        this.ihtNilRateBand = InheritanceTaxCalculator.getNilRateBand();
        this.ihtResidenceNilRateBand = InheritanceTaxCalculator.getResidenceNilRateBand();
        this.ihtTaperThreshold = InheritanceTaxCalculator.getTaperThreshold();
    }

    // Convenience constructor: severeShortfall follows ranOutOfMoney; one-off and flexible income default to 0
    public YearProjection(int year, int age, double netWorth
            , double income, double privatePensionBalance, double savingsBalance
            , double giltsBalance, double bondsBalance, double isaBalance, double giaBalance, double propertyBalance
            , double privatePensionWithdrawn, double savingsWithdrawn, double giltsWithdrawn, double bondsWithdrawn, double isaWithdrawn, double giaWithdrawn
            , double privatePensionGrowth, double savingsGrowth, double giltsGrowth, double bondsGrowth, double isaGrowth, double giaGrowth
            , double statePensionWithdrawn, double statePensionIncome, double privatePensionIncome
            , double savingsIncome, double giltsIncome, double bondsIncome, double isaIncome, double giaIncome
            , double rentalIncome, double equityReleaseIncome, double inheritanceIncome
            , double giaPensionTopUp, double savingsPensionTopUp, double isaToSavings
            , double giltsCouponIncome, double bondsCouponIncome, double giltsMaturingToSavings, double bondsMaturingToSavings
            , double salaryIncome, double salaryWithdrawn, double targetIncome
            , double effectiveTargetIncome, double savingsNetGrowth, double isaNetGrowth, double giaNetGrowth, Schedule plan, boolean ranOutOfMoney, double cumulativeInflationFactor
            , List<YearAmount> giltsHoldings, List<YearAmount> bondsHoldings, double mainResidenceBalance, double propertyGrowth) {
        // Passes ranOutOfMoney a second time as severeShortfall and zeros for incomeExOneOff,
        // proratedBaseTargetIncome and flexibleIncomeAmountThisYear. A row built here therefore
        // has a current target of 0 unless a phase cut is set, and it reports no target shortfall
        // except through an unmet pre-retirement portion.
        this(year, age, netWorth, income, privatePensionBalance, savingsBalance, giltsBalance, bondsBalance, isaBalance, giaBalance, propertyBalance,
                privatePensionWithdrawn, savingsWithdrawn, giltsWithdrawn, bondsWithdrawn, isaWithdrawn, giaWithdrawn,
                privatePensionGrowth, savingsGrowth, giltsGrowth, bondsGrowth, isaGrowth, giaGrowth,
                statePensionWithdrawn, statePensionIncome, privatePensionIncome, savingsIncome, giltsIncome, bondsIncome, isaIncome, giaIncome,
                rentalIncome, equityReleaseIncome, inheritanceIncome,
                giaPensionTopUp, savingsPensionTopUp, isaToSavings,
                giltsCouponIncome, bondsCouponIncome, giltsMaturingToSavings, bondsMaturingToSavings,
                salaryIncome, salaryWithdrawn, targetIncome, effectiveTargetIncome, savingsNetGrowth, isaNetGrowth, giaNetGrowth, plan, ranOutOfMoney, cumulativeInflationFactor,
                giltsHoldings, bondsHoldings, mainResidenceBalance, propertyGrowth, ranOutOfMoney, 0, 0, 0);
    }

    /**
     * Clamps to the 0..1 range, so values are fractions rather than whole percents: 1.5 becomes 1
     * and -0.2 becomes 0.
     */
    private static double clampPercent(double percent) {
        return Math.max(0, Math.min(1, percent));
    }

    // Splits an encoded list into its records. Null/empty -> no records.
    public static List<String> splitRecords(String encoded) {
        // A null or empty string gives an empty immutable list. String.split drops trailing empty
        // pieces, so a trailing TYPE_SEP adds no empty record.
        return encoded == null || encoded.isEmpty()
                ? List.of()
                : List.of(encoded.split(TYPE_SEP));
    }

    /**
     * Separates whole records inside an encoded string.
     */
    public static final String TYPE_SEP = "\u001E";
    /**
     * Separates the fields within one record, laid out as first, second and an optional amount.
     */
    public static final String FIELD_SEP = "\u001F";

    /**
     * Builds the two text fields of a record. For example, joinPair("Car", null) gives "Car"
     * followed by FIELD_SEP and an empty second field.
     */
    public static String joinPair(String first, String second) {
        return sanitizeField(first) + FIELD_SEP + sanitizeField(second);
    }

    /**
     * Replaces both separators with spaces so that a value can never split into extra fields or
     * records. Null becomes an empty field.
     */
    private static String sanitizeField(String value) {
        if (value == null) return "";
        return value.replace(TYPE_SEP, " ").replace(FIELD_SEP, " ");
    }

    /**
     * Returns the whole record when it contains no FIELD_SEP, so a bare name serves as its own
     * first field.
     */
    public static String firstField(String record) {
        int sep = record.indexOf(FIELD_SEP);
        return sep < 0 ? record : record.substring(0, sep);
    }

    /**
     * Returns the text between the first and second FIELD_SEP, or up to the end of the record when
     * there is no second separator. Returns an empty string when the record has no separator at
     * all.
     */
    public static String extractSecondField(String record) {
        int sep = record.indexOf(FIELD_SEP);
        if (sep < 0) return "";
        int sep2 = record.indexOf(FIELD_SEP, sep + 1);
        return sep2 < 0 ? record.substring(sep + 1) : record.substring(sep + 1, sep2);
    }

    /**
     * Math.round turns the amount into a whole number before it is written, so 1234.5 is stored as
     * 1235 and any fractions are lost.
     */
    public static String joinWithAmount(String first, String second, double amount) {
        return joinPair(first, second) + FIELD_SEP + Math.round(amount);
    }

    /**
     * Reads everything after the second FIELD_SEP as the amount. A record with fewer than two
     * separators, or with text that does not parse as a number, yields 0 rather than throwing.
     */
    public static double parseAmount(String record) {
        int sep2 = record.indexOf(FIELD_SEP);
        int sep3 = sep2 < 0 ? -1 : record.indexOf(FIELD_SEP, sep2 + 1);
        if (sep3 < 0) return 0;
        try {
            return Double.parseDouble(record.substring(sep3 + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Divides each record's amount by divisor and rewrites it rounded. For example, an amount of
     * 1000 with divisor 3 becomes 333. Records are kept in order.
     */
    public static String scaleAmounts(String value, double divisor) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        for (String record : splitRecords(value)) {
            if (result.length() > 0) result.append(TYPE_SEP);
            // A record with fewer than two FIELD_SEP has no amount and is copied unchanged. When
            // there is no first separator, the search starts from index 0 and also finds nothing.
            if (record.indexOf(FIELD_SEP, record.indexOf(FIELD_SEP) + 1) < 0) {
                result.append(record);
                continue;
            }
            double amount = parseAmount(record) / divisor;
            // The record is rebuilt from its first two fields, so anything after the amount field
            // is not kept.
            result.append(joinWithAmount(firstField(record), extractSecondField(record), amount));
        }
        return result.toString();
    }

    /**
     * Produces the same first, second and rounded-amount layout as joinWithAmount.
     */
    public static String formatEntry(String source, String type, double amount) {
        return joinWithAmount(source, type, amount);
    }

    public static String getSecondField(String record) {
        return extractSecondField(record);
    }

    public static double getAmount(String record) {
        return parseAmount(record);
    }

    /**
     * Each amount is divided by factor, not multiplied, because this simply forwards to
     * scaleAmounts.
     */
    public static String scaleRecords(String records, double factor) {
        return scaleAmounts(records, factor);
    }

    /**
     * Adds each added record into the current list. A record whose first and second fields both
     * match an existing one has its amount summed into that record; other records are appended in
     * order. For example, merging "A/B/500" with "A/B/250" gives "A/B/750".
     */
    public static String mergeRecords(String currentRecords, String addedRecords) {
        List<String> merged = new ArrayList<>(splitRecords(currentRecords));
        for (String addedRecord : splitRecords(addedRecords)) {
            // The search also covers records appended earlier in this loop, so two matching added
            // records merge with each other. When the current list holds duplicates, only the
            // first one is matched.
            int match = -1;
            for (int i = 0; i < merged.size(); i++) {
                if (firstField(merged.get(i)).equals(firstField(addedRecord))
                        && getSecondField(merged.get(i)).equals(getSecondField(addedRecord))) {
                    match = i;
                    break;
                }
            }
            if (match < 0) {
                merged.add(addedRecord);
            } else {
                double total = getAmount(merged.get(match)) + getAmount(addedRecord);
                // The merged record is rewritten with formatEntry, so its total is rounded. Two
                // records with no amount merge into one record carrying an explicit amount of 0.
                merged.set(match, formatEntry(firstField(addedRecord), getSecondField(addedRecord), total));
            }
        }
        return String.join(TYPE_SEP, merged);
    }

    /**
     * The part of this year's flexible amount left after the phase cut, floored at zero. For
     * example, a flexible amount of 3000 with a cut of 2000 leaves 1000.
     */
    public double flexibleIncomeAvailable() {
        return Math.max(0, flexibleIncomeAmountThisYear - phaseCutThisYear);
    }

    /**
     * Fluent setter that returns this row so calls can be chained after construction.
     */
    public YearProjection setPreRetirementTargetPortion(double portion) {
        this.preRetirementTargetPortion = portion;
        return this;
    }

    public YearProjection setPhaseCutThisYear(double thisYear) {
        this.phaseCutThisYear = thisYear;
        return this;
    }

    /**
     * Whether something happened this year beyond the yearly flows: a property, debt or loan event,
     * an inheritance or gift, partner cover, retirement, or the pension tax-free cash running out.
     */
    public boolean hasEvent() {
        // Reports no event only when all five strings are empty, every listed amount is zero or
        // less, retirementDate is null and the tax-free cash flag is false.
        return !(propertyEvents.isEmpty() && debtTypesTaken.isEmpty() && debtTypesPaidOff.isEmpty()
                && loansLentNames.isEmpty() && loansRepaidNames.isEmpty())
                || inheritanceTotal > 0 || inheritanceReceived > 0 || giftReceived > 0
                || partnerCoverAmount > 0 || partnerCoveredAmount > 0
                || retirementDate != null || pensionTaxFreeCashExhausted;
    }

    /**
     * The 0.01 margins absorb rounding. For example, with a prorated base of 20000 and a cut of
     * 2000, the target is 22000, so an incomeExOneOff of 21000 counts as below target.
     */
    public boolean isBelowTarget() {
        return hasUnmetPortion()
                || (getCurrentTargetIncome() > 0.01 && incomeExOneOff < getCurrentTargetIncome() - 0.01);
    }

    /**
     * True only when the row met its target but would have missed it without partner cover. For
     * example, with a target of 20000, an income of 20500 and cover of 1000, the remaining 19500
     * is below 19999.99, so the result is true. Cover of 0.50 or less is ignored.
     */
    public boolean isBelowTargetAfterPartnerCover() {
        return partnerCoveredAmount > 0.50
                && getCurrentTargetIncome() > 0.01
                && (incomeExOneOff - partnerCoveredAmount) < getCurrentTargetIncome() - 0.01
                && !isBelowTarget();
    }

    /**
     * Adds the phase cut back onto the prorated base, so the shortfall tests measure against the
     * target before the cut.
     */
    public double getCurrentTargetIncome() {
        return proratedBaseTargetIncome + phaseCutThisYear;
    }

    /**
     * Income counts as short only when it falls below the target minus the flexible amount. For
     * example, with a target of 22000 and a flexible amount of 3000, an income of 19500 is not
     * short, but 18000 is.
     */
    public boolean isFlexibleShortfall() {
        return hasUnmetPortion()
                || (getCurrentTargetIncome() > 0.01
                && incomeExOneOff < getCurrentTargetIncome() - flexibleIncomeAmountThisYear - 0.01);
    }

    /**
     * When an unmet pre-retirement portion exists, it is returned instead of the income gap.
     * Otherwise the result is the target minus the flexible amount minus the income. For example,
     * 22000 - 3000 - 18000 gives 1000.
     */
    public double getShortfallAmount() {
        if (!isFlexibleShortfall()) return 0;
        if (hasUnmetPortion()) return getUnmetPortionTotal();
        return Math.max(0, getCurrentTargetIncome() - flexibleIncomeAmountThisYear - incomeExOneOff);
    }

    /**
     * A cut is only offered for an ordinary flexible shortfall: it needs no unmet portion, no
     * severe shortfall, and a recorded cut above half a penny.
     */
    public boolean canApplyPhaseCut() {
        return isFlexibleShortfall()
                && !hasUnmetPortion()
                && !severeShortfall
                && phaseCutThisYear > 0.005;
    }

    private boolean hasUnmetPortion() {
        return getUnmetPortionTotal() > 0.01;
    }

    /**
     * When ownerRows has entries, only those rows are summed and this row's own portion is
     * ignored. Each qualifying row adds its portion and its salary coverage, and the total is
     * floored at zero.
     */
    private double getUnmetPortionTotal() {
        if (ownerRows != null && !ownerRows.isEmpty()) {
            double totalPortion = 0;
            double totalSalary = 0;
            for (YearProjection row : ownerRows.values()) {
                // Skips null rows, rows whose portion is 0.01 or less, and rows whose portion is
                // already matched by a prorated base target.
                if (row == null || row.preRetirementTargetPortion <= 0.01 || row.hasPreRetirementTarget()) {
                    continue;
                }
                totalPortion += row.preRetirementTargetPortion;
                totalSalary += row.getSalaryCoverage();
            }
            // When no owner row qualifies, the total portion stays at 0 and the result is 0.
            return totalPortion > 0.01 ? Math.max(0, totalPortion - totalSalary) : 0;
        }
        if (preRetirementTargetPortion <= 0.01 || hasPreRetirementTarget()) return 0;
        // For example, a portion of 10000 against a salary coverage of 8000 leaves 2000 unmet.
        return Math.max(0, preRetirementTargetPortion - getSalaryCoverage());
    }

    private boolean hasPreRetirementTarget() {
        return preRetirementTargetPortion > 0.01 && proratedBaseTargetIncome > 0.01;
    }

    private double getSalaryCoverage() {
        // When the portion reaches the effective target within a penny, the row's income counts
        // alongside salary. For example, a portion of 25000 against an effective target of 25000,
        // with a salary of 8000 and an income of 12000, gives coverage of 20000. A portion of
        // 10000 with the same salary gives coverage of 8000.
        boolean salaryCoversWholeTarget = preRetirementTargetPortion >= effectiveTargetIncome - 0.01;
        return salaryCoversWholeTarget ? salaryIncome + income : salaryIncome;
    }

    // Per-owner sub-rows; when present, unmet pre-retirement portions are summed across them.
    public Map<String, YearProjection> ownerRows;

    // Nominal-terms counterpart of this row.
    public YearProjection nominalRow;

    public double inflationLoss;

    // IHT bands in force this projection year.
    public double ihtNilRateBand;
    public double ihtResidenceNilRateBand;
    public double ihtTaperThreshold;

    // Transferred NRB / RNRB fractions, clamped to 0..1.
    public double transferredNrbPercent;
    public double transferredRnrbPercent;

    public boolean flexibleSpending = false;

    public static final String PROPERTY_BOUGHT = "bought";
    public static final String PROPERTY_SOLD = "sold";
    public static final String PROPERTY_SOLD_DEBT_REPAID = "sold, debt repaid";

    /**
     * Copies every field from other except deceased, ownerRows, nominalRow and inflationLoss,
     * which start at their defaults. The two transfer fractions are clamped instead of copied.
     */
    private YearProjection(YearProjection other, double nrbPercent, double rnrbPercent) {
        this.year = other.year;
        this.age = other.age;
        this.netWorth = other.netWorth;
        this.income = other.income;
        this.privatePensionBalance = other.privatePensionBalance;
        this.savingsBalance = other.savingsBalance;
        this.giltsBalance = other.giltsBalance;
        this.bondsBalance = other.bondsBalance;
        this.isaBalance = other.isaBalance;
        this.giaBalance = other.giaBalance;
        this.propertyBalance = other.propertyBalance;
        this.mainResidenceBalance = other.mainResidenceBalance;
        this.privatePensionWithdrawn = other.privatePensionWithdrawn;
        this.savingsWithdrawn = other.savingsWithdrawn;
        this.giltsWithdrawn = other.giltsWithdrawn;
        this.bondsWithdrawn = other.bondsWithdrawn;
        this.isaWithdrawn = other.isaWithdrawn;
        this.giaWithdrawn = other.giaWithdrawn;
        this.statePensionWithdrawn = other.statePensionWithdrawn;
        this.privatePensionGrowth = other.privatePensionGrowth;
        this.savingsGrowth = other.savingsGrowth;
        this.giltsGrowth = other.giltsGrowth;
        this.bondsGrowth = other.bondsGrowth;
        this.isaGrowth = other.isaGrowth;
        this.giaGrowth = other.giaGrowth;
        this.propertyGrowth = other.propertyGrowth;
        this.savingsNetGrowth = other.savingsNetGrowth;
        this.isaNetGrowth = other.isaNetGrowth;
        this.giaNetGrowth = other.giaNetGrowth;
        this.salaryIncome = other.salaryIncome;
        this.salaryWithdrawn = other.salaryWithdrawn;
        this.targetIncome = other.targetIncome;
        this.effectiveTargetIncome = other.effectiveTargetIncome;
        this.preRetirementTargetPortion = other.preRetirementTargetPortion;
        this.plan = other.plan;
        this.statePensionIncome = other.statePensionIncome;
        this.privatePensionIncome = other.privatePensionIncome;
        this.savingsIncome = other.savingsIncome;
        this.giltsIncome = other.giltsIncome;
        this.bondsIncome = other.bondsIncome;
        this.isaIncome = other.isaIncome;
        this.giaIncome = other.giaIncome;
        this.rentalIncome = other.rentalIncome;
        this.equityReleaseIncome = other.equityReleaseIncome;
        this.inheritanceIncome = other.inheritanceIncome;
        this.giltsCouponIncome = other.giltsCouponIncome;
        this.bondsCouponIncome = other.bondsCouponIncome;
        this.giltsMaturingToSavings = other.giltsMaturingToSavings;
        this.bondsMaturingToSavings = other.bondsMaturingToSavings;
        this.giaPensionTopUp = other.giaPensionTopUp;
        this.savingsPensionTopUp = other.savingsPensionTopUp;
        this.isaToSavings = other.isaToSavings;
        this.ranOutOfMoney = other.ranOutOfMoney;
        this.severeShortfall = other.severeShortfall;
        this.incomeExOneOff = other.incomeExOneOff;
        this.proratedBaseTargetIncome = other.proratedBaseTargetIncome;
        this.flexibleIncomeAmountThisYear = other.flexibleIncomeAmountThisYear;
        this.phaseCutThisYear = other.phaseCutThisYear;
        this.cumulativeInflationFactor = other.cumulativeInflationFactor;
        // The holdings lists and annualAllowance are assigned by reference, so the copy shares
        // them with the source row.
        this.giltsHoldings = other.giltsHoldings;
        this.bondsHoldings = other.bondsHoldings;
        this.transferredNrbPercent = clampPercent(nrbPercent);
        this.transferredRnrbPercent = clampPercent(rnrbPercent);
        // The bands come from the source row rather than from InheritanceTaxCalculator, so any
        // override made with setIhtBands carries over.
        this.ihtNilRateBand = other.ihtNilRateBand;
        this.ihtResidenceNilRateBand = other.ihtResidenceNilRateBand;
        this.ihtTaperThreshold = other.ihtTaperThreshold;
        this.partnerCoverAmount = other.partnerCoverAmount;
        this.partnerCoveredAmount = other.partnerCoveredAmount;
        this.dbPensionIncome = other.dbPensionIncome;
        this.dbPensionWithdrawn = other.dbPensionWithdrawn;
        this.annualAllowance = other.annualAllowance;
        this.pensionCharges = other.pensionCharges;
        this.isaCharges = other.isaCharges;
        this.giaCharges = other.giaCharges;
        this.debtBalance = other.debtBalance;
        this.debtInterest = other.debtInterest;
        this.debtBalanceYears = other.debtBalanceYears;
        this.debtPayments = other.debtPayments;
        this.debtBorrowed = other.debtBorrowed;
        this.debtCashReceived = other.debtCashReceived;
        this.debtToPurchase = other.debtToPurchase;
        this.loanBalance = other.loanBalance;
        this.loanLent = other.loanLent;
        this.loanInterest = other.loanInterest;
        this.loanBalanceYears = other.loanBalanceYears;
        this.debtOnHome = other.debtOnHome;
        this.householdDebtBalance = other.householdDebtBalance;
        this.householdLoanBalance = other.householdLoanBalance;
        this.loanInterestReceived = other.loanInterestReceived;
        this.loanRepaymentsReceived = other.loanRepaymentsReceived;
        this.stampDutyPaid = other.stampDutyPaid;
        this.propertySaleProceeds = other.propertySaleProceeds;
        this.inheritanceReceived = other.inheritanceReceived;
        this.inheritanceTotal = other.inheritanceTotal;
        this.giftReceived = other.giftReceived;
        this.debtTypesTaken = other.debtTypesTaken;
        this.debtTypesPaidOff = other.debtTypesPaidOff;
        this.loansLentNames = other.loansLentNames;
        this.loansRepaidNames = other.loansRepaidNames;
        this.propertyEvents = other.propertyEvents;
        this.retirementDate = other.retirementDate;
        this.pensionTaxFreeCashExhausted = other.pensionTaxFreeCashExhausted;
        this.pensionTaxFreeCashTaken = other.pensionTaxFreeCashTaken;
        this.pensionTaxFreeAllowanceReached = other.pensionTaxFreeAllowanceReached;
        this.flexibleSpending = other.flexibleSpending;
    }

    /**
     * Returns a new row and leaves this one unchanged, unlike setTransferredPercents, which
     * changes this row.
     */
    public YearProjection copyWithTransfers(double nrbTransfer, double rnrbTransfer) {
        return new YearProjection(this, nrbTransfer, rnrbTransfer);
    }

    /**
     * Clamped to 0..1, so pass 1 for a full transfer, not 100.
     */
    public YearProjection setTransferredPercents(double nrb, double rnrb) {
        this.transferredNrbPercent = clampPercent(nrb);
        this.transferredRnrbPercent = clampPercent(rnrb);
        return this;
    }

    public YearProjection setIhtBands(double nrb, double rnrb, double taper) {
        this.ihtNilRateBand = nrb;
        this.ihtResidenceNilRateBand = rnrb;
        this.ihtTaperThreshold = taper;
        return this;
    }

    /**
     * Builds a row of zeros with no plan, empty holdings and an inflation factor of 1. It goes
     * through the convenience constructor, so severeShortfall is false. Only the deceased flag is
     * set afterwards.
     */
    public static YearProjection createDeceased(int year, int age) {
        YearProjection row = new YearProjection(year, age, 0, 0,
                0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0,
                0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0,
                null, false, 1, null, null, 0, 0);
        row.deceased = true;
        return row;
    }
}
