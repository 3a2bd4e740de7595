package com.zalreren.cashure;

/**
 * Nominal growth rate taken from a year series. Where the series has no value the
 * base rate is used, and the rate is blended with the previous year's by the
 * fraction of the current year still to run.
 * This is the same as {@link RealSeriesReturn} but using the series' growth instead of its inflation.
 */
public class NominalSeriesReturn extends Accumulator
{
    private final YearSeries series;
    private final int startYear;
    private final int yearCount;

    /**
     * @param series the year series supplying the growth rates
     * @param initialValue the rate used where the series gives none
     * @param startYear the first year of the series to use
     * @param yearCount the number of years from startYear for which the series is used
     */
    public NominalSeriesReturn(YearSeries series, double initialValue, int startYear, int yearCount)
    {
        super(initialValue);
        this.series = series;
        this.startYear = startYear;
        // The series is read for startYear to startYear + yearCount - 1.
        this.yearCount = yearCount;
        // The blend weight comes from the date at construction. For example, on 1 July in a
        // non-leap year it is 184/365, about 0.504.
        setFactor(SeriesMath.remainingYearFraction(TodayProvider.today()));
    }

    /**
     * The series growth rate for the current year count, blended with the previous year's.
     */
    @Override
    public double getBaseValue()
    {
        // The fixed initial rate fills any year the series lacks and any year outside the range.
        double lastRate = super.getBaseValue();
        return SeriesMath.compoundSeries(i -> this.series.covers(i) ? this.series.growthIn(i) : lastRate, this.startYear, this.yearCount, this.getCount(), this.getFactor(), lastRate);
    }
}
