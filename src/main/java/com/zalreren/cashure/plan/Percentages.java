/*
 * Takes a percentage of an amount and rounds the result to a whole number; for example, 2.5% of
 * 1234 is 30.85, which becomes 31.
 */
package com.zalreren.cashure.plan;

/** Percentage arithmetic. */
public final class Percentages {

 /**
 * Returns {@code percent}% of {@code base}, rounded to the nearest whole
 * pound.
 */
 public static double percentOf(double base, double percent) {
 return Math.round(base * percent / 100.0);
 }
}
