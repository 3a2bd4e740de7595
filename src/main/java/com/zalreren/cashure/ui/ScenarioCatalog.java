/*
 * Maps an index of the projection-method combo box to its kind of run through
 * ProjectionMethod.fromIndex, and fixes the colours the growth and history charts share. Period
 * methods replay one history period, the two backtest methods run every period, and each names the
 * market series it draws on. Any other index is neither kind and has no series. The colours are
 * set once, when the class loads, and the history chart reuses the growth chart's colours so the
 * two charts read alike.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.MarketReturns;
import com.zalreren.cashure.YearSeries;
import com.zalreren.cashure.plan.ProjectionMethod;

import java.awt.Color;

/**
 * The growth scenarios of the projection-method combo box, by index: which replay a chosen history
 * period, which backtest every period, the market series each one runs on, and the colours the
 * growth charts draw the series in.
 */
final class ScenarioCatalog {

    /** The growth, inflation and real-growth series of the growth charts. */
    static final Color equityColor = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);
    static final Color cumulativeColor = SuppliedColor.of(com.zalreren.cashure.Theme.IncomeType.INFLATION);
    static final Color dataColor = Theme.themeColor(com.zalreren.cashure.Theme.NAVY);

    /** The history chart's growth bars and inflation line. */
    static final Color barColor = equityColor;
    static final Color lineColor = cumulativeColor;

    /** Whether the scenario replays a history period the user picks (FTSE, MSCI or JST). */
    static boolean isHistoric(int index) {
        // Out-of-range indexes, such as -1 with nothing selected, are Monte Carlo: not historic.
        return ProjectionMethod.fromIndex(index).isPeriodBased();
    }

    /** Whether the scenario backtests every period of a series (FTSE or JST). */
    static boolean hasBacktest(int index) {
        ProjectionMethod method = ProjectionMethod.fromIndex(index);
        // Only the FTSE and JST backtests count here, so MSCI_PERIOD gives false.
        return method == ProjectionMethod.FTSE_BACKTEST || method == ProjectionMethod.JST_BACKTEST;
    }

    /** The market series a historic or backtest scenario runs on, or null for the others. */
    static YearSeries seriesFor(int index) {
        // A backtest runs on the same series as the period method of its source, so FTSE_PERIOD
        // and FTSE_BACKTEST both give ftseAllShare.
        return switch (ProjectionMethod.fromIndex(index)) {
            case FTSE_PERIOD, FTSE_BACKTEST -> MarketReturns.ftseAllShare;
            case MSCI_PERIOD -> MarketReturns.msciWorld;
            case JST_PERIOD, JST_BACKTEST -> MarketReturns.jstWorld;
            default -> null;
        };
    }
}
