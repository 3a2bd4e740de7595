package com.zalreren.cashure.ui;

import com.zalreren.cashure.DetailLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Components whose visibility follows the detail level, reapplied whenever the
 * level changes. The components are tracked in a WeakHashMap so removed
 * components can still be collected.
 */
final class TabListeners {

    private static final Set<JComponent> components =
            Collections.newSetFromMap(new WeakHashMap<>());

    // Reapply every registered component on the EDT whenever the detail level changes.
    static {
        DetailLevel.addListener(() -> SwingUtilities.invokeLater(TabListeners::refreshAll));
    }

    static void register(JComponent comp, Runnable applier) {
        // Kept on the component rather than in a map, so the applier, which refers back to the
        // component, is reachable only through the component and the weak set can still drop it.
        comp.putClientProperty("detailVisibility.applier", applier);
        components.add(comp);
        // Runs once now, so the component matches the current level before any change arrives.
        applier.run();
    }

    static <T extends JComponent> T bindVisibility(T comp, DetailLevel min) {
        Runnable applier = () -> comp.setVisible(DetailLevel.isAtLeast(min));
        register(comp, applier);
        return comp;
    }

    static void refreshAll() {
        // Iterates a copy, so appliers or tree refreshes that register components don't change the
        // set mid-loop.
        for (JComponent c : new ArrayList<>(components)) {
            Object o = c.getClientProperty("detailVisibility.applier");
            if (o instanceof Runnable applier) applier.run();
            ExpandableRow.refreshTree(c);
        }
    }
}
