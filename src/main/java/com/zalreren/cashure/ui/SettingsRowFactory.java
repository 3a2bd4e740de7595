package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.DetailLevel;

/**
 * Builds the settings rows shared by the screens: a header strip (label, options, an
 * optional settings button and a toggle) above the row's content.
 */
final class SettingsRowFactory {

    /** Background of each row's header strip. */
    static final Color background = Theme.surfaceColor;

    /** BorderLayout that collapses the settings button to zero width when the header strip
     *  is too narrow to show it beside the West, Center and East parts, and restores it
     *  once there is room again. The button's full size is cached at construction. */
    private static final class RowLayout extends BorderLayout {
        private final JButton settingsButton;
        private final Component spacer;
        private final Dimension buttonSize;
        // Whether the button currently has its full size.
        private boolean buttonShown = true;

        RowLayout(int hgap, JButton settingsButton, Component spacer) {
            super(hgap, 0);
            this.settingsButton = settingsButton;
            this.spacer = spacer;
            // Cached once, because collapsing overwrites the button's own preferred size. This
            // cache is then the only record of its full size.
            this.buttonSize = settingsButton == null ? null : settingsButton.getPreferredSize();
        }

        @Override
        public void layoutContainer(Container target) {
            Component west = getLayoutComponent(target, BorderLayout.WEST);
            Component center = getLayoutComponent(target, BorderLayout.CENTER);
            Component east = getLayoutComponent(target, BorderLayout.EAST);
            int width = target.getWidth() - target.getInsets().left - target.getInsets().right;
            // Only when a button exists, the width is known, and all three parts are present.
            // Otherwise this is a plain BorderLayout.
            if (settingsButton != null && width > 0 && west != null && center != null && east != null) {
                int westPref = west.getPreferredSize().width;
                int eastPref = east.getPreferredSize().width;
                int centerNatural = preferredWidthOf(center);
                // while shown, the East part's width already includes the button
                int buttonWidth = buttonShown ? 0 : buttonSize.width;
                // Example: West 150, gap 0, Center 200 and East 120 with the button shown need 150
                // + 0 + 200 + 4 + 120 = 474. That exceeds a width of 470, so the button collapses.
                boolean fits = westPref + getHgap() + centerNatural + 4 + (eastPref + buttonWidth) <= width;
                // Sizes change only when the decision flips, so later layout passes with the same
                // result don't revalidate again.
                if (buttonShown != fits) {
                    buttonShown = fits;
                    // The collapsed button keeps its height, so collapsing doesn't change the
                    // strip's height.
                    Dimension target2 = fits ? buttonSize : new Dimension(0, buttonSize.height);
                    settingsButton.setPreferredSize(target2);
                    settingsButton.setMinimumSize(target2);
                    settingsButton.setMaximumSize(target2);
                    settingsButton.setFocusable(fits);  // a collapsed width-0 button can't sit in the Tab cycle meaningfully
                    // Invalidates the East panel so the layout below reads its new preferred
                    // width.
                    settingsButton.revalidate();
                    super.layoutContainer(target);
                    return;  // skip the super call below — this path already ran it
                }
            }
            super.layoutContainer(target);
        }

        /** The natural width of the Center part: for a {@link CachedHeightPanel} wrapping a
         *  FlowLayout, the width its components need on one line; for other containers,
         *  the widest visible child plus the left inset. */
        private static int preferredWidthOf(Component component) {
            if (component instanceof CachedHeightPanel wrapper) {
                // Assumes the wrapper's first child is a Container; anything else throws
                // ClassCastException.
                Container inner = (Container) wrapper.getComponent(0);
                if (inner.getLayout() instanceof FlowLayout flow) {
                    // FlowLayout's preferred width includes a trailing gap and the right inset.
                    // Both are subtracted to leave the width up to the last component.
                    int naturalWidth = flow.preferredLayoutSize(inner).width
                            - flow.getHgap() - inner.getInsets().right;
                    return naturalWidth;
                }
                return inner.getPreferredSize().width;
            }
            if (component instanceof Container container && container.getComponentCount() > 0) {
                int maxChild = 0;
                for (Component child : container.getComponents()) {
                    // Hidden children take no width.
                    if (child.isVisible()) {
                        maxChild = Math.max(maxChild, preferredWidthOf(child));
                    }
                }
                // Only the left inset is added, matching the FlowLayout case above.
                return maxChild + container.getInsets().left;
            }
            return component.getPreferredSize().width;
        }
    }

