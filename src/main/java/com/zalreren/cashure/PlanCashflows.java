/*
 * Turns one projected plan year into fifteen per-category totals and the rows shown between those
 * categories, then sums and attributes them for display. buildCategories scans the year's Cashflow
 * entries once per category and sorts each row by kind and source into contributions,
 * transactions, and gross, net, tax and surplus figures. flowsOf turns a category into Flow rows,
 * using savingsUsageFor to trace, per owner, how income surplus banked into savings was spent.
 * projectYear then chains combining, rescaling, receipt and grouping passes, sorts the rows into
 * buckets and attributes what the current view hides. Several routines address categories by array
 * position (1 Savings, 2 Gilts, 6 State Pension, 14 Inflation), so they rely on the fixed order
 * buildCategories returns, and many steps treat amounts under 0.5 as zero.
 */
package com.zalreren.cashure;

import com.zalreren.cashure.Cashflow.Adjustment;
import com.zalreren.cashure.Cashflow.FlowSource;
import com.zalreren.cashure.Cashflow.FlowType;
import com.zalreren.cashure.PlanCashflows.Flow.Kind;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Breaks a projected plan year down into per-category totals and the flows
 * shown between those categories.
 */
public final class PlanCashflows {

    /** A category's totals for one year, built from the plan's cashflows. */
    public static final class Category {
        /**
         * The switches in filteredValue, applyMeasure and categoryBalance, and many other name
         * checks, compare this as exact text. It must therefore be one of the names
         * buildCategories assigns for those branches to apply.
         */
        public final String name;
        /**
         * The year's change figure, not a closing balance. It is projected growth or return for
         * investments, gross payments for State Pension, negative interest for Debts and negative
         * inflation loss for Inflation. Closing balances come from categoryBalance instead.
         */
        public final double balance;
        /**
         * Money paid in during the year. For most categories it is net top-ups; for DC pension it
         * is contributions, with relief-eligible ones grossed up; for Debts it is repayments and
         * for Loans the amount lent.
         */
        public final double inflows;
        /**
         * Net of the category's non-income rows, meaning money moved out to other uses. For the
         * income categories it holds the part banked into savings, and for Debts the amount
         * borrowed.
         */
        public final double reinvested;
        /**
         * Net taken as income for most investment categories; GIA uses income gross less the
         * banked part. For the income categories it is the net left after the banked part, floored
         * at zero.
         */
        public final double surplus;
        /**
         * Usually tax withheld, summed as gross minus net over the category's rows. Savings and
         * Bonds also add buffer tax and coupon tax.
         */
        public final double netChange;
        /**
         * Tax on non-income movements, which the buffer netting in valueWith may remove. Savings
         * and Bonds growth rows treat it as interest held back, and Loans totals use it as growth.
         * A value of zero switches the netting off.
         */
        public final double bufferCap;
        public final List<Cashflow> contributions;
        public final List<Cashflow> transactions;
        public final double grossIncome;
        public final double incomeDeductions;
        /**
         * Set after construction, and only for Inheritance, when the year has per-owner rows;
         * while it is false, filteredValue returns zero for Inheritance.
         */
        public boolean hasOwner;
        /**
         * Fund charges, set for DC pension, ISA and GIA. withChargeNote prints them, and
         * baseTotals adds them back to reach the gross value.
         */
        public double charges;
        /**
         * Set only for DC pension, to the net of its non-income, non-buffer withdrawals;
         * bufferCoverShare weighs the tax overflow with it.
         */
        public double withdrawals;
        /**
         * Set only for Gilts, to the net of coupons that were not banked as surplus. portionFor
         * uses it to split the balance between growth and money received.
         */
        public double couponSurplus;
        /**
         * For DC pension, basic-rate relief plus employer contributions; for Savings, gifts paid
         * in. It moves value out of the moved view and into the received view.
         */
        public double reliefAmount;
        /**
         * Net of DC pension rows sourced from annuity purchases. filteredValue takes it out of
         * growth and out of the withdrawals subtracted under moved.
         */
        public double annuityPurchases;

        public boolean hasOwner() {
            return hasOwner;
        }

        /** Growth less coupons, and the coupons themselves, each when its flag is set. */
        public double portionFor(boolean growth, boolean received) {
            // Example: balance 1000 with couponSurplus 200 gives 800 for growth alone, 200 for
            // received alone and 1000 with both flags. Outside Gilts couponSurplus is zero, so
            // received alone adds nothing.
            return (growth ? balance - couponSurplus : 0.0) + (received ? couponSurplus : 0.0);
        }

        public Category(String name, double balance, double inflows,
                double reinvested, double surplus, double netChange, double bufferCap,
                List<Cashflow> contributions, List<Cashflow> transactions,
                double grossIncome, double incomeDeductions) {
            this.name = name;
            this.balance = balance;
            this.inflows = inflows;
            this.reinvested = reinvested;
            this.surplus = surplus;
            this.netChange = netChange;
            this.bufferCap = bufferCap;
            this.contributions = contributions;
            this.transactions = transactions;
            this.grossIncome = grossIncome;
            this.incomeDeductions = incomeDeductions;
        }

        public double valueFor(boolean netOfBuffer, boolean growth, boolean moved, boolean spending) {
            // Passes the growth flag as the received flag too, so with growth on the whole
            // balance, coupons included, is counted.
            return valueWith(netOfBuffer, growth, growth, moved, spending);
        }

        public double valueWith(boolean netOfBuffer, boolean growth, boolean received,
                boolean moved, boolean spending) {
            // Starts from growth and coupons, then adds or removes moved money, spending and the
            // buffer. Each part has its own flag, so callers can switch parts of the year on and
            // off independently.
            double portion = portionFor(growth, received);
            // Moved money is what came in less what left as non-income movements.
            if (moved) portion += inflows - reinvested;
            if (spending) portion -= surplus;
            // The buffer is the cap limited to the non-income tax. The rest of the cap comes out
            // of growth (for Gilts, out of received coupons), and the buffer itself comes out of
            // moved money. Example: cap 300 with non-income tax 100 gives a buffer of 100, so
            // growth loses 200 and moved loses 100, together the full 300.
            if (netOfBuffer && bufferCap > 0.0) {
                double buffer = Math.min(bufferCap, nonIncomeSurplus());
                if ("Gilts".equals(name) ? received : growth) {
                    portion -= bufferCap - buffer;
                }
                if (moved) {
                    portion -= buffer;
                }
            }
            return portion;
        }

        public double valueFiltered(Predicate<String> excluded, boolean netOfBuffer,
                boolean growth, boolean received, boolean moved, boolean spending) {
            return filteredValue(excluded, netOfBuffer, growth, received, moved, spending);
        }

        private double filteredValue(Predicate<String> excluded, boolean netOfBuffer, boolean growth,
                boolean received, boolean moved, boolean spending) {
            // Each case follows how buildCategories filled that category's fields, so the same
            // flags select different fields per category; the default uses valueWith unchanged.
            switch (name) {
                case "Inflation":
                    // Inflation ignores every flag and returns its balance, which is the negative
                    // inflation loss.
                    return balance;
                case "Inheritance": {
                    if (!hasOwner) return 0.0;
                    // With moved on, adds back the net of non-income rows whose purpose the
                    // predicate excludes, so money sent to hidden categories still counts here.
                    double spent = moved ? predicateTotal(this, excluded) : 0.0;
                    return valueWith(netOfBuffer, growth, received, moved, spending) + spent;
                }
                case "State Pension":
                case "Salary":
                case "Rental":
                case "DB/Annuity":
                    // With received on, counts the whole gross: banked net plus unbanked net plus
                    // tax. Spending and moved then take away what left by each route. Example:
                    // surplus 800, reinvested 200, netChange 250 gives 1250 with received alone.
                    // With all flags and buffer netting it gives 1250 − 800 − 200 − 250 = 0,
                    // because bufferCover charges the tax to spending when surplus is above 0.5.
                    return (received ? surplus + reinvested + Math.max(0.0, netChange) : 0.0)
                            - (spending ? surplus : 0.0) - (moved ? reinvested : 0.0)
                            - bufferCover(netOfBuffer, moved, spending);
                case "DC pension": {
                    // Growth is the return less annuity purchases. Moved is contributions net of
                    // relief, less withdrawals other than annuity purchases. Received is the
                    // relief itself. Relief is thus counted under received instead of moved, and
                    // annuity purchases come off growth instead of moved.
                    double portion = 0.0;
                    if (growth) portion += balance;
                    if (moved) portion += inflows - reliefAmount - (reinvested - annuityPurchases);
                    if (growth) portion -= annuityPurchases;
                    if (received) portion += reliefAmount;
                    if (spending) portion -= surplus;
                    return portion - bufferCoverShare(netOfBuffer, moved, spending);
                }
                case "Savings": {
                    // Starts from the general formula. With buffer netting and spending on, it
                    // also removes tax above the cap. Gifts held in reliefAmount count as received
                    // rather than moved.
                    double portion = valueWith(netOfBuffer, growth, received, moved, spending);
                    if (netOfBuffer && spending) portion -= Math.max(0.0, netChange - bufferCap);
                    if (reliefAmount > 0.0) {
                        portion += (received ? reliefAmount : 0.0) - (moved ? reliefAmount : 0.0);
                    }
                    return portion;
                }
                case "GIA": {
                    // Tax on income rows. It is part of the GIA cap, which buildCategories sets to
                    // non-income tax plus income tax.
                    double incomeNet = 0.0;
                    for (Cashflow t : transactions)
                        if (t.source == FlowSource.INCOME)
                            incomeNet += Math.max(0.0, t.gross - t.net);
                    double portion = 0.0;
                    if (growth) portion += balance;
                    if (moved) portion += inflows - reinvested;
                    // Without buffer netting, spending leaves the income tax in. With netting and
                    // moved on, cap minus income tax is removed, which equals the non-income tax
                    // for a cap built as above. Example: cap 500 with income tax 200 removes 300
                    // from moved.
                    if (spending) portion -= surplus - (netOfBuffer ? 0.0 : incomeNet);
                    if (netOfBuffer && moved) portion -= Math.max(0.0, bufferCap - incomeNet);
                    return portion;
                }
                default:
                    return valueWith(netOfBuffer, growth, received, moved, spending);
            }
        }

        /** Tax withheld on this category's non-income movements that are not surplus banking or loans. */
        private double nonIncomeSurplus() {
            double x = 0.0;
            for (Cashflow t : transactions) {
                boolean bufferedIncome = t.source == FlowSource.SAVINGS_BUFFER
                        && (t.kind == FlowType.STATE_PENSION || t.kind == FlowType.PRIVATE_PENSION
                        || t.kind == FlowType.SALARY || t.kind == FlowType.RENTAL
                        || t.kind == FlowType.DB_PENSION);
                // Skips income rows, income of the five income kinds banked into savings, banked
                // gilt coupons and loans. A negative gross minus net adds nothing because of the
                // max.
                if (t.source == FlowSource.INCOME || bufferedIncome
                        || isGiltCouponSurplus(t) || t.kind == FlowType.LOAN)
                    continue;
                x += Math.max(0.0, t.gross - t.net);
            }
            return x;
        }

        private double bufferCover(boolean netOfBuffer, boolean moved, boolean spending) {
            // Positive tax above 0.5 is charged to spending when the category has unbanked net
            // above 0.5, and otherwise to moved. Example: netChange 250 with surplus 0 gives 250
            // when moved is on; with surplus 800 only spending gets it.
            if (!netOfBuffer) return 0.0;
            double overflow = Math.max(0.0, netChange);
            if (overflow <= 0.5) return 0.0;
            boolean viaVolume = surplus > 0.5 ? spending : moved;
            return viaVolume ? overflow : 0.0;
        }

        /** The tax overflow split between income taken and withdrawals beyond what was reinvested. */
        private double bufferCoverShare(boolean netOfBuffer, boolean moved, boolean spending) {
            if (!netOfBuffer) return 0.0;
            double overflow = Math.max(0.0, netChange);
            // For DC pension, the category this serves, reinvested holds banked surplus plus
            // withdrawals and withdrawals holds the withdrawals alone, so win is the surplus
            // banked into savings.
            double win = Math.max(0.0, reinvested - withdrawals);
            double total = surplus + win;
            // With nothing taken or banked, the whole overflow goes to spending; otherwise it is
            // shared by weight. Example: overflow 300, surplus 600 and win 300 give 200 to
            // spending and 100 to moved.
            if (total <= 0.5) return spending ? overflow : 0.0;
            return overflow
                    * ((spending ? surplus : 0.0) + (moved ? win : 0.0)) / total;
        }
    }

