package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.List;

/** The money flows of one projected year, category by category, for the Debits &amp; Credits chart. */
public final class FlowBreakdown {

    private FlowBreakdown() {
    }

    /** Every flow of the year's categories, in category order, both sides of a transfer included. */
    public static PlanCashflows.Flow[] flowsFor(YearProjection row) {
        List<PlanCashflows.Flow> flows = new ArrayList<>();
        for (PlanCashflows.Category category : PlanCashflows.buildCategories(row)) {
            flows.addAll(PlanCashflows.flowsOf(category, row, false));
        }
        return flows.toArray(new PlanCashflows.Flow[0]);
    }
}
