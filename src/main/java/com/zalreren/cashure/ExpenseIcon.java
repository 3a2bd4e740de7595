/*
 * Icon choices for expense items, each with a display label and a oneOff flag. GIFT, INHERITANCE
 * and WINDFALL are one-off and the others are not; valuesByOneOff splits the constants into these
 * two groups.
 */
package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.List;

/** Icon type for an expense item. */
public enum ExpenseIcon {
    GENERIC("Generic"),
    CAR("Car"),
    HOLIDAY("Holiday"),
    EDUCATION("Education"),
    LUXURY("Luxury"),
    DEPOSIT("Deposit"),
    HEALTH_CARE("Health care"),
    HOME_RENOVATION("Home renovation"),
    GIFT("Gift", true),
    INHERITANCE("Inheritance", true),
    WINDFALL("Other windfall", true);

    public final String label;
    public final boolean oneOff;

    /**
     * A constant given only a label is not one-off.
     */
    ExpenseIcon(String label) { this(label, false); }

    ExpenseIcon(String label, boolean oneOff) {
        this.label = label;
        this.oneOff = oneOff;
    }

    /** The icons whose {@code oneOff} flag matches the argument. */
    public static ExpenseIcon[] valuesByOneOff(boolean oneOff) {
        List<ExpenseIcon> out = new ArrayList<>();
        // Declaration order is kept.
        for (ExpenseIcon it : values()) if (it.oneOff == oneOff) out.add(it);
        return out.toArray(new ExpenseIcon[0]);
    }
}
