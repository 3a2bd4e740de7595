/*
 * Holds an immutable ceiling and floor; the shared default has a ceiling of 5.0 and a floor of
 * 2.5.
 */
package com.zalreren.cashure;

public final class Thresholds {
    public final double ceiling;
    public final double floor;
    
    public Thresholds(double ceiling, double floor) {
        this.ceiling = ceiling;
        this.floor = floor;
    }
    
    public static final Thresholds DEFAULT_THRESHOLDS = new Thresholds(5.0, 2.5);
}
