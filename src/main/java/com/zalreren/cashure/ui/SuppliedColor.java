/*
 * Wraps an int supplier as an opaque Color whose RGB and components are recomputed on each call,
 * so one instance follows a changing color. The factories adapt theme sources into suppliers.
 */
package com.zalreren.cashure.ui;

import java.awt.Color;
import java.util.function.IntSupplier;

/** An opaque Color whose RGB is read from a supplier on every access, so it follows
 *  the current value of the supplied color. */
final class SuppliedColor extends Color {
    private final IntSupplier rgb;

    SuppliedColor(IntSupplier rgb) {
        // The Color base only gets the value at construction time. Each overridden accessor reads
        // the supplier instead.
        super(rgb.getAsInt() & 0xFFFFFF);
        this.rgb = rgb;
    }

    static SuppliedColor of(int light, int dark) {
        return of(com.zalreren.cashure.Theme.of(light, dark));
    }

    static SuppliedColor of(com.zalreren.cashure.Theme.ThemeColor color) {
        return new SuppliedColor(color::get);
    }

    static SuppliedColor of(com.zalreren.cashure.Theme.IncomeType type) {
        return new SuppliedColor(type::currentColor);
    }

    @Override
    public int getRGB() {
        // Alpha is forced to 255 whatever the supplier puts in the top byte.
        return 0xFF000000 | rgb.getAsInt();
    }

    @Override
    public int getRed() {
        return (getRGB() >> 16) & 0xFF;
    }

    @Override
    public int getGreen() {
        return (getRGB() >> 8) & 0xFF;
    }

    @Override
    public int getBlue() {
        return getRGB() & 0xFF;
    }

    @Override
    public int getAlpha() {
        return 255;
    }

    @Override
    public int hashCode() {
        return getRGB();
    }
}
