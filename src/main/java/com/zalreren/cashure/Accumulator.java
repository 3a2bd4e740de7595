package com.zalreren.cashure;

/**
 * Holds a base value and a multiplication factor, and keeps a count of increments.
 */
public class Accumulator
{
  /**
   * Starts at 1.0. reset() clears only the count, so base and factor keep their values.
   */
  private double factor = 1.0;
  private double base;
  private int count;

  public Accumulator(double base)
  {
    this.base = base;
  }

  /**
   * Resets the count.
   */
  public void reset()
  {
    count = 0;
  }
  public double getBaseValue()
  {
    return base;
  }
  public double getBase()
  {
    return base;
  }

  /**
   * Sets the multiplication factor.
   * @param factor the multiplication factor
   */
  public void setFactor(double factor)
  {
    this.factor = factor;
  }

  /**
   * Gets the multiplication factor.
   * @return the multiplication factor
   */
  protected double getFactor()
  {
    return factor;
  }

  /**
   * Increments the count and returns the new count.
   */
  public int increment()
  {
    // Pre-increment, so the first call after construction or reset() returns 1.
    return ++count;
  }
  public int getCount()
  {
    return count;
  }
}
