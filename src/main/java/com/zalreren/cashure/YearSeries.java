package com.zalreren.cashure;

/** A contiguous series of per-year growth and inflation rates. */
public final class YearSeries
{
    private final String name;
    private final int firstYear;
    private final double[] growthRates;
    private final double[] inflationRates;
    private final String label;

    public YearSeries(String name, int firstYear, double[] growthRates, double[] inflationRates)
    {
        this(name, firstYear, growthRates, inflationRates, null);
    }

    /**
     * Throws if the growth and inflation rate arrays aren't the same non-zero length.
     *
     * @param growthRates    the growth rates, one for each year
     * @param inflationRates the inflation rates, one for each year
     */
    public YearSeries(String name, int firstYear, double[] growthRates, double[] inflationRates, String label)
    {
        // Checked before any field is set, so no partly built series escapes.
        if (growthRates.length != inflationRates.length || growthRates.length == 0)
        {
            throw new IllegalArgumentException(name + ": growth and inflation need the same, non-zero number of years");
        }
        this.label = label;
        this.name = name;
        this.firstYear = firstYear;
        // Cloned, so later changes to the caller's arrays do not alter this series.
        this.growthRates = growthRates.clone();
        this.inflationRates = inflationRates.clone();
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public int getFirstYear()
    {
        return firstYear;
    }

    public int getYearCount()
    {
        return growthRates.length;
    }

    public int getLastYear()
    {
        return firstYear + growthRates.length - 1;
    }

    public boolean covers(int year)
    {
        return year >= firstYear && year <= getLastYear();
    }

    /**
     * @param year must be in range of the source series data range
     */
    public double growthIn(int year)
    {
        // Throws ArrayIndexOutOfBoundsException outside the series. Check with covers() first.
        return growthRates[year - firstYear];
    }

    /**
     * @param year must be in range of the source series data range
     */
    public double inflationIn(int year)
    {
        return inflationRates[year - firstYear];
    }

    /** Packs a count and start year into one key: low 32 bits start year, high 32 bits count. */
    public static long pack(int start, int count)
    {
        // The mask stops a negative start from sign-extending into the count half. Example:
        // pack(2000, 5) gives low 2000 and high 5.
        return ((long) count << 32) | (start & 0xFFFFFFFFL);
    }

    public static int low(long packed)
    {
        return (int) packed;
    }

    public static int high(long packed)
    {
        return (int) (packed >>> 32);
    }

    /**
     * Keys for every range of the requested length, clamped to the series, whose start lies
     * between {@code startYear} (clamped into the series) and the latest possible start.
     */
    public long[] packedRange(int years, int startYear)
    {
        // Example: series 2000–2009, years 4, startYear 2003 gives start 2003, maxYears 7 and four
        // keys starting 2003–2006.
        int start = Math.max(firstYear, Math.min(startYear, getLastYear()));
        int maxYears = getLastYear() - start + 1;
        // Years below 1 take one-year ranges. Years beyond what is left give a single key.
        int available = Math.max(1, Math.min(years, maxYears));
        int count = maxYears - available + 1;
        long[] keys = new long[count];
        for (int index = 0; index < keys.length; index++)
        {
            keys[index] = pack(start + index, available);
        }
        return keys;
    }

    /** As {@link #packedRange}, but with at least 100 keys, repeating keys evenly when there are fewer. */
    public long[] sampledKeys(int years, int startYear)
    {
        long[] buildable = packedRange(years, startYear);
        if (buildable.length >= 100)
        {
            return buildable;
        }
        long[] keys = new long[100];
        for (int index = 0; index < keys.length;  index++)
        {
            // Spreads the keys evenly. With 4 keys each appears 25 times, and the index never
            // reaches buildable.length.
            keys[index] = buildable[index * buildable.length / keys.length];
        }
        return keys;
    }

    /** A contiguous range selected from this immutable source. */
    public record Slice(YearSeries source, int start, int count, int anchor, int requested)
    {
        public int end()
        {
            return start + count - 1;
        }

        public boolean isFull()
        {
            return count >= requested;
        }
    }

    /**
     * Selects a slice of {@code years} years, at most the requested years clamped to the series;
     * below 1 takes that whole length. A start below 1 takes the latest possible start, other
     * starts are clamped into range.
     */
    public Slice slice(int requestedYears, int startYear, int years)
    {
        // Example: 10-year series, requestedYears 30 gives anchor 10. Years 0 gives count 10, and
        // startYear 0 gives start firstYear.
        int anchor = Math.max(1, Math.min(requestedYears, getYearCount()));
        int count = years < 1 ? anchor : Math.min(years, anchor);
        int latest = getLastYear() - count + 1;
        int start = startYear < 1 ? latest : Math.max(firstYear, Math.min(startYear, latest));
        return new Slice(this, start, count, anchor, Math.max(1, requestedYears));
    }
}
