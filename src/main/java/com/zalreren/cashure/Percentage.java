/*
 * Immutable wrapper for one percentage value; STANDARD shares a preset of 15.
 */
package com.zalreren.cashure;

public final class Percentage {
    public final double percentage;

    public Percentage(double percentage) { this.percentage = percentage; }
    public static final Percentage STANDARD = new Percentage(15);
}
