package com.zalreren.cashure.plan;

import com.zalreren.cashure.Accumulator;
import com.zalreren.cashure.GrowthBase;
import com.zalreren.cashure.NominalSeriesReturn;
import com.zalreren.cashure.RealSeriesReturn;
import com.zalreren.cashure.YearSeries;

/**
 * Builds the drawdown engine's return and inflation assumptions for a {@link ProjectionMethod}:
 * a historical-series replay ({@link NominalSeriesReturn} / {@link RealSeriesReturn}) when the
 * method is {@link ProjectionMethod#isPeriodBased() period-based} and a series slice is given,
 * otherwise a flat rate.
 */
public final class ReturnAssumptionFactory {

	/**
	 * Build the return rate for the given projection method: the series replay of
	 * {@code windowedReturns} when the method is period-based and the slice is non-null;
	 * otherwise 5% for CONSERVATIVE, {@code rate} for the specific, Monte-Carlo and
	 * backtest methods, and 6% for any other method.
	 */
	public static Accumulator createReturnRate(
			ProjectionMethod method, double rate,
			YearSeries.Slice windowedReturns) {
		// A period-based method with a null slice falls through to the flat-rate switch below.
		if (method.isPeriodBased() && windowedReturns != null) {
			return new NominalSeriesReturn(
					windowedReturns.source(), rate,
					windowedReturns.start(), windowedReturns.count());
		}
		return switch (method) {
			// The supplied rate is ignored here.
			case CONSERVATIVE -> new Accumulator(0.05);
			case SPECIFIC, MONTE_CARLO, GBM_MONTE_CARLO, FTSE_BACKTEST, JST_BACKTEST ->
				new Accumulator(rate);
			// Every other method, including any new ProjectionMethod constant, gets 6% and the
			// rate is ignored.
			default -> new Accumulator(0.06);
		};
	}

	/**
	 * Build the inflation rate for the given projection method: the series replay of
	 * {@code inflationWindow} when the method is period-based and the slice is non-null;
	 * otherwise {@code rate} for the specific, Monte-Carlo and backtest methods, and 3%
	 * for any other method.
	 */
	public static GrowthBase createInflationRate(
			ProjectionMethod method, double rate,
			YearSeries.Slice inflationWindow) {
		// A period-based method with a null slice falls through to the flat-rate switch below.
		if (method.isPeriodBased() && inflationWindow != null) {
			return new RealSeriesReturn(
					inflationWindow.source(), rate,
					inflationWindow.start(), inflationWindow.count());
		}
		return switch (method) {
			case SPECIFIC, MONTE_CARLO, GBM_MONTE_CARLO, FTSE_BACKTEST, JST_BACKTEST ->
				new GrowthBase(rate);
			// CONSERVATIVE falls here too, so its inflation is 3% whatever rate is passed.
			default -> new GrowthBase(0.03);
		};
	}
}