    /** Builds the year's fifteen categories, in a fixed order. */
    public static Category[] buildCategories(YearProjection y) {
        // No plan means no categories; projectYear treats an empty array as no year to show.
        if (y.plan == null) return new Category[0];
        List<Cashflow> pensionTopUps = new ArrayList<>();
        List<Cashflow> pensionRows = new ArrayList<>();
        double privatePensionGross = 0, privatePensionNet = 0, privatePensionSurplus = 0;
        double privatePensionReinvested = 0, annuityNet = 0;
        // DC pension pass. Taxable private pension rows are split three ways: banked into savings,
        // moved elsewhere (annuity purchases tracked too) or taken as income. The gross and net of
        // income taken feed the tax figure.
        for (Cashflow t : y.plan.getEntries()) {
            if (t.source == FlowSource.PENSION_TOP_UP) pensionTopUps.add(t);
            if (t.kind == FlowType.PRIVATE_PENSION && !t.taxFree) {
                pensionRows.add(t);
                if (t.source == FlowSource.SAVINGS_BUFFER) {
                    privatePensionSurplus += t.net;
                    continue;
                }
                if (t.source != FlowSource.INCOME) {
                    privatePensionReinvested += t.net;
                    if (t.source == FlowSource.ANNUITY_PURCHASE) annuityNet += t.net;
                    continue;
                }
                privatePensionGross += t.gross;
                privatePensionNet += t.net;
            }
        }
        // Relief-eligible contributions are recorded net of basic-rate relief and grossed up by / 0.8.
        double contributions = 0, privatePensionInherited = 0, privatePensionNoRelief = 0, reliefAmount = 0;
        for (Cashflow t : pensionTopUps) {
            // Employer contributions count wholly as relief. Other contributions add a quarter of
            // their net, except no-relief ones and inheritance transfers. Example: net 800 grosses
            // to 1000, adding 200 of relief.
            if (t.kind == FlowType.EMPLOYER)
                reliefAmount += t.net;
            else if (t.adjustment != Adjustment.NO_RELIEF_CONTRIBUTION
                    && !isInheritanceTransfer(t))
                reliefAmount += t.net / 0.8 - t.net;
            // Inherited transfers and no-relief contributions go in at net; the rest are grossed
            // up by dividing by 0.8.
            if (isInheritanceTransfer(t)) {
                privatePensionInherited += t.net;
                continue;
            }
            if (t.adjustment == Adjustment.NO_RELIEF_CONTRIBUTION) {
                privatePensionNoRelief += t.net;
                continue;
            }
            contributions += t.net / 0.8;
        }
        // Growth is the projected pension growth less the grossed-up and no-relief contributions
        // counted as inflows here.
        double privatePensionGrowth = y.privatePensionGrowth - contributions - privatePensionNoRelief;
        double privatePensionInflows = contributions + privatePensionInherited + privatePensionNoRelief;
        // Net income not banked into savings, floored at zero, becomes the DC pension surplus.
        double privatePensionBuffer = Math.max(0.0, privatePensionNet - privatePensionSurplus);
        // Reinvested carries banked surplus plus other withdrawals, and netChange the tax on
        // income taken. The buffer cap is zero for this category.
        Category privatePension = new Category(
                "DC pension", privatePensionGrowth, privatePensionInflows,
                privatePensionSurplus + privatePensionReinvested, privatePensionBuffer,
                privatePensionGross - privatePensionNet, 0.0,
                pensionTopUps, pensionRows, privatePensionGross, privatePensionNet);
        privatePension.charges = y.pensionCharges;
        privatePension.withdrawals = privatePensionReinvested;
        privatePension.annuityPurchases = annuityNet;
        privatePension.reliefAmount = reliefAmount;

        List<Cashflow> savingsTopUps = new ArrayList<>();
        List<Cashflow> savingsRows = new ArrayList<>();
        double savingsGross2 = 0, savingsNet2 = 0, bufferInflows = 0;
        for (Cashflow t : y.plan.getEntries()) {
            // Savings-kind rows banked into the buffer contribute only their tax, which enters
            // both netChange and the cap.
            if (t.kind == FlowType.SAVINGS && t.source == FlowSource.SAVINGS_BUFFER) {
                bufferInflows += t.gross - t.net;
                continue;
            }
            // Contributions are taxable income of other kinds banked into savings, plus explicit
            // savings top-ups.
            if ((t.source == FlowSource.SAVINGS_BUFFER && t.kind != FlowType.SAVINGS && !t.taxFree)
                    || t.source == FlowSource.SAVINGS_TOP_UP) {
                savingsTopUps.add(t);
            }
            if (t.kind == FlowType.SAVINGS) {
                savingsRows.add(t);
                savingsGross2 += t.gross;
                savingsNet2 += t.net;
                continue;
            }
            // Tax-free rows of any kind that are not sourced from the buffer also land in the
            // Savings rows.
            if (t.taxFree && t.source != FlowSource.SAVINGS_BUFFER) {
                savingsRows.add(t);
                savingsGross2 += t.gross;
                savingsNet2 += t.net;
            }
        }
        double savingsTopUpsNet = 0;
        for (Cashflow t : savingsTopUps) savingsTopUpsNet += t.net;
        double savingsGrowth = y.savingsNetGrowth;
        double savingsSurplus = 0;
        double savingsReinvested = 0;
        // Income rows give the surplus; every other Savings row is reinvested.
        for (Cashflow t : savingsRows) {
            if (t.source == FlowSource.INCOME) savingsSurplus += t.net;
            else savingsReinvested += t.net;
        }
        double savingsNetChange = savingsGross2 - savingsNet2 + bufferInflows;
        // The cap is the buffer tax plus tax on non-income rows. applyMeasure and baseTotals treat
        // it as interest held back.
        double savingsCash = bufferInflows;
        for (Cashflow t : savingsRows) {
            if (t.source != FlowSource.INCOME) savingsCash += t.gross - t.net;
        }
        Category savings = new Category(
                "Savings", savingsGrowth, savingsTopUpsNet, savingsReinvested,
                savingsSurplus, savingsNetChange, savingsCash,
                savingsTopUps, savingsRows, savingsGross2, savingsNet2);
        // Gifts paid into savings are kept as reliefAmount, so filteredValue and categoryBounds
        // count them as received.
        for (Cashflow tt : savingsTopUps)
            if (tt.kind == FlowType.GIFT) savings.reliefAmount += tt.net;

        List<Cashflow> giltsTopUps = new ArrayList<>();
        List<Cashflow> giltTxs = new ArrayList<>();
        double giltsGross = 0, giltsNet = 0, couponNet = 0;
        // Gilts pass. Top-ups are gilts top-up or reinvested rows that are not coupons, maturities
        // or sales. Taxable maturities and sales from other sources become transactions.
        for (Cashflow t : y.plan.getEntries()) {
            if ((t.source == FlowSource.GILTS_TOP_UP || t.source == FlowSource.REINVESTED)
                    && t.kind != FlowType.GILTS_COUPON
                    && t.kind != FlowType.GILTS_MATURITY && t.kind != FlowType.GILTS_SOLD)
                giltsTopUps.add(t);
            if ((t.kind == FlowType.GILTS_MATURITY || t.kind == FlowType.GILTS_SOLD) && !t.taxFree
                    && t.source != FlowSource.GILTS_TOP_UP && t.source != FlowSource.REINVESTED) {
                giltTxs.add(t);
                giltsGross += t.gross;
                giltsNet += t.net;
            }
            // Taxable coupons join the transactions. Coupons banked as surplus go to couponNet
            // only and stay outside gross and net.
            if (t.kind == FlowType.GILTS_COUPON && !t.taxFree) {
                giltTxs.add(t);
                if (isGiltCouponSurplus(t)) {
                    couponNet += t.net;
                    continue;
                }
                giltsGross += t.gross;
                giltsNet += t.net;
            }
        }
        double couponUsed = 0;
        // couponUsed is the net of coupons not banked. It is added to growth so Gilts value
        // changes include coupons, and kept as couponSurplus so they can be split out again.
        for (Cashflow t : giltTxs) if (t.kind == FlowType.GILTS_COUPON && !isGiltCouponSurplus(t)) couponUsed += t.net;
        double giltsGrowth = y.giltsGrowth + couponUsed;
        double giltsTopUpsNet = 0;
        for (Cashflow t : giltsTopUps) giltsTopUpsNet += t.net;
        double giltsIncome = 0;
        double giltsReinvested = 0;
        for (Cashflow t : giltTxs) {
            if (isGiltCouponSurplus(t)) continue;
            if (t.source == FlowSource.INCOME) giltsIncome += t.net;
            else giltsReinvested += t.net;
        }
        // Income already counted as banked coupon surplus is not counted again.
        double giltsSurplus = Math.max(0.0, giltsIncome - couponNet);
        // Tax on non-income, non-banked rows becomes the Gilts cap.
        double giltCash = 0;
        for (Cashflow t : giltTxs) if (t.source != FlowSource.INCOME && !isGiltCouponSurplus(t)) giltCash += t.gross - t.net;
        Category gilts = new Category(
                "Gilts", giltsGrowth, giltsTopUpsNet, giltsReinvested,
                giltsSurplus, giltsGross - giltsNet, giltCash,
                giltsTopUps, giltTxs, giltsGross, giltsNet);
        gilts.couponSurplus = couponUsed;

        List<Cashflow> bondsTopUps = new ArrayList<>();
        List<Cashflow> bondTxs = new ArrayList<>();
        double bondsGross = 0, bondsNet = 0;
        double bondsCoupon = 0;
        for (Cashflow t : y.plan.getEntries()) {
            // Bond coupons sourced from a bonds top-up contribute only their tax, which is added
            // to growth, netChange and the cap.
            if (t.kind == FlowType.BONDS_COUPON && t.source == FlowSource.BONDS_TOP_UP) {
                bondsCoupon += t.gross - t.net;
                continue;
            }
            if ((t.source == FlowSource.BONDS_TOP_UP
                    || (t.source == FlowSource.REINVESTED
                        && t.kind == FlowType.BONDS_MATURITY))
                    && t.kind != FlowType.BONDS_MATURITY
                    && t.kind != FlowType.BONDS_SOLD)
                bondsTopUps.add(t);
            if ((t.kind == FlowType.BONDS_MATURITY
                    || t.kind == FlowType.BONDS_SOLD)
                && !t.taxFree
                && t.source != FlowSource.BONDS_TOP_UP
                && t.source != FlowSource.REINVESTED) {
                bondTxs.add(t);
                bondsGross += t.gross;
                bondsNet += t.net;
            }
        }
        double bondsGrowth = y.bondsGrowth + bondsCoupon;
        double bondsTopUpsNet = 0;
        for (Cashflow t : bondsTopUps) bondsTopUpsNet += t.net;
        double bondsSurplus = 0;
        double bondsReinvested = 0;
        for (Cashflow t : bondTxs) {
            if (t.source == FlowSource.INCOME) bondsSurplus += t.net;
            else bondsReinvested += t.net;
        }
        // netChange and the cap both start from the coupon tax. netChange adds tax on every row,
        // while the cap adds tax on non-income rows only.
        double bondsNetChange = bondsCoupon + (bondsGross - bondsNet);
        double bondCash = bondsCoupon;
        for (Cashflow t : bondTxs) if (t.source != FlowSource.INCOME) bondCash += t.gross - t.net;
        Category bonds = new Category(
                "Bonds", bondsGrowth, bondsTopUpsNet, bondsReinvested,
                bondsSurplus, bondsNetChange, bondCash,
                bondsTopUps, bondTxs, bondsGross, bondsNet);

        double isaGrowth = y.isaNetGrowth;
        List<Cashflow> isaTopUps = new ArrayList<>();
        List<Cashflow> isaRows = new ArrayList<>();
        double isaGross = 0, isaNet = 0;
        // ISA pass. ISA top-ups are contributions. Taxable ISA rows split into income (surplus)
        // and other (reinvested), with the tax on the other rows as the cap.
        for (Cashflow t : y.plan.getEntries()) {
            if (t.source == FlowSource.ISA_TOP_UP) isaTopUps.add(t);
            if (t.kind == FlowType.ISA && !t.taxFree) {
                isaRows.add(t);
                isaGross += t.gross;
                isaNet += t.net;
            }
        }
        double isaTopUpsNet = 0;
        for (Cashflow t : isaTopUps) isaTopUpsNet += t.net;
        double isaSurplus = 0;
        double isaReinvested = 0;
        for (Cashflow t : isaRows) {
            if (t.source == FlowSource.INCOME) isaSurplus += t.net;
            else isaReinvested += t.net;
        }
        double isaBufferInflows = 0;
        for (Cashflow t : isaRows) {
            if (t.source != FlowSource.INCOME) isaBufferInflows += t.gross - t.net;
        }
        Category isa = new Category(
                "ISA", isaGrowth, isaTopUpsNet, isaReinvested,
                isaSurplus, isaGross - isaNet, isaBufferInflows, isaTopUps, isaRows, isaGross, isaNet);
        isa.charges = y.isaCharges;

        double giaGrowth = y.giaNetGrowth;
        List<Cashflow> giaTopUps = new ArrayList<>();
        List<Cashflow> giaRows = new ArrayList<>();
        double giaGross = 0, giaNet = 0;
        for (Cashflow t : y.plan.getEntries()) {
            if (t.source == FlowSource.GIA_TOP_UP) {
                giaTopUps.add(t);
                // Each GIA top-up's net is taken out of the projected growth while also being
                // counted as an inflow.
                giaGrowth -= t.net;
            }
            if (t.kind == FlowType.GIA && !t.taxFree) {
                giaRows.add(t);
                giaGross += t.gross;
                giaNet += t.net;
            }
        }
        double giaTopUpsNet = 0;
        for (Cashflow t : giaTopUps) giaTopUpsNet += t.net;
        double bufferInflows3 = 0;
        double reinvested3 = 0;
        double banked = 0;
        // Buffer rows with this exact description are income already banked, so they are kept out
        // of the surplus computed below.
        for (Cashflow t : giaRows)
            if (t.source == FlowSource.SAVINGS_BUFFER && "GIA surplus banked".equals(t.description))
                banked += t.net;
        double incomeGross3 = 0, incomeNet3 = 0;
        for (Cashflow t : giaRows) {
            if (t.source == FlowSource.INCOME) {
                incomeGross3 += t.gross;
                incomeNet3 += t.net;
                continue;
            }
            reinvested3 += t.net;
            bufferInflows3 += t.gross - t.net;
        }
        // Surplus is income gross less the banked part, floored at zero. The cap adds income tax
        // to the non-income tax so filteredValue can separate the two.
        double incomeCoverCapacity = Math.max(0.0, incomeGross3 - banked);
        Category gia = new Category(
                "GIA", giaGrowth, giaTopUpsNet, reinvested3, incomeCoverCapacity,
                giaGross - giaNet, bufferInflows3 + (incomeGross3 - incomeNet3),
                giaTopUps, giaRows, giaGross, giaNet);
        gia.charges = y.giaCharges;

        List<Cashflow> statePensionTopUps = new ArrayList<>();
        List<Cashflow> statePensionRows = new ArrayList<>();
        double statePensionGross = 0, statePensionNet = 0, statePensionSurplus = 0;
        // Taxable State Pension rows: banked rows give reinvested, the rest give gross and net.
        // The balance is set to the gross, and the contribution list stays empty.
        for (Cashflow t : y.plan.getEntries()) {
            if (t.kind == FlowType.STATE_PENSION && !t.taxFree) {
                statePensionRows.add(t);
                if (t.source == FlowSource.SAVINGS_BUFFER) {
                    statePensionSurplus += t.net;
                    continue;
                }
                statePensionGross += t.gross;
                statePensionNet += t.net;
            }
        }
        double statePensionBufferInflows = statePensionGross - statePensionNet;
        // Unbanked net, floored at zero. Reinvested holds the banked part and netChange the tax.
        double statePensionBuffer = Math.max(0.0, statePensionNet - statePensionSurplus);
        Category statePension = new Category(
                "State Pension", statePensionGross, 0.0,
                statePensionSurplus, statePensionBuffer, statePensionBufferInflows, 0.0,
                statePensionTopUps, statePensionRows, statePensionGross, statePensionNet);

        List<Cashflow> propertyTopUps = new ArrayList<>();
        List<Cashflow> propertyRows = new ArrayList<>();
        double propertyIncome = 0, propertyOther = 0, propertyTopUpsNet = 0;
        // Property rows carry no tax here: gross and net are both the total, and netChange and the
        // cap are zero.
        for (Cashflow t : y.plan.getEntries()) {
            if (t.source == FlowSource.PROPERTY_TOP_UP) {
                propertyTopUps.add(t);
                propertyTopUpsNet += t.net;
            }
            if (t.kind == FlowType.PROPERTY && !t.taxFree) {
                propertyRows.add(t);
                if (t.source == FlowSource.INCOME) {
                    propertyIncome += t.net;
                    continue;
                }
                propertyOther += t.net;
            }
        }
        double propertyTotal = propertyIncome + propertyOther;
        Category property = new Category(
                "Property", y.propertyGrowth, propertyTopUpsNet,
                propertyOther, propertyIncome, 0.0, 0.0, propertyTopUps, propertyRows,
                propertyTotal, propertyTotal);

        List<Cashflow> inheritanceTopUps = new ArrayList<>();
        List<Cashflow> inheritanceRows = new ArrayList<>();
        double inheritanceIncome = 0, inheritanceOther = 0;
        for (Cashflow t : y.plan.getEntries()) {
            if (t.kind == FlowType.INHERITANCE && !t.taxFree) {
                inheritanceRows.add(t);
                if (t.source == FlowSource.INCOME) {
                    inheritanceIncome += t.net;
                    continue;
                }
                inheritanceOther += t.net;
            }
        }
        double inheritanceTotal = inheritanceIncome + inheritanceOther;
        Category inheritance = new Category(
                "Inheritance", 0.0, 0.0, inheritanceOther, inheritanceIncome, 0.0, 0.0,
                inheritanceTopUps, inheritanceRows, inheritanceTotal, inheritanceTotal);
        // Inheritance adds nothing to balance or inflows. Whether the year has any owner rows
        // decides whether filteredValue counts it.
        inheritance.hasOwner = y.ownerRows != null && !y.ownerRows.isEmpty();

        List<Cashflow> salaryTopUps = new ArrayList<>();
        List<Cashflow> salaryRows = new ArrayList<>();
        double salaryGross = 0, salaryNet = 0, salarySurplus = 0, salaryReinvested = 0;
        for (Cashflow t : y.plan.getEntries()) {
            if (t.kind == FlowType.SALARY && !t.taxFree) {
                salaryRows.add(t);
                if (t.source == FlowSource.SAVINGS_BUFFER) {
                    salarySurplus += t.net;
                    continue;
                }
                // Salary paid into the pension counts as reinvested and enters gross and net at
                // its net value, so it adds no tax.
                if (t.source == FlowSource.PENSION_TOP_UP) {
                    salaryReinvested += t.net;
                    salaryGross += t.net;
                    salaryNet += t.net;
                    continue;
                }
                salaryGross += t.gross;
                salaryNet += t.net;
            }
        }
        double salaryBufferInflows = salaryGross - salaryNet;
        // Unbanked net after both the banked surplus and pension contributions, floored at zero.
        double salaryBuffer = Math.max(0.0, salaryNet - salarySurplus - salaryReinvested);
        Category salary = new Category(
                "Salary", 0.0, 0.0, salarySurplus + salaryReinvested, salaryBuffer,
                salaryBufferInflows, 0.0,
                salaryTopUps, salaryRows, salaryGross, salaryNet);

        List<Cashflow> rentalTopUps = new ArrayList<>();
        List<Cashflow> rentalRows = new ArrayList<>();
        double rentalGross = 0, rentalNet = 0, rentalSurplus = 0;
        for (Cashflow t : y.plan.getEntries()) {
            if (t.kind == FlowType.RENTAL && !t.taxFree) {
                rentalRows.add(t);
                if (t.source == FlowSource.SAVINGS_BUFFER) {
                    rentalSurplus += t.net;
                    continue;
                }
                rentalGross += t.gross;
                rentalNet += t.net;
            }
        }
        double rentalBufferInflows = rentalGross - rentalNet;
        // Same layout as State Pension, but with a zero balance.
        double rentalBuffer = Math.max(0.0, rentalNet - rentalSurplus);
        Category rental = new Category(
                "Rental", 0.0, 0.0, rentalSurplus, rentalBuffer, rentalBufferInflows, 0.0,
                rentalTopUps, rentalRows, rentalGross, rentalNet);

        List<Cashflow> dbTopUps = new ArrayList<>();
        List<Cashflow> dbRows = new ArrayList<>();
        double dbGross = 0, dbNet = 0, dbSurplus = 0;
        for (Cashflow t : y.plan.getEntries()) {
            if (t.kind == FlowType.DB_PENSION && !t.taxFree) {
                dbRows.add(t);
                if (t.source == FlowSource.SAVINGS_BUFFER) {
                    dbSurplus += t.net;
                    continue;
                }
                dbGross += t.gross;
                dbNet += t.net;
            }
        }
        double dbBufferInflows = dbGross - dbNet;
        double dbBuffer = Math.max(0.0, dbNet - dbSurplus);
        Category db = new Category(
                "DB/Annuity", 0.0, 0.0, dbSurplus, dbBuffer, dbBufferInflows, 0.0,
                dbTopUps, dbRows, dbGross, dbNet);

        List<Cashflow> debtTxs = new ArrayList<>();
        // Debts rows are built here from the projection's figures, and amounts at or below 0.005
        // are dropped. debtLoanFlows matches these exact descriptions, so the text must stay in
        // step.
        if (y.debtBorrowed > 0.005) {
            if (y.debtCashReceived > 0.005)
                debtTxs.add(new Cashflow(FlowType.DEBT, FlowSource.SAVINGS_TOP_UP,
                        y.debtCashReceived, "Borrowed"));
            if (y.debtToPurchase > 0.005)
                debtTxs.add(new Cashflow(FlowType.DEBT, FlowSource.PROPERTY_TOP_UP,
                        y.debtToPurchase, "Borrowed, towards the property purchase"));
            if (y.getNetDebtBorrowed() > 0.005)
                debtTxs.add(new Cashflow(FlowType.DEBT, FlowSource.SAVINGS_TOP_UP,
                        y.getNetDebtBorrowed(), "Borrowed (not received as cash)"));
        }
        // Balance is negative interest, inflows are the repayments and reinvested is the amount
        // borrowed.
        Category debt = new Category(
                "Debts", -y.debtInterest, y.debtPayments, y.debtBorrowed,
                0.0, 0.0, 0.0, new ArrayList<>(), debtTxs, 0.0, 0.0);

        List<Cashflow> loanTxs = new ArrayList<>();
        double lentGross = 0, lentNet = 0;
        for (Cashflow t : y.plan.getEntries()) {
            if (t.kind == FlowType.LOAN) {
                loanTxs.add(t);
                lentGross += t.gross;
                lentNet += t.net;
            }
        }
        // Loans: balance is interest earned, inflows the amount lent, reinvested the net repaid,
        // and both netChange and the cap are the tax on repayments.
        Category loan = new Category(
                "Loans", y.loanInterest, y.loanLent, lentNet,
                0.0, lentGross - lentNet, lentGross - lentNet,
                new ArrayList<>(), loanTxs, lentGross, lentNet);

        Category inflation = new Category(
                "Inflation", -y.inflationLoss, 0.0, 0.0, 0.0, 0.0, 0.0,
                new ArrayList<>(), new ArrayList<>(), 0.0, 0.0);

        // The order is fixed. coverageShares callers, receiptsFromCategories,
        // flowAmountWithCoverage, categoryBounds, breakdownFor and projectYear index into it by
        // position.
        return new Category[] {
                privatePension, savings, gilts, bonds, isa, gia, statePension, property,
                inheritance, salary, rental, db, debt, loan, inflation };
    }

