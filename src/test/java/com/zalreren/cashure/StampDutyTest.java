/*
 * Checks StampDuty's default rate table: taxOn applied to a price for each region and buyer type,
 * including first-time buyer relief and the additional-property rate.
 */
package com.zalreren.cashure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalreren.cashure.StampDuty.BuyerType;
import com.zalreren.cashure.StampDuty.RateTable;
import com.zalreren.cashure.StampDuty.Region;
import org.junit.jupiter.api.Test;

class StampDutyTest {

    private final RateTable table = StampDuty.defaultRateTable();

    @Test
    void dutyOnAPriceByRegionAndBuyer() {
        // 2% of 125000 to 250000, then 5% of 50000.
        assertEquals(5000, table.taxOn(Region.ENGLAND_NI, BuyerType.STANDARD, 300000), 1e-6);
        // The additional-property figure is 15,000 above the standard 5,000 at this price, which
        // is 5% of 300,000.
        assertEquals(20000, table.taxOn(Region.ENGLAND_NI, BuyerType.ADDITIONAL, 300000), 1e-6);
        // A negative price yields zero duty rather than a negative amount.
        assertEquals(0, table.taxOn(Region.ENGLAND_NI, BuyerType.STANDARD, -1), 1e-6);
    }

    @Test
    void firstTimeReliefEndsAtTheLimitAndWhereARegionHasNone() {
        // At 400,000 a first-time buyer pays 5,000, so the relief is still in force there.
        assertEquals(5000, table.taxOn(Region.ENGLAND_NI, BuyerType.FIRST_TIME, 400000), 1e-6);
        // At 520,000 the relief has ended and the duty equals the standard buyer's.
        assertEquals(table.taxOn(Region.ENGLAND_NI, BuyerType.STANDARD, 520000),
                table.taxOn(Region.ENGLAND_NI, BuyerType.FIRST_TIME, 520000), 1e-6);
        // Wales has no first-time relief, so both buyer types pay the same.
        assertEquals(table.taxOn(Region.WALES, BuyerType.STANDARD, 300000),
                table.taxOn(Region.WALES, BuyerType.FIRST_TIME, 300000), 1e-6);
    }
}
