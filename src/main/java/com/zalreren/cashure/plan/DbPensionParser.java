/*
 * Validates the DB pension table and splits its rows into an annuity list and a DB pension list.
 * The type cell picks the branch: "Annuity" rows are existing annuities, "Annuity (buy from pot)"
 * rows become pot purchases, and all other types become DbPension entries. Percentages are
 * range-checked and stored as fractions, and ages must be 40 to 100. The first invalid cell aborts
 * parsing with a message naming the field and the 1-based row.
 */
package com.zalreren.cashure.plan;

import com.zalreren.cashure.PensionInputs;
import com.zalreren.cashure.Withdrawal;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the DB pension/annuity table rows into a {@link PensionInputs}. Default-row
 * factory, indexation labels, and row→struct conversion all live here. No UI references.
 *
 * Row layout (21 columns, indices 0..20):
 * <pre>
 *  0  Name                            — blank gets a numbered default
 *  1  Type                            — "DB (deferred)", "DB (active)", "DB (in payment)",
 *                                       "Annuity" or "Annuity (buy from pot)"
 *  2  Annual amount (£)
 *  3  Start age                       — 40..100
 *  4  Normal pension age              — 40..100
 *  5  Spouse's pension %              — 0..100
 *  6  Indexation                      — {@link #indexationLabels}
 *  7  Second indexation option        — {@link #indexationLabels}
 *  8  Fixed rate (%)
 *  9  Revalue                         — checkbox (deferred only)
 * 10  Early/late adjustment %/yr
 * 11  Commute %                       — 0..100
 * 12  Commutation factor              — must be above 0 to commute
 * 13  Automatic lump sum £
 * 14  Accrual 1/n                     — active only
 * 15  Member contribution %           — active only, 0..100
 * 16  Future accrual                  — active only, checkbox
 * 17  Annuity rate %                  — "Annuity (buy from pot)" only, above 0 and at most 20
 * 18  Future indexation               — active only: "Same as before start" or an indexation label
 * 19  Automatic lump sum multiple
 * 20  Source                          — default "Custom"
 * </pre>
 */
public interface DbPensionParser {

 /** Indexation-option labels for the combo cells, in {@link PensionInputs.Indexation} order. */
 static final String[] indexationLabels = {
 "None", "Inflation (CPI/RPI)", "Inflation, max 5%",
 "Inflation, max 2.5%", "Fixed rate", "Inflation + rate" };

 /**
 * Builds a default DB row in the 21-column layout documented above.
 */
 static Object[] defaultRow() { return new Object[]{
 "", "DB (deferred)", 0.0,
 65, 65, /* spouse % */ 50.0, indexationLabels[2], indexationLabels[2], /* fixed rate % */ 0.0,
 /* revalue */ Boolean.TRUE, /* early/late adj %/yr */ 4.0,
 /* commute %, factor */ 0.0, 12.0,
 /* auto lump sum */ 0.0,
 /* accrual 1/n      */ 60.0,
 /* member contrib % */ 0.0,
 /* future accrual   */ Boolean.TRUE,
 /* annuity rate %   */ 6.0,
 /* future indexation*/ "Same as before start",
 /* lump sum multiple */ 0.0,
 /* source           */ "Custom" }; }

 /** Maps an indexation label back to its underlying {@link PensionInputs.Indexation} enum
         * (defaulting to {@code INFLATION_CAPPED_5} on an unrecognised token). */
 static PensionInputs.Indexation indexationOf(Object o) {
 // Matching uses String.valueOf, so a null cell is compared as "null" and falls through to the
 // default. The label at index j maps to the enum constant at index j, so both lists must stay in
 // the same order.
 for (int j = 0; j < indexationLabels.length; j++)
 if (indexationLabels[j].equals(String.valueOf(o))) return PensionInputs.Indexation.values()[j];
 return PensionInputs.Indexation.INFLATION_CAPPED_5;
 }

 /**
 * Builds the {@link PensionInputs.DbPension} and {@link PensionInputs.Annuity} lists from
         * the DB pensions table; "Annuity" and "Annuity (buy from pot)" rows go to the annuity list.
 */
 static PensionInputs parseDbPensions(List<Object[]> rows)
 throws PlanValidationException {
 List<PensionInputs.DbPension> dbs = new ArrayList<>();
 List<PensionInputs.Annuity> anns = new ArrayList<>();
 for (int i = 0; i < rows.size(); i++) {
 Object[] r = rows.get(i);
 String ctx = " (DB pension/annuity row " + (i + 1) + ")";
 // A type that matches none of the known strings, including a null cell, takes the DB branch and
 // ends up with DEFERRED status.
 String typ = String.valueOf(r[1]);
 String name = r[0] == null ? "" : r[0].toString().trim();
 boolean fromPot = "Annuity (buy from pot)".equals(typ);
 if (name.isEmpty()) name = ("Annuity".equals(typ) || fromPot) ? "Annuity " + (i + 1)
 : "DB pension " + (i + 1);
 // This is only checked for being non-negative, so 0 is accepted.
 double amount = requireNonNegative(InputParser.optionalDouble(r[2], "Annual amount" + ctx),
 "Annual amount" + ctx);
 // Example: 50 in the spouse's pension cell becomes 0.5, while 120 is rejected.
 double contingentFraction = requirePercent(
 InputParser.optionalPercent(r[5], "Spouse's pension" + ctx), "Spouse's pension" + ctx);
 PensionInputs.Indexation growth = indexationOf(r[6]);
 // The fixed rate is divided by 100 but not range-checked.
 double fixedR = InputParser.optionalPercent(r[8], "Fixed rate" + ctx) / 100.0;

 if ("Annuity".equals(typ)) {
 // Existing bought annuity — no pot interaction, just pays out.
 anns.add(new PensionInputs.Annuity(name,
 PensionInputs.AnnuitySource.EXISTING, amount, null, 0, 0.0, growth,
 fixedR, contingentFraction));
 } else if (fromPot) {
 // Annuity to be bought from the user's pot.
 double annRate = InputParser.optionalPercent(r[17], "Annuity rate" + ctx);
 // The rate must be above 0 and at most 20: 6 is stored as 0.06, while 0 or 25 are rejected. The
 // annual amount goes into the purchase Withdrawal, and the start age is checked only in this
 // annuity branch.
 if (annRate <= 0 || annRate > 20) {
 throw new PlanValidationException(
 "Annuity rate" + ctx + ": must be above 0% and at most 20%");
 }
 anns.add(new PensionInputs.Annuity(name,
 PensionInputs.AnnuitySource.PURCHASE_FROM_POT, 0.0,
 Withdrawal.fixedAmount(amount),
 requireAge(r[3], "Start age" + ctx), annRate / 100.0, growth,
 fixedR, contingentFraction));
 } else {
 // Contractual DB pension. The "(in payment)" type is a continuing pension — already in
 // payment, with no further age, revaluation, commutation or NPA choices.
 // "(deferred)" is a pension not yet started; "(active)" is still accruing.
 boolean inPayment = !"DB (in payment)".equals(typ);
 boolean activeWorker = "DB (active)".equals(typ);
 double accrual = 0.0;
 double memberPct = 0.0;
 if (activeWorker) {
 double acc = InputParser.optionalDouble(r[14], "Accrual" + ctx);
 if (acc <= 0) throw new PlanValidationException(
 "Accrual" + ctx + ": enter the n in 1/n, e.g. 60");
 // The cell holds n, so 60 becomes an accrual rate of 1/60, about 0.0167. Zero or negative n is
 // rejected before the division.
 accrual = 1.0 / acc;
 memberPct = requirePercent(
 InputParser.optionalPercent(r[15], "Member contribution" + ctx),
 "Member contribution" + ctx);
 }
 int sa = inPayment ? requireAge(r[3], "Start age" + ctx) : 0;
 int npa = inPayment ? requireAge(r[4], "Normal pension age" + ctx) : 0;
 double ela = inPayment ? requireNonNegative(
 InputParser.optionalPercent(r[10], "Early/late adjustment" + ctx) / 100.0,
 "Early/late adjustment" + ctx) : 0.0;
 double commutePct = inPayment
 ? requirePercent(InputParser.optionalPercent(r[11], "Commute" + ctx), "Commute" + ctx)
 : 0.0;
 // Rows of type "DB (in payment)" skip these cells and get a commutation factor of 12 and zero for
 // the lump-sum fields.
 double commuteFactor = inPayment ? requireNonNegative(
 InputParser.optionalDouble(r[12], "Commutation factor" + ctx),
 "Commutation factor" + ctx) : 12.0;
 double autoLumpSum = inPayment ? requireNonNegative(
 InputParser.optionalDouble(r[13], "Automatic lump sum" + ctx),
 "Automatic lump sum" + ctx) : 0.0;
 // Lump-sum multiple (col 19): automatic lump sum as a multiple of the annual
 // pension. DEFERRED/ACTIVE rows; blank/0 = none.
 double lumpSumMultiple = inPayment ? requireNonNegative(
 InputParser.optionalDouble(r[19], "Automatic lump sum multiple" + ctx),
 "Automatic lump sum multiple" + ctx) : 0.0;
 boolean hasAuto = autoLumpSum > 0 || lumpSumMultiple > 0;
 // Example: a lump-sum multiple of 3 and a commute of 25% give AUTOMATIC_AND_COMMUTE. A commute of
 // 25% alone gives COMMUTE, and no values give NONE.
 PensionInputs.DbLumpSumOption lumpSumOption = hasAuto && commutePct > 0
 ? PensionInputs.DbLumpSumOption.AUTOMATIC_AND_COMMUTE
 : hasAuto ? PensionInputs.DbLumpSumOption.AUTOMATIC
 : commutePct > 0 ? PensionInputs.DbLumpSumOption.COMMUTE
 : PensionInputs.DbLumpSumOption.NONE;
 // A factor of 0 is only rejected when commuting is requested, so a blank factor with no commute
 // passes.
 if (commutePct > 0 && commuteFactor <= 0) {
 throw new PlanValidationException(
 "Commutation factor" + ctx + ": must be above 0 to commute");
 }
 // Future indexation (col 18, active only): null when "Same as before start".
 PensionInputs.Indexation source = activeWorker
 && !"Same as before start".equals(String.valueOf(r[18])) ? indexationOf(r[18]) : null;
 // Status is ACTIVE for "DB (active)", DEFERRED for other rows that read the age fields, and
 // IN_PAYMENT for "DB (in payment)". The revalue checkbox counts only for deferred rows, and
 // future accrual only for active ones.
 dbs.add(new PensionInputs.DbPension(name,
 activeWorker ? PensionInputs.DbStatus.ACTIVE
 : inPayment ? PensionInputs.DbStatus.DEFERRED
 : PensionInputs.DbStatus.IN_PAYMENT,
 amount, inPayment && !activeWorker && Boolean.TRUE.equals(r[9]),
 inPayment ? npa : 0, inPayment ? sa : 0, ela, ela, indexationOf(r[7]), fixedR,
 growth, fixedR, lumpSumOption, commutePct, commuteFactor,
 autoLumpSum, contingentFraction, accrual,
 activeWorker && Boolean.TRUE.equals(r[16]), memberPct,
 source, fixedR, lumpSumMultiple));
 }
 }
 // Only the DB and annuity lists are filled; the other positions get an empty list or null.
 return new PensionInputs(List.of(), dbs, anns, null, null, null, null, null, null, null);
 }

 private static int requireAge(Object cell, String keyAndContext) throws PlanValidationException {
 int age = InputParser.optionalInt(cell, keyAndContext);
 // The bounds are inclusive, so 40 and 100 are both valid ages.
 if (age < 40 || age > 100) {
 throw new PlanValidationException(keyAndContext + ": must be an age between 40 and 100");
 }
 return age;
 }

 private static double requireNonNegative(double v, String keyAndContext)
 throws PlanValidationException {
 if (v < 0) throw new PlanValidationException(keyAndContext + ": can't be negative");
 return v;
 }

 private static double requirePercent(double v, String keyAndContext) throws PlanValidationException {
 if (v < 0 || v > 100) throw new PlanValidationException(
 keyAndContext + ": must be between 0 and 100%");
 // Callers get a fraction back, so 25 becomes 0.25. The check runs on the raw percentage before
 // dividing.
 return v / 100.0; // stored as a fraction
 }
}
