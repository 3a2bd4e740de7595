/*
 * Gives the results charts their shared geometry and labelling: fixed pixel margins around the
 * plot, slot and bar centres along the x axis, a rounded y-axis range with its step, money labels
 * for those ticks, a thinning of x labels that would overlap, and a translucent band colour for
 * the spending rate. The axis max and step from niceAxisRange feed isExactMillions and
 * needsDecimals. Their answers choose between formatMoney in whole millions and formatAxisValue
 * with or without one decimal. All methods are static and keep no state.
 */
package com.zalreren.cashure.ui;

import java.awt.Color;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

/**
 * Layout constants and small drawing helpers shared by the results charts: the margins around the
 * plot, the slot positions of the years, axis ranges and axis labels, and the colours of the
 * spending-rate band.
 */
final class ChartUtils {
    /** Width left of the plot for the money labels of the y axis. */
    static final int maxLabelWidth = 70;
    /** Height above the plot, where the rate band and the legend's gap sit. */
    static final int headerHeight = 30;
    /** Height below the plot for the year or age labels of the x axis. */
    static final int minChartHeight = 30;
    /** Height of a second row of x-axis labels (the owners' ages). */
    static final int tickLabelHeight = 16;
    /** Gap above the plot of a chart without a header. */
    static final int topPadding = 12;
    /** Height of the spending-rate band along the top of the plot. */
    static final int shadeHeight = 6;

    private ChartUtils() {
    }

    /** A mix of two colours: {@code t} of the way from {@code a} to {@code b}, alpha included. */
    static Color blendColor(Color a, Color b, double t) {
        // Clamping t to 0..1 keeps every channel inside 0..255, which the Color constructor
        // requires; a t of 1.5 gives b exactly.
        double u = Math.max(0, Math.min(1, t));
        return new Color(mix(a.getRed(), b.getRed(), u), mix(a.getGreen(), b.getGreen(), u),
                mix(a.getBlue(), b.getBlue(), u), mix(a.getAlpha(), b.getAlpha(), u));
    }

    private static int mix(int from, int to, double t) {
        // Rounds rather than truncates, so mixing 0 and 255 at 0.5 gives 128 (127.5 rounded up).
        return (int) Math.round(from + (to - from) * t);
    }

    /** Horizontal centre of slot {@code index} when slots of {@code slotWidth} start at {@code left}. */
    static int gapMidpointX(double left, double slotWidth, int index) {
        // Slot 2 of width 20 starting at 50 centres at 50 + 2.5 × 20 = 100.
        return (int) Math.round(left + (index + 0.5) * slotWidth);
    }

    /** Horizontal centre of bar {@code index}, bars of {@code barWidth} starting at {@code left}. */
    static int barCenterX(int left, double barWidth, int index) {
        return gapMidpointX(left, barWidth, index);
    }

    /**
     * An axis of at most {@code maxSteps} round steps (1, 2, 2.5 or 5 times a power of ten) that
     * reaches {@code max}: {@code {axisMax, step}}. For example 430,000 in 5 steps gives
     * {500,000, 100,000}. A max of zero or less gives an axis of one step of 1.
     */
    static double[] niceAxisRange(double max, int maxSteps) {
        // The negated test also catches NaN, so a NaN max gets the one-step axis too.
        if (!(max > 0)) return new double[] {1, 1};
        double raw = max / Math.max(1, maxSteps);
        // power is the largest power of ten not above raw, so the loop below takes the smallest
        // round multiple of it that covers raw.
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = power * 10;
        for (double m : new double[] {1, 2, 2.5, 5, 10}) {
            if (power * m >= raw) {
                step = power * m;
                break;
            }
        }
        // The 1e-9 keeps a max that is already a whole number of steps, such as 1,000,000 with
        // step 200,000, from being pushed up an extra step by rounding error.
        return new double[] {Math.ceil(max / step - 1e-9) * step, step};
    }

    /** Whether every tick {@code base + k * step}, k from 0 to {@code ticks}, is a whole number of millions. */
    static boolean isExactMillions(double step, double base, int ticks) {
        boolean any = false;
        for (int k = 0; k <= ticks; k++) {
            double v = Math.abs(base + k * step);
            // Ticks at or near zero are skipped, so a zero tick never disqualifies the axis.
            if (v < 0.5) continue;
            // Any nonzero tick below a million, or off a whole million, fails: step 500,000 from
            // base 0 fails at once on 500,000.
            if (v < 1_000_000 || Math.abs(v / 1_000_000 - Math.rint(v / 1_000_000)) > 1e-9) return false;
            any = true;
        }
        // With no tick of a million or more, the answer is false.
        return any;
    }

