package com.zalreren.cashure;

/**
 * Inflation rate taken from a year series, for example one of {@link MarketReturns}.
 * Where the series has no value the base rate is used, and the rate is blended with
 * the previous year's by the fraction of the current year still to run.
 */
public class RealSeriesReturn extends GrowthBase
{
    private final YearSeries series;
    private final int startYear;
    private final int yearCount;

    /**
     * @param series the year series supplying the inflation rates
     * @param initialValue the rate used where the series gives none
     * @param startYear the first year of the series to use
     * @param yearCount the number of years from startYear for which the series is used
     */
    public RealSeriesReturn(YearSeries series, double initialValue, int startYear, int yearCount)
    {
        super(initialValue);
        this.series = series;
        this.startYear = startYear;
        this.yearCount = yearCount;
        // The rate slot stores the remaining-year fraction used as the blend weight; it replaces
        // GrowthBase's default of 1.
        setRate(SeriesMath.remainingYearFraction(TodayProvider.today()));
    }

    /**
     * The series inflation rate for the current year, blended with the previous year's.
     */
    @Override
    public double getValue()
    {
        // super.getValue() is the fixed initial value, used where the series has no figure.
        double lastInflation = super.getValue();
        return SeriesMath.compoundSeries(i -> this.series.covers(i) ? this.series.inflationIn(i) : lastInflation, this.startYear, this.yearCount, this.getYear(), this.getRate(), lastInflation);
    }
}
