package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The compare view: each tab page stacks the two plans' matching panes one above the other. The
 * side being edited is marked with a stripe along its trailing edge ({@link MarkerPanel});
 * {@link #setMode} moves the stripe between the two sides.
 *
 * <p>Linked charts on both sides are kept at the larger of the two plans' values, and the check
 * boxes of matching panels are paired by their text so ticking one ticks the other.
 */
final class CompareTabsPanel extends JPanel {

    final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
    private final java.util.List<MarkerPanel> leftPanels = new java.util.ArrayList<>();
    private final java.util.List<MarkerPanel> rightPanels = new java.util.ArrayList<>();

    CompareTabsPanel(JTabbedPane liveTabs, JTabbedPane displayTabs, PlanSlot initialMode) {
        super(new BorderLayout());
        tabs.setFont(Theme.font(Font.PLAIN, 13));
        // Tabs past the shorter pane's count are dropped, so the two sides always have the same
        // number of pages.
        int n = Math.min(liveTabs.getTabCount(), displayTabs.getTabCount());
        // Titles and pages are collected before anything is moved. Adding a page to a MarkerPanel
        // takes it out of its tab pane, and that shifts the indexes getComponentAt would read.
        String[] titles = new String[n];
        Component[] live = new Component[n];
        Component[] shown = new Component[n];
        for (int i = 0; i < n; i++) {
            titles[i] = liveTabs.getTitleAt(i);
            live[i] = liveTabs.getComponentAt(i);
            shown[i] = displayTabs.getComponentAt(i);
            // Linking and pairing search the display tree before hideScenarioB and
            // removeScenarioBParts take parts out. Pairing check-box panels by position counts
            // panels that are removed later, so reordering these calls changes which panels pair
            // up.
            linkSyncedValues(live[i], shown[i]);
            linkListeners(live[i], shown[i]);
            pairCheckBoxPanels(live[i], shown[i]);
            hideScenarioB(shown[i]);
            removeScenarioBParts(shown[i]);
            resetHighlight(shown[i]);
            trimTopBorder(shown[i]);
        }
        for (int i = 0; i < n; i++) {
            JPanel page = new JPanel(new StackedSplitLayout());
            page.setOpaque(false);
            MarkerPanel a = new MarkerPanel(live[i]);
            MarkerPanel b = new MarkerPanel(shown[i]);
            leftPanels.add(a);
            rightPanels.add(b);
            page.add(a);
            page.add(b);
            tabs.addTab(titles[i], page);
        }
        add(tabs, BorderLayout.CENTER);
        // This runs after both lists are filled. Called earlier, it would mark nothing.
        setMode(initialMode);
        // refresh the collected widgets whenever the selected tab changes
        java.util.List<PhaseSliderOverlay<?>> refreshables = new java.util.ArrayList<>();
        // This is searched after every page is added, so widgets on both sides are found.
        ResultsPanelBuilder.collectRefreshables(tabs, refreshables);
        if (!refreshables.isEmpty()) {
            tabs.addChangeListener(e -> {
                for (PhaseSliderOverlay<?> r : refreshables) r.refresh();
            });
        }
    }

    /** Marks the given side with the accent stripe and passes the same flag to that side's person panels; the other side gets the opposite. */
    void setMode(PlanSlot a) {
        // Any value other than A or B, null included, leaves both sides unmarked and their edit
        // buttons disabled.
        boolean left = a == PlanSlot.A;
        boolean right = a == PlanSlot.B;
        for (MarkerPanel m : leftPanels) { m.setMarked(left); setHighlightRecursive(m, left); }
        for (MarkerPanel m : rightPanels) { m.setMarked(right); setHighlightRecursive(m, right); }
    }

    /**
     * This walks the whole subtree, so nested person panels are switched too.
     */
    private static void setHighlightRecursive(Component c, boolean highlight) {
        if (c instanceof PersonSummaryPanel p) p.setEditButtonEnabled(highlight);
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) setHighlightRecursive(child, highlight);
        }
    }

    /** Stacks the two matching panes vertically: each gets its preferred height plus half of any spare room; if that does not fit, their minimum heights plus half of the rest; below that, the height is divided in proportion to the minimums. */
    private static final class StackedSplitLayout implements LayoutManager {
        @Override public void addLayoutComponent(String name, Component comp) {}
        @Override public void removeLayoutComponent(Component comp) {}
        private static Component[] childrenOf(Container parent) { return parent.getComponents(); }

        @Override public void layoutContainer(Container parent) {
            Component[] kids = childrenOf(parent);
            if (kids.length == 0) return;
            Insets in = parent.getInsets();
            int x = in.left, y = in.top;
            int w = parent.getWidth() - in.left - in.right;
            int h = parent.getHeight() - in.top - in.bottom;
            // A single child takes the whole area. Only the first two children are ever placed;
            // any others get no bounds here.
            if (kids.length == 1) { kids[0].setBounds(x, y, w, h); return; }
            int pref0 = kids[0].getPreferredSize().height;
            int pref1 = kids[1].getPreferredSize().height;
            int min0 = kids[0].getMinimumSize().height;
            int min1 = kids[1].getMinimumSize().height;
            int h1;
            // Example: h=500 and preferred heights 200 and 180 give h1 = 200 + 120/2 = 260, and
            // the second pane gets 240. Odd pixels from the halving go to the second pane, since
            // it takes h - h1. With h=300, minimums 100 and 120 and preferred sum above 300, h1 =
            // 100 + 80/2 = 140. With h=150 and minimums 100 and 200, h1 = round(150*100/300) = 50.
            if (h >= pref0 + pref1) h1 = pref0 + (h - pref0 - pref1) / 2;       // both fit → split the spare room evenly
            else if (h >= min0 + min1) h1 = min0 + (h - min0 - min1) / 2;       // shorter → start from the minimums
            else h1 = (min0 + min1 == 0) ? h / 2
                    : (int) Math.round((double) h * min0 / (min0 + min1));       // shorter still → by ratio of the minimums
            kids[0].setBounds(x, y, w, h1);
            kids[1].setBounds(x, y + h1, w, h - h1);
        }

        /**
         * Preferred size is the widest child and the sum of every child's height plus the insets.
         */
        @Override public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            int w = 0, h = 0;
            Component[] kids = childrenOf(parent);
            for (Component c : kids) {
                Dimension d = c.getPreferredSize();
                w = Math.max(w, d.width);
                h += d.height;
            }
            return new Dimension(
                    in.left + in.right + w,
                    in.top + in.bottom + h
            );
        }

        @Override public Dimension minimumLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            int w = 0, h = 0;
            Component[] kids = childrenOf(parent);
            for (Component c : kids) {
                Dimension d = c.getMinimumSize();
                w = Math.max(w, d.width);
                h += d.height;
            }
            return new Dimension(
                    in.left + in.right + w,
                    in.top + in.bottom + h
            );
        }
    }

    /** Wraps a plan's pane and, when marked, paints a rounded accent stripe along its right edge; the right border reserves room for it in both states. */
    private static final class MarkerPanel extends JPanel {
        private static final Color MARK_COLOR = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);
        private boolean marked;

        MarkerPanel(Component child) {
            super(new BorderLayout());
            setOpaque(false);
            // The 4 px here must match the stripe width and x offset used in paintChildren, or the
            // stripe overlaps the child.
            setBorder(new EmptyBorder(0, 0, 0, 4)); // room for the stripe
            add(child, BorderLayout.CENTER);
        }

        /** repaints only on an actual change. */
        void setMarked(boolean m) { if (marked != m) { marked = m; repaint(); } }

        /** drawn after the child panels so the stripe stays on top of them. */
        @Override protected void paintChildren(Graphics g) {
            super.paintChildren(g);
            if (!marked) return;
            // This works on a copy so the antialiasing hint and colour do not leak into later
            // painting. dispose releases only the copy.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(MARK_COLOR);
            // The stripe is inset 6 px at top and bottom. max(0, …) keeps the height non-negative
            // for panels shorter than 12 px.
            g2.fillRoundRect(getWidth() - 4, 6, 4, Math.max(0, getHeight() - 12), 4, 4);
            g2.dispose();
        }
    }

    /** gives each pair of matching charts a shared runnable that sets both to the larger of their values, and runs it once. */
    private static void linkSyncedValues(Component a, Component b) {
        // Only the first chart of each type on a page is linked, because findDescendant returns
        // the first match.
        ProjectionChart ia = findDescendant(a, ProjectionChart.class);
        ProjectionChart ib = findDescendant(b, ProjectionChart.class);
        if (ia != null && ib != null) {
            Runnable sync = () -> { // reads both current values each time it runs
                // Values only move up. A side lowered below its peer is raised back to the peer's
                // value whenever the runnable runs.
                double v = Math.max(ia.peak(), ib.peak());
                ia.setPeak(v); ib.setPeak(v);
            };
            sync.run(); // align them now
            ia.syncRunnable = sync;  ib.syncRunnable = sync;
        }
        DebitsCreditsChart ra = findDescendant(a, DebitsCreditsChart.class);
        DebitsCreditsChart rb = findDescendant(b, DebitsCreditsChart.class);
        if (ra != null && rb != null) {
            // lower and upper bounds are taken independently
            Runnable sync = () -> {
                // Example: ranges (0, 10) and (5, 8) both become (5, 10).
                double l = Math.max(ra.lower(), rb.lower()), u = Math.max(ra.upper(), rb.upper());
                ra.setRange(l, u); rb.setRange(l, u);
            };
            sync.run();
            ra.syncRunnable = sync;  rb.syncRunnable = sync;
        }
        InheritanceChart ca = findDescendant(a, InheritanceChart.class);
        InheritanceChart cb = findDescendant(b, InheritanceChart.class);
        if (ca != null && cb != null) {
            Runnable sync = () -> {
                double v = Math.max(ca.value(), cb.value());
                ca.setValue(v); cb.setValue(v);
            };
            sync.run();
            ca.syncRunnable = sync;  cb.syncRunnable = sync;
        }
        InheritanceTaxChart ba = findDescendant(a, InheritanceTaxChart.class);
        InheritanceTaxChart bb = findDescendant(b, InheritanceTaxChart.class);
        if (ba != null && bb != null) {
            Runnable sync = () -> {
                double v = Math.max(ba.value(), bb.value());
                ba.setValue(v); bb.setValue(v);
            };
            sync.run();
            ba.syncRunnable = sync;  bb.syncRunnable = sync;
        }
        NetWorthChart na = findDescendant(a, NetWorthChart.class);
        NetWorthChart nb = findDescendant(b, NetWorthChart.class);
        if (na != null && nb != null) {
            Runnable sync = () -> {
                // Net-worth charts are aligned on the larger axis maximum, which is written as the
                // marker value. The runnable goes into changeListener rather than syncRunnable.
                double v = Math.max(na.axisMax(), nb.axisMax());
                na.setMarkerValue(v); nb.setMarkerValue(v);
            };
            sync.run();
            na.changeListener = sync;  nb.changeListener = sync;
        }
    }

    /** points each chart's peer setter and value listener at the matching chart on the other side. */
    private static void linkListeners(Component a, Component b) {
        ProjectionChart ia = findDescendant(a, ProjectionChart.class);
        ProjectionChart ib = findDescendant(b, ProjectionChart.class);
        if (ia != null && ib != null) {
            // Each side's setter and listener point at the other side, so a change can be passed
            // in either direction.
            ia.peerSetter = ib::setPeak;   ib.peerSetter = ia::setPeak;
            ia.hooks.valueListener = ib::setPeak;   ib.hooks.valueListener = ia::setPeak;
        }
        DebitsCreditsChart ra = findDescendant(a, DebitsCreditsChart.class);
        DebitsCreditsChart rb = findDescendant(b, DebitsCreditsChart.class);
        if (ra != null && rb != null) {
            ra.peerSetter = rb::setRange;   rb.peerSetter = ra::setRange;
            ra.hooks.valueListener = rb::setRange;   rb.hooks.valueListener = ra::setRange;
        }
        InheritanceChart ca = findDescendant(a, InheritanceChart.class);
        InheritanceChart cb = findDescendant(b, InheritanceChart.class);
        if (ca != null && cb != null) {
            ca.peerSetter = cb::setValue;   cb.peerSetter = ca::setValue;
            ca.hooks.valueListener = cb::setValue;   cb.hooks.valueListener = ca::setValue;
        }
        InheritanceTaxChart ba = findDescendant(a, InheritanceTaxChart.class);
        InheritanceTaxChart bb = findDescendant(b, InheritanceTaxChart.class);
        if (ba != null && bb != null) {
            ba.peerSetter = bb::setValue;   bb.peerSetter = ba::setValue;
            ba.hooks.valueListener = bb::setValue;   bb.hooks.valueListener = ba::setValue;
        }
    }

    /** pairs the two sides' check-box panels by position: the second side's panel is taken out, and ticking a box on the first side clicks the box with the same text on the second. Panels added later on either side are paired as well. */
    private static void pairCheckBoxPanels(Component a, Component b) {
        java.util.List<JPanel> as = new java.util.ArrayList<>();
        java.util.List<JPanel> bs = new java.util.ArrayList<>();
        collectCheckPanels(a, as);
        collectCheckPanels(b, bs);
        // Panels beyond the shorter list stay unpaired.
        int n = Math.min(as.size(), bs.size());
        for (int i = 0; i < n; i++) {
            JPanel pa = as.get(i), pb = bs.get(i);
            // a wrapping CachedHeightPanel is taken out together with the strip
            Component hostB = pb.getParent() instanceof CachedHeightPanel w ? w : pb;
            Component hostA = pa.getParent() instanceof CachedHeightPanel w ? w : pa;
            Container holderB = hostB.getParent();
            Container holderA = hostA.getParent();
            // The second side's strip leaves the display but keeps its boxes. Clicking them still
            // runs their own listeners.
            if (holderB != null) { holderB.remove(hostB); holderB.revalidate(); holderB.repaint(); }
            // This is a one-element holder so the side-B listener below can swap the target strip,
            // and every wired side-A box sees the swap through the supplier.
            JPanel[] active = {pb};
            wireCheckBoxes(pa, () -> active[0]);
            if (holderA != null) {
                // wire strips that are added later as well
                holderA.addContainerListener(new java.awt.event.ContainerAdapter() {
                    @Override public void componentAdded(java.awt.event.ContainerEvent e) {
                        JPanel np = findFirstCheckPanel(e.getChild());
                        if (np != null) wireCheckBoxes(np, () -> active[0]);
                    }
                });
            }
            if (holderB != null) {
                holderB.addContainerListener(new java.awt.event.ContainerAdapter() {
                    @Override public void componentAdded(java.awt.event.ContainerEvent e) {
                        Component c = e.getChild();
                        JPanel np = findFirstCheckPanel(c);
                        // A new strip arriving on side B becomes the click target and is removed
                        // straight away, just like the first one.
                        if (np != null) { active[0] = np; holderB.remove(c); holderB.revalidate(); holderB.repaint(); }
                    }
                });
            }
        }
    }

    private static void wireCheckBoxes(JPanel a, java.util.function.Supplier<JPanel> bRef) {
        // Only check boxes that are direct children at this moment are wired. Boxes added to the
        // panel later are not.
        for (Component c : a.getComponents()) {
            if (c instanceof JCheckBox ca) {
                ca.addActionListener(_e -> {
                    JPanel cur = bRef.get();
                    JCheckBox cb = cur == null ? null : findCheckBox(cur, ca.getText());
                    // Nothing is clicked when the boxes already agree. Boxes are matched by exact
                    // text, and a null text matches a null text.
                    if (cb != null && cb.isSelected() != ca.isSelected()) cb.doClick();
                });
            }
        }
    }

    private static JPanel findFirstCheckPanel(Component c) {
        java.util.List<JPanel> out = new java.util.ArrayList<>();
        collectCheckPanels(c, out);
        return out.isEmpty() ? null : out.get(0);
    }

    /** removes components flagged with the {@code compare.hideInScenarioB} client property, together with a wrapping panel that holds nothing else. */
    private static void hideScenarioB(Component c) {
        if (!(c instanceof Container cont)) return;
        // This iterates over a copy because children are removed during the loop.
        for (Component child : cont.getComponents().clone()) {
            if (child instanceof JComponent jc
                    && Boolean.TRUE.equals(jc.getClientProperty("compare.hideInScenarioB"))) {
                Component host = child;
                if (host.getParent() instanceof CachedHeightPanel w) host = w;
                Container holder = host.getParent();
                // the enclosing BorderLayout panel goes too when it holds nothing but this and markers,
                // unless it is a tab pane or has no parent of its own
                if (holder != null && holder.getLayout() instanceof BorderLayout
                        && holder.getComponentCount() <= 2 && holder.getParent() != null
                        && !(holder instanceof javax.swing.JTabbedPane)) {
                    boolean onlyThis = true;
                    for (Component sib : holder.getComponents())
                        if (sib != host && !(sib instanceof ScenarioBMarker)) onlyThis = false;
                    // The empty wrapper is removed instead of the flagged component, so no bare
                    // panel is left behind.
                    if (onlyThis) host = holder;
                }
                Container holderSrc = host.getParent();
                if (holderSrc != null) { holderSrc.remove(host); holderSrc.revalidate(); holderSrc.repaint(); }
            } else {
                // A flagged component's own subtree is not searched, since it is removed whole.
                hideScenarioB(child);
            }
        }
    }

    /** removes every {@link ScenarioBMarker} from the tree. */
    private static void removeScenarioBParts(Component c) {
        if (!(c instanceof Container cont)) return;
        for (Component child : cont.getComponents().clone()) {
            if (child instanceof ScenarioBMarker) cont.remove(child);
            else removeScenarioBParts(child);
        }
    }

    /**
     * This is a depth-first preorder. A panel holding check boxes comes before any check-box
     * panels nested inside it, and both are collected.
     */
    private static void collectCheckPanels(Component c, java.util.List<JPanel> out) {
        if (c instanceof JPanel p) {
            boolean hasBox = false;
            for (Component ch : p.getComponents()) if (ch instanceof JCheckBox) { hasBox = true; break; }
            if (hasBox) out.add(p);
        }
        if (c instanceof Container cont) for (Component child : cont.getComponents()) collectCheckPanels(child, out);
    }

    /**
     * Only direct children are searched, and the first box with matching text wins.
     */
    private static JCheckBox findCheckBox(JPanel p, String text) {
        for (Component ch : p.getComponents()) {
            if (ch instanceof JCheckBox cb && java.util.Objects.equals(cb.getText(), text)) return cb;
        }
        return null;
    }

    /** sets the right inset of every person summary panel in the tree back to zero. */
    private static void resetHighlight(Component c) {
        // This only touches the tree it is given. The constructor passes the display side only.
        if (c instanceof PersonSummaryPanel p) p.setRightInset(0);
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) resetHighlight(child);
        }
    }

    /** follows the chain of NORTH panels and sets the top inset of the first empty border with one to zero; a compound border keeps its outer border. */
    private static void trimTopBorder(Component c) {
        Component cur = c;
        // The walk stops at the first non-JPanel, at a panel without BorderLayout, or at an empty
        // NORTH slot. Only the top inset changes; left, bottom and right are kept.
        while (cur instanceof JPanel p) {
            Border b = p.getBorder();
            if (b instanceof EmptyBorder eb && eb.getBorderInsets().top > 0) {
                Insets i = eb.getBorderInsets();
                p.setBorder(new EmptyBorder(0, i.left, i.bottom, i.right));
                return;
            }
            if (b instanceof CompoundBorder cb && cb.getInsideBorder() instanceof EmptyBorder eb
                    && eb.getBorderInsets().top > 0) {
                Insets i = eb.getBorderInsets();
                p.setBorder(new CompoundBorder(cb.getOutsideBorder(),
                        new EmptyBorder(0, i.left, i.bottom, i.right)));
                return;
            }
            // otherwise continue with the panel in the NORTH slot
            if (p.getLayout() instanceof BorderLayout bl) {
                cur = bl.getLayoutComponent(BorderLayout.NORTH);
                if (cur == null) return;
            } else return;
        }
    }

    /**
     * First descendant of {@code c} (inclusive), depth first, that is an instance of {@code type}, or {@code null}.
     */
    @SuppressWarnings("unchecked")
    private static <T> T findDescendant(Component c, Class<T> type) {
        // The unchecked cast is guarded by isInstance.
        if (type.isInstance(c)) return (T) c;
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) {
                T found = findDescendant(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
