package com.zalreren.cashure.ui;

import com.zalreren.cashure.FontSize;
import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/**
 * The live re-layout behind the font-size setting ({@link FontSize}).
 *
 * <p>Every window and registered component is walked and scaled directly: explicitly set fonts,
 * the set preferred, maximum and minimum sizes of text-like controls, and table row heights. Each
 * value is scaled from a base size remembered per component, so repeated changes do not drift as
 * long as nothing else rewrote the value in between. Fonts that came from the Look and Feel are
 * left alone.
 */
final class UiScaler {

    /**
     * The scale the current sizes were written at. Dividing a size by it gives that size at scale
     * 1.
     */
    private static double lastScale = FontSize.effectiveScale();

    /**
     * Re-lays the whole application whenever the font-size setting moves, on the event
     * dispatch thread.
     */
    static void installScaling() {
        FontSize.addListener(() -> {
            if (SwingUtilities.isEventDispatchThread()) applyScale();
            else SwingUtilities.invokeLater(UiScaler::applyScale);
        });
    }

    /**
     * Re-lays the whole application for the current effective font-size scale. Idempotent — a
     * second call at the same scale is a no-op.
     */
    static void applyScale() {
        double scale = FontSize.effectiveScale();
        // A change within 1e-9 counts as no change, so repeated listener calls at one scale do
        // nothing.
        if (Math.abs(scale - lastScale) < 1e-9) return;
        double oldUiScale = Theme.uiScale;

        // Record the components without a border before the theme is reapplied.
        List<JComponent> unbordered = new ArrayList<>();
        // These must be collected before refreshAll, which may give these components a border.
        for (Window window : Window.getWindows()) collectUnbordered(window, unbordered);
        // Registered components are walked as well, whether or not they sit in a window.
        for (JComponent root : ThemeManager.liveComponents()) collectUnbordered(root, unbordered);

        Theme.refreshScale();

        // Reapply the theme, then take off any border it gave to a component that had none.
        ThemeManager.refreshAll();
        for (JComponent c : unbordered) if (c.getBorder() != null) c.setBorder(null);
        FormComponents.WrappingLabel.clearCache();
        CachedHeightPanel.clearCache();

        // Old sizes are divided by this to find their base size.
        double scaleRatio = lastScale;
        // Open dialogs follow the theme's uiScale ratio, not the font scale. Going from 1.0 to
        // 1.25 turns a 400 px wide dialog into 500 px, capped at 95% of the usable screen.
        double uiRatio = Theme.uiScale / oldUiScale;
        // Open dialogs grow or shrink with the scale, up to 95% of the usable screen.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && Math.abs(uiRatio - 1d) > 1e-6) {
                Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getMaximumWindowBounds();
                w.setSize(Math.min((int) Math.round(w.getWidth() * uiRatio), (int) (bounds.width * 0.95)),
                        Math.min((int) Math.round(w.getHeight() * uiRatio), (int) (bounds.height * 0.95)));
            }
        }
        for (Window window : Window.getWindows()) scaleTree(window, scale, scaleRatio);
        for (JComponent root : ThemeManager.liveComponents()) scaleTree(root, scale, scaleRatio);
        // Updated only after the walks, because they still need the old scale as their ratio.
        lastScale = scale;

        // Refresh the themed HTML content, then re-lay every open window.
        ThemeManager.refreshAllHtml();
        // Fonts and sizes changed throughout the tree, so every window is invalidated before
        // validation lays it out again.
        for (Window w : Window.getWindows()) {
            w.invalidate();
            w.validate();
            w.repaint();
        }
    }

    private static void collectUnbordered(Component c, List<JComponent> out) {
        if (c instanceof JComponent jc && jc.getBorder() == null) out.add(jc);
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) collectUnbordered(child, out);
        }
    }

    private static void scaleTree(Component c, double scale, double ratio) {
        scaleFont(c, scale, ratio);
        // The early return means a chooser's children get no font scaling, and a chooser is never
        // treated as Rescalable.
        if (c instanceof JDateChooser dc) {
            // A date chooser's font is scaled through its editor; its children only get their
            // sizes scaled.
            scaleChooserFont(dc, scale, ratio);
            for (Component child : dc.getComponents()) scaleChildren(child, scale, ratio);
            return;
        }
        if (c instanceof JMenu menu) {
            // A menu's items are not among its container children, so they are walked here.
            for (Component child : menu.getMenuComponents()) scaleTree(child, scale, ratio);
        }
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) scaleTree(child, scale, ratio);
        }
        // Runs after the children were scaled, so rescale() sees their new sizes.
        if (c instanceof Rescalable r) r.rescale();
    }

    private static void scaleChooserFont(JDateChooser dc, double scale, double ratio) {
        // The font is taken from the editor component, or from the chooser when it has none.
        Component editor = dc.getDateEditor() == null ? null : dc.getDateEditor().getUiComponent();
        Font font = editor == null ? dc.getFont() : editor.getFont();
        if (font == null) return;
        double baseSize = font.getSize2D();
        double[] base = scaledSizes.get(dc);
        // The base is worked out again when the editor font no longer matches the last size
        // written, because something else changed it.
        if (base == null || Math.abs(base[1] - baseSize) >= 0.01) base = new double[]{baseSize / ratio, baseSize};
        float size = Math.max(1f, Math.round(base[0] * scale));
        scaledSizes.put(dc, new double[]{base[0], size});
        dc.setFont(font.deriveFont(size));
    }

    private static void scaleChildren(Component c, double scale, double ratio) {
        scaleSizes(c, scale, ratio);
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) scaleChildren(child, scale, ratio);
        }
    }

    /** Remembered [base font size, last written size] per component. */
    private static final Map<Component, double[]> scaledSizes = new WeakHashMap<>();

    private static void scaleFont(Component c, double scale, double ratio) {
        Font current = c.getFont();
        if (current != null && c.isFontSet() && !(current instanceof UIResource)
                && !(c instanceof JDateChooser)) {
            // Only fonts set on the component itself are scaled; date choosers are handled by
            // scaleChooserFont.
            double currentSize = current.getSize2D();
            double[] base = scaledSizes.get(c);
            // A 14 pt font at ratio 1.0 gives base 14. At scale 1.25 it becomes round(17.5) = 18,
            // and going back to 1.0 gives 14 again instead of drifting to 18 / 1.25.
            if (base == null || Math.abs(base[1] - currentSize) >= 0.01) {
                base = new double[]{currentSize / ratio, currentSize};
            }
            float size = Math.max(1f, Math.round(base[0] * scale));
            // Sizes are clamped to at least 1 pt, and the font is only replaced when the size
            // actually moves.
            if (Math.abs(size - currentSize) > 0.01) c.setFont(current.deriveFont(size));
            scaledSizes.put(c, new double[]{base[0], size});
        }
        scaleSizes(c, scale, ratio);
    }

    /** Remembered [base width, base height, last width, last height] per component. */
    private static final Map<Component, double[]> preferredSizes = new WeakHashMap<>();
    /**
     * These maps use the same layout as preferredSizes; rowHeights uses only the height entries.
     * Weak keys let disposed components drop out.
     */
    private static final Map<Component, double[]> maximumSizes = new WeakHashMap<>();
    private static final Map<Component, double[]> minimumSizes = new WeakHashMap<>();
    private static final Map<Component, double[]> rowHeights = new WeakHashMap<>();

    private static void scaleSizes(Component c, double scale, double ratio) {
        // Text inputs, combo boxes, spinners, labels and date choosers have their explicitly set
        // sizes scaled; tables have their row height scaled.
        if (c instanceof JTextComponent || c instanceof JComboBox || c instanceof JSpinner
                || c instanceof JLabel || c instanceof JDateChooser) {
            JComponent jc = (JComponent) c;
            if (jc.isPreferredSizeSet()) jc.setPreferredSize(
                    scaleDimension(preferredSizes, c, jc.getPreferredSize(), scale, ratio));
            if (jc.isMaximumSizeSet()) jc.setMaximumSize(
                    scaleDimension(maximumSizes, c, jc.getMaximumSize(), scale, ratio));
            if (jc.isMinimumSizeSet()) jc.setMinimumSize(
                    scaleDimension(minimumSizes, c, jc.getMinimumSize(), scale, ratio));
        }
        if (c instanceof JTable t && t.getRowHeight() > 0) {
            t.setRowHeight(scaleDimension(rowHeights, c,
                        new Dimension(0, t.getRowHeight()), scale, ratio).height);
        }
    }

    private static Dimension scaleDimension(Map<Component, double[]> cache, Component c,
                                            Dimension d, double scale, double ratio) {
        double[] base = cache.get(c);
        // When the current value differs from the last one written, that outside change becomes
        // the new base.
        if (base == null || base[2] != d.width || base[3] != d.height) {
            base = new double[]{d.width / ratio, d.height / ratio, d.width, d.height};
        }
        // Values at or above Short.MAX_VALUE are kept as they are, so unbounded maximum sizes are
        // not scaled. A 200 x 30 preferred size at ratio 1.0 and scale 1.5 becomes 300 x 45.
        int width = d.width >= Short.MAX_VALUE ? d.width : (int) Math.round(base[0] * scale);
        int height = d.height >= Short.MAX_VALUE ? d.height : (int) Math.round(base[1] * scale);
        cache.put(c, new double[]{base[0], base[1], width, height});
        return new Dimension(width, height);
    }

    /** Components that rescale something of their own after their children were walked. */
    interface Rescalable {
        void rescale();
    }
}
