/*
 * Immutable record of one money movement: its flow type, source, gross and net amounts,
 * description, tax-free flag, optional tag and adjustment. Copies come from withTag and
 * withAdjustment, which rebuild every field and change just the one, so an existing instance never
 * changes.
 */
package com.zalreren.cashure;

public final class Cashflow {
    public final FlowType kind;
    public final FlowSource source;
    public final double gross;
    public final double net;
    public final String description;
    public final boolean taxFree;
    public final String tag;
    public final Adjustment adjustment;

    public enum FlowType {
        SALARY, STATE_PENSION, PRIVATE_PENSION, SAVINGS,
        GILTS_COUPON, GILTS_MATURITY, GILTS_SOLD,
        BONDS_COUPON, BONDS_MATURITY, BONDS_SOLD,
        ISA, GIA, RENTAL, DB_PENSION, EMPLOYER, PROPERTY,
        INHERITANCE, INCOME_SURPLUS, DEBT, LOAN, GIFT, PURCHASE
    }

    public enum FlowSource {
        INCOME,
        PENSION_TOP_UP,
        ISA_TOP_UP,
        GIA_TOP_UP,
        GILTS_TOP_UP,
        BONDS_TOP_UP,
        SAVINGS_BUFFER,
        REINVESTED,
        SAVINGS_TOP_UP,
        PROPERTY_TOP_UP,
        ANNUITY_PURCHASE
    }

    public enum Adjustment {
        NONE,
        ANNUAL_SALE_TO_SURPLUS,
        SAVINGS_BUFFER_MAINTENANCE,
        DIRECT_INHERITANCE_TRANSFER,
        NO_RELIEF_CONTRIBUTION,
        TAX_FREE_LUMP_SUM,
        ANNUITY_PURCHASE
    }

    public Cashflow(FlowType type, FlowSource source, double gross, double net, String description) {
        this(type, source, gross, net, description, false, null, Adjustment.NONE);
    }

    public Cashflow(FlowType type, FlowSource source, double gross, double net, String description, boolean taxFree) {
        this(type, source, gross, net, description, taxFree, null, Adjustment.NONE);
    }

    /**
     * Every public constructor and copy method ends here; the public constructors always leave tag
     * null and adjustment NONE.
     */
    private Cashflow(FlowType type, FlowSource source, double gross, double net, String description,
                     boolean taxFree, String tag, Adjustment adjustment) {
        this.kind = type;
        this.source = source;
        this.gross = gross;
        this.net = net;
        this.description = description;
        this.taxFree = taxFree;
        this.tag = tag;
        this.adjustment = adjustment;
    }

    /**
     * The single-amount form sets gross and net to the same value, so toString shows no separate
     * net figure.
     */
    public Cashflow(FlowType type, FlowSource source, double amount, String description) {
        this(type, source, amount, amount, description, false, null, Adjustment.NONE);
    }

    /**
     * Returns a new instance; the receiver keeps its old tag.
     */
    public Cashflow withTag(String tag) {
        return new Cashflow(kind, source, gross, net, description, taxFree, tag, adjustment);
    }

    public Cashflow withAdjustment(Adjustment adjustment) {
        return new Cashflow(kind, source, gross, net, description, taxFree, tag, adjustment);
    }

    @Override
    public String toString() {
        // Net is shown only when it differs from gross by more than 0.5; for example gross 1000.4
        // and net 1000 print just gross £1000, since both are cut to whole pounds.
        String tax = Math.abs(gross - net) > 0.5 ? ", net £" + (int) net : "";
        return description + " (gross £" + (int) gross + tax + ")";
    }
}
