package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.List;

/**
 * Log-normal yearly returns with heavy tails: each year's log return is the
 * mean log growth plus {@code volatility} times a Student-t shock scaled to
 * unit variance and clamped to +/-10. Shocks come from a {@link RandomSource}
 * seeded with {@code seed}, so the same seed always produces the same
 * sequence.
 */
public final class LogNormalReturn extends Accumulator {

    private final int degreesOfFreedom;
    private final double scaleFactor;
    private final double volatility;

    private final double combinedRate, logMean;
    private final long seed;
    private final List<Double> shocks = new ArrayList<>();

    private RandomSource randomSource;

    public LogNormalReturn(double growthRate, double volatility, double globalDrawDown, long seed) {
        this(growthRate, volatility, globalDrawDown, seed, 8);
    }

    public LogNormalReturn(double growthRate, double volatility, double globalDrawDown, long seed, int degreesOfFreedom) {
        super(combineRates(growthRate, globalDrawDown));
        // Fewer than 3 degrees would leave no finite variance; the scale factor makes it 1, e.g.
        // √(6/8) ≈ 0.866 at 8.
        if (degreesOfFreedom < 5) {
            throw new IllegalArgumentException("degreesOfFreedom must be >= 5 (got " + degreesOfFreedom + ")");
        }
        this.degreesOfFreedom = degreesOfFreedom;
        this.scaleFactor = Math.sqrt((double) (degreesOfFreedom - 2) / degreesOfFreedom);
        this.volatility = volatility;
        this.combinedRate = combineRates(growthRate, globalDrawDown);
        // A zero shock returns exactly the combined rate.
        this.logMean = Math.log1p(combinedRate);
        this.seed = seed;
        this.randomSource = new RandomSource(seed);
    }

    public static double combineRates(double growthRate, double globalDrawDown) {
        // Example: 5% growth and a −2% drawdown give 1.05 × 0.98 − 1 = 0.029.
        return (1.0 + growthRate) * (1.0 + globalDrawDown) - 1.0;
    }

    @Override
    public void reset() {
        super.reset();
        // Reseeds and empties the cache so the same seed replays the same shocks.
        randomSource = new RandomSource(seed);
        shocks.clear();
    }

    @Override
    public double getBaseValue() {
        int year = getCount();
        // Shocks are drawn in year order and cached, so a year's shock depends only on seed and
        // year, not on call pattern.
        while (shocks.size() <= year) {
            shocks.add(drawShock());
        }
        double m = shocks.get(year);
        return Math.exp(logMean + volatility * m) - 1.0;
    }

    private double drawShock() {
        double z = randomSource.nextGaussian();
        double chiSqSum = 0;
        for (int i = 0; i < degreesOfFreedom; i++) {
            double u = randomSource.nextGaussian();
            chiSqSum += u * u;
        }
        // A standard normal divided by √(chi-square / degrees), giving a Student-t draw.
        double t = z / Math.sqrt(chiSqSum / degreesOfFreedom);
        // The clamp applies after scaling to unit variance.
        return Math.max(-10.0, Math.min(10.0, t * scaleFactor));
    }
}