    /** A single row shown in a year's breakdown. */
    public static final class Flow {
        /**
         * INCOME rows are money spent from a category, TRANSFER rows money moved to another one,
         * GROWTH rows value changes, TOP_UP rows money paid in, and RECEIVED rows money arriving
         * from outside the categories.
         */
        public enum Kind { INCOME, TRANSFER, GROWTH, TOP_UP, RECEIVED }

        public final Kind kind;
        /**
         * Signed from the category's side: mostly negative for income and outgoing transfers, and
         * positive for top-ups and receipts.
         */
        public final double amount;
        /**
         * Gross size of the row. For Savings and Bonds growth rows it is the whole growth before
         * held interest.
         */
        public final double magnitude;
        /**
         * Tax withheld on most rows; on Savings and Bonds growth rows, the interest held back as
         * the cap.
         */
        public final double pensionAmount;
        /**
         * Relief included in a DC pension top-up; mergeEmployerReceipts moves it to an HMRC
         * received row.
         */
        public final double reliefAmount;
        public final String counterparty;
        public final String note;
        public final String category;
        public final double rate;
        public final String owner;
        public final Adjustment relief;
        public final boolean fromSurplus;
        /**
         * NaN until applyMeasure sets it; hasGrowth and combineFlows treat NaN as not reported.
         */
        public double reportedBalance = Double.NaN;
        public double reportedGrowth = Double.NaN;
        public boolean netOfCharges;
        /**
         * Salary and employer parts of the combined pension row made by groupPensionContributions;
         * flowRows expands them.
         */
        public double[] splits;
        /**
         * Marks rows paid from the category's own surplus; projectYear marks them as not included.
         */
        public boolean recycled;

        public boolean hasGrowth() {
            // True only when reported growth exists and rounds to at least 1.
            return !Double.isNaN(reportedGrowth) && Math.round(reportedGrowth) > 0L;
        }

        /** A copy with another amount and rate, keeping the reported figures. */
        public Flow withAmounts(double newAmount, double newRate) {
            // The copy's magnitude becomes the new amount's absolute value, and its splits and
            // recycled flag keep their defaults.
            Flow f = new Flow(kind, newAmount, Math.abs(newAmount), pensionAmount, reliefAmount,
                    counterparty, note, category, newRate, owner, relief, fromSurplus);
            f.reportedBalance = reportedBalance;
            f.reportedGrowth = reportedGrowth;
            f.netOfCharges = netOfCharges;
            return f;
        }

        public Flow(Kind kind, double amount, double magnitude,
                double pensionAmount, double reliefAmount, String counterparty,
                String note, String category, double rate,
                String owner, Adjustment relief, boolean fromSurplus) {
            this.kind = kind;
            this.amount = amount;
            this.magnitude = magnitude;
            this.pensionAmount = pensionAmount;
            this.reliefAmount = reliefAmount;
            this.counterparty = counterparty;
            this.note = note;
            this.category = category;
            this.rate = rate;
            this.owner = owner;
            this.relief = relief;
            this.fromSurplus = fromSurplus;
        }
    }

    /**
     * Income and sale kinds whose rows, when sourced from the savings buffer, count as surplus
     * banked into savings; savingsUsageFor builds its pots from them.
     */
    private static final Set<FlowType> bufferSources =
            EnumSet.of(FlowType.GILTS_MATURITY, FlowType.GILTS_SOLD, FlowType.BONDS_MATURITY,
                    FlowType.BONDS_SOLD, FlowType.GILTS_COUPON, FlowType.BONDS_COUPON,
                    FlowType.STATE_PENSION, FlowType.RENTAL, FlowType.DB_PENSION,
                    FlowType.PRIVATE_PENSION, FlowType.INCOME_SURPLUS, FlowType.PROPERTY, FlowType.INHERITANCE,
                    FlowType.SALARY);

    /**
     * Kinds whose banked surplus is shown from its own side when mirrored rows are skipped.
     */
    private static final Set<FlowType> surplusSources = EnumSet.of(FlowType.INCOME_SURPLUS);

    public static boolean isGiltCouponSurplus(Cashflow t) {
        // A banked coupon is recognised by its exact description text as well as by kind and
        // source.
        return t.kind == FlowType.GILTS_COUPON
            && t.source == FlowSource.SAVINGS_BUFFER
            && "Gilt coupon surplus banked".equals(t.description);
    }

    /** A share of banked surplus spent on one purpose. */
    private static final class Alloc {
        final String label;
        final double amount;
        final String note;
        final Adjustment relief;

        Alloc(String label, double amount, String note, Adjustment relief) {
            this.label = label;
            this.amount = amount;
            this.note = note;
            this.relief = relief;
        }
    }

    /** How one owner's banked income surplus was used during the year. */
    private static final class SavingsUsage {
        /**
         * Allocations keyed by the income kind whose pot paid for them.
         */
        final Map<FlowType, List<Alloc>> byPurpose = new EnumMap<>(FlowType.class);
        /**
         * Identity-based, so rows are told apart by instance even if Cashflow compares two of them
         * as equal.
         */
        final Set<Cashflow> coveredTxs = Collections.newSetFromMap(new IdentityHashMap<>());
        double incomePassedThrough = 0.0;
        /**
         * For each savings top-up row, how much banked surplus funded it; flowsOf subtracts this
         * from the row.
         */
        final Map<Cashflow, Double> smallSpent = new IdentityHashMap<>();
        /**
         * The same amounts split by the income kind that funded them, read by sourceTotals.
         */
        final Map<Cashflow, Map<FlowType, Double>> smallBy = new IdentityHashMap<>();
        /**
         * Net of configured savings top-ups per kind. It is recorded only and not taken from the
         * pots.
         */
        final Map<FlowType, Double> topUpFor = new EnumMap<>(FlowType.class);

        double topUpValue(FlowType k) {
            return topUpFor.getOrDefault(k, 0.0);
        }

        final Map<FlowType, Double> maintenanceFor = new EnumMap<>(FlowType.class);

        double maintenanceOf(FlowType k) {
            return maintenanceFor.getOrDefault(k, 0.0);
        }

        List<Alloc> allocs(FlowType k) {
            return byPurpose.getOrDefault(k, Collections.emptyList());
        }
    }

    private static SavingsUsage savingsUsageFor(YearProjection y, String owner) {
        // Works on the owner's rows alone. Banked surplus is pooled per kind, then used up in a
        // fixed order: first tax-free spending rows of that kind, then taxable savings top-ups
        // across all pots, then savings income passed through. Each step takes only what earlier
        // steps left. A missing year or plan gives an empty usage.
        SavingsUsage u = new SavingsUsage();
        if (y == null || y.plan == null) return u;
        List<Cashflow> txs = new ArrayList<>();
        // Objects.equals lets a null owner select rows with no tag.
        for (Cashflow t : y.plan.getEntries())
            if (Objects.equals(t.tag, owner)) txs.add(t);
        // Surplus banked into savings, per income source.
        Map<FlowType, Double> pots = new EnumMap<>(FlowType.class);
        for (Cashflow t : txs)
            if (t.source == FlowSource.SAVINGS_BUFFER && !t.taxFree && bufferSources.contains(t.kind))
                pots.merge(t.kind, t.net, Double::sum);
        // With nothing banked there is nothing to allocate, and the configured top-up and
        // maintenance figures also stay empty.
        if (pots.isEmpty()) return u;
        // Tax-free rows of a banked kind that are paid to a real purpose draw on that kind's own
        // pot. Amounts of 0.5 or less are skipped without touching the pot.
        for (Cashflow incRow : txs)
            if (incRow.taxFree && bufferSources.contains(incRow.kind)
                    && incRow.source != FlowSource.INCOME && incRow.source != FlowSource.SAVINGS_BUFFER) {
                double left = pots.getOrDefault(incRow.kind, 0.0);
                double amt = Math.min(left, incRow.net);
                if (amt <= 0.5) continue;
                pots.put(incRow.kind, left - amt);
                u.byPurpose.computeIfAbsent(incRow.kind, k -> new ArrayList<>())
                    .add(new Alloc(purposeName(incRow.source),
                        amt, movementLabel(incRow.description),
                        incRow.adjustment));
                u.coveredTxs.add(incRow);
            }
        // Configured top-ups are found by description prefix and buffer maintenance by adjustment.
        // Both only record amounts for flowsOf to label.
        for (Cashflow dt : txs)
            if (dt.taxFree && bufferSources.contains(dt.kind) && dt.source == FlowSource.SAVINGS_BUFFER
                    && dt.description != null && dt.description.startsWith("Savings top-up (configured)"))
                u.topUpFor.merge(dt.kind, dt.net, Double::sum);
        for (Cashflow mt : txs)
            if (mt.taxFree && bufferSources.contains(mt.kind) && mt.source == FlowSource.SAVINGS_BUFFER
                    && mt.adjustment == Adjustment.SAVINGS_BUFFER_MAINTENANCE)
                u.maintenanceFor.merge(mt.kind, mt.net, Double::sum);
        // Top-ups paid out of savings are funded from the banked surplus first.
        for (Cashflow t : txs)
            if (t.kind == FlowType.SAVINGS && !t.taxFree && isTopUp(t.source)) {
                // Top-ups draw on the pots in FlowType declaration order, which is EnumMap's
                // iteration order. Example: pots of STATE_PENSION 300 and RENTAL 500 with a 600
                // top-up take 300 from each, leaving RENTAL 200.
                double pot = 0;
                for (double v : pots.values()) pot += v;
                if (pot <= 0.5) continue;
                double left = Math.min(t.net, pot);
                double covered = 0.0;
                for (Map.Entry<FlowType, Double> pe : pots.entrySet()) {
                    if (left <= 0.5) break;
                    double use = Math.min(pe.getValue(), left);
                    if (use <= 0.5) continue;
                    pe.setValue(pe.getValue() - use);
                    left -= use;
                    covered += use;
                    u.smallBy.computeIfAbsent(t, k -> new EnumMap<>(FlowType.class))
                            .merge(pe.getKey(), use, Double::sum);
                    u.byPurpose.computeIfAbsent(pe.getKey(), k -> new ArrayList<>())
                        .add(new Alloc(
                            purposeName(t.source),
                            use, movementLabel(t.description), Adjustment.NONE));
                }
                // Only coverage above 0.5 is recorded against the row.
                if (covered > 0.5) u.smallSpent.put(t, covered);
            }
        // Whatever is left and was spent as income from savings passed straight through.
        double surplusPot = 0;
        // Income drawn from savings is matched against what is left in the pots, in the same kind
        // order, and recorded as pass-through under the label Income.
        for (Cashflow t : txs)
            if (t.kind == FlowType.SAVINGS && t.source == FlowSource.INCOME) surplusPot += t.net;
        double leftPot = 0;
        for (double v : pots.values()) leftPot += v;
        double pass = Math.min(surplusPot, leftPot);
        for (Map.Entry<FlowType, Double> pe : pots.entrySet()) {
            if (pass <= 0.5) break;
            double amt = Math.min(pe.getValue(), pass);
            if (amt <= 0.5) continue;
            pe.setValue(pe.getValue() - amt);
            pass -= amt;
            u.byPurpose.computeIfAbsent(pe.getKey(), k -> new ArrayList<>())
                .add(new Alloc(
                    "Income",
                    amt, "passed through savings", Adjustment.NONE));
            u.incomePassedThrough += amt;
        }
        return u;
    }

    /** Records the balance and growth shown for a growth row. */
    private static Flow applyMeasure(Flow flow, Category cat) {
        // Only Savings, Bonds and Gilts get reported figures. Other growth rows keep NaN, and
        // flowAmount uses their amount.
        switch (cat.name) {
            case "Savings":
            case "Bonds":
                // Balance is the full growth and reported growth is the held part, so flowAmount
                // yields the growth net of held interest.
                flow.reportedBalance = flow.magnitude;
                flow.reportedGrowth = flow.pensionAmount;
                break;
            case "Gilts": {
                double coupons = 0.0;
                for (Cashflow t : cat.transactions) {
                    if (t.kind == FlowType.GILTS_COUPON && !isGiltCouponSurplus(t)) {
                        coupons += Math.max(0.0, t.gross - t.net);
                    }
                }
                // Coupon tax is added back to the balance and reported as growth.
                flow.reportedBalance = cat.balance + coupons;
                flow.reportedGrowth = coupons;
                break;
            }
            default:
                break;
        }
        return flow;
    }

    private static List<Flow> debtLoanFlows(Category cat, YearProjection y) {
        // Rows for debts and loans: a growth row for interest, top-up rows for repayments or
        // lending, and transfer rows for borrowing or repayments received.
        List<Flow> flows = new ArrayList<>();
        String name = cat.name;
        boolean isDebt = name.equals("Debts");
        Adjustment relief = Adjustment.NONE;
        if (Math.abs(cat.balance) >= 0.5) {
            flows.add(new Flow(Kind.GROWTH, cat.balance, Math.abs(cat.balance), 0.0, 0.0, null,
                    isDebt ? "Interest charged" : "Interest accrued", name, returnRate(cat, y), null, relief, false));
        }
        if (cat.inflows >= 0.5) {
            double remaining = cat.inflows;
            if (isDebt && y != null && y.plan != null) {
                for (Cashflow t : y.plan.getEntries()) {
                    // For Debts, repayments funded by a sale are split out by finding this phrase
                    // in any plan row's description; the text after it names the sale. Each split
                    // takes the row's gross, capped at what is left.
                    int idx = t.description == null ? -1 : t.description.indexOf(" repaid from the sale of ");
                    if (idx >= 0 && !(remaining < 0.5)) {
                        double amt = Math.min(t.gross, remaining);
                        if (amt < 0.5) continue;
                        remaining -= amt;
                        flows.add(new Flow(Kind.TOP_UP, amt, amt, 0.0, 0.0,
                                "the sale of " + t.description.substring(idx + " repaid from the sale of ".length()),
                                "Repayments", name, Double.NaN, null, relief, false));
                    }
                }
            }
            // Example: repayments of 1000 with a sale row of gross 700 give a 700 row from the
            // sale and a 300 row from income.
            if (remaining >= 0.5) {
                flows.add(new Flow(Kind.TOP_UP, remaining, remaining, 0.0, 0.0, "income",
                        isDebt ? "Repayments" : "Lent", name, Double.NaN, null, relief, false));
            }
        }
        if (isDebt && cat.reinvested >= 0.5) {
            for (Cashflow t : cat.transactions) {
                double gross = t.gross;
                if (gross < 0.5) continue;
                // These descriptions are the ones buildCategories wrote for the debt rows, matched
                // by equality and by prefix.
                boolean asCash = t.description.equals("Borrowed");
                boolean towardsProperty = t.description.startsWith("Borrowed, towards");
                flows.add(new Flow(Kind.TRANSFER, -gross, gross, 0.0, 0.0,
                        asCash ? "Savings" : towardsProperty ? "Property" : "spent elsewhere",
                        asCash ? "Borrowed"
                        : towardsProperty ? "Borrowed, towards the property purchase" : "Borrowed (not received as cash)",
                        name, Double.NaN, null, relief, false));
            }
        }
        if (!isDebt && cat.reinvested >= 0.5) {
            // Loan repayments received go to Savings, with magnitude and pensionAmount carrying
            // the tax.
            double tax = Math.max(0.0, cat.netChange);
            flows.add(new Flow(Kind.TRANSFER, -cat.reinvested, cat.reinvested + tax, tax, 0.0, "Savings",
                    "Repayments received", name, Double.NaN, null, relief, false));
        }
        return flows;
    }

