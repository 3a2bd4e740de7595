package com.zalreren.cashure;

import java.time.LocalDate;

/**
 * Represents a person and holds their personal information.
 * 
 * This class encapsulates basic personal information including name, 
 * date of birth, and retirement date.
 */
public class Person {
    private String firstName;
    private String lastName;
    private LocalDate dateOfBirth;
    private LocalDate retirementDate;

    /**
     * Constructs a new Person with the specified details.
     * 
     * @param firstName the person's first name
     * @param lastName the person's last name
     * @param dateOfBirth the person's date of birth
     * @param retirementDate the planned retirement date
     */
    public Person(String firstName, String lastName, LocalDate dateOfBirth, LocalDate retirementDate) {
        // No values are checked, and null fields are accepted here.
        this.firstName = firstName;
        this.lastName = lastName;
        this.dateOfBirth = dateOfBirth;
        this.retirementDate = retirementDate;
    }

    /**
     * Gets the person's first name.
     * 
     * @return the first name
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Gets the person's last name.
     * 
     * @return the last name
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Gets the person's date of birth.
     * 
     * @return the date of birth
     */
    public LocalDate getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Gets the person's planned retirement date.
     * 
     * @return the retirement date
     */
    public LocalDate getRetirementDate() {
        return retirementDate;
    }
    
    @Override
    public String toString() {
        // A null date throws NullPointerException here. Null names print as "null".
        return firstName + " " + lastName + ", DOB: " + dateOfBirth.toString() + 
               ", retirement date: " + retirementDate.toString();
    }
}
