package com.zalreren.cashure;

/**
 * Guyton-Klinger guardrails, all in percent: spending is cut by {@link #cutPct} when the
 * withdrawal rate rises more than {@link #upperGuardrailPct} above the initial rate, and raised
 * by {@link #raisePct} when it falls more than {@link #lowerGuardrailPct} below it; with
 * {@link #skipInflationAfterLoss}, a year after a negative return gets no inflation increase.
 */
public final class GuardrailRules {

    /** The classic rules: 20% guardrails, 10% cut and raise, freeze after a loss. */
    public static final GuardrailRules DEFAULT = new GuardrailRules(20, 20, 10, 10, true);

    public final double upperGuardrailPct;
    public final double lowerGuardrailPct;
    public final double cutPct;
    public final double raisePct;
    public final boolean skipInflationAfterLoss;

    public GuardrailRules(double upperGuardrailPct, double lowerGuardrailPct, double cutPct, double raisePct,
                          boolean skipInflationAfterLoss) {
        this.upperGuardrailPct = upperGuardrailPct;
        this.lowerGuardrailPct = lowerGuardrailPct;
        this.cutPct = cutPct;
        this.raisePct = raisePct;
        this.skipInflationAfterLoss = skipInflationAfterLoss;
    }
}
