package com.zalreren.cashure.ui;

import java.awt.Color;
import java.util.Locale;

import com.zalreren.cashure.Accumulator;
import com.zalreren.cashure.GrowthBase;
import com.zalreren.cashure.YearSeries;
import com.zalreren.cashure.plan.ProjectionMethod;
import com.zalreren.cashure.plan.ReturnAssumptionFactory;

final class ReturnFactory {

  // ── Growth model factories ─────────────────────────────────────
  // Maps a dropdown index to its projection method, falling back to AVERAGE.
  private static ProjectionMethod toPlanMethod(int index) {
    // Out-of-range indexes, such as -1, fall back to AVERAGE.
    return (index >= 0 && index < ProjectionMethod.values().length)
        ? ProjectionMethod.fromIndex(index) : ProjectionMethod.AVERAGE;
  }

  /** Return-rate model for the selected projection method. */
  static Accumulator fixedReturnModel(int type, double rate, double value,
                                      YearSeries.Slice returnSpan) {
    return ReturnAssumptionFactory.createReturnRate(toPlanMethod(type), rate, returnSpan);
  }

  /** Inflation-rate model for the selected projection method. */
  static GrowthBase variableReturnModel(int type, double rate,
                                        YearSeries.Slice returnSpan) {
    return ReturnAssumptionFactory.createInflationRate(toPlanMethod(type), rate, returnSpan);
  }

  // ── Core simulation helper ─────────────────────────────────────
  static GrowthSeries simulateGrowth(int startYear, int years,
      Accumulator nominalModel, GrowthBase inflModel) {
    int[] yearArr = new int[years];
    // Yearly rates, the yearly excess of the primary over the variable rate, and the
    // compounded (cumulative) values of all three, in percent where scaled.
    double[] primaryRate = new double[years];
    double[] variableRate = new double[years];
    double[] excessRate = new double[years];
    double[] primaryCumul = new double[years];
    double[] variableCumul = new double[years];
    double[] excessCumul = new double[years];
    // Both models are reset so every call starts from their first year.
    nominalModel.reset();
    inflModel.reset();
    double primaryCumulV = 1, variableCumulV = 1;
    for (int i = 0; i < years; i++) {
      yearArr[i] = startYear + i;
      double p = nominalModel.getBaseValue(), v = inflModel.getValue();
      primaryRate[i] = p;
      variableRate[i] = v;
      // Real excess, e.g. p=0.07, v=0.02 gives 1.07/1.02-1 = 4.90%. The yearly rates above stay as
      // fractions.
      excessRate[i] = ((1 + p) / (1 + v) - 1) * 100.0;
      primaryCumulV *= 1 + p;
      variableCumulV *= 1 + v;
      // Two years at 5% compound to 1.1025, stored as 10.25.
      primaryCumul[i] = (primaryCumulV - 1) * 100.0;
      variableCumul[i] = (variableCumulV - 1) * 100.0;
      excessCumul[i] = (primaryCumulV / variableCumulV - 1) * 100.0;
      // The models advance after reading, so index i holds their i-th year.
      nominalModel.increment();
      inflModel.nextYear();
    }
    return new GrowthSeries(yearArr, primaryRate, variableRate, excessRate, primaryCumul, variableCumul, excessCumul);
  }

