package com.zalreren.cashure;

/**
 * One year's amount, public and immutable.
 */
public final class YearAmount
{
    public final int year;
    public final double amount;

    /**
     * Both fields are final and set only here.
     */
    public YearAmount(int year, double amount)
    {
        this.year = year;
        this.amount = amount;
    }
}