    /** Whether some tick of a million or more needs a decimal place, as £1.5m does. */
    static boolean needsDecimals(double step, double base, int ticks) {
        for (int k = 0; k <= ticks; k++) {
            double v = Math.abs(base + k * step);
            if (v >= 1_000_000 && Math.abs(v / 1_000_000 - Math.rint(v / 1_000_000)) > 1e-9) return true;
        }
        return false;
    }

    /** A money axis label: £2m when the axis is in whole millions, else £250k, £1,500k or £800. */
    static String formatMoney(double value, boolean millions) {
        double a = Math.abs(value);
        // The sign needs a magnitude of at least 0.5, so -0.3 prints as £0 rather than -£0.
        String sign = value < 0 && a >= 0.5 ? "-" : "";
        // Rounds to whole millions, so 1,500,000 would read £2m; the flag suits only axes for
        // which isExactMillions holds.
        if (millions && a >= 1_000_000) return sign + "\u00a3" + Math.round(a / 1_000_000) + "m";
        // Thousands are grouped with commas, so 1,500,000 without the flag gives £1,500k and
        // 999,600 gives £1,000k.
        if (a >= 1_000) return sign + "\u00a3" + String.format(Locale.UK, "%,d", Math.round(a / 1_000)) + "k";
        return sign + "\u00a3" + Math.round(a);
    }

    /** A money axis label in millions from £1m up (one decimal when asked), else in thousands or pounds. */
    static String formatAxisValue(double value, boolean decimals) {
        double a = Math.abs(value);
        String sign = value < 0 && a >= 0.5 ? "-" : "";
        // Without decimals, 1,500,000 formats with %.0f to £2m; with them it formats to £1.5m.
        if (a >= 1_000_000) return sign + "\u00a3" + String.format(Locale.UK, decimals ? "%.1f" : "%.0f", a / 1_000_000) + "m";
        return formatMoney(value, false);
    }

    /**
     * Which of {@code count} x-axis labels to draw so that none overlaps the next: every label when
     * they fit their slots, else every 2nd, 5th, 10th... {@code widthOf} measures a label in pixels;
     * before a font is measured (width 0) {@code lengthOf} stands in at 7 px a character. With
     * {@code keepLast} the last label is drawn too when it clears the one before it.
     */
    static boolean[] visibleTickLabels(int count, double slot, IntUnaryOperator widthOf,
                                       IntUnaryOperator lengthOf, boolean keepLast) {
        boolean[] visible = new boolean[Math.max(0, count)];
        if (count <= 0) return visible;
        int widest = 0;
        for (int i = 0; i < count; i++) {
            int w = widthOf.applyAsInt(i);
            // A measured width of 0 falls back to 7 px per character from lengthOf.
            widest = Math.max(widest, w > 0 ? w : lengthOf.applyAsInt(i) * 7);
        }
        int stride = 1;
        for (int s : new int[] {1, 2, 5, 10, 20, 50, 100}) {
            stride = s;
            // A label plus a 6 px gap must fit in s slots. Widest 40 and slot 20 fail at 1 (46 >
            // 20) and at 2 (46 > 40), so the stride is 5. If nothing fits, the stride stays at
            // 100; a zero or negative slot counts as 1e-9 and so ends there.
            if ((widest + 6) <= s * Math.max(slot, 1e-9)) break;
        }
        for (int i = 0; i < count; i += stride) visible[i] = true;
        // Integer division finds the last index on the stride: count 12 with stride 5 gives 10.
        int lastShown = (count - 1) / stride * stride;
        // The last label needs the same clearance from lastShown. With slot 20 and widest 40,
        // index 11 after 10 has only 20 px and stays hidden, while index 13 after 10 has 60 px and
        // shows.
        if (keepLast && lastShown != count - 1 && (count - 1 - lastShown) * slot >= widest + 6) visible[count - 1] = true;
        return visible;
    }

    /**
     * Colour of the spending-rate band for a phase spending {@code percent} of the target: amber
     * above 100, blue below, stronger the further from 100. Exactly 100 is not drawn by callers.
     */
    static Color shadeColor(double percent) {
        // Strength grows linearly with distance from 100 and caps at 50 points away: 125 gives
        // 0.5.
        double strength = Math.min(1, Math.abs(percent - 100) / 50.0);
        Color hue = percent > 100 ? new Color(0xE0A030) : new Color(0x4A90D9);
        // Alpha runs from 60 to 200, so 125 gives 130, and both 50 and 150 give 200.
        return new Color(hue.getRed(), hue.getGreen(), hue.getBlue(), (int) Math.round(60 + 140 * strength));
    }
}