    /** The rows shown for one category in a year. */
    public static List<Flow> flowsOf(Category cat, YearProjection y, boolean skipMirrored) {
        // Builds the rows for one category. Growth rows come first, per owner when the year has
        // owner rows. Then, per owner: income and transfer rows from the transactions; banked
        // surplus split into allocations, remainder, maintenance and configured top-ups; and
        // finally contributions. skipMirrored drops top-up-sourced transactions, non-income
        // allocation rows and most savings contributions.
        List<Flow> flows = new ArrayList<>();
        if (cat.name.equals("Inflation")) return flows;
        if (cat.name.equals("Debts") || cat.name.equals("Loans")) return debtLoanFlows(cat, y);
        boolean interestBearing = cat.name.equals("Bonds") || cat.name.equals("Savings");
        boolean isStatePension = cat.name.equals("State Pension");
        // State Pension gets no growth row, because its balance is the gross paid.
        if (!isStatePension && Math.abs(cat.balance) >= 0.5) {
            if (y != null && y.ownerRows != null && !y.ownerRows.isEmpty()) {
                for (Map.Entry<String, YearProjection> entry : y.ownerRows.entrySet()) {
                    String owner = entry.getKey();
                    YearProjection ownerRow = entry.getValue();
                    // Categories are rebuilt from each owner's projection, so that owner's own
                    // growth, cap and rate are used.
                    Category own = findCategory(buildCategories(ownerRow), cat.name);
                    if (own == null || Math.abs(own.balance) < 0.5) continue;
                    double rate = returnRate(own, ownerRow);
                    if (own.balance >= 0.5) {
                        // For Savings and Bonds the cap is held back: the amount is growth less
                        // the cap, and pensionAmount is the cap. Example: growth 500 with cap 100
                        // gives an amount of 400 and a magnitude of 500.
                        double held = interestBearing ? own.bufferCap : 0.0;
                        flows.add(applyMeasure(new Flow(Kind.GROWTH, own.balance - held, own.balance, held, 0.0, null,
                                withChargeNote(interestBearing ? "Gross interest earned"
                                        : cat.name.equals("Gilts") ? "Coupons received" : "Investment return", own),
                                cat.name, rate, owner, Adjustment.NONE, false), own));
                        continue;
                    }
                    // Negative growth gets no measure and is labelled as investment return.
                    flows.add(new Flow(Kind.GROWTH, own.balance, Math.abs(own.balance), 0.0, 0.0, null,
                            withChargeNote("Investment return", own), cat.name, rate, owner, Adjustment.NONE, false));
                }
            } else {
                double rate = returnRate(cat, y);
                if (cat.balance >= 0.5) {
                    double held = interestBearing ? cat.bufferCap : 0.0;
                    flows.add(applyMeasure(new Flow(Kind.GROWTH, cat.balance - held, cat.balance, held, 0.0, null,
                            withChargeNote(interestBearing ? "Gross interest earned"
                                    : cat.name.equals("Gilts") ? "Coupons received" : "Investment return", cat),
                            cat.name, rate, null, Adjustment.NONE, false), cat));
                } else {
                    flows.add(new Flow(Kind.GROWTH, cat.balance, Math.abs(cat.balance), 0.0, 0.0, null,
                            withChargeNote("Investment return", cat), cat.name, rate, null, Adjustment.NONE, false));
                }
            }
        }
        boolean bufferedIncome = cat.name.equals("DC pension") || cat.name.equals("Salary")
                || cat.name.equals("Rental") || cat.name.equals("DB/Annuity") || isStatePension;
        boolean isSavings = cat.name.equals("Savings");
        // Owners are taken in encounter order from transactions, then contributions. A category
        // with no rows gets one pass for the null owner.
        Set<String> owners = new LinkedHashSet<>();
        for (Cashflow t : cat.transactions) owners.add(t.tag);
        for (Cashflow t : cat.contributions) owners.add(t.tag);
        if (owners.isEmpty()) owners.add(null);
        for (String owner : owners) {
            List<Cashflow> txs = new ArrayList<>();
            for (Cashflow t : cat.transactions)
                if (Objects.equals(t.tag, owner)) txs.add(t);
            List<Cashflow> tops = new ArrayList<>();
            for (Cashflow t : cat.contributions)
                if (Objects.equals(t.tag, owner)) tops.add(t);
            // Total this owner has already banked into savings; it is used to shrink the income
            // rows below.
            double bufferedNet = 0.0;
            for (Cashflow t : txs)
                if (bufferedIncome && t.source == FlowSource.SAVINGS_BUFFER || isGiltCouponSurplus(t))
                    bufferedNet += t.net;
            double carriedTax = 0.0;
            // Recomputed for each owner and each category.
            SavingsUsage usage = savingsUsageFor(y, owner);
            double passedThrough = isSavings ? usage.incomePassedThrough : 0.0;
            Map<FlowType, double[]> buffered = new EnumMap<>(FlowType.class);
            Map<FlowType, String> bufferNotes = new EnumMap<>(FlowType.class);
            Map<FlowType, Adjustment> bufferReliefs = new EnumMap<>(FlowType.class);
            for (Cashflow t : txs) {
                // && binds before ||. The row is skipped if it is a Savings row already covered by
                // surplus, or if it is top-up-sourced while mirrored rows are skipped.
                if (isSavings && usage.coveredTxs.contains(t) || isTopUp(t.source) && skipMirrored) continue;
                double tax = t.gross - t.net;
                String note = movementLabel(t.description);
                // Income is reduced first by banked surplus, then, for Savings, by pass-through
                // income, so neither is shown twice. Example: net 1000 with 300 banked shows −700
                // with gross reduced by 300, while the row's tax stays whole.
                if (t.source == FlowSource.INCOME) {
                    double net = t.net;
                    double gross = t.gross;
                    // Income already banked as surplus is shown through the buffer instead.
                    if (bufferedNet > 0.01) {
                        double min = Math.min(bufferedNet, net);
                        bufferedNet -= min;
                        net -= min;
                        gross -= min;
                    }
                    if (isSavings && passedThrough > 0.01) {
                        double min = Math.min(passedThrough, net);
                        passedThrough -= min;
                        net -= min;
                        gross -= min;
                    }
                    if (net > 0.5) {
                        flows.add(new Flow(Kind.INCOME, -net, gross, tax, 0.0, cat.name, note, cat.name,
                                Double.NaN, owner, t.adjustment, false));
                        continue;
                    }
                    // Income reduced to 0.5 or less carries its tax to the next banked income row,
                    // which adds it to that row's gross and tax.
                    carriedTax += tax;
                    continue;
                }
                // Banked income is summed per kind as {net, gross, tax}, where gross is net plus
                // any carried tax.
                if (bufferedIncome && t.source == FlowSource.SAVINGS_BUFFER || isGiltCouponSurplus(t)) {
                    double carried = carriedTax;
                    carriedTax = 0.0;
                    double[] ds = buffered.computeIfAbsent(t.kind, k -> new double[3]);
                    ds[0] += t.net;
                    ds[1] += t.net + carried;
                    ds[2] += carried;
                    bufferNotes.putIfAbsent(t.kind, "surplus income");
                    bufferReliefs.putIfAbsent(t.kind, Adjustment.NONE);
                    continue;
                }
                // Other banked rows from buffer kinds keep their own gross and tax, and the first
                // row's note and adjustment.
                if (t.source == FlowSource.SAVINGS_BUFFER && bufferSources.contains(t.kind)) {
                    double[] ds = buffered.computeIfAbsent(t.kind, k -> new double[3]);
                    ds[0] += t.net;
                    ds[1] += t.gross;
                    ds[2] += tax;
                    bufferNotes.putIfAbsent(t.kind, note);
                    bufferReliefs.putIfAbsent(t.kind, t.adjustment);
                    continue;
                }
                double net = t.net;
                double gross = t.gross;
                // A Savings top-up funded partly by surplus shows only the unfunded part.
                if (isSavings) {
                    Double spent = usage.smallSpent.get(t);
                    if (spent != null && spent > 0.01) {
                        double min = Math.min(spent.doubleValue(), net);
                        net -= min;
                        gross -= min;
                    }
                }
                if (net > 0.5) {
                    flows.add(new Flow(Kind.TRANSFER, -net, gross, tax, 0.0, purposeName(t.source), note,
                            cat.name, Double.NaN, owner, t.adjustment, false));
                }
            }
            for (Map.Entry<FlowType, double[]> entry : buffered.entrySet()) {
                FlowType key = entry.getKey();
                double[] value = entry.getValue();
                double allocated = 0.0;
                // Allocations are emitted first. Pass-through income becomes INCOME rows; other
                // uses become transfers, unless they name this category or mirrored rows are
                // skipped. Every allocation counts toward the allocated total either way.
                for (Alloc alloc : usage.allocs(key)) {
                    allocated += alloc.amount;
                    if (alloc.label.equals("Income")) {
                        flows.add(new Flow(Kind.INCOME, -alloc.amount, alloc.amount, 0.0, 0.0, cat.name,
                                alloc.note, cat.name, Double.NaN, owner, alloc.relief, false));
                        continue;
                    }
                    if (alloc.label.equals(cat.name) || skipMirrored) continue;
                    flows.add(new Flow(Kind.TRANSFER, -alloc.amount, alloc.amount, 0.0, 0.0, alloc.label,
                            alloc.note, cat.name, Double.NaN, owner, alloc.relief, false));
                }
                // The rest of the banked total is split into configured top-up, maintenance and
                // plain remainder, each taking its share of the scaled gross and tax. Example: net
                // 1000 with 400 allocated leaves 600 (scale 0.6); a top-up of 100 and maintenance
                // of 200 leave a remainder of 300.
                double left = Math.max(0.0, value[0] - allocated);
                if (left > 0.5) {
                    double scale = left / value[0];
                    double gross = value[1] * scale;
                    double tax = value[2] * scale;
                    double topUp = Math.min(left, usage.topUpValue(key));
                    double maintenance = Math.min(left - topUp, usage.maintenanceOf(key));
                    double rest = left - topUp - maintenance;
                    if (rest > 0.5) {
                        double share = rest / left;
                        flows.add(new Flow(Kind.TRANSFER, -rest, gross * share, tax * share, 0.0, "Savings",
                                bufferNotes.get(key), cat.name, Double.NaN, owner,
                                bufferReliefs.getOrDefault(key, Adjustment.NONE), false));
                    }
                    if (maintenance > 0.5) {
                        double share = maintenance / left;
                        flows.add(new Flow(Kind.TRANSFER, -maintenance, gross * share, tax * share, 0.0, "Savings",
                                "Savings buffer maintained", cat.name, Double.NaN, owner,
                                Adjustment.SAVINGS_BUFFER_MAINTENANCE, false));
                    }
                    if (topUp > 0.5) {
                        double share = topUp / left;
                        flows.add(new Flow(Kind.TRANSFER, -topUp, gross * share, tax * share, 0.0, "Savings",
                                "Savings top-up (configured)", cat.name, Double.NaN, owner, Adjustment.NONE, false));
                    }
                }
            }
            if (isSavings) {
                // Savings also shows what arrived from banked income kinds, net of what was
                // allocated.
                Map<FlowType, double[]> incoming = new EnumMap<>(FlowType.class);
                Map<FlowType, String> incomingNotes = new EnumMap<>(FlowType.class);
                Map<FlowType, Adjustment> incomingReliefs = new EnumMap<>(FlowType.class);
                for (Cashflow t : tops) {
                    // Savings top-up rows are shown later. When mirrored rows are skipped, only
                    // income surplus rows stay.
                    if (t.source == FlowSource.SAVINGS_TOP_UP || skipMirrored && !surplusSources.contains(t.kind)) {
                        continue;
                    }
                    // Kinds outside the banked set are shown directly at their own net, gross and
                    // tax.
                    if (!bufferSources.contains(t.kind)) {
                        double tax = t.gross - t.net;
                        flows.add(new Flow(Kind.TRANSFER, t.net, t.gross, tax, 0.0, categoryLabel(t.kind),
                                movementLabel(t.description), cat.name, Double.NaN, owner, t.adjustment, false));
                        continue;
                    }
                    double[] ds = incoming.computeIfAbsent(t.kind, k -> new double[2]);
                    ds[0] += t.net;
                    ds[1] += t.gross;
                    boolean incomeKind = t.kind == FlowType.PRIVATE_PENSION || t.kind == FlowType.STATE_PENSION
                            || t.kind == FlowType.SALARY || t.kind == FlowType.RENTAL
                            || t.kind == FlowType.DB_PENSION;
                    incomingNotes.putIfAbsent(t.kind, incomeKind ? "surplus income" : movementLabel(t.description));
                    incomingReliefs.putIfAbsent(t.kind, t.adjustment);
                }
                for (Map.Entry<FlowType, double[]> entry : incoming.entrySet()) {
                    FlowType key = entry.getKey();
                    double[] value = entry.getValue();
                    double allocated = 0.0;
                    for (Alloc alloc : usage.allocs(key)) {
                        allocated += alloc.amount;
                    }
                    double left = Math.max(0.0, value[0] - allocated);
                    if (left <= 0.5) continue;
                    double scale = left / value[0];
                    // Tax is taken as gross minus net of what arrived, then shared out in the same
                    // proportions.
                    double tax = (value[1] - value[0]) * scale;
                    double topUp = Math.min(left, usage.topUpValue(key));
                    double maintenance = Math.min(left - topUp, usage.maintenanceOf(key));
                    double rest = left - topUp - maintenance;
                    // With mirrored rows skipped, an income surplus is shown from its own side.
                    boolean reversed = skipMirrored && surplusSources.contains(key);
                    // Reversed rows sit under the surplus kind's label, with Savings as
                    // counterparty and a negative amount.
                    String category = reversed ? categoryLabel(key) : cat.name;
                    String counterparty = reversed ? "Savings" : categoryLabel(key);
                    double sign = reversed ? -1.0 : 1.0;
                    if (rest > 0.5) {
                        double share = tax * (rest / left);
                        flows.add(new Flow(Kind.TRANSFER, sign * rest, rest + share, share, 0.0, counterparty,
                                incomingNotes.get(key), category, Double.NaN, owner,
                                incomingReliefs.getOrDefault(key, Adjustment.NONE), false));
                    }
                    if (maintenance > 0.5) {
                        double share = tax * (maintenance / left);
                        flows.add(new Flow(Kind.TRANSFER, sign * maintenance, maintenance + share, share, 0.0,
                                counterparty, "Savings buffer maintained", category, Double.NaN, owner,
                                Adjustment.SAVINGS_BUFFER_MAINTENANCE, false));
                    }
                    if (topUp > 0.5) {
                        double share = tax * (topUp / left);
                        flows.add(new Flow(Kind.TRANSFER, sign * topUp, topUp + share, share, 0.0, counterparty,
                                "Savings top-up (configured)", category, Double.NaN, owner, Adjustment.NONE, false));
                    }
                }
            }
            for (Cashflow t : tops) {
                // For Savings, only its own explicit top-ups are handled here, since the rest were
                // shown above; other categories show every contribution.
                if (isSavings && t.source != FlowSource.SAVINGS_TOP_UP) continue;
                boolean withRelief = cat.name.equals("DC pension") && t.source == FlowSource.PENSION_TOP_UP
                        && t.adjustment != Adjustment.DIRECT_INHERITANCE_TRANSFER
                        && t.adjustment != Adjustment.NO_RELIEF_CONTRIBUTION;
                // A tax-free contribution whose kind label equals this category came from the
                // category's own surplus.
                boolean recycled = t.taxFree && categoryLabel(t.kind).equals(cat.name);
                String counterparty = recycled ? "Savings" : categoryLabel(t.kind);
                String note = recycled
                        ? "Recycled from this year's own surplus"
                            + (t.description != null && !t.description.isEmpty() ? " -- " + t.description : "")
                        : withRelief ? null : movementLabel(t.description);
                if (withRelief) {
                    // Basic-rate relief adds a quarter of the net contribution.
                    double relief = t.net * 0.25;
                    // Example: net 800 adds relief of 200 and shows 1000, or just 200 when
                    // recycled. Magnitude stays at the net.
                    double amount = recycled ? relief : t.net + relief;
                    flows.add(new Flow(Kind.TOP_UP, amount, t.net, 0.0, relief, counterparty, note, cat.name,
                            Double.NaN, owner, t.adjustment, recycled));
                    continue;
                }
                double tax = t.gross - t.net;
                // Recycled rows other than pension relief show only the tax, as a negative amount.
                double amount = recycled ? -tax : t.net;
                flows.add(new Flow(Kind.TOP_UP, amount, t.gross, tax, 0.0, counterparty, note, cat.name,
                        Double.NaN, owner, t.adjustment, recycled));
            }
        }
        return flows;
    }

