package com.zalreren.cashure;

/**
 * Immutable: both values are final and set only by the constructor.
 */
public final class Thresholds {
    public final double low;
    public final double high;
    
    public Thresholds(double low, double high) {
        this.low = low;
        this.high = high;
    }
    
    public static final Thresholds DEFAULT_THRESHOLDS = new Thresholds(5.0, 2.5);
}
