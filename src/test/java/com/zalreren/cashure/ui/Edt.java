/*
 * Runs a Callable on the Swing event thread and hands back its result, calling it directly when
 * already there and otherwise blocking in invokeAndWait.
 */
package com.zalreren.cashure.ui;

import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/** Runs test steps on the event thread, as the program's own Swing work runs. */
final class Edt {
    private Edt() {
    }

    /** {@code action}'s result, computed on the event thread; its exception is rethrown here as it was. */
    static <T> T onEdt(Callable<T> action) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return action.call();
        // One-element arrays carry the value and the exception out of the lambda, which can only
        // assign to captured arrays, not to locals.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = action.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) throw failure[0];
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }
}