    private static boolean isTopUp(FlowSource source) {
        // The seven listed sources are top-ups; buffer, income, reinvested and annuity purchase
        // sources are not.
        switch (source) {
            case PENSION_TOP_UP:
            case ISA_TOP_UP:
            case GIA_TOP_UP:
            case GILTS_TOP_UP:
            case BONDS_TOP_UP:
            case SAVINGS_TOP_UP:
            case PROPERTY_TOP_UP:
                return true;
            default:
                return false;
        }
    }

    private static String movementLabel(String s) {
        // Null or empty descriptions read Movement.
        return s != null && !s.isEmpty() ? s : "Movement";
    }

    private static Category findCategory(Category[] cats, String name) {
        for (Category cat : cats) {
            if (cat.name.equals(name)) {
                return cat;
            }
        }
        // Returns null when no category has the name; flowsOf skips the owner in that case.
        return null;
    }

    /** Categories whose rate is taken against the balance net of the year's movements. */
    private static final Set<String> nameMarkers = Set.of("Gilts", "Bonds");

    public static String withChargeNote(String text, Category category) {
        // Charges under 0.5 leave the text unchanged. Otherwise the note appends rounded,
        // UK-grouped pounds, using "after" when the balance is zero or more and "incl." when it is
        // negative. Example: charges of 1234.6 on a positive balance give " (after £1,235
        // charges)". combineFlows parses this exact format back.
        if (category.charges < 0.5) return text;
        String charges = "\u00a3" + NumberFormat.getIntegerInstance(Locale.UK).format(Math.round(category.charges));
        return text + (category.balance >= 0.0 ? " (after " : " (incl. ") + charges + " charges)";
    }

    public static double returnRate(Category category, YearProjection year) {
        return roundMillionths(rateBase(category, year));
    }

    public static double roundMillionths(double rate) {
        // NaN and infinities pass through; other values are rounded to six decimals, so 4.12345678
        // becomes 4.123457.
        return !Double.isNaN(rate) && !Double.isInfinite(rate) ? Math.round(rate * 1E06) / 1E06 : rate;
    }

    private static double rateBase(Category category, YearProjection year) {
        // Savings and debt rates use their own bases. Other rates divide growth by an implied
        // opening balance.
        if (category.name.equals("Savings")) return savingsRate(year);
        if (category.name.equals("Debts") || category.name.equals("Loans"))
            return debtLoanRate(category, year);
        double base = categoryBalance(year, category);
        // Categories without a balance get −1 from categoryBalance, and so get no rate.
        if (base < 0.0) return Double.NaN;
        // For Gilts and Bonds, the whole year's value (growth, coupons, movements and spending,
        // net of buffer) is taken off; for others, only growth. Example: closing 10500 with growth
        // 500 gives opening 10000 and a rate of 5.0.
        double opening = nameMarkers.contains(category.name)
                ? base - category.valueFor(true, true, true, true)
                : base - category.balance;
        if (opening <= 0.5) return Double.NaN;
        return category.balance / opening * 100.0;
    }

    private static double debtLoanRate(Category category, YearProjection year) {
        if (year == null) return Double.NaN;
        // Uses the nominal row when one is present.
        YearProjection n = year.nominalRow != null ? year.nominalRow : year;
        boolean debt = category.name.equals("Debts");
        double interest = debt ? n.debtInterest : n.loanInterest;
        double balanceYears = debt ? n.debtBalanceYears : n.loanBalanceYears;
        // Interest and balance-years must both exceed 1e-9, and Debts rates are negative. Example:
        // interest 600 over 12000 balance-years gives 5.0, or −5.0 for debt.
        if (!(balanceYears <= 1e-09) && !(interest <= 1e-09)) {
            double r = interest / balanceYears * 100.0;
            return debt ? -r : r;
        }
        return Double.NaN;
    }

    private static double savingsRate(YearProjection y) {
        YearProjection n = y.nominalRow != null ? y.nominalRow : y;
        double growth = n.savingsNetGrowth;
        double bufferInflows = 0.0;
        if (n.plan != null) {
            for (Cashflow t : n.plan.getEntries()) {
                if (t.kind == FlowType.SAVINGS && t.source == FlowSource.SAVINGS_BUFFER) {
                    bufferInflows += t.gross - t.net;
                }
            }
        }
        // The opening amount is the closing balance less growth plus buffer tax on savings rows.
        // Example: closing 10400 with growth 400 and no buffer tax gives 10000 and a rate of 4.0.
        double held = n.savingsBalance - growth + Math.max(0.0, bufferInflows);
        if (held <= 0.5) return Double.NaN;
        return growth / held * 100.0;
    }

    /** Summary figures for one category. */
    public static final class Totals {
        /**
         * Field meanings differ by category. baseTotals fills them and totalsFor adjusts the
         * Savings entry.
         */
        public double grossValue, growth, closingBalance;
        public double contributions, withdrawals, bufferAmount, bufferCover, reliefPaid;
        public double reinvestedAmount, topUps, surplus, taxCharges, charges, passedThrough;
    }

    /** Totals per category, with Savings reduced by what its banked surplus already accounts for. */
    public static Totals[] totalsFor(Category[] cats, YearProjection y) {
        // Only Savings is changed. Other categories keep their base totals, and a null year
        // returns the base totals unchanged.
        Totals[] totals = baseTotals(cats);
        if (y == null) {
            return totals;
        }
        for (int i = 0; i < cats.length; i++) {
            Category cat = cats[i];
            if (cat.name.equals("Savings")) {
                // Owners are gathered the same way as in flowsOf, so each owner's usage matches
                // the rows shown.
                Set<String> owners = new LinkedHashSet<>();
                for (Cashflow t : cat.transactions) owners.add(t.tag);
                for (Cashflow t : cat.contributions) owners.add(t.tag);
                if (owners.isEmpty()) owners.add(null);
                double allocated = 0.0;
                double covered = 0.0;
                double passed = 0.0;
                for (String owner : owners) {
                    SavingsUsage usage = savingsUsageFor(y, owner);
                    for (List<Alloc> allocs : usage.byPurpose.values()) {
                        for (Alloc alloc : allocs) {
                            allocated += alloc.amount;
                        }
                    }
                    passed += usage.incomePassedThrough;
                    for (Cashflow t : cat.transactions) {
                        if (Objects.equals(t.tag, owner) && usage.coveredTxs.contains(t)) {
                            covered += t.net;
                        }
                    }
                    for (Cashflow t : cat.transactions) {
                        if (!Objects.equals(t.tag, owner)) continue;
                        Double spent = usage.smallSpent.get(t);
                        if (spent != null) {
                            covered += Math.min(spent.doubleValue(), t.net);
                        }
                    }
                }
                Totals t = totals[i];
                // Inflows drop by everything allocated, surplus by covered rows and funded
                // top-ups, and charges by pass-through income, each floored at zero.
                t.closingBalance = Math.max(0.0, t.closingBalance - allocated);
                t.surplus = Math.max(0.0, t.surplus - covered);
                t.charges = Math.max(0.0, t.charges - passed);
            }
        }
        return totals;
    }

    public static double predicateTotal(Category category, Predicate<String> predicate) {
        double a = 0.0;
        for (Cashflow x : category.transactions) {
            // Income rows never count. A non-income row counts when the predicate excludes its
            // purpose name.
            if (x.source == FlowSource.INCOME || !isExcluded(predicate, purposeName(x.source))) continue;
            a += x.net;
        }
        return a;
    }

    public static boolean hasOwnerRows(List<YearProjection> years) {
        // Checks only the first year's owner rows.
        return years != null && !years.isEmpty()
                && years.get(0).ownerRows != null && !years.get(0).ownerRows.isEmpty();
    }

    /** Per income source, how much of the savings top-ups it funded. */
    public static Map<FlowType, Double> sourceTotals(YearProjection y, Category sm) {
        Map<FlowType, Double> s = new EnumMap<>(FlowType.class);
        Map<String, SavingsUsage> usages = new HashMap<>();
        for (Cashflow c : sm.contributions) {
            // Only taxable savings-kind contributions can have recorded funding.
            if (c.kind != FlowType.SAVINGS || c.taxFree) continue;
            // Usage is computed once per owner, keyed by String.valueOf so that all null tags
            // share one entry.
            Map<FlowType, Double> sp = usages.computeIfAbsent(String.valueOf(c.tag),
                    k -> savingsUsageFor(y, c.tag)).smallBy.get(c);
            if (sp == null) continue;
            for (Map.Entry<FlowType, Double> en : sp.entrySet()) s.merge(en.getKey(), en.getValue(), Double::sum);
        }
        return s;
    }

    private static boolean isInheritanceTransfer(Cashflow t) {
        return t.kind == FlowType.INHERITANCE && t.adjustment == Adjustment.DIRECT_INHERITANCE_TRANSFER;
    }

    private static Totals[] baseTotals(Category[] cats) {
        Totals[] totals = new Totals[cats.length];
        for (int i = 0; i < cats.length; i++) {
            Category cat = cats[i];
            Totals t = new Totals();
            // Charges are added back to the balance. A positive sum becomes grossValue; a negative
            // sum becomes reliefPaid, on top of the charges. Example: balance 900 with charges 100
            // gives grossValue 1000; balance −300 with charges 100 gives reliefPaid 300.
            double charges = Math.max(0.0, cat.charges);
            double beforeCharges = cat.balance + charges;
            t.grossValue = Math.max(0.0, beforeCharges);
            t.reliefPaid = Math.max(0.0, -beforeCharges) + charges;
            t.reinvestedAmount = charges;
            // Starts at the inflows; totalsFor and the relief branch below reduce it.
            t.closingBalance = cat.inflows;
            // State Pension gross moves to contributions.
            if (cat.name.equals("State Pension")) {
                t.contributions = t.grossValue;
                t.grossValue = 0.0;
            }
            boolean interestBearing = cat.name.equals("Bonds") || cat.name.equals("Savings");
            double otherGross = 0.0;
            double otherNet = 0.0;
            double incomeGross = 0.0;
            double incomeNet = 0.0;
            for (Cashflow tx : cat.transactions) {
                boolean bufferedIncome = tx.source == FlowSource.SAVINGS_BUFFER
                        && (tx.kind == FlowType.STATE_PENSION || tx.kind == FlowType.PRIVATE_PENSION
                        || tx.kind == FlowType.SALARY || tx.kind == FlowType.RENTAL
                        || tx.kind == FlowType.DB_PENSION);
                // Banked income adds to bufferAmount; banked gilt coupons are skipped entirely.
                if (bufferedIncome || isGiltCouponSurplus(tx)) {
                    if (tx.source == FlowSource.SAVINGS_BUFFER && !isGiltCouponSurplus(tx)) {
                        t.bufferAmount += tx.net;
                    }
                    continue;
                }
                if (tx.source == FlowSource.INCOME) {
                    incomeGross += tx.gross;
                    incomeNet += tx.net;
                    continue;
                }
                // Annuity purchases go to topUps rather than surplus.
                if (tx.source == FlowSource.ANNUITY_PURCHASE) {
                    t.topUps += tx.net;
                    continue;
                }
                otherGross += tx.gross;
                otherNet += tx.net;
            }
            // surplus and taxCharges come from the other rows; charges and passedThrough come from
            // income gross and its tax.
            t.surplus = otherNet;
            t.taxCharges = Math.max(0.0, otherGross - otherNet);
            t.charges = incomeGross;
            t.passedThrough = Math.max(0.0, incomeGross - incomeNet);
            if (cat.name.equals("State Pension")) {
                t.withdrawals = t.passedThrough;
            } else if (cat.name.equals("Salary") || cat.name.equals("Rental") || cat.name.equals("DB/Annuity")) {
                // Salary, Rental and DB/Annuity contribute income gross plus pension-funded rows,
                // and the pension-funded rows also count as bufferCover.
                t.contributions = incomeGross;
                t.withdrawals = t.passedThrough;
                for (Cashflow tx : cat.transactions) {
                    if (tx.source == FlowSource.PENSION_TOP_UP) {
                        t.contributions += tx.net;
                        t.bufferCover += tx.net;
                    }
                }
            }
            if (cat.name.equals("Inheritance") && !cat.hasOwner) {
                t.contributions = cat.grossIncome;
            }
            if (cat.name.equals("Gilts")) {
                double coupons = 0.0;
                for (Cashflow tx : cat.transactions) {
                    if (tx.kind == FlowType.GILTS_COUPON && !isGiltCouponSurplus(tx)) {
                        coupons += Math.max(0.0, tx.gross - tx.net);
                    }
                }
                // For Gilts, contributions are unbanked coupon net plus coupon tax, withdrawals
                // are the tax, and grossValue is the balance without coupons.
                t.contributions = cat.couponSurplus + coupons;
                t.withdrawals = coupons;
                t.grossValue = Math.max(0.0, cat.balance - cat.couponSurplus);
            }
            if ((cat.name.equals("DC pension") || cat.name.equals("Savings")) && cat.reliefAmount > 0.0) {
                t.contributions = cat.reliefAmount;
                // Relief is reported as contributions and taken out of closingBalance.
                t.closingBalance = Math.max(0.0, cat.inflows - cat.reliefAmount);
            }
            if (cat.name.equals("Loans")) {
                // Loans use the cap as growth, with no tax. Savings and Bonds growth is the cap
                // less tax on the other rows.
                t.taxCharges = 0.0;
                t.growth = Math.max(0.0, cat.bufferCap);
            } else if (interestBearing) {
                t.growth = Math.max(0.0, cat.bufferCap - t.taxCharges);
            } else {
                t.growth = 0.0;
            }
            totals[i] = t;
        }
        return totals;
    }

    public static boolean isKnownGroup(String c) {
        // Growth in these categories counts as interest in classify.
        return "Savings".equals(c) || "Gilts".equals(c) || "Bonds".equals(c)
            || "Debts".equals(c) || "Loans".equals(c);
    }

    public enum FlowBucket {
        /**
         * Declaration order is the display order, because sortFlows compares buckets by it.
         */
        RECEIVED,
        SPENDING,
        MOVED,
        VALUE_CHANGES,
        INFLATION
    }

    private enum Classification { INCOME, ANNUAL_SALES, PRIORITY_TOPUPS, SURPLUS_INVESTED, PENSION_ACCESS, GROWTH, INTEREST, DEBTS }

    public static FlowBucket bucketOf(Flow r) {
        if (r.kind == Kind.RECEIVED) return FlowBucket.RECEIVED;
        // Gilt coupons count as money received rather than a value change.
        if (r.kind == Kind.GROWTH && "Gilts".equals(r.category)) return FlowBucket.RECEIVED;
        // Pension access, debts, top-ups, annual sales and invested surplus all fall to MOVED,
        // except annuity purchases, which count as value changes.
        switch (classify(r)) {
            case INCOME: return FlowBucket.SPENDING;
            case GROWTH:
            case INTEREST: return FlowBucket.VALUE_CHANGES;
            default:
                return r.relief == Adjustment.ANNUITY_PURCHASE
                    ? FlowBucket.VALUE_CHANGES : FlowBucket.MOVED;
        }
    }

    private static int priorityOrder(Flow r) {
        // Priority top-ups sort before other rows in their bucket.
        return classify(r) == Classification.PRIORITY_TOPUPS ? 0 : 1;
    }

