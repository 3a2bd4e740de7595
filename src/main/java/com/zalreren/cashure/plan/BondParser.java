/*
 * Converts rows, one per bond, into BondPortfolio.Bond objects, reading and validating numbers
 * through InputParser. Row numbers in the error messages are 1-based.
 */
package com.zalreren.cashure.plan;

import com.zalreren.cashure.BondPortfolio;

import java.util.ArrayList;
import java.util.List;

/** Parses bond rows into portfolio bonds. */
public interface BondParser {
 /**
 * Converts bond rows into the bonds of one portfolio. {@code startYear} is
 * the plan's first year; the term is the years from it to maturity, floored
 * at 1. Each row is {@code [name, face, rate%, year, reinvest, sellEarly]}.
 */
 static List<BondPortfolio.Bond> parseBonds(List<Object[]> rows, String defaultNamePrefix,
 int startYear) throws PlanValidationException {
 List<BondPortfolio.Bond> out = new ArrayList<>();
 for (int i = 0; i < rows.size(); i++) {
 Object[] r = rows.get(i);
 String name = r[0].toString().trim();
 // Example: with prefix "Gilts", a blank name in the second row becomes "Gilts Bond 2".
 if (name.isEmpty()) name = defaultNamePrefix + " Bond " + (i + 1);
 double face = InputParser.requireDouble(r[1], "Face value row " + (i + 1));
 // The rate is entered as a percentage and stored as a fraction, so 5 becomes 0.05.
 double rate = InputParser.requireDouble(r[2], "Rate % row " + (i + 1)) / 100.0;
 int maturity = InputParser.requireInt(r[3], "Maturity year row " + (i + 1));
 // Only an actual Boolean true sets the flag; anything else, blank or text included, counts as
 // false.
 boolean reinvest = r[4] instanceof Boolean && (Boolean) r[4];
 boolean sellEarly = r[5] instanceof Boolean && (Boolean) r[5];
 // Example: maturity 2030 with startYear 2025 gives a term of 5. A maturity in or before the start
 // year gives 1.
 int term = Math.max(1, maturity - startYear);
 out.add(new BondPortfolio.Bond(name, face, rate, maturity, term, reinvest, sellEarly));
 }
 return out;
 }
}
