/*
 * Rebuilds allowance indexation rules and stamp-duty tables from the generic maps a plan file is
 * read into. Each method returns a usable result instead of throwing and records every problem as
 * a message in the caller's warnings list. The allowance rules come back with only the entries
 * that parsed, while the stamp-duty table always covers every region.
 */
package com.zalreren.cashure.plan;

import com.zalreren.cashure.Indexation;
import com.zalreren.cashure.StampDuty;
import com.zalreren.cashure.TaxParameter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the tax allowance rules and stamp-duty rates saved in a plan file back
 * into the engine's rules. A rule for an allowance this version no longer has
 * is dropped with a warning, an unreadable rule is left out with a warning, and
 * missing or unreadable stamp-duty rates fall back to today's rates.
 */
public final class PlanRulesReader {

    /** Turns saved allowance rules back into indexation rules, by allowance name. */
    public static Map<TaxParameter, Indexation> parseAllowanceRules(
            Map<String, Object> saved, List<String> warnings) {
        Map<TaxParameter, Indexation> out = new EnumMap<>(TaxParameter.class);
        // A null map gives an empty result without adding any warning.
        if (saved == null) return out;
        for (Map.Entry<String, Object> entry : saved.entrySet()) {
            TaxParameter parameter = null;
            // Names are matched exactly and case-sensitively against the enum constants.
            for (TaxParameter candidate : TaxParameter.values()) {
                if (candidate.name().equals(entry.getKey())) parameter = candidate;
            }
            if (parameter == null || !(entry.getValue() instanceof Map<?, ?> raw)) {
                warnings.add("Tax allowance rule '" + entry.getKey() + "' is no longer used, so it was ignored");
                continue;
            }
            // A missing "value" or "fromYear", a non-numeric value or an unknown mode name all
            // throw a RuntimeException. That rule is then left out of the map.
            try {
                out.put(parameter, new Indexation(
                        Indexation.Mode.valueOf(String.valueOf(raw.get("mode"))),
                        ((Number) raw.get("value")).doubleValue(),
                        ((Number) raw.get("fromYear")).intValue()));
            } catch (RuntimeException e) {
                warnings.add("Tax allowance rule for " + parameter.label + " wasn't readable, so it was left as it was");
            }
        }
        return out;
    }

    /** Turns saved stamp-duty rates back into a rate table, region by region. */
    public static StampDuty.RateTable parseStampDuty(
            Map<String, Object> saved, List<String> warnings) {
        StampDuty.RateTableBuilder builder = new StampDuty.RateTableBuilder();
        for (StampDuty.Region region : StampDuty.Region.values()) {
            // A null map adds one warning per region, and every region gets its default rates.
            if (saved == null || !(saved.get(region.name()) instanceof Map<?, ?> regional)) {
                warnings.add("Stamp duty rates for " + region.label + " weren't in the file, so today's rates were used");
                applyDefaults(StampDuty.defaultRateTable(), region, builder);
                continue;
            }
            try {
                for (StampDuty.BuyerType buyer : StampDuty.BuyerType.values()) {
                    List<StampDuty.TaxBand> bands = new ArrayList<>();
                    // A buyer type with no list saved gets an empty band list, not the defaults. A
                    // band that isn't a two-element list is skipped without a warning.
                    if (regional.get(buyer.name()) instanceof List<?> rawBands) {
                        for (Object pair : rawBands) {
                            if (pair instanceof List<?> band && band.size() == 2) {
                                bands.add(new StampDuty.TaxBand(
                                        ((Number) band.get(0)).doubleValue(),
                                        ((Number) band.get(1)).doubleValue()));
                            }
                        }
                    }
                    builder.withBands(region, buyer, bands);
                }
                // A missing or non-numeric first-time-buyer limit becomes 0.
                builder.withFirstTimeLimit(region, regional.get("firstTimeBuyerMaxPrice") instanceof Number n ? n.doubleValue() : 0);
            } catch (RuntimeException e) {
                warnings.add("Stamp duty rates for " + region.label + " weren't readable, so today's rates were used");
                // A failure partway through a region writes that region's defaults for every buyer
                // type and the first-time limit.
                applyDefaults(StampDuty.defaultRateTable(), region, builder);
            }
        }
        return builder.build();
    }

    /**
     * Copies one region's bands for each buyer type, plus its first-time limit, from the given
     * table into the builder.
     */
    private static void applyDefaults(StampDuty.RateTable defaults, StampDuty.Region region,
            StampDuty.RateTableBuilder builder) {
        for (StampDuty.BuyerType buyer : StampDuty.BuyerType.values()) {
            builder.withBands(region, buyer, defaults.bandsFor(region, buyer));
        }
        builder.withFirstTimeLimit(region, defaults.firstTimeLimit(region));
    }
}
