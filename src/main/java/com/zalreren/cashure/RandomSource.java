/*
 * Gives reproducible random numbers: a Random fixed by its seed, and a helper that turns one
 * master seed into an array of child seeds drawn one after another.
 */
package com.zalreren.cashure;

import java.util.Random;

/** A seeded source of random draws: the same seed always gives the same sequence. */
public final class RandomSource extends Random {

    public RandomSource(long seed) {
        super(seed);
    }

    /** {@code n} seeds drawn in turn from a source seeded with {@code seed}. */
    public static long[] generateSeeds(long seed, int n) {
        RandomSource source = new RandomSource(seed);
        long[] seeds = new long[n];
        for (int i = 0; i < n; i++) seeds[i] = source.nextLong();
        return seeds;
    }
}
