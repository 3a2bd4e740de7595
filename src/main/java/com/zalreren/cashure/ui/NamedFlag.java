/*
 * Pairs a name with a boolean flag, both fixed at construction.
 */
package com.zalreren.cashure.ui;

final class NamedFlag {
    final String name;
    final boolean enabled;

    NamedFlag(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}
