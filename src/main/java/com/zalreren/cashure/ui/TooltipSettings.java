package com.zalreren.cashure.ui;

import java.awt.AWTError;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Controls which tooltips are shown. Components can be tagged with a
 * {@link TooltipKind}; the kind under the mouse decides whether the shared
 * {@link ToolTipManager} is enabled, and it stays disabled while
 * {@link ModalSuppressor#isSuppressed()} holds. Turning a kind off also
 * clears any showing {@link BubbleTooltip} of that kind.
 */
final class TooltipSettings {

    enum TooltipKind {
        CHARTS("Charts and tables", "tooltipsToggle"),
        LEGENDS("Legends and filters", "tooltipsLegends"),
        SETTINGS_CHARTS("Simulation settings charts", "tooltipsSettingsCharts"),
        PEOPLE_INPUTS("People data input fields", "tooltipsPeopleInputs"),
        FLOW_WATERFALL("Waterfall and Flow diagrams", "tooltipsFlowWaterfall"),
        DETAILS("By source/type/flow details", "tooltipsDetails"),
        DIFF_DOTS("Diff dots", "tooltipsDiffDots");
        final String label;
        final String settingKey;
        TooltipKind(String label, String settingKey) {
            this.label = label;
            this.settingKey = settingKey;
        }
    }

    /**
     * This state is shared and mutable with no locking. The AWT listener updates currentKind on
     * the event dispatch thread, so change these from that thread too.
     */
    private static final EnumSet<TooltipKind> enabledKinds =
        EnumSet.allOf(TooltipKind.class);
    private static TooltipKind currentKind = TooltipKind.CHARTS;

    static boolean isKindEnabled(TooltipKind kind) {
        return enabledKinds.contains(kind);
    }

    static void setKindEnabled(TooltipKind kind, boolean enabled) {
        // If the state is unchanged, return early and skip both the refresh and the walk over
        // every window.
        if (enabledKinds.contains(kind) == enabled)
            return;
        if (enabled)
            enabledKinds.add(kind);
        else
            enabledKinds.remove(kind);
        refreshTooltipManager();
        // Only disabling walks all open windows to clear bubbles of that kind.
        if (!enabled)
            for (Window window : Window.getWindows())
                clearOverlays(window, kind);
    }

    /** Tags {@code component} so {@link #kindOf} can find it by walking up. */
    static void applyKind(JComponent component, TooltipKind kind) {
        component.putClientProperty("tooltipKind", kind);
    }

    /**
     * The nearest ancestor-or-self tag ({@link #applyKind}); untagged
     * subtrees fall through to {@link TooltipKind#CHARTS}.
     */
    static TooltipKind kindOf(Component component) {
        // The nearest tag wins, so a tag on an inner component overrides one on its container.
        for (Component c = component; c != null; c = c.getParent())
            if (c instanceof JComponent jc
                && jc.getClientProperty("tooltipKind") instanceof TooltipKind kind)
                return kind;
        return TooltipKind.CHARTS;
    }

    static void refreshTooltipManager() {
        // Tooltips are enabled only when the kind under the mouse is enabled and no modal
        // suppression holds.
        boolean enable = enabledKinds.contains(currentKind) && !ModalSuppressor.isSuppressed();
        ToolTipManager manager = ToolTipManager.sharedInstance();
        // setEnabled is called only when the state actually changes.
        if (manager.isEnabled() != enable)
            manager.setEnabled(enable);
    }

    static {
        // Registration can fail, e.g. when headless or with no toolkit. The failure is ignored,
        // and currentKind then stays CHARTS because only this listener changes it.
        try {
            Toolkit.getDefaultToolkit().addAWTEventListener(TooltipSettings::onAwtEvent,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }
        catch (RuntimeException | AWTError ignore) { }
    }

    private static void onAwtEvent(AWTEvent e) {
        int eventId = e.getID();
        // Only entering and moving decide the kind. Clicks, drags and exits leave it as it is.
        if (eventId != MouseEvent.MOUSE_ENTERED
            && eventId != MouseEvent.MOUSE_MOVED)
            return;
        // Events whose source is a Window are skipped, so the kind of the last hovered component
        // is kept.
        if (!(e.getSource() instanceof Component src) || src instanceof Window)
            return;
        // A mouse over a diff dot selects the diff-dots kind; otherwise the
        // nearest tagged ancestor decides.
        TooltipKind kind;
        if (e instanceof MouseEvent me && DiffHighlighter.isOverDot(src, me.getPoint()))
            kind = TooltipKind.DIFF_DOTS;
        else
            kind = kindOf(src);
        if (kind == currentKind)
            return;
        currentKind = kind;
        // While suppressed, only currentKind is recorded. The next refreshTooltipManager call
        // applies it.
        if (!ModalSuppressor.isSuppressed())
            refreshTooltipManager();
    }

    /** Drops any showing BubbleTooltip of {@code kind} in the tree under
     *  {@code component}. */
    private static void clearOverlays(Component component, TooltipKind kind) {
        if (component instanceof BubbleTooltip bubble
            && bubble.getTabKind() == kind
            && bubble.tipText != null) {
            bubble.tipText = null;
            if (bubble.hideTimer != null)
                bubble.hideTimer.stop();
            bubble.repaint();
        }
        if (component instanceof Container container)
            for (Component child : container.getComponents())
                clearOverlays(child, kind);
    }
}