  /**
   * Estimates a scenario's mean real return and the dispersion of its log nominal
   * return. Returns {meanReal, sigma}.
   */
  static double[] estimateReturn(int scenarioIdx, double annualReturn,
                                 double returnVolatility, double inflationRate,
                                 YearSeries.Slice returnSpan,
                                 int effectiveStartYear) {
    YearSeries ds = ScenarioCatalog.seriesFor(scenarioIdx);
    if (ds != null) {
      int fromYear, toYear;
      // Distribution scenarios use the chosen span. Others run from the later of the data start
      // and effectiveStartYear up to the data end.
      if (ScenarioCatalog.isHistoric(scenarioIdx) && returnSpan != null) {
        fromYear = returnSpan.start();
        toYear = returnSpan.end();
      } else {
        fromYear = Math.max(ds.getFirstYear(), effectiveStartYear);
        toYear = ds.getLastYear();
      }
      // The real return is the geometric mean of the yearly real growth factors; sigma is
      // the standard deviation of the log nominal growth.
      double sumGrowthLog = 0, sumGrowthLogSquares = 0, sumRealLog = 0;
      int counted = 0;
      for (int y = fromYear; y <= toYear; y++) {
        // Years without data are skipped and are not counted as zero growth.
        if (ds.covers(y)) {
          double growthLog = Math.log(1.0 + ds.growthIn(y));
          sumGrowthLog += growthLog;
          sumGrowthLogSquares += growthLog * growthLog;
          sumRealLog += growthLog - Math.log(1.0 + ds.inflationIn(y));
          counted++;
        }
      }
      // With no covered years the result is {0, 0}.
      if (counted == 0) return new double[]{0, 0};
      double meanGrowthLog = sumGrowthLog / counted;
      return new double[]{Math.exp(sumRealLog / counted) - 1.0,
          Math.sqrt(Math.max(0, sumGrowthLogSquares / counted - meanGrowthLog * meanGrowthLog))};
    }
    if (scenarioIdx == 3) {
      double step = 0.01;
      // Weight the log growth by a standard normal density over z in [-8, 8], with
      // price return = annualReturn + z * returnVolatility.
      double sumWeight = 0, sumEg = 0, sumEg2 = 0;
      // Dividing by sumWeight normalises the density, so its 1/sqrt(2π) factor is not needed.
      for (double z = -8.0; z <= 8.0; z += step) {
        double pw = Math.exp(-z * z / 2.0);
        // The clamp keeps the log argument positive. For example, 0.05 - 8 × 0.2 = -1.55 is
        // clamped to -0.9999.
        double priceLog = Math.log(1.0 + Math.max(-0.9999, annualReturn + z * returnVolatility));
        sumWeight += pw;
        sumEg += pw * priceLog;
        sumEg2 += pw * priceLog * priceLog;
      }
      double realLog = sumEg / sumWeight;
      double sigma = Math.sqrt(Math.max(0, sumEg2 / sumWeight - realLog * realLog));
      return new double[]{Math.exp(realLog) / (1 + inflationRate) - 1, sigma};
    }
    // Fisher-separate the nominal return from the inflation rate.
    double nom = defaultRate(scenarioIdx, annualReturn);
    // Scenarios 0 and 1 assume 3% inflation. Their real returns are 1.05/1.03-1 ≈ 1.94% and
    // 1.06/1.03-1 ≈ 2.91%, both with sigma 0.
    double infl = (scenarioIdx == 0 || scenarioIdx == 1) ? 0.03 : inflationRate;
    return new double[]{(1 + nom) / (1 + infl) - 1, 0.0};
  }

  private static double defaultRate(int scenarioIdx, double annualReturn) {
    // Scenarios 0 and 1 use fixed nominal rates; the others use the entered return.
    return switch (scenarioIdx) {
      case 0 -> 0.05;
      case 1 -> 0.06;
      default -> annualReturn;
    };
  }

  // ── Utility helpers ────────────────────────────────────────────
  static java.text.NumberFormat decimalFormat(int digits) {
    // Uses UK grouping with a fixed number of decimals. With digits 2, 1234.5 prints as
    // "1,234.50".
    java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(Locale.UK);
    nf.setMinimumFractionDigits(digits);
    nf.setMaximumFractionDigits(digits);
    return nf;
  }

  static double[] toPercent(double[] src) {
    double[] out = new double[src.length];
    for (int i = 0; i < src.length; i++) out[i] = src[i] * 100.0;
    return out;
  }

  static Color statusColor(int diff, int failed) {
    // Thresholds: below 0, exactly 0, exactly 1, and 2 or more each map to a different colour.
    int failDiff = diff - failed;
    if (failDiff < 0) return Theme.positiveColor;
    if (failDiff == 0) return ScenarioCatalog.equityColor;
    if (failDiff == 1) return ScenarioCatalog.cumulativeColor;
    return ScenarioCatalog.dataColor;
  }

  static String toggleLabel(String viewName, boolean nowVisible) {
    return nowVisible ? "Hide " + viewName + " data" : "Show " + viewName + " data";
  }
}
