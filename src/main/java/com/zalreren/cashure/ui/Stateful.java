package com.zalreren.cashure.ui;

import java.util.List;
import java.util.Map;

/**
 * The state-snapshot contract for a control that saves and restores its own
 * configuration.
 */
interface Stateful {
    /** A serialization-friendly snapshot of the control's state. */
    Map<String, Object> saveState();

    /** Applies a previously saved snapshot; each problem found is appended to
     *  {@code problems}. */
    void restoreState(Map<String, Object> state, List<String> problems);
}