    /**
     * Builds a row: {@code content} below a header strip holding {@code label} (West),
     * {@code orderPanel} (Center) and an optional "Settings..." button plus {@code toggle}
     * (East). With a positive {@code maxWidth} the row is laid out at that width until its
     * preferred height settles.
     */
    static JComponent createRow(JComponent content, JCheckBox toggle,
                                SimulationSummary summary, int maxWidth, JComponent orderPanel, JComponent label,
                                Runnable onSettings, Consumer<PercentPanel> onPercentPanelFound) {

        // Without onSettings both stay null, and RowLayout then never collapses anything.
        JButton settingsButton = null;
        Component spacer = null;
        JPanel toggleAndRate = new JPanel();
        toggleAndRate.setLayout(new BoxLayout(toggleAndRate, BoxLayout.X_AXIS));
        toggleAndRate.setOpaque(false);
        if (onSettings != null) {
            settingsButton = FormComponents.createPrimaryButton("Settings...");
            JButton button = settingsButton;
            button.addActionListener(e -> onSettings.run());
            // Pins the button's width so the BoxLayout won't stretch it.
            button.setMaximumSize(button.getPreferredSize());
            toggleAndRate.add(button);
            spacer = Box.createHorizontalStrut(8);
            toggleAndRate.add(spacer);
        }
        toggle.setMaximumSize(toggle.getPreferredSize());
        toggleAndRate.add(toggle);

        // Below Medium detail level the toggle is hidden once it is selected.
        toggle.setVisible(DetailLevel.isAtLeast(DetailLevel.MEDIUM) || !toggle.isSelected());

        // Holds the settings button and toggle, nudged down slightly.
        JPanel toggleWithIntegerRow = new JPanel(new BorderLayout());
        toggleWithIntegerRow.setOpaque(false);
        toggleWithIntegerRow.setBorder(new EmptyBorder(4, 0, 0, 0));
        toggleWithIntegerRow.add(toggleAndRate, BorderLayout.NORTH);

        JPanel rowsPanel = new JPanel(new RowLayout(0, settingsButton, spacer));
        rowsPanel.setOpaque(true);
        rowsPanel.setBackground(background);
        rowsPanel.setBorder(new EmptyBorder(6, 0, 6, 8));
        // Vertical gap between the header strip and the content.
        int rowsPadding = 4;
        JPanel containerPanel = new JPanel(new BorderLayout());
        containerPanel.setOpaque(false);
        containerPanel.add(label, BorderLayout.NORTH);

        JPanel percentPanel = new JPanel(new BorderLayout());
        percentPanel.setOpaque(false);
        percentPanel.add(orderPanel, BorderLayout.NORTH);

        rowsPanel.add(containerPanel, BorderLayout.WEST);
        rowsPanel.add(percentPanel, BorderLayout.CENTER);
        rowsPanel.add(toggleWithIntegerRow, BorderLayout.EAST);

        JPanel wrapper = new JPanel(new BorderLayout(0, rowsPadding));
        wrapper.setOpaque(false);
        wrapper.add(rowsPanel, BorderLayout.NORTH);
        wrapper.add(content, BorderLayout.CENTER);

        JPanel root = new JPanel(new BorderLayout());
        root.setOpaque(false);
        root.add(wrapper, BorderLayout.CENTER);

        if (maxWidth > 0) {
            // Lay out at the given width until the preferred height stops changing.
            root.setSize(maxWidth, Short.MAX_VALUE);
            int last = -1;
            // At most 8 passes; if the height never settles, the last pass stands.
            for (int i = 0; i < 8; i++) {
                FormComponents.revalidateTree(root);
                root.validate();
                int h = root.getPreferredSize().height;
                if (h == last) {
                    break;
                }
                last = h;
            }
        }
        return root;
    }
}
