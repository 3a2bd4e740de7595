/*
 * Groups set-up that runs before any window opens; init has an empty body, and the private
 * constructor stops instances.
 */
package com.zalreren.cashure;

/** Process set-up that comes before any window opens. */
public final class AppBootstrap {
    private AppBootstrap() {}

    /**
     * Runs first in {@link Cashure#main}, before the splash screen. Nothing in the program asks
     * for set-up this early: the look and feel comes next from ThemeManager.init, and each setting
     * is read where it is used.
     */
    public static void init() {
    }
}