    private static Classification classify(Flow r) {
        // Checks run in order and the first match wins: debts, growth, pension access,
        // contributions into DC pension, then the Property rules, then the general income and
        // top-up rules.
        if (r.kind != Kind.GROWTH && ("Debts".equals(r.category) || "Loans".equals(r.category))) return Classification.DEBTS;
        if (r.kind == Kind.GROWTH) return isKnownGroup(r.category) ? Classification.INTEREST : Classification.GROWTH;
        if (r.relief == Adjustment.TAX_FREE_LUMP_SUM || r.relief == Adjustment.ANNUITY_PURCHASE) return Classification.PENSION_ACCESS;
        if (r.kind == Kind.TRANSFER && "DC pension".equals(r.counterparty)
                && r.relief != Adjustment.DIRECT_INHERITANCE_TRANSFER) return Classification.PRIORITY_TOPUPS;
        if ("Property".equals(r.category)) {
            if (r.kind == Kind.TRANSFER && "Savings".equals(r.counterparty))
                return r.relief == Adjustment.SAVINGS_BUFFER_MAINTENANCE
                    ? Classification.PRIORITY_TOPUPS : Classification.SURPLUS_INVESTED;
            return r.kind == Kind.INCOME
                ? Classification.INCOME : Classification.SURPLUS_INVESTED;
        }
        if (r.kind == Kind.INCOME) return Classification.INCOME;
        if (r.kind == Kind.TOP_UP)
            return "DC pension".equals(r.category)
                    && r.relief != Adjustment.DIRECT_INHERITANCE_TRANSFER
                ? Classification.PRIORITY_TOPUPS : Classification.SURPLUS_INVESTED;
        if (("DC pension".equals(r.category) || "State Pension".equals(r.category))
                && "Savings".equals(r.counterparty)) return Classification.PRIORITY_TOPUPS;
        if ("Savings".equals(r.category)
                && ("DC pension".equals(r.counterparty) || "State Pension".equals(r.counterparty))) return Classification.PRIORITY_TOPUPS;
        if (r.relief == Adjustment.ANNUAL_SALE_TO_SURPLUS) return Classification.ANNUAL_SALES;
        if (r.relief == Adjustment.SAVINGS_BUFFER_MAINTENANCE) return Classification.PRIORITY_TOPUPS;
        return Classification.SURPLUS_INVESTED;
    }

    /** Position of each category's first top-up in the plan. */
    public static Map<String, Integer> topUpIndices(YearProjection y) {
        // Keeps the first index per category, and only ISA, GIA, Gilts and Bonds top-ups are
        // mapped. The plan must not be null.
        Map<String, Integer> idx = new HashMap<>();
        List<Cashflow> txs = y.plan.getEntries();
        for (int i = 0; i < txs.size(); i++) {
            String owner = switch (txs.get(i).source) {
                case ISA_TOP_UP -> "ISA";
                case GIA_TOP_UP -> "GIA";
                case GILTS_TOP_UP -> "Gilts";
                case BONDS_TOP_UP -> "Bonds";
                default -> null;
            };
            if (owner != null) idx.putIfAbsent(owner, i);
        }
        return idx;
    }

    /** Position of each category's first income in the plan. */
    public static Map<String, Integer> incomeIndices(YearProjection y) {
        // Considers only income rows and keeps the first index per category.
        Map<String, Integer> idx = new HashMap<>();
        List<Cashflow> txs = y.plan.getEntries();
        for (int i = 0; i < txs.size(); i++) {
            Cashflow t = txs.get(i);
            if (t.source != FlowSource.INCOME) continue;
            String category = switch (t.kind) {
                case STATE_PENSION -> "State Pension";
                case SALARY -> "Salary";
                case RENTAL -> "Rental";
                case DB_PENSION -> "DB/Annuity";
                case EMPLOYER -> "Employer";
                case PRIVATE_PENSION -> "DC pension";
                case SAVINGS -> "Savings";
                case GILTS_COUPON, GILTS_MATURITY, GILTS_SOLD -> "Gilts";
                case BONDS_COUPON, BONDS_MATURITY, BONDS_SOLD -> "Bonds";
                case ISA -> "ISA";
                case GIA -> "GIA";
                case PROPERTY -> "Property";
                case INHERITANCE -> "Inheritance";
                default -> null;
            };
            if (category != null) idx.putIfAbsent(category, i);
        }
        return idx;
    }

    /**
     * projectYear fills these by position. Gross, cost, net after tax, cover and tax go to
     * increasesAssumed, netIncome, netState, portionSurplus and pensionBanked. These are followed
     * by included charges, growth in net and the three differences from the full totals.
     */
    public record Projection(Category[] categories, List<Flow> flows, boolean[] included,
            Map<FlowBucket, Double> totalsByGroup, Map<FlowBucket, Integer> countsByGroup,
            Map<FlowBucket, Integer> flaggedCounts,
            boolean withCharges, double chargeTotal, boolean withInflation,
            double increasesAssumed, double netIncome, double netState,
            double portionSurplus, double pensionBanked,
            double ratestandingsValue, double carriageValue, double[] resetCost,
            List<List<Segment>> breakdown) {

        public record Segment(String label, double amount) {}
    }

    public static void sortFlows(List<Flow> flows, YearProjection yp) {
        // Sort keys, in order: bucket, priority, first top-up position, first income position.
        // Categories without an entry sort last. List.sort is stable, so ties keep their input
        // order.
        final Map<String, Integer> buffers = topUpIndices(yp);
        final Map<String, Integer> head = incomeIndices(yp);
        flows.sort(Comparator.comparing(PlanCashflows::bucketOf)
            .thenComparingInt(PlanCashflows::priorityOrder)
            .thenComparingInt(r -> buffers.getOrDefault(r.category, Integer.MAX_VALUE))
            .thenComparingInt(r -> head.getOrDefault(r.category, Integer.MAX_VALUE)));
    }

    public static Projection projectYear(YearProjection y,
            Predicate<String> predicate, boolean growth,
            boolean received, boolean moved, boolean spending, boolean sortByAmount) {
        // Returns null for a missing year or plan, when there are no categories, or when there are
        // no rows.
        if (y == null || y.plan == null) return null;
        Category[] cats = buildCategories(y);
        if (cats.length == 0) return null;
        List<Flow> raw = new ArrayList<>();
        // Rows come from every category with mirrored rows skipped. They are then combined across
        // owners, growth rates are rescaled, employer and relief money is folded into receipts,
        // and gifts are shown as received. Category receipts are appended and pension
        // contributions are grouped last.
        for (Category cat : cats) raw.addAll(flowsOf(cat, y, true));
        List<Flow> merged = giftAsReceived(mergeEmployerReceipts(scaleGrowth(combineFlows(raw), true, true)));
        merged.addAll(receiptsFromCategories(cats));
        List<Flow> flows = groupPensionContributions(merged, predicate);
        if (flows.isEmpty()) return null;
        sortFlows(flows, y);
        if (sortByAmount)
            flows.sort(Comparator.comparing(PlanCashflows::bucketOf)
                .thenComparingDouble(f -> -Math.abs(flowAmount(f, true))));

        Map<FlowBucket, Double> totalsByGroup = new EnumMap<>(FlowBucket.class);
        Map<FlowBucket, Integer> countsByGroup = new EnumMap<>(FlowBucket.class);
        Map<FlowBucket, Integer> flaggedCounts = new EnumMap<>(FlowBucket.class);
        // flaggedCounts counts every row per bucket; totals and counts include only rows the
        // predicate and flags keep.
        for (Flow take : flows) {
            flaggedCounts.merge(bucketOf(take), 1, Integer::sum);
            if (isFlowIncluded(take, predicate, growth, received, moved, spending)) {
                totalsByGroup.merge(bucketOf(take), flowAmount(take, true), Double::sum);
                countsByGroup.merge(bucketOf(take), 1, Integer::sum);
            }
        }

        // Money moved between excluded and included categories, keyed by "from → to".
        Map<String, double[]> passedThrough = new LinkedHashMap<>();
        // moneyIn and moneyOut total the money crossing between hidden and shown categories; they
        // are later taken off the adjusted totals.
        double moneyIn = 0, moneyOut = 0;
        boolean[] included = new boolean[flows.size()];
        for (int i = 0; i < flows.size(); i++) {
            Flow take = flows.get(i);
            boolean counted = flowIncluded(take, growth, received, moved, spending);
            if (isExcludedFlow(take, predicate)) counted = false;
            // Recycled rows are marked not included. When they would have been included and moved
            // is on, their salary and employer splits count as money in under a fixed key.
            boolean recycledCounted = take.recycled && counted;
            if (take.recycled) counted = false;
            if (recycledCounted && moved) {
                double standing = take.splits[0] + take.splits[1];
                moneyIn += standing;
                passedThrough.computeIfAbsent("Salary → DC pension", k -> new double[2])[0] += standing;
            }
            // For uncounted transfers and top-ups with moved on, money flows from category to
            // counterparty for transfers and from counterparty to category for top-ups. Money in
            // is recorded when the source is hidden and the target shown; money out, stored as a
            // negative, is recorded in the reverse case.
            if (!counted && !"Inheritance".equals(take.category)
                    && (take.kind == Kind.TRANSFER || take.kind == Kind.TOP_UP) && moved) {
                boolean asTopUp = take.kind == Kind.TOP_UP;
                boolean toExcluded = isExcluded(predicate, asTopUp ? take.category : take.counterparty);
                boolean fromExcluded = isExcluded(predicate, asTopUp ? take.counterparty : take.category);
                double a = flowAmount(take, true);
                if (a > 0.0) {
                    String key = (asTopUp ? take.counterparty : take.category) + " → "
                        + (asTopUp ? take.category : take.counterparty);
                    if (fromExcluded && !toExcluded) {
                        moneyIn += a;
                        passedThrough.computeIfAbsent(key, k -> new double[2])[0] += a;
                    } else if (toExcluded && !fromExcluded) {
                        moneyOut += a;
                        passedThrough.computeIfAbsent(key, k -> new double[2])[1] -= a;
                    }
                }
            }
            included[i] = counted;
        }

        // Position 14 is Inflation, so these read its balance.
        boolean withCharges = cats.length > 14 && Math.abs(cats[14].balance) > 0.5;
        double chargeTotal = withCharges ? cats[14].balance : 0.0;
        boolean withInflation = !isExcluded(predicate, "Inflation");
        double[] adj = adjustedTotals(predicate, cats, true, growth, received, moved, spending,
            moneyIn, moneyOut);
        // adjustedTotals returns {gross, cost, cover, tax}. Gross has moneyIn removed and is
        // floored at zero; cost has moneyOut added and is capped at zero.
        double gross = adj[0], cost = adj[1], cover = adj[2], tax = adj[3];
        double netAfterTax = gross + cost - tax;
        // The same totals with nothing hidden and every flag on, so asGiven holds what the current
        // view leaves out.
        double[] full = adjustedTotals(NO_EXCLUSION, cats, true, true, true, true, true, 0.0, 0.0);
        double fullNet = full[0] + full[1] - full[3];
        double[] asGiven = {full[0] - gross, full[1] - cost, fullNet - netAfterTax};
        // With growth shown, charges of the shown categories are added back to give growth within
        // net.
        double includedCharges = 0;
        if (growth)
            for (Category cat : cats)
                if (!isExcluded(predicate, cat.name))
                    includedCharges += Math.max(0.0, cat.charges);
        double growthInNet = netAfterTax + ((tax > 0.5) ? tax : 0.0)
            + ((includedCharges > 0.5) ? includedCharges : 0.0);

        // Attribute the difference to the full totals: first to each excluded category in turn.
        List<String> owners = new ArrayList<>();
        // Hidden categories are excluded one at a time in array order, and each gets the drop in
        // gross and cost that its exclusion adds. Example: full gross 5000, 3000 without Salary,
        // and 2500 without both Salary and Rental give shares of 2000 and 500.
        List<double[]> shares = new ArrayList<>();
        Set<String> soFar = new HashSet<>();
        boolean[] shown = {growth, received, moved, spending};
        boolean[] current = {true, true, true, true};
        double[] prev = full;
        List<String> order = new ArrayList<>();
        for (Category c : cats) if (isExcluded(predicate, c.name)) order.add(c.name);
        for (String owner : order) {
            soFar.add(owner);
            double[] now = adjustedTotals(soFar::contains, cats, true, true, true, true, true, 0.0, 0.0);
            owners.add(owner);
            shares.add(new double[] { prev[0] - now[0], prev[1] - now[1] });
            prev = now;
        }

        // Then to each category for every hidden kind of flow, switching the kinds off one at a time.
        double[] coverShares = coverageShares(cats, 1);
        double coverTotal = 0;
        for (double share : coverShares) coverTotal += share;
        Map<String, double[]> contribs = new LinkedHashMap<>();
        Map<String, Set<FlowBucket>> forGroup = new HashMap<>();
        // Flag positions map to buckets: growth, received, moved, spending.
        FlowBucket[] rstate = { FlowBucket.VALUE_CHANGES, FlowBucket.RECEIVED,
            FlowBucket.MOVED, FlowBucket.SPENDING };
        // Each hidden flag is switched off on top of those already off, and each shown category
        // gets the change in its pair. Changes under 0.0001 are ignored.
        for (int s = 0; s < 4; s++) {
            if (shown[s]) continue;
            boolean[] off = current.clone();
            off[s] = false;
            for (int i = 0; i < cats.length; i++) {
                if (soFar.contains(cats[i].name)) continue;
                double[] pair = categoryPair(predicate, cats, i, coverShares, coverTotal,
                    current[0], current[1], current[2], current[3]);
                double[] without = categoryPair(predicate, cats, i, coverShares, coverTotal,
                    off[0], off[1], off[2], off[3]);
                double[] diff = { pair[0] - without[0], pair[1] - without[1] };
                if (Math.abs(diff[0]) < 0.0001 && Math.abs(diff[1]) < 0.0001) continue;
                double[] into = contribs.computeIfAbsent(cats[i].name, k -> new double[2]);
                into[0] += diff[0];
                into[1] += diff[1];
                forGroup.computeIfAbsent(cats[i].name, k -> EnumSet.noneOf(FlowBucket.class))
                    .add(rstate[s]);
            }
            current = off;
        }
        for (Map.Entry<String, double[]> e : contribs.entrySet()) {
            owners.add(e.getKey());
            shares.add(e.getValue());
        }
        for (Map.Entry<String, double[]> e : passedThrough.entrySet()) {
            owners.add(e.getKey());
            shares.add(e.getValue());
        }
        // Any rounding remainder goes to the first entry.
        double gIn = asGiven[0], gOut = asGiven[1];
        // Whatever the shares do not explain remains in gIn and gOut.
        for (double[] sh : shares) {
            gIn -= sh[0];
            gOut -= sh[1];
        }
        // Remainders under 0.5 are dropped. If no share exists yet, a row labelled other takes the
        // remainder.
        if (Math.abs(gIn) >= 0.5 || Math.abs(gOut) >= 0.5) {
            if (owners.isEmpty()) {
                owners.add("other");
                shares.add(new double[] { 0.0, 0.0 });
            }
            shares.get(0)[0] += gIn;
            shares.get(0)[1] += gOut;
        }
        List<List<Projection.Segment>> breakdown = new ArrayList<>();
        List<Object[]> parts = flowRows(flows);
        // Segment list 0 holds inflows and list 1 holds outflows.
        for (int s = 0; s < 2; s++) {
            List<Projection.Segment> seg = new ArrayList<>();
            for (int i = 0; i < owners.size(); i++) {
                double v = shares.get(i)[s];
                if (Math.abs(v) < 0.5) continue;
                String own = owners.get(i);
                boolean fund = order.contains(own);
                Set<FlowBucket> st = forGroup.get(own);
                // A positive inflow share of a hidden category, or of one with hidden flags, is
                // broken into its rows, largest first; when the category itself is shown, only
                // rows in the hidden buckets are used. Any gap of 0.5 or more is left under the
                // category name. If the rows exceed the share by more than 0.5, the share stays
                // whole.
                if (s == 0 && v > 0.0 && (fund || st != null)) {
                    List<Object[]> have = new ArrayList<>();
                    double haveSum = 0;
                    for (Object[] pt : parts)
                        if (own.equals(pt[0]) && (fund || st.contains((FlowBucket) pt[3]))) {
                            have.add(pt);
                            haveSum += (Double) pt[2];
                        }
                    if (haveSum > v + 0.5) {
                        seg.add(new Projection.Segment(own, v));
                        continue;
                    }
                    have.sort((a, b) -> Double.compare((Double) b[2], (Double) a[2]));
                    for (Object[] fl : have)
                        seg.add(new Projection.Segment((String) fl[1], (Double) fl[2]));
                    if (Math.abs(v - haveSum) >= 0.5)
                        seg.add(new Projection.Segment(own, v - haveSum));
                } else {
                    seg.add(new Projection.Segment(own, v));
                }
            }
            breakdown.add(seg);
        }
        return new Projection(cats, flows, included, totalsByGroup, countsByGroup, flaggedCounts,
            withCharges, chargeTotal, withInflation, gross, cost, netAfterTax, cover, tax,
            includedCharges, growthInNet, asGiven, breakdown);
    }

