package com.zalreren.cashure;

/**
 * Settings pipeline: {@code setState(TaxRules)} pushes one set of tax rules
 * into every subsystem that depends on them.
 */
public final class SettingsHub implements StateHolder {

    /**
     * TieredRate and TaxWrapper keep their state per request scope, so setState changes only the
     * current scope for those two.
     */
    public static final SettingsHub INSTANCE = new SettingsHub();

    private SettingsHub() {}

    /** Always the default rules. */
    @Override
    public TaxRules getState() {
        return TaxRules.defaults();
    }

    /**
     * Applies the given rules to each settings-dependent subsystem.
     */
    @Override
    public void setState(TaxRules s) {
        TaxWrapper.applySettings(s);
        TaxState.load(s);
        InheritanceTaxCalculator.applyTaxSettings(s);
        GiaAccount.setLumpSumAllowance(s);
        PensionProjection2.loadTaxRules(s);
        TieredRate.apply(s);
        Property.configure(s);
        PensionCalculator.apply(s);
        AllowanceTracker.load(s);
    }
}
