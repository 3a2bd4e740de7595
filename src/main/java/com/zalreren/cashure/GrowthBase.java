/*
 * Holds a fixed value, a rate and a year counter. nextYear increments the counter and returns it,
 * and reset zeroes only the counter, leaving value and rate untouched.
 */
package com.zalreren.cashure;

public class GrowthBase
{
    private double value = 0;
    private int year = 0;
    /**
     * Stays 1 until setRate is called; subclasses read it through getRate.
     */
    private double rate = 1;

    public GrowthBase(double initialValue)
    {
        value = initialValue;
    }

    public void reset()
    {
        year = 0;
    }

    public double getValue()
    {
        return value;
    }

    /**
     * The raw captured value, without any proration applied.
     */
    public double getBaseValue()
    {
        return value;
    }

    public void setRate(double rate)
    {
        this.rate = rate;
    }

    protected double getRate()
    {
        return rate;
    }

    public int nextYear()
    {
        year++;
        return year;
    }

    public int getYear()
    {
        return year;
    }
}