    /** Each flow as {target category, label, amount, bucket}. */
    private static List<Object[]> flowRows(List<Flow> flows) {
        // Rows are keyed by the category the money went into: the counterparty for transfers and
        // receipts, and the category itself for growth and top-ups.
        List<Object[]> rows = new ArrayList<>();
        for (Flow f : flows) {
            FlowBucket bucket = bucketOf(f);
            // A grouped pension row becomes separate Salary and Employer rows into DC pension.
            if (f.splits != null) {
                String[] sources = { "Salary", "Employer" };
                for (int g = 0; g < 2; g++)
                    if (f.splits[g] > 0.5)
                        rows.add(new Object[] { "DC pension", sources[g] + " → DC pension", f.splits[g], bucket });
                continue;
            }
            switch (f.kind) {
                case TRANSFER -> {
                    double a = flowAmount(f, true);
                    if (a > 0.5) rows.add(new Object[] { f.counterparty, f.category + " → " + f.counterparty, a, bucket });
                }
                case GROWTH -> {
                    if (f.amount > 0.5)
                        rows.add(new Object[] { f.category, f.category + " value change", f.amount, bucket });
                }
                case TOP_UP -> {
                    double a = flowAmount(f, true);
                    if (a > 0.5) rows.add(new Object[] { f.category, f.counterparty + " → " + f.category, a, bucket });
                }
                case RECEIVED -> {
                    if (f.counterparty != null) {
                        // HMRC receipts are labelled as relief.
                        String from = "HMRC".equals(f.category) ? "HMRC relief" : f.category;
                        if (f.amount > 0.5)
                            rows.add(new Object[] { f.counterparty, from + " → " + f.counterparty, f.amount, bucket });
                    } else if (f.amount > 0.5) {
                        rows.add(new Object[] { f.category, f.category, f.amount, bucket });
                    }
                }
                default -> {
                }
            }
        }
        return rows;
    }

    private static double[] adjustedTotals(Predicate<String> predicate,
            Category[] cats, boolean netOfBuffer, boolean growth, boolean received, boolean moved,
            boolean spending, double splitIn, double splitOut) {
        // Example: gross 2000 with splitIn 300 gives 1700; cost −500 with splitOut 200 gives −300,
        // and the result is never above zero.
        double[] f = sumTotals(predicate, cats, netOfBuffer, growth, received, moved, spending);
        return new double[] { Math.max(0.0, f[0] - splitIn),
            Math.min(0.0, f[1] + splitOut), f[2], f[3] };
    }

    /** Folds employer contributions and basic-rate relief into separate received rows per owner. */
    public static List<Flow> mergeEmployerReceipts(List<Flow> flows) {
        Map<String, double[]> takeIn = new LinkedHashMap<>();
        List<Flow> out = new ArrayList<>();
        for (Flow f : flows) {
            // Employer top-ups into DC pension are removed and summed per owner. Other pension
            // top-ups lose their relief, which is summed too. Example: a 1000 top-up with relief
            // 200 becomes 800, and a received HMRC row of 200 is added.
            boolean standing = f.kind == Kind.TOP_UP && "DC pension".equals(f.category);
            if (standing && "Employer".equals(f.counterparty)) {
                takeIn.computeIfAbsent(String.valueOf(f.owner), k -> new double[2])[0] += f.amount;
                continue;
            }
            if (standing && f.reliefAmount > 0.5) {
                takeIn.computeIfAbsent(String.valueOf(f.owner), k -> new double[2])[1] += f.reliefAmount;
                out.add(new Flow(f.kind, f.amount - f.reliefAmount, f.magnitude, f.pensionAmount, 0.0,
                    f.counterparty, f.note, f.category, f.rate, f.owner, f.relief, f.fromSurplus));
                continue;
            }
            out.add(f);
        }
        // Owner keys use String.valueOf, so "null" is turned back into a null owner. Received rows
        // are appended after the others, with the source as category and DC pension as
        // counterparty.
        for (Map.Entry<String, double[]> x : takeIn.entrySet()) {
            String owner = "null".equals(x.getKey()) ? null : x.getKey();
            String[] counterparties = { "Employer", "HMRC" };
            for (int s = 0; s < 2; s++) {
                double a = x.getValue()[s];
                if (a < 0.5) continue;
                out.add(new Flow(Kind.RECEIVED, a, a, 0.0, 0.0, "DC pension", null,
                    counterparties[s], Double.NaN, owner, Adjustment.NONE, false));
            }
        }
        return out;
    }

    /** Shows a gift paid into savings as money received. */
    public static List<Flow> giftAsReceived(List<Flow> flows) {
        List<Flow> restart = new ArrayList<>();
        // Gift becomes the category, and Savings the counterparty, of the received row.
        for (Flow f : flows) {
            if (f.kind == Kind.TOP_UP && "Savings".equals(f.category)
                    && "Gift".equals(f.counterparty))
                restart.add(new Flow(Kind.RECEIVED, f.amount, f.magnitude, 0.0, 0.0,
                    "Savings", null, "Gift", Double.NaN, f.owner, Adjustment.NONE, false));
            else
                restart.add(f);
        }
        return restart;
    }

    /** Received rows for the income-only categories: State Pension, Salary, Rental and DB/Annuity. */
    private static List<Flow> receiptsFromCategories(Category[] cats) {
        List<Flow> out = new ArrayList<>();
        // Positions 6, 9, 10 and 11 hold State Pension, Salary, Rental and DB/Annuity in
        // buildCategories' order. The amount is banked plus unbanked net, and the magnitude adds
        // positive tax.
        for (int i : new int[] { 6, 9, 10, 11 }) {
            if (i >= cats.length) continue;
            Category cat = cats[i];
            double a = cat.surplus + cat.reinvested;
            if (a < 0.5) continue;
            double tax = Math.max(0.0, cat.netChange);
            out.add(new Flow(Kind.RECEIVED, a, a + tax, tax, 0.0, null, null,
                cat.name, Double.NaN, null, Adjustment.NONE, false));
        }
        return out;
    }

    /** Replaces the unowned salary and employer pension top-ups with one combined row. */
    public static List<Flow> groupPensionContributions(List<Flow> flows, Predicate<String> predicate) {
        double fromMoney = 0, fromBufferTotal = 0;
        List<Flow> moved = new ArrayList<>();
        // Groups only unowned, non-surplus pension top-ups from Salary or Employer, and not those
        // whose note says they came from surplus.
        for (Flow f : flows) {
            if (f.kind != Kind.TOP_UP || !"DC pension".equals(f.category) || f.owner != null
                    || f.fromSurplus) continue;
            if (f.note != null && f.note.contains(" from surplus (")) continue;
            if ("Salary".equals(f.counterparty)) fromMoney += f.amount;
            else if ("Employer".equals(f.counterparty)) fromBufferTotal += f.amount;
            else continue;
            moved.add(f);
        }
        // With nothing to group, the input list itself is returned.
        if (moved.isEmpty() || (fromMoney <= .5 && fromBufferTotal <= .5)) return flows;
        // When Salary is hidden, the summary is marked recycled, so projectYear counts its splits
        // as money in.
        boolean fromTaxFree = isExcluded(predicate, "Salary");
        double total = fromMoney + fromBufferTotal;
        Flow summary = new Flow(Kind.TOP_UP, total, total,
            0.0, 0.0, "DC pension", "contributions", "DC pension", Double.NaN,
            null, Adjustment.NONE, false);
        summary.splits = new double[] { fromMoney, fromBufferTotal };
        summary.recycled = fromTaxFree;
        List<Flow> out = new ArrayList<>();
        boolean spliced = false;
        // The summary takes the place of the first grouped row and the rest are dropped. Flow does
        // not override equals, so contains matches by instance.
        for (Flow f : flows) {
            if (!moved.contains(f)) { out.add(f); continue; }
            if (!spliced) { out.add(summary); spliced = true; }
        }
        return out;
    }

    /** A category's filtered value, adjusted for the share of savings top-ups funded from its surplus. */
    public static double flowAmountWithCoverage(Predicate<String> predicate,
            Category[] cats, int i, double[] coverage, double coverTotal, boolean netOfBuffer,
            boolean growth, boolean received, boolean moved, boolean spending) {
        // Savings (position 1) gets no share of its own. A share above 0.5 moves value into moved,
        // or out of spending, only when exactly one of those two flags is on; Savings does the
        // reverse with the total. Example: a Gilts share of 200 with moved alone adds 200, while
        // Savings with moved alone loses the total.
        double share = i != 1 && i < coverage.length ? coverage[i] : 0.0;
        Category cat = cats[i];
        double a = cat.valueFiltered(predicate, netOfBuffer, growth, received, moved, spending);
        if (share > 0.5) {
            if (moved && !spending) a += share;
            if (spending && !moved) a -= share;
        }
        if (i == 1 && coverTotal > 0.5) {
            if (spending) a += coverTotal;
            if (moved) a -= coverTotal;
        }
        return a;
    }

    public static boolean isIncomeGroup(String c) {
        // The four income categories, which categoryPair, categoryNet and categoryBounds handle
        // separately.
        return "State Pension".equals(c) || "Salary".equals(c)
                || "Rental".equals(c) || "DB/Annuity".equals(c);
    }

    private static double[] sumTotals(Predicate<String> predicate,
            Category[] cats, boolean netOfBuffer, boolean growth, boolean received, boolean moved,
            boolean spending) {
        // Coverage is rebuilt from the Savings category on each call, and hidden categories are
        // skipped.
        double[] coverage = coverageShares(cats, 1);
        double coverTotal = 0;
        for (double share : coverage) coverTotal += share;
        double gross = 0, posFlow = 0, covered = 0, get = 0;
        for (int i = 0; i < cats.length; i++) {
            if (isExcluded(predicate, cats[i].name)) continue;
            double[] pair = categoryPair(predicate, cats, i, coverage, coverTotal,
                growth, received, moved, spending);
            gross += pair[0];
            posFlow += pair[1];
            covered += pair[2];
            get += pair[3];
        }
        return new double[] { gross, posFlow, covered, get };
    }

    private static double[] categoryPair(Predicate<String> predicate,
            Category[] cats, int i, double[] coverage, double coverTotal,
            boolean growth, boolean received, boolean moved, boolean spending) {
        double covered = 0, gets = 0;
        double[] pair = categoryBounds(predicate, cats, i, coverage, coverTotal, true,
            growth, received, moved, spending);
        // Income categories take tax out of the inflow when received is on and add the cover
        // charge to the outflow. The cover counts as gets only when received is off.
        if (isIncomeGroup(cats[i].name)) {
            Category cat = cats[i];
            double tax = received ? Math.max(0.0, cat.netChange) : 0.0;
            double coverUse = cat.bufferCover(true, moved, spending);
            pair[0] -= tax;
            pair[1] += coverUse;
            covered += tax;
            if (!received) gets += coverUse;
        } else {
            // Other categories compare bounds with and without buffer netting. The drop in inflow
            // is covered, the rise in outflow is gets, and the un-netted outflow is kept.
            double[] paired = categoryBounds(predicate, cats, i, coverage, coverTotal, false,
                growth, received, moved, spending);
            covered += Math.max(0.0, paired[0] - pair[0]);
            gets += Math.max(0.0, paired[1] - pair[1]);
            pair[1] = paired[1];
        }
        return new double[] { pair[0], pair[1], covered, gets };
    }

    public static double categoryAmount(Predicate<String> predicate, Category[] cats, int i,
            boolean netOfBuffer, boolean growth, boolean received, boolean moved, boolean spending) {
        double[] coverage = coverageShares(cats, 1);
        double coverTotal = 0.0;
        for (double share : coverage) coverTotal += share;
        return flowAmountWithCoverage(predicate, cats, i, coverage, coverTotal,
            netOfBuffer, growth, received, moved, spending);
    }

    public static double categoryNet(Predicate<String> predicate, Category[] cats, int i,
            boolean growth, boolean received, boolean moved, boolean spending) {
        double[] coverage = coverageShares(cats, 1);
        double coverTotal = 0.0;
        for (double share : coverage) coverTotal += share;
        // Income categories sum inflow and outflow with netting. Others pair the netted inflow
        // with the un-netted outflow, as categoryPair does.
        double[] withBuffer = categoryBounds(predicate, cats, i, coverage, coverTotal, true,
            growth, received, moved, spending);
        if (isIncomeGroup(cats[i].name)) {
            return withBuffer[0] + withBuffer[1];
        }
        double[] withoutBuffer = categoryBounds(predicate, cats, i, coverage, coverTotal, false,
            growth, received, moved, spending);
        return withBuffer[0] + withoutBuffer[1];
    }

    public static double categoryDeficit(Predicate<String> predicate, Category[] cats, int i,
            boolean growth, boolean received, boolean moved, boolean spending) {
        // How much buffer netting lowers the value, floored at zero.
        return Math.max(0.0, categoryAmount(predicate, cats, i, false, growth, received, moved, spending)
            - categoryAmount(predicate, cats, i, true, growth, received, moved, spending));
    }

    /** A category's {inflow, outflow} pair; any excess of value over inflow is moved into the inflow. */
    private static double[] categoryBounds(Predicate<String> predicate,
            Category[] cats, int i, double[] coverage, double coverTotal,
            boolean netOfBuffer, boolean growth, boolean received, boolean moved, boolean spending) {
        // slot is the net value and take estimates the money that came in. Any excess of slot over
        // take is added to take, so the outflow ends at zero or below.
        double slot = flowAmountWithCoverage(predicate, cats, i, coverage, coverTotal,
            netOfBuffer, growth, received, moved, spending);
        Category cat = cats[i];
        double take;
        // Position 14 is Inflation, whose inflow is its positive balance.
        if (i == 14) {
            take = Math.max(0.0, cat.balance);
        } else if (isIncomeGroup(cat.name)) {
            take = received ? cat.surplus + cat.reinvested + Math.max(0.0, cat.netChange) : 0.0;
        } else {
            double paying = 0.0;
            double portion = cat.portionFor(growth, received);
            if (portion > 0.0) {
                paying += portion;
                // With netting, the part of the buffer cut that falls on growth and received is
                // removed from the inflow. It is found by subtracting the moved-and-spending part
                // of the cut from the whole cut.
                if (netOfBuffer && cat.balance > 0.5)
                    paying -= Math.max(0.0,
                        flowAmountWithCoverage(predicate, cats, i, coverage, coverTotal,
                            false, growth, received, moved, spending)
                        - slot
                        - (flowAmountWithCoverage(predicate, cats, i, coverage, coverTotal,
                            false, false, false, moved, spending)
                          - flowAmountWithCoverage(predicate, cats, i, coverage, coverTotal,
                            true, false, false, moved, spending)));
            }
            if (moved)
                paying += Math.max(0.0, cat.inflows - cat.reliefAmount - (i == 1 ? coverTotal : 0.0));
            if (received) paying += cat.reliefAmount;
            take = Math.max(0.0, paying);
        }
        // Example: slot 1200 with take 1000 gives {1200, 0}; slot 800 with take 1000 gives {1000,
        // −200}.
        double over = slot - take;
        if (over > 0.0) {
            take += over;
            over = 0.0;
        }
        return new double[] { take, over };
    }

    public static boolean isFlowIncluded(Flow r,
            Predicate<String> predicate, boolean growth, boolean received, boolean moved, boolean spending) {
        if (isExcludedFlow(r, predicate)) return false;
        return flowIncluded(r, growth, received, moved, spending);
    }

    public static boolean flowIncluded(Flow r, boolean growth, boolean received,
            boolean moved, boolean spending) {
        switch (r.kind) {
            // Gilts growth rows follow received, as in bucketOf; annuity purchases follow growth;
            // other movements follow moved.
            case INCOME: return spending;
            case GROWTH:
                return "Gilts".equals(r.category) ? received : growth;
            case RECEIVED: return received;
            default:
                return r.relief == Adjustment.ANNUITY_PURCHASE ? growth : moved;
        }
    }

    /** Rescales the rate of Savings and Bonds growth rows to the share of growth not reported separately. */
    public static List<Flow> scaleGrowth(List<Flow> flows, boolean growth, boolean received) {
        List<Flow> out = new ArrayList<>(flows.size());
        for (Flow f : flows) {
            Flow scaled = f;
            if (f.kind == Kind.GROWTH && f.hasGrowth() && ("Savings".equals(f.category) || "Bonds".equals(f.category))) {
                // The rate is scaled to the share of growth not held back. Example: reported
                // balance 1000, reported growth 200 and rate 4.0 give 3.2. A zero or negative
                // reported balance keeps the rate.
                double factor = f.reportedBalance > 0.0 ? (f.reportedBalance - f.reportedGrowth) / f.reportedBalance : 1.0;
                scaled = scaled.withAmounts(scaled.amount, scaled.rate * factor);
            }
            out.add(scaled);
        }
        return out;
    }

