package com.zalreren.cashure.plan;

import com.zalreren.cashure.GiltPortfolio.Gilt;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Gilts table's row snapshot into {@link Gilt}s.
 */
public interface GiltRowParser {

    /**
     * Reads {@code giltRows} - this person's gilt rows, in sheet order - into their gilts. A blank
     * name is filled "{owner} Gilt N". Face value and maturity year are required; coupon is a
     * percent. The last column is the reinvest checkbox.
     */
    static List<Gilt> parseGilts(List<Object[]> giltRows, String owner, int startYear)
            throws PlanValidationException {
        final List<Gilt> gilts = new ArrayList<>();
        for (int i = 0; i < giltRows.size(); i++) {
            final Object[] r = giltRows.get(i);
            // The name cell must not be null.
            final String l = r[0].toString().trim();
            final String name = l.isEmpty() ? owner + " Gilt " + (i + 1) : l;
            // Face value, coupon and maturity must all be present; blank or comma-grouped cells
            // are flagged. The messages give only the row number, not the person.
            final double faceValue = InputParser.requireDouble(
                    r[1], "Face value row " + (i + 1));
            final double couponPercent = InputParser.requireDouble(
                    r[2], "Coupon % row " + (i + 1));
            final int maturityYear = InputParser.requireInt(r[3], "Maturity year row " + (i + 1));
            // Only a real Boolean true turns on reinvestment.
            final boolean reinvest = r[4] instanceof Boolean && (Boolean) r[4];
            // Years from the plan's start year to maturity, at least one.
            final int yearsToMaturity = Math.max(1, maturityYear - startYear);
            // The coupon becomes a fraction, so 4.25 becomes 0.0425. With a start of 2025, a
            // maturity of 2030 gives 5 years, and a maturity of 2024 gives 1.
            gilts.add(new Gilt(
                    name, faceValue, couponPercent / 100, maturityYear, yearsToMaturity, reinvest));
        }
        return gilts;
    }
}
