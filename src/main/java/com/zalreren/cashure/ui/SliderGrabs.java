package com.zalreren.cashure.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import javax.swing.JComponent;

/**
 * Extra grab areas on a slider, kept as a list of predicates in a client property.
 * A coordinate is grabbed when any of them accepts it.
 */
final class SliderGrabs {
    /** Claims the coordinates a predicate accepts in this component's space. */
    static void addSliderGrab(JComponent c, IntPredicate grabbed) {
        // One list per component, created on first use and added to after that.
        @SuppressWarnings("unchecked")
        List<IntPredicate> list = (List<IntPredicate>) c.getClientProperty("sliderGrabs");
        if (list == null) {
            list = new ArrayList<>();
            c.putClientProperty("sliderGrabs", list);
        }
        list.add(grabbed);
    }

    static boolean isSliderGrabbed(JComponent c, int coordinate) {
        @SuppressWarnings("unchecked")
        List<IntPredicate> list = (List<IntPredicate>) c.getClientProperty("sliderGrabs");
        // With no grabs registered, nothing is grabbed.
        if (list == null)
            return false;
        for (IntPredicate p : list) {
            if (p.test(coordinate))
                return true;
        }
        return false;
    }
}
