package com.zalreren.cashure;

/**
 * A rate multiplier that steps by age: 1.0 below {@link #lowerAge},
 * {@link #lowerPercent}/100 from {@link #lowerAge}, and {@link #upperPercent}/100
 * from {@link #upperAge}.
 */
public class AgeRateSchedule {
    public int lowerAge;
    public int upperAge;
    public double lowerPercent;   // applied for lowerAge <= age < upperAge
    public double upperPercent;   // applied for age >= upperAge

    /**
     * With both percents at 100, the rate is 1.0 at every age.
     */
    public AgeRateSchedule() { this(70, 80, 100, 100); }

    public AgeRateSchedule(int lowerAge, int upperAge, double lowerPercent, double upperPercent) {
        this.lowerAge = lowerAge;
        this.upperAge = upperAge;
        this.lowerPercent = lowerPercent;
        this.upperPercent = upperPercent;
    }

    /** Multiplier in force at the given age. */
    public double rateAt(int age) {
        // The upper band is checked first, so it applies from upperAge even if upperAge is not
        // above lowerAge.
        if (age >= upperAge) return upperPercent / 100.0;
        if (age >= lowerAge) return lowerPercent / 100.0;
        return 1.0;
    }

    public AgeRateSchedule copy() {
        return new AgeRateSchedule(lowerAge, upperAge, lowerPercent, upperPercent);
    }

    /**
     * Percents are compared with exact double equality.
     */
    public boolean sameAs(AgeRateSchedule o) {
        return o != null && lowerAge == o.lowerAge && upperAge == o.upperAge
                && lowerPercent == o.lowerPercent && upperPercent == o.upperPercent;
    }

    /**
     * Whether this schedule gives the same rate as {@code o} at every age in
     * {@code [fromAge, toAge]}.
     */
    public boolean agreesBetween(AgeRateSchedule o, int fromAge, int toAge) {
        if (o == null) return false;
        // Both ends are inclusive. If fromAge is greater than toAge, the loop never runs and the
        // result is true.
        for (int age = fromAge; age <= toAge; age++) {
            if (rateAt(age) != o.rateAt(age)) return false;
        }
        return true;
    }
}
