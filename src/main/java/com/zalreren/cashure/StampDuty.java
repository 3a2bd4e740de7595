package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stamp duty for England &amp; Northern Ireland (SDLT), Scotland (LBTT) and Wales (LTT), with
 * first-time-buyer relief where a region has it.
 *
 * <p>The rules are a {@link RateTable} value and the calculation a function over it ({@link
 * RateTable#taxOn}): the live path uses {@link #defaultRateTable()}, while a test can build a
 * different table.
 */
public final class StampDuty {

    /** The tax region a property falls in. */
    public enum Region {
        /** England and Northern Ireland - pays SDLT. */
        ENGLAND_NI("England & N. Ireland (SDLT)", "SDLT"),
        /** Scotland - pays LBTT. */
        SCOTLAND("Scotland (LBTT)", "LBTT"),
        /** Wales - pays LTT. */
        WALES("Wales (LTT)", "LTT");

        public final String label;
        /** Short name of the region's tax. */
        public final String taxName;

        Region(String label, String taxName) {
            this.label = label;
            this.taxName = taxName;
        }

        @Override
        public String toString() {
            // String conversion shows the label rather than the constant name.
            return label;
        }
    }

    /** The buyer circumstance that selects a rate column. */
    public enum BuyerType {
        /** A standard purchase of a main home. */
        STANDARD("Standard (main home)"),
        /** A second home / buy-to-let, taxed at the region's higher rates. */
        ADDITIONAL("Higher rates (second home / buy-to-let)"),
        /** A first-time buyer; falls back to the standard rates where the region has no first-time bands or the price exceeds its limit. */
        FIRST_TIME("First-time buyer");

        public final String label;

        BuyerType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            // String conversion shows the label rather than the constant name.
            return label;
        }
    }

    /**
     * {@code rate} (a fraction) applies to the slice of the price from {@code threshold} up to the
     * next band's threshold (unbounded for the top band).
     */
    public record TaxBand(double threshold, double rate) {
    }

    /**
     * Each region's bands per buyer type and its first-time-buyer price limit (0 for no limit).
     * {@link #defaultRateTable()} is the shipped data; a test can build another table.
     */
    public static final class RateTable {
        private final Map<Region, Map<BuyerType, List<TaxBand>>> bands;
        private final Map<Region, Double> firstTimeLimits;

        private RateTable(Map<Region, Map<BuyerType, List<TaxBand>>> bands, Map<Region, Double> firstTimeLimits) {
            this.bands = bands;
            this.firstTimeLimits = firstTimeLimits;
        }

        /** The bands for a region and buyer circumstance, ascending by threshold, or empty when unknown. */
        public List<TaxBand> bandsFor(Region region, BuyerType buyerType) {
            // An unknown region or column yields an empty list, and taxOn then sums to 0.
            return bands.getOrDefault(region, Map.of()).getOrDefault(buyerType, List.of());
        }

        /** The region's first-time-buyer price limit, or 0 when none is set; relief is lost when the price exceeds a positive limit. */
        public double firstTimeLimit(Region region) {
            return firstTimeLimits.getOrDefault(region, 0.0);
        }

        /**
         * Tax due on {@code price} (0 for a non-positive price). A first-time buyer is charged on the
         * STANDARD bands when the region has no FIRST_TIME bands or the price exceeds a positive
         * first-time limit.
         */
        public double taxOn(Region region, BuyerType buyerType, double price) {
            // A non-positive price returns 0 before any band lookup, so a negative price never
            // yields negative tax.
            if (price <= 0) return 0;
            BuyerType effective = buyerType;
            if (buyerType == BuyerType.FIRST_TIME) {
                double limit = firstTimeLimit(region);
                // A limit of 0 means no limit. With the shipped table, an England first-time buyer
                // at 520000 exceeds the 500000 limit, so the whole price is charged on STANDARD
                // bands. At 400000 the tax is 5% of the 100000 above 300000, which is 5000.
                if (bandsFor(region, BuyerType.FIRST_TIME).isEmpty() || (limit > 0 && price > limit)) {
                    effective = BuyerType.STANDARD;
                }
            }
            List<TaxBand> list = bandsFor(region, effective);
            double tax = 0;
            int n = list.size();
            for (int i = 0; i < n; i++) {
                double start = list.get(i).threshold();
                // The top band has no upper edge, so every price above its threshold falls into
                // it.
                double end = (i + 1 < n) ? list.get(i + 1).threshold() : Double.POSITIVE_INFINITY;
                // The early exit relies on thresholds ascending, which the builder guarantees by
                // sorting.
                if (price <= start) break;
                // Adds each band's slice at its rate. England STANDARD at 300000: 0 on the first
                // 125000, 2% of 125000 (2500), then 5% of 50000 (2500), giving 5000.
                tax += (Math.min(price, end) - start) * list.get(i).rate();
            }
            return tax;
        }

        @Override
        public boolean equals(Object o) {
            // Compares by content. TaxBand is a record, so bands with equal thresholds and rates
            // compare equal.
            return o instanceof RateTable r && bands.equals(r.bands) && firstTimeLimits.equals(r.firstTimeLimits);
        }

        @Override
        public int hashCode() {
            // Combines the same two maps that equals compares, so equal tables hash alike.
            return bands.hashCode() * 31 + firstTimeLimits.hashCode();
        }
    }

    /** Assembles a {@link RateTable}. No validation. */
    public static final class RateTableBuilder {
        private final Map<Region, Map<BuyerType, List<TaxBand>>> bands = new EnumMap<>(Region.class);
        private final Map<Region, Double> firstTimeLimits = new EnumMap<>(Region.class);

        /**
         * Sets a column's bands, sorted by threshold with a zero band prepended when the lowest
         * threshold is above 0, replacing any prior value.
         */
        public RateTableBuilder withBands(Region region, BuyerType buyerType, List<TaxBand> taxBands) {
            // Works on a copy, so the caller's list is neither reordered nor changed by the
            // prepended band.
            List<TaxBand> sorted = new ArrayList<>(taxBands);
            // The sort keeps input order for equal thresholds. The earlier of two such bands then
            // gets a zero-width slice in taxOn, so only the later one's rate applies.
            sorted.sort((first, second) -> Double.compare(first.threshold(), second.threshold()));
            if (!sorted.isEmpty() && sorted.get(0).threshold() > 0) {
                // Leaves the slice below the lowest threshold untaxed. Bands starting at 125000
                // get a 0% band from 0. A negative lowest threshold is left as it is.
                sorted.add(0, new TaxBand(0, 0));
            }
            bands.computeIfAbsent(region, r -> new EnumMap<>(BuyerType.class))
                    .put(buyerType, Collections.unmodifiableList(sorted));
            return this;
        }

        /** Sets a region's first-time-buyer relief limit (a negative value is clamped to 0). */
        public RateTableBuilder withFirstTimeLimit(Region region, double limit) {
            // Any non-positive limit is stored as 0, which taxOn reads as no limit.
            firstTimeLimits.put(region, Math.max(0, limit));
            return this;
        }

        /** Builds an immutable table, leaving out empty columns. */
        public RateTable build() {
            Map<Region, Map<BuyerType, List<TaxBand>>> result = new EnumMap<>(Region.class);
            for (Map.Entry<Region, Map<BuyerType, List<TaxBand>>> region : bands.entrySet()) {
                Map<BuyerType, List<TaxBand>> perType = new EnumMap<>(BuyerType.class);
                for (Map.Entry<BuyerType, List<TaxBand>> column : region.getValue().entrySet()) {
                    // Dropping empty columns makes an empty column and an absent one give equal
                    // tables. Both give bandsFor an empty list.
                    if (!column.getValue().isEmpty()) perType.put(column.getKey(), column.getValue());
                }
                // A region whose columns were all empty still gets an entry, mapped to an empty
                // map.
                result.put(region.getKey(), Collections.unmodifiableMap(perType));
            }
            // The limits map is copied, so later builder calls cannot change a table already
            // built.
            return new RateTable(Collections.unmodifiableMap(result), Collections.unmodifiableMap(new EnumMap<>(firstTimeLimits)));
        }
    }

    /** Bands from (threshold, rate in percent) pairs. */
    private static List<TaxBand> bandsOf(double... pairs) {
        List<TaxBand> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // Converts percent to a fraction, so 7.5 becomes 0.075. An odd number of arguments
            // throws ArrayIndexOutOfBoundsException.
            list.add(new TaxBand(pairs[i], pairs[i + 1] / 100.0));
        }
        return list;
    }

    /** The shipped rates (pairs of threshold and rate in percent). */
    public static RateTable defaultRateTable() {
        // Wales has no FIRST_TIME column, so its first-time buyers always pay STANDARD rates.
        // Scotland sets no first-time limit, so its FIRST_TIME bands apply at any price.
        return new RateTableBuilder()
                .withBands(Region.ENGLAND_NI, BuyerType.STANDARD,
                        bandsOf(0, 0, 125000, 2, 250000, 5, 925000, 10, 1500000, 12))
                .withBands(Region.ENGLAND_NI, BuyerType.ADDITIONAL,
                        bandsOf(0, 5, 125000, 7, 250000, 10, 925000, 15, 1500000, 17))
                .withBands(Region.ENGLAND_NI, BuyerType.FIRST_TIME, bandsOf(0, 0, 300000, 5))
                .withFirstTimeLimit(Region.ENGLAND_NI, 500000)
                .withBands(Region.SCOTLAND, BuyerType.STANDARD,
                        bandsOf(0, 0, 145000, 2, 250000, 5, 325000, 10, 750000, 12))
                .withBands(Region.SCOTLAND, BuyerType.ADDITIONAL,
                        bandsOf(0, 8, 145000, 10, 250000, 13, 325000, 18, 750000, 20))
                .withBands(Region.SCOTLAND, BuyerType.FIRST_TIME,
                        bandsOf(0, 0, 175000, 2, 250000, 5, 325000, 10, 750000, 12))
                .withBands(Region.WALES, BuyerType.STANDARD,
                        bandsOf(0, 0, 225000, 6, 400000, 7.5, 750000, 10, 1500000, 12))
                .withBands(Region.WALES, BuyerType.ADDITIONAL,
                        bandsOf(0, 5, 180000, 8.5, 250000, 10, 400000, 12.5, 750000, 15, 1500000, 17))
                .build();
    }
}
