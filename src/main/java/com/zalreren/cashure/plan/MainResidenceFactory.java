package com.zalreren.cashure.plan;

import com.zalreren.cashure.Property;
import com.zalreren.cashure.StampDuty;

/**
 * Builds the main residence {@link Property}.
 */
public final class MainResidenceFactory {

    /**
     * Builds the main residence: its value scaled by {@code owedFraction}, its charge scaled by
     * {@code rateFixedRate} where that is positive (else by {@code owedFraction}), and a
     * {@link Property.DutyProfile} holding the stamp duty inputs.
     */
    public static Property createMainResidence(double purchasePrice, Property.GrowthMode growthMode,
            double rateSensitivityRate, int retroactiveRateYear, double residenceCharge, Integer residenceChargeYear,
            double owedFraction, StampDuty.Region region, boolean moveToFillOutrightIfEarlier,
            StampDuty.Region rateRegion, double rateFixedRate) {
        // With a price of 400,000 and owedFraction 0.5, the value is 200,000. A charge of 10,000
        // becomes 5,000 when rateFixedRate is 0, and 2,500 when rateFixedRate is 0.25.
        return Property.mainResidence(
                "Main Residence",
                purchasePrice * owedFraction,
                retroactiveRateYear,
                residenceCharge * (rateFixedRate > 0.0 ? rateFixedRate : owedFraction),
                growthMode,
                rateSensitivityRate,
                // A blank year reads as 0.
                new Property.DutyProfile(residenceChargeYear == null ? 0 : residenceChargeYear.intValue(),
                        region, moveToFillOutrightIfEarlier, owedFraction, rateRegion, rateFixedRate));
    }
}