    public static double flowAmount(Flow f, boolean absolute) {
        if (f.kind == Kind.GROWTH && f.hasGrowth()) {
            // Rows with reported growth show the rounded balance less the rounded growth, or the
            // rounded balance alone when net of charges. Counted transfers show their size.
            return f.netOfCharges ? (double) Math.round(f.reportedBalance)
                : Math.round(f.reportedBalance) - Math.round(f.reportedGrowth);
        }
        return isCountedTransfer(f, absolute) ? Math.abs(f.amount) : f.amount;
    }

    public static boolean isCountedTransfer(Flow r, boolean absolute) {
        // Debt, loan and annuity transfers keep their sign.
        return absolute && r.kind == Kind.TRANSFER
            && r.relief != Adjustment.ANNUITY_PURCHASE
            && !"Debts".equals(r.category) && !"Loans".equals(r.category);
    }

    public static Map<String, Double> pensionTopUps(Category pension) {
        // Grouped by description, with null grouped as Pension contribution.
        Map<String, Double> topUps = new LinkedHashMap<>();
        for (Cashflow c : pension.transactions)
            if (c.source == FlowSource.PENSION_TOP_UP)
                topUps.merge(c.description != null ? c.description : "Pension contribution",
                    c.net, Double::sum);
        return topUps;
    }

    public static Map<String, Double> bufferTotal(Category c) {
        // Null descriptions group under the empty string.
        Map<String, Double> draw = new LinkedHashMap<>();
        for (Cashflow t : c.transactions)
            if (t.source == FlowSource.SAVINGS_BUFFER)
                draw.merge(t.description != null ? t.description : "", t.net, Double::sum);
        return draw;
    }

    /**
     * Excludes nothing; projectYear uses it for the full totals.
     */
    public static final Predicate<String> NO_EXCLUSION = name -> false;

    public static boolean isExcluded(Predicate<String> predicate, String category) {
        // A null category is never excluded.
        if (category == null) return false;
        // Employer contributions follow the Salary category.
        return predicate.test("Employer".equals(category) ? "Salary" : category);
    }

    public static boolean isExcludedFlow(Flow r, Predicate<String> predicate) {
        if (isExcluded(predicate, r.category)) return true;
        // Received rows also check where the money went, and transfers and top-ups check the
        // counterparty; income and growth rows check only their category.
        if (r.kind == Kind.RECEIVED) return isExcluded(predicate, r.counterparty);
        return (r.kind == Kind.TRANSFER || r.kind == Kind.TOP_UP)
            && isExcluded(predicate, r.counterparty);
    }

    /** Merges per-owner rows into one row per kind of flow, when any row has an owner. */
    public static List<Flow> combineFlows(List<Flow> flows) {
        boolean hasOwner = false;
        // If no row has an owner, the list is returned as is.
        for (Flow r : flows)
            if (r.owner != null) { hasOwner = true; break; }
        if (!hasOwner) {
            return flows;
        }
        Map<String, List<Flow>> buckets = new LinkedHashMap<>();
        for (Flow f : flows) {
            // Growth rows group by category alone. Other rows group by kind, sign, category,
            // counterparty, note, adjustment and surplus flag, so only like rows merge.
            String key = f.kind == Kind.GROWTH
                ? "GROWTH|" + f.category
                : f.kind + "|" + (f.amount >= 0) + "|" + f.category + "|" + f.counterparty
                    + "|" + f.note + "|" + f.relief + "|" + f.fromSurplus;
            buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
        }
        List<Flow> combined = new ArrayList<>();
        for (List<Flow> group : buckets.values()) {
            Flow first = group.get(0);
            if (group.size() == 1) {
                // A single row is copied with its owner cleared and its reported figures kept.
                Flow copy = new Flow(first.kind, first.amount, first.magnitude, first.pensionAmount,
                    first.reliefAmount, first.counterparty, first.note, first.category,
                    first.rate, null, first.relief, first.fromSurplus);
                copy.reportedBalance = first.reportedBalance;
                copy.reportedGrowth = first.reportedGrowth;
                combined.add(copy);
                continue;
            }
            double amount = 0, magnitude = 0, pensionAmount = 0, reliefAmount = 0;
            double carried = 0, wholeCarried = 0;
            for (Flow f : group) {
                amount += f.amount;
                magnitude += f.magnitude;
                pensionAmount += f.pensionAmount;
                reliefAmount += f.reliefAmount;
                // Growth rates are combined by weighting with the implied opening balances.
                // Example: 500 at 5% implies 10000 and 300 at 3% implies 10000, so 800 over 20000
                // gives 4%. Rows with a NaN, infinite or zero rate are left out of the weighting.
                if (f.kind == Kind.GROWTH && Double.isFinite(f.rate) && Math.abs(f.rate) > 1e-9) {
                    double dollars = f.amount + f.pensionAmount;
                    carried += dollars;
                    wholeCarried += dollars * 100 / f.rate;
                }
            }
            String note = first.note;
            double rate = first.rate;
            if (first.kind == Kind.GROWTH) {
                // The combined rate is the growth over the sum of the implied opening balances.
                rate = wholeCarried > 0.5 ? roundMillionths(carried / wholeCarried * 100) : Double.NaN;
                // The note comes from the first row whose sign matches the combined amount.
                for (Flow f : group)
                    if (f.amount >= 0 == amount >= 0) { note = f.note; break; }
                // Re-state the charges note with the charges summed over the group.
                if (note.endsWith(" charges)")) {
                    // The amounts are read from each row's charges suffix with commas removed, and
                    // the suffix is rewritten with their sum; if the sum is under 0.5 the note
                    // stays as it is.
                    double significant = 0;
                    Pattern p = Pattern.compile(" \\((?:after|incl\\.) \u00a3([\\d,]+) charges\\)$");
                    for (Flow f : group) {
                        Matcher m = f.note == null ? null : p.matcher(f.note);
                        if (m != null && m.find()) significant += Double.parseDouble(m.group(1).replace(",", ""));
                    }
                    if (significant >= 0.5) {
                        String word = note.contains(" (incl. ") ? "incl." : "after";
                        note = note.replaceFirst(" \\((after|incl\\.) .* charges\\)$", "")
                            + " (" + word + " \u00a3" + NumberFormat.getIntegerInstance(Locale.UK).format(Math.round(significant)) + " charges)";
                    }
                }
                // Growth magnitude becomes the combined growth, including held interest.
                magnitude = Math.abs(amount + pensionAmount);
            }
            Flow copy = new Flow(first.kind, amount, magnitude, pensionAmount, reliefAmount,
                first.counterparty, note, first.category, rate, null, first.relief, first.fromSurplus);
            boolean allBalanced = true;
            double sumBalance = 0, sumGrowth = 0;
            // Reported figures are summed only when every row has them; otherwise the copy keeps
            // NaN.
            for (Flow f : group) {
                if (Double.isNaN(f.reportedGrowth)) { allBalanced = false; break; }
                sumBalance += f.reportedBalance;
                sumGrowth += f.reportedGrowth;
            }
            if (allBalanced) {
                copy.reportedBalance = sumBalance;
                copy.reportedGrowth = sumGrowth;
            }
            combined.add(copy);
        }
        return combined;
    }

    /** The category's closing balance for the year, or -1 when it has none. */
    public static double categoryBalance(YearProjection y, Category cat) {
        // −1 also covers categories with no balance, such as the income categories, Inheritance
        // and Inflation.
        if (y == null || cat == null) return -1.0;
        return switch (cat.name) {
            case "DC pension" -> y.privatePensionBalance;
            case "Savings" -> y.savingsBalance;
            case "Gilts" -> y.giltsBalance;
            case "Bonds" -> y.bondsBalance;
            case "ISA" -> y.isaBalance;
            case "GIA" -> y.giaBalance;
            case "Property" -> y.propertyBalance;
            case "Debts" -> y.debtBalance;
            case "Loans" -> y.loanBalance;
            default -> -1.0;
        };
    }

    public static String categoryLabel(FlowType kind) {
        return switch (kind) {
            case STATE_PENSION -> "State Pension";
            case SALARY -> "Salary";
            case RENTAL -> "Rental";
            case DB_PENSION -> "DB/Annuity";
            case EMPLOYER -> "Employer";
            case PRIVATE_PENSION -> "DC pension";
            case SAVINGS -> "Savings";
            case GILTS_COUPON, GILTS_MATURITY, GILTS_SOLD -> "Gilts";
            case BONDS_COUPON, BONDS_MATURITY, BONDS_SOLD -> "Bonds";
            case ISA -> "ISA";
            case GIA -> "GIA";
            case PROPERTY -> "Property";
            case INHERITANCE -> "Inheritance";
            case INCOME_SURPLUS -> "Income surplus";
            case DEBT -> "Debts";
            case LOAN -> "Loans";
            case GIFT -> "Gift";
            case PURCHASE -> "Purchase";
            // Kinds not listed fall back to the enum constant's name.
            default -> kind.name();
        };
    }

    public static String purposeName(FlowSource p) {
        return switch (p) {
            case PENSION_TOP_UP -> "DC pension";
            case ISA_TOP_UP -> "ISA";
            case GIA_TOP_UP -> "GIA";
            case GILTS_TOP_UP -> "Gilts";
            case BONDS_TOP_UP -> "Bonds";
            case SAVINGS_TOP_UP -> "Savings";
            case PROPERTY_TOP_UP -> "Property";
            // Income and reinvested use lower-case labels, unlike the category names.
            case INCOME -> "income";
            case SAVINGS_BUFFER -> "Savings";
            case REINVESTED -> "reinvested";
            case ANNUITY_PURCHASE -> "DB/Annuity";
            default -> p.name();
        };
    }

    /** Surplus from income sources banked into this category, capped at its surplus. */
    public static double sumCoveredTopUps(Category c) {
        if (c == null) return 0.0;
        double s = 0.0;
        for (Cashflow tx : c.contributions) {
            // Counts banked income contributions, leaving out explicit savings top-ups and
            // non-buffer kinds; the sum is then capped at the category's surplus.
            if (tx.source == FlowSource.SAVINGS_TOP_UP || !bufferSources.contains(tx.kind)) continue;
            s += tx.net;
        }
        return Math.min(s, c.surplus);
    }

    public static double savingsCoverage(Category notional, Category sav) {
        // Limited both by what the category banked into savings and by the covered total.
        double coverTakes = sumCoveredTopUps(sav);
        if (coverTakes <= 0.5) return 0.0;
        double taken = 0.0;
        for (Cashflow tx : notional.transactions) {
            if (tx.source == FlowSource.SAVINGS_BUFFER)
                taken += tx.net;
        }
        return Math.min(taken, coverTakes);
    }

    /** Splits category {@code i}'s covered top-ups over the other categories in proportion to what each banked. */
    public static double[] coverageShares(Category[] cats, int i) {
        double[] shares = new double[cats.length];
        // Banked amounts are scaled down in proportion when they exceed what is available.
        // Example: 600 available with 400 and 800 banked gives scale 0.5 and shares of 200 and
        // 400. If the banked total is 600 or less, each share is its full amount.
        if (i < 0 || i >= cats.length) return shares;
        double available = sumCoveredTopUps(cats[i]);
        if (available <= 0.5) return shares;
        double[] banked = new double[cats.length];
        double total = 0.0;
        for (int j = 0; j < cats.length; j++) {
            if (j == i) continue;
            double own = 0;
            for (Cashflow tx : cats[j].transactions)
                if (tx.source == FlowSource.SAVINGS_BUFFER)
                    own += tx.net;
            banked[j] = own;
            total += own;
        }
        double scale = total > available ? available / total : 1.0;
        for (int j = 0; j < cats.length; j++) {
            if (j == i) continue;
            shares[j] = banked[j] * scale;
        }
        return shares;
    }

    public record Breakdown(List<BreakdownLine> lines, double total) {}

    public record BreakdownLine(BreakdownLine.LineKind kind, String label, String note,
            double amount, double magnitude) {
        public enum LineKind {
            MOVEMENT,
            PASSED_THROUGH,
            PLAIN
        }
    }

    /** Where the year's income came from. */
    public static Breakdown breakdownFor(YearProjection y, Category[] cats) {
        // The year must not be null. Returns null when there is no plan or no income row.
        if (y.plan == null) return null;
        List<Cashflow> incomes = new ArrayList<>();
        for (Cashflow t : y.plan.getEntries())
            if (t.source == FlowSource.INCOME) incomes.add(t);
        if (incomes.isEmpty()) return null;
        // Positions 1, 2, 3, 7 and 8 are Savings, Gilts, Bonds, Property and Inheritance.
        Category g = cats != null && cats.length > 1 ? cats[1] : null;
        double gilts = cats != null && cats.length > 2 ? savingsCoverage(cats[2], g) : 0.0;
        double bonds = cats != null && cats.length > 3 ? savingsCoverage(cats[3], g) : 0.0;
        double property = cats != null && cats.length > 7 ? savingsCoverage(cats[7], g) : 0.0;
        double inheritance = cats != null && cats.length > 8 ? savingsCoverage(cats[8], g) : 0.0;
        Map<FlowType, Double> notional = new EnumMap<>(FlowType.class);
        // notional holds banked income per kind: banked gilt coupons and the five income kinds.
        for (Cashflow tx : y.plan.getEntries()) {
            if (tx.taxFree || tx.source != FlowSource.SAVINGS_BUFFER) continue;
            if (tx.kind == FlowType.GILTS_COUPON) {
                if (isGiltCouponSurplus(tx))
                    notional.merge(tx.kind, tx.net, Double::sum);
                continue;
            }
            if (tx.kind != FlowType.STATE_PENSION && tx.kind != FlowType.RENTAL
                    && tx.kind != FlowType.DB_PENSION && tx.kind != FlowType.PRIVATE_PENSION
                    && tx.kind != FlowType.SALARY) continue;
            notional.merge(tx.kind, tx.net, Double::sum);
        }
        double drawn = 0;
        Map<FlowType, Double> surplus = new EnumMap<>(FlowType.class);
        List<BreakdownLine> take = new ArrayList<>();
        double covered = 0;
        // Savings income is summed as drawn, and income of a banked kind is held for later. Other
        // income becomes a line, with its description as the note only when it differs from the
        // label.
        for (Cashflow tx : incomes) {
            if (tx.kind == FlowType.SAVINGS) {
                drawn += tx.net;
                continue;
            }
            if (notional.containsKey(tx.kind)) {
                surplus.merge(tx.kind, tx.net, Double::sum);
                continue;
            }
            String reason = categoryLabel(tx.kind);
            boolean hasNote = tx.description != null && !tx.description.isEmpty()
                && !tx.description.equalsIgnoreCase(reason);
            take.add(new BreakdownLine(BreakdownLine.LineKind.MOVEMENT, reason,
                hasNote ? tx.description : null, tx.net, tx.gross));
            covered += tx.net;
        }
        if (gilts > 0.5) {
            take.add(new BreakdownLine(BreakdownLine.LineKind.PASSED_THROUGH, "Gilts", null, gilts, gilts));
            covered += gilts;
        }
        if (bonds > 0.5) {
            take.add(new BreakdownLine(BreakdownLine.LineKind.PASSED_THROUGH, "Bonds", null, bonds, bonds));
            covered += bonds;
        }
        if (property > 0.5) {
            take.add(new BreakdownLine(BreakdownLine.LineKind.PASSED_THROUGH, "Property", null, property, property));
            covered += property;
        }
        if (inheritance > 0.5) {
            take.add(new BreakdownLine(BreakdownLine.LineKind.PASSED_THROUGH, "Inheritance", null, inheritance, inheritance));
            covered += inheritance;
        }
        // Savings drawn beyond what gilts, bonds, property and inheritance covered is plain cash.
        double cash = drawn - gilts - bonds - property - inheritance;
        if (cash > 0.5) {
            take.add(new BreakdownLine(BreakdownLine.LineKind.PLAIN, "Savings", null, cash, cash));
            covered += cash;
        }
        for (Map.Entry<FlowType, Double> e : surplus.entrySet()) {
            // Income of a banked kind is shown only for the amount exceeding what was banked.
            double carried = Math.max(0.0, e.getValue() - notional.getOrDefault(e.getKey(), 0.0));
            if (carried > 0.5) {
                take.add(new BreakdownLine(BreakdownLine.LineKind.PLAIN, categoryLabel(e.getKey()), null, carried, carried));
                covered += carried;
            }
        }
        return new Breakdown(take, covered);
    }

    public static double breakdownTotal(YearProjection y, Category[] cats) {
        // Zero when there is no breakdown.
        Breakdown b = breakdownFor(y, cats);
        return b != null ? b.total() : 0.0;
    }
}
