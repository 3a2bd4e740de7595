/*
 * Tracks the state pension as an Account holding no balance: collect pays a gross amount, runs it
 * through the MarginalRate tax wrapper, and adds the gross and the tax to the inherited withdrawn
 * and tax totals. annualAmount keeps whatever figure the caller last set. pensionAgeFor works out
 * the start date from a date of birth.
 */
package com.zalreren.cashure;

import java.time.LocalDate;
import java.time.Period;

/**
 * The state pension: a yearly amount paid from state pension age and taxed as income. What was
 * paid in the year counts as withdrawn, so {@link #getWithdrawn()} gives the year's gross.
 */
public class StatePension extends Account {

    private double annualAmount;

    public StatePension(String name) {
        super(name, 0);
    }

    /** The full yearly amount now. */
    public double annualAmount() {
        return annualAmount;
    }

    public void setAnnualAmount(double amount) {
        this.annualAmount = amount;
    }

    /** Pays {@code gross}, taxes it at the marginal rate and returns what is left. */
    public double collect(double gross) throws Exception {
        // A zero or negative amount pays nothing and leaves the totals unchanged.
        if (gross <= 0) {
            return 0;
        }
        Portfolio tracker = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        // The tax due is the rise in the wrapper's cached tax, so the pension is taxed on top of
        // other income already withdrawn through it.
        double before = tracker.getCachedTax();
        tracker.withdraw(gross);
        double due = tracker.getCachedTax() - before;
        withdrawn += gross;
        tax += due;
        return gross - due;
    }

    /**
     * The date state pension age is reached: 65 for those born before 6 October 1954, 66 to
     * 5 April 1960, then 66 and one more month for each month born up to 5 March 1961, 67 to
     * 5 April 1977, then dates stepping two months for each month born from 6 May 2044 to
     * 6 March 2046, and 68 for anyone born from 6 April 1978.
     */
    public static LocalDate pensionAgeFor(LocalDate dateOfBirth) {
        // The bands are tested in date order, so each isBefore only has to mark where the next
        // band starts.
        if (dateOfBirth.isBefore(LocalDate.of(1954, 10, 6))) {
            return dateOfBirth.plusYears(65);
        }
        if (dateOfBirth.isBefore(LocalDate.of(1960, 4, 6))) {
            return dateOfBirth.plusYears(66);
        }
        if (dateOfBirth.isBefore(LocalDate.of(1961, 3, 6))) {
            // Born 6 April to 5 May 1960: 66 years and 1 month; each later month adds one.
            long months = Period.between(LocalDate.of(1960, 4, 6), dateOfBirth).toTotalMonths();
            // Example: born 10 June 1960 is 2 whole months after 6 April 1960, giving 66 years and
            // 3 months, 10 September 2026.
            return dateOfBirth.plusYears(66).plusMonths(months + 1);
        }
        if (dateOfBirth.isBefore(LocalDate.of(1977, 4, 6))) {
            return dateOfBirth.plusYears(67);
        }
        if (dateOfBirth.isBefore(LocalDate.of(1978, 4, 6))) {
            // Born 6 April to 5 May 1977: 6 May 2044; each later month moves it two months on.
            long months = Period.between(LocalDate.of(1977, 4, 6), dateOfBirth).toTotalMonths();
            // Example: born 20 June 1977 is 2 whole months after 6 April 1977, giving 6 May 2044
            // plus 4 months, 6 September 2044.
            return LocalDate.of(2044, 5, 6).plusMonths(2 * months);
        }
        return dateOfBirth.plusYears(68);
    }
}
