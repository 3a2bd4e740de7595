/*
 * Lets a component report what it shows as a single string.
 */
package com.zalreren.cashure.ui;

/** A component that describes its own visible state, so {@link DiffHighlighter} need not walk its children. */
interface DescribableComponent {
    String describe();
}
