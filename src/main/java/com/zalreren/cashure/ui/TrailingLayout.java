package com.zalreren.cashure.ui;

import java.awt.LayoutManager2;

/**
 * Lays out a main component filling the container, with an optional component
 * docked at the east edge at its preferred width. The trailing component is
 * always given at least its preferred width capped by the supplied limit.
 */
final class TrailingLayout implements LayoutManager2 {

    private final java.util.function.IntSupplier widthLimit;

    private java.awt.Component mainComponent;
    private java.awt.Component trailingComponent;

    /**
     * {@code widthLimit} caps the width the trailing component keeps even when
     * the main component would need it.
     */
    TrailingLayout(java.util.function.IntSupplier widthLimit) {
        this.widthLimit = widthLimit;
    }

    @Override
    public void addLayoutComponent(java.awt.Component comp, Object constraint) {
        // Any other constraint, null included, makes comp the main component and replaces the
        // previous one.
        if ("East".equals(constraint)) trailingComponent = comp;
        else mainComponent = comp;
    }

    @Override
    public void addLayoutComponent(String name, java.awt.Component comp) {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(java.awt.Component comp) {
        if (comp == mainComponent) mainComponent = null;
        if (comp == trailingComponent) trailingComponent = null;
    }

    private boolean isTrailingVisible() {
        return trailingComponent != null && trailingComponent.isVisible();
    }

    /** Preferred width of the trailing component, or 0 when it is hidden. */
    private int trailingWidth() {
        // Clamped so a negative preferred width counts as zero.
        return isTrailingVisible() ? Math.max(0, trailingComponent.getPreferredSize().width) : 0;
    }

    private int clampedTrailingWidth() {
        // The limit is read on every call, so it may change between layouts.
        return Math.min(trailingWidth(), widthLimit.getAsInt());
    }

    private int mainMinimumWidth() {
        return mainComponent != null && mainComponent.isVisible()
                ? Math.max(0, mainComponent.getMinimumSize().width) : 0;
    }

    @Override
    public void layoutContainer(java.awt.Container parent) {
        java.awt.Insets in = parent.getInsets();
        int x = in.left, y = in.top;
        int w = parent.getWidth() - in.left - in.right;
        int h = parent.getHeight() - in.top - in.bottom;

        /*
         * The trailing component gets at least its capped width, and up to its
         * preferred width as long as the main component keeps its minimum width;
         * never more than the available width.
         */
        int tw = Math.min(Math.max(clampedTrailingWidth(), Math.min(trailingWidth(), w - mainMinimumWidth())), Math.max(0, w));

        if (trailingComponent != null && trailingComponent.isVisible()) {
            trailingComponent.setBounds(x + w - tw, y, tw, h);
        }
        if (mainComponent != null && mainComponent.isVisible()) {
            mainComponent.setBounds(x, y, w - tw, h);
        }
    }

    @Override
    public java.awt.Dimension preferredLayoutSize(java.awt.Container parent) {
        java.awt.Insets in = parent.getInsets();
        java.awt.Dimension m = mainComponent != null && mainComponent.isVisible()
                ? mainComponent.getPreferredSize() : new java.awt.Dimension();
        java.awt.Dimension t = isTrailingVisible() ? trailingComponent.getPreferredSize() : new java.awt.Dimension();
        // Uses the full trailing preferred width, not the capped one.
        return new java.awt.Dimension(in.left + in.right + m.width + t.width,
                in.top + in.bottom + Math.max(m.height, t.height));
    }

    /**
     * Minimum size: the main component's minimum width plus the capped trailing
     * width, and the taller of the two minimum heights.
     */
    @Override
    public java.awt.Dimension minimumLayoutSize(java.awt.Container parent) {
        java.awt.Insets in = parent.getInsets();
        java.awt.Dimension m = mainComponent != null && mainComponent.isVisible()
                ? mainComponent.getMinimumSize() : new java.awt.Dimension();

        // Uses the capped width, while the height comes from the trailing component's minimum
        // height.
        int lw = clampedTrailingWidth();
        int th = isTrailingVisible() ? trailingComponent.getMinimumSize().height : 0;

        return new java.awt.Dimension(in.left + in.right + m.width + lw, in.top + in.bottom + Math.max(m.height, th));
    }

    @Override
    public java.awt.Dimension maximumLayoutSize(java.awt.Container target) {
        return new java.awt.Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(java.awt.Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(java.awt.Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(java.awt.Container target) {}
}
