package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.zalreren.cashure.FontSize;

/**
 * Wraps a component and reports the height it needs at the panel's current width, remembering
 * heights already measured.
 */
class CachedHeightPanel extends JPanel implements UiScaler.Rescalable {
    /** Forgets the cached width so that the height is measured again. */
    @Override
    public void rescale() {
        // -1 never equals a real width, so the next getPreferredSize skips the fast path. Cached
        // entries remain, but their keys include the font scale.
        cachedWidth = -1;
        revalidate();
    }

    /** Drops every remembered height. */
    static void clearCache() {
        // The cache is static, so this clears it for every instance.
        heightCache.clear();
    }

    private int cachedWidth = -1;
    private int cachedHeight;

    /**
     * Heights already measured, keyed on the width plus a signature of the wrapped component (see
     * {@link #layoutSignature()}). The least recently used entries beyond 4096 are dropped.
     */
    private static final Map<String, Integer> heightCache = new LinkedHashMap<>(256, 0.75f, true) {
        // Access order makes get refresh an entry, so eviction drops the least recently used.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > 4096;
        }
    };

    private String layoutSignature() {
        StringBuilder sb = new StringBuilder();
        // Keyed on the font scale too, so a height measured at another scale is not reused.
        sb.append(FontSize.effectiveScale()).append('@');
        // Preferred sizes of the visible children.
        if (getComponent(0) instanceof Container table) {
            // Child preferred sizes are part of the key, so any change in content size misses the
            // cache.
            for (Component c : table.getComponents()) {
                if (c.isVisible()) {
                    Dimension p = c.getPreferredSize();
                    sb.append(p.width).append('x').append(p.height).append(',');
                }
            }
        }
        sb.append('#');
        // Which components are visible and, for labels and buttons, what their text is.
        appendSignature(getComponent(0), sb);
        return sb.toString();
    }

    private static void appendSignature(Component c, StringBuilder sb) {
        // A hidden component adds only its marker. Its children are not walked.
        if (!c.isVisible()) {
            sb.append("H|");
            return;
        }
        sb.append('V');
        if (c instanceof AbstractButton b) {
            sb.append(b.getText());
        } else if (c instanceof JLabel l) {
            sb.append(l.getText());
        }
        sb.append('|');
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) {
                appendSignature(child, sb);
            }
        }
    }

    /**
     * The wrapped component must stay the only child, because layoutSignature and getPreferredSize
     * read getComponent(0).
     */
    CachedHeightPanel(JComponent table) {
        super(new BorderLayout());
        setOpaque(false);
        add(table, BorderLayout.CENTER);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The height depends on the width, so every resize asks for a new layout.
                revalidate();
            }
        });
    }

    @Override
    public Dimension getPreferredSize() {
        int w = getWidth();
        if (w > 0) {
            // Fast path: same width, and nothing has been invalidated since the last measurement.
            if (w == cachedWidth && isValid()) {
                return new Dimension(w, cachedHeight);
            }
            // The key combines the width, font scale, child sizes and visible text.
            String key = w + ":" + layoutSignature();
            Integer cached = heightCache.get(key);
            if (cached != null) {
                cachedWidth = w;
                cachedHeight = cached;
                return new Dimension(w, cachedHeight);
            }
            Container table = (Container) getComponent(0);
            // Short.MAX_VALUE leaves the height unbounded, so rows wrap only on the width.
            table.setSize(w, Short.MAX_VALUE); // Bound the flow-layout wrap to the panel width, then lay it out.
            table.invalidate();
            table.validate();
            int rowGottenHeight = 0;
            for (Component c : table.getComponents()) {
                if (c.isVisible()) {
                    rowGottenHeight = Math.max(rowGottenHeight, c.getY() + c.getHeight());
                }
            }
            Insets in = table.getInsets();
            // FlowLayout also leaves a vgap below the last row. For example, a child ending at 58
            // with a bottom inset of 2 and a vgap of 5 gives 65. Other layouts add 0.
            int vgap = (table.getLayout() instanceof FlowLayout f) ? f.getVgap() : 0;
            cachedWidth = w;
            cachedHeight = rowGottenHeight + in.bottom + vgap;
            heightCache.put(key, cachedHeight);
            return new Dimension(w, cachedHeight);
        }
        // Before the first layout the width is 0, so the wrapped component's unwrapped size is
        // used.
        return super.getPreferredSize();
    }
}
