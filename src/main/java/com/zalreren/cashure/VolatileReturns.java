/*
 * Yields one yearly return per count: the mean plus a seeded Gaussian draw scaled by volatility.
 * Draws are cached by year index, so repeated reads within a year agree, and reset replays the
 * same sequence.
 */
package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.List;

/** Returns with a seeded random deviation per year; draws are cached per year and regenerated identically after a reset. */
public final class VolatileReturns extends Accumulator {
    private final double mean;
    private final double volatility;
    private final long seed;

    public VolatileReturns(double mean, double volatility, long seed) {
        super(mean);
        this.mean = mean;
        this.volatility = volatility;
        this.seed = seed;
        generator = new RandomSource(seed);
    }

    private RandomSource generator;
    private final List<Double> draws = new ArrayList<>();

    @Override
    public void reset() {
        super.reset();
        generator = new RandomSource(seed);
        draws.clear();
    }

    @Override
    public double getBaseValue() {
        int index = getCount();
        while (draws.size() <= index) draws.add(generator.nextGaussian());
        // The floor keeps the growth factor 1 + r above zero. For example, mean 0.05, draw -6 and
        // volatility 0.2 give -1.15, which is clamped to -0.9999.
        return Math.max(-0.9999, mean + draws.get(index) * volatility);
    }
}
