/*
 * Holds one immutable chart marker. The public constructors fill omitted fields with defaults and
 * chain down to the private one, and withPosition gives a copy at a new position.
 */
package com.zalreren.cashure.ui;

import java.awt.Color;

/**
 * One person's age marker on a results chart: the name and colour it is drawn in, the age it
 * stands at, whether that age splits the first person's rows from the second's, and the age the
 * person had in year 0.
 */
final class SeriesSpec {
    final String name;
    final Color color;
    final int age;
    /** Whether the marker's age is a cut-off between the two series; true unless given. */
    final boolean flagged;
    /** Age in year 0; the marker's own age unless given. */
    final int age0;
    /** The marker's place among the chart's markers, from {@link #withPosition}. */
    final int position;

    /**
     * For example, new SeriesSpec("A", c, 67) is flagged, has age0 67 and has position 0.
     */
    SeriesSpec(String name, Color color, int age) {
        this(name, color, age, true);
    }

    SeriesSpec(String name, Color color, int age, boolean flagged) {
        this(name, color, age, flagged, age);
    }

    SeriesSpec(String name, Color color, int age, boolean flagged, int age0) {
        this(name, color, age, flagged, age0, 0);
    }

    /**
     * Only withPosition sets a position other than 0.
     */
    private SeriesSpec(String name, Color color, int age, boolean flagged, int age0, int position) {
        this.name = name;
        this.color = color;
        this.age = age;
        this.flagged = flagged;
        this.age0 = age0;
        this.position = position;
    }

    /** A copy of this marker at the given position. */
    SeriesSpec withPosition(int position) {
        return new SeriesSpec(name, color, age, flagged, age0, position);
    }
}
