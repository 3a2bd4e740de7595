package com.zalreren.cashure;

/**
 * One expense entry booked into a given year.
 */
public class Expense {

    /**
     * Display name.
     */
    public String name;
    /**
     * Amount of the entry.
     */
    public double amount;
    /**
     * Year column this entry is booked into.
     */
    public int age;
    /**
     * True for the partner-shortfall-cover row.
     */
    public boolean partnerCover;
    /**
     * Chosen spending-category icon; GENERIC when none is given.
     */
    public ExpenseIcon icon = ExpenseIcon.GENERIC;
    /**
     * Whether the expense repeats annually.
     */
    public boolean recurring;

    /**
     * With this constructor name stays null and icon stays GENERIC.
     */
    public Expense() {
    }

    public Expense(String name, double amount, int age) {
        this.name = name;
        this.amount = amount;
        this.age = age;
    }

    public Expense(String name, double amount, int age, ExpenseIcon icon) {
        this(name, amount, age);
        // A null icon falls back to GENERIC, so icon is never null after this constructor.
        this.icon = icon == null ? ExpenseIcon.GENERIC : icon;
    }

    public Expense(String name, double amount, int age, ExpenseIcon icon,
                   boolean recurring) {
        this(name, amount, age, icon);
        this.recurring = recurring;
    }

    /**
     * The partner-shortfall-cover row, flagged with partnerCover.
     */
    public static Expense partnerShortfallCover(int age, double amount) {
        Expense e = new Expense("Partner shortfall cover", amount, age);
        // Only this factory sets partnerCover.
        e.partnerCover = true;
        return e;
    }
}
