/*
 * Names each tax amount that can change by year and builds two starting maps of how each one
 * changes. allValues gives every constant FIXED and then moves the income tax, NI and IHT
 * thresholds to a rule starting in 2031; defaultValues takes that map and overwrites chosen
 * entries with 4% rules. TaxRules.index ties each constant to its field, and a constant with no
 * case there is never moved.
 */
package com.zalreren.cashure;

import java.util.EnumMap;
import java.util.Map;

/**
 * The tax amounts whose change from year to year follows an {@link Indexation} rule. The
 * constant names are the keys under which a plan file saves the rules, so they must not be
 * renamed.
 */
public enum TaxParameter {
    BASIC_RATE_THRESHOLD("the basic-rate threshold"),
    HIGHER_RATE_THRESHOLD("the higher-rate threshold"),
    ADDITIONAL_RATE_THRESHOLD("the additional-rate threshold"),
    PERSONAL_ALLOWANCE_TAPER_START("the personal allowance taper start"),
    NI_PRIMARY_THRESHOLD("the NI Primary Threshold"),
    NI_UPPER_EARNINGS_LIMIT("the NI Upper Earnings Limit"),
    IHT_NIL_RATE_BAND("the nil-rate band"),
    IHT_RESIDENCE_NIL_RATE_BAND("the residence nil-rate band"),
    IHT_TAPER_THRESHOLD("the RNRB taper threshold"),
    LUMP_SUM_ALLOWANCE("the lump sum allowance"),
    ISA_ALLOWANCE("the ISA annual allowance"),
    PENSION_TOP_UP_NET("the pension top-up net contribution"),
    PENSION_TOP_UP_GROSS("the pension top-up gross contribution"),
    ANNUAL_ALLOWANCE("the annual allowance"),
    MONEY_PURCHASE_ANNUAL_ALLOWANCE("the money purchase annual allowance"),
    AA_TAPER_THRESHOLD_INCOME("the taper threshold income"),
    AA_TAPER_ADJUSTED_INCOME("the taper adjusted income"),
    AA_TAPER_MINIMUM("the tapered annual allowance minimum"),
    AA_SCHEME_PAYS_THRESHOLD("the Scheme Pays threshold"),
    QUALIFYING_EARNINGS_LOWER("the qualifying earnings lower limit"),
    QUALIFYING_EARNINGS_UPPER("the qualifying earnings upper limit"),
    SALARY_SACRIFICE_NI_CAP("the salary sacrifice NI cap"),
    CGT_ANNUAL_EXEMPT("the CGT annual exempt amount"),
    SAVINGS_STARTING_RATE_BAND("the starting rate for savings band"),
    PSA_BASIC("the Personal Savings Allowance (basic rate)"),
    PSA_HIGHER("the Personal Savings Allowance (higher rate)"),
    PSA_ADDITIONAL("the Personal Savings Allowance (additional rate)"),
    PROPERTY_RENTAL_ALLOWANCE("the property rental allowance"),
    RENT_A_ROOM_ALLOWANCE("the Rent-a-Room allowance");

    /** Name shown in sentences such as "How the basic-rate threshold changes each year". */
    public final String label;

    TaxParameter(String label) {
        this.label = label;
    }

    /** The year from which the frozen income tax, NI and IHT thresholds follow inflation again. */
    private static final int THRESHOLD_FREEZE_END = 2031;

    /**
     * The program's own rules, one for every parameter: the income tax, NI and IHT thresholds stay
     * flat until April 2031 and then follow inflation; every other amount stays flat.
     */
    public static Map<TaxParameter, Indexation> allValues() {
        // The EnumMap keeps declaration order, and filling every constant first means a lookup
        // never misses.
        Map<TaxParameter, Indexation> rules = new EnumMap<>(TaxParameter.class);
        for (TaxParameter p : values()) rules.put(p, Indexation.FIXED);
        for (TaxParameter p : new TaxParameter[] {BASIC_RATE_THRESHOLD, HIGHER_RATE_THRESHOLD,
                ADDITIONAL_RATE_THRESHOLD, NI_PRIMARY_THRESHOLD, NI_UPPER_EARNINGS_LIMIT,
                IHT_NIL_RATE_BAND, IHT_RESIDENCE_NIL_RATE_BAND, IHT_TAPER_THRESHOLD}) {
            // Replaces the FIXED entry just put for each threshold.
            rules.put(p, Indexation.startingAt(THRESHOLD_FREEZE_END));
        }
        return rules;
    }

    /**
     * The alternate rules: the income tax and NI thresholds, the ISA allowance and the savings
     * allowances stay flat until April 2031 and then rise 4% a year; the personal allowance taper
     * start, the CGT exempt amount and the pension top-up rise 4% a year; the residence nil-rate
     * band follows inflation. Every other parameter keeps the rule of {@link #allValues()}.
     */
    public static Map<TaxParameter, Indexation> defaultValues() {
        // Each call builds a new map, so changing one result leaves the other maps alone.
        Map<TaxParameter, Indexation> rules = allValues();
        // A 4% rise with a start year of THRESHOLD_FREEZE_END; one object serves all nine
        // parameters.
        Indexation laterFourPercent = new Indexation(Indexation.Mode.FIXED_PERCENT, 0.04, THRESHOLD_FREEZE_END);
        for (TaxParameter p : new TaxParameter[] {BASIC_RATE_THRESHOLD, HIGHER_RATE_THRESHOLD,
                ADDITIONAL_RATE_THRESHOLD, NI_PRIMARY_THRESHOLD, NI_UPPER_EARNINGS_LIMIT,
                ISA_ALLOWANCE, PSA_BASIC, PSA_HIGHER, PSA_ADDITIONAL}) {
            rules.put(p, laterFourPercent);
        }
        // The same 4% rise with a start year of 0 rather than 2031.
        Indexation fourPercent = new Indexation(Indexation.Mode.FIXED_PERCENT, 0.04, 0);
        for (TaxParameter p : new TaxParameter[] {PERSONAL_ALLOWANCE_TAPER_START, CGT_ANNUAL_EXEMPT,
                PENSION_TOP_UP_NET, PENSION_TOP_UP_GROSS}) {
            rules.put(p, fourPercent);
        }
        // Overrides the 2031 rule from allValues for this band only; the nil-rate band and the
        // taper threshold keep it, and every parameter not named here stays FIXED.
        rules.put(IHT_RESIDENCE_NIL_RATE_BAND, Indexation.INFLATION_LINKED);
        return rules;
    }
}
