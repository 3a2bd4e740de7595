package com.zalreren.cashure;

/**
 * Which kinds of flow the Debits &amp; Credits chart shows: income received, spending, money moved
 * between holdings, value changes, and tax.
 */
public record FlowFilter(boolean received, boolean spending, boolean moved, boolean valueChanges, boolean tax) {
}
