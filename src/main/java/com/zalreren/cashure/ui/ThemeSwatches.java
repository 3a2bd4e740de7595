/*
 * Builds the Swing pieces that make up step lists: text labels, section headers with optional tick
 * boxes, rounded cards of step rows, and the small painted icons those rows use. A StepSpec
 * describes one step, and numberedList or plainList turns specs into StepRow instances inside a
 * StepList. StepList stacks rows at whatever width it is given and asks each row how tall it must
 * be at that width. Each row lays out its children by hand in layoutRows and wraps its title
 * through StepText, so a row's height depends on its width. The icons pick a normal or disabled
 * grey through colorFor, and a ReorderPanel placed as a row's handle hides the GripIcon while its
 * arrows show.
 */
package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/** Shared pieces of the step lists: labels, headers, rows and their icons. */
final class ThemeSwatches {

    /** Shared muted divider tone so Java 2D bottom strokes do not draw black. */
    static final Color dividerColor = Theme.dividerColor;

    /** Neutral grey used by the row icons. */
    static final Color iconColor = Theme.adaptiveColor(0x9AA1AC, 0x8A929C);
    /** {@link #iconColor} for a disabled component. */
    static final Color disabledIconColor = Theme.adaptiveColor(0xCDD1D6, 0x4A5360);
    /** A disabled step list's fill. */
    static final Color panelFillColor = Theme.adaptiveColor(0xF5F6F7, 0x20262F);
    /** The line marking where a dragged row would drop. */
    static final Color insertionColor = Theme.adaptiveColor(0x4678DC, 0x7FA7E0);
    /** Hover background of the reorder arrows. */
    private static final Color HOVER_FILL = Theme.adaptiveColor(0xE6E9ED, 0x2E3642);

    /** The font of a step's title. */
    static Font captionFont() { return Theme.mediumFont(12); }

    /** The small label font. */
    static Font smallFont() { return Theme.font(Font.PLAIN, 11); }

    /** The body font of body-size labels. */
    static Font bodyFont() { return Theme.font(Font.PLAIN, 12); }

    /** What a step row shows: its title, colour type, tooltip, info hint, right-side control and preview. */
    record StepSpec(String title, com.zalreren.cashure.Theme.IncomeType type, String tooltip, String hint, JComponent accessory,
            JComponent preview) {
        /**
         * Shorter form for steps with no preview: it passes a null preview, so the row gets
         * neither an eye toggle nor a hidden preview component.
         */
        StepSpec(String title, com.zalreren.cashure.Theme.IncomeType type, String tooltip, String hint, JComponent accessory) {
            this(title, type, tooltip, hint, accessory, null);
        }
    }

    /**
     * Grey small-font label used for captions and for string parts of captionRow when the row
     * holds only text.
     */
    static JLabel smallLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(smallFont());
        label.setForeground(CardListPanel.SUBTLE_TEXT);
        return label;
    }

    /**
     * Body-size label in the label text colour; captionRow uses it for string parts once any
     * control is present, so text lines up with the controls beside it.
     */
    static JLabel bodyLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(bodyFont());
        label.setForeground(CardListPanel.LABEL_TEXT);
        return label;
    }

    /** An info icon that shows {@code tooltip} on hover. */
    static JLabel infoLabel(String tooltip) {
        JLabel label = new JLabel(new CardListPanel.InfoIcon());
        // Using the same icon when disabled keeps the info mark from greying out, so its tooltip
        // still reads as available in a disabled row.
        label.setDisabledIcon(label.getIcon());
        label.setToolTipText(tooltip);
        return label;
    }

    /**
     * A right-aligned row of parts; strings become small labels, or body labels when the
     * row also holds controls.
     */
    static JPanel captionRow(Object... parts) {
        // Overriding setEnabled passes the state to every child, so disabling the row greys its
        // labels and controls together.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0)) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                for (Component part : getComponents()) {
                    part.setEnabled(enabled);
                }
            }
        };
        panel.setOpaque(false);
        // A part counts as a control when it is neither a String nor a JLabel; one such part
        // switches every string part from small to body labels.
        boolean hasControls = false;
        for (Object part : parts) {
            hasControls |= !(part instanceof String) && !(part instanceof JLabel);
        }
        for (int index = 0; index < parts.length; index++) {
            JComponent component = parts[index] instanceof String text
                    ? hasControls ? bodyLabel(text) : smallLabel(text)
                    : (JComponent) parts[index];
            // Only parts after the first get spacing. A label gets a 4-pixel left border, which
            // replaces any border it already had; any other component gets a 4-pixel strut before
            // it.
            if (index > 0) {
                if (component instanceof JLabel) {
                    component.setBorder(new EmptyBorder(0, 4, 0, 0));
                } else {
                    panel.add(Box.createHorizontalStrut(4));
                }
            }
            panel.add(component);
        }
        return panel;
    }

    /**
     * Section headings get 24 pixels above them to separate sections, except the first, which sits
     * flush with the top.
     */
    static JComponent sectionHeader(String title, boolean first, JCheckBox toggle) {
        JLabel label = new JLabel(title);
        label.setFont(Theme.semiBoldFont(13));
        label.setForeground(Theme.bodyText);
        JComponent header = withToggle(label, toggle);
        // The border goes on whatever withToggle returned: the label itself without a toggle, or
        // the CheckedHeader wrapper with one, so the spacing covers the tick box too.
        header.setBorder(new EmptyBorder(first ? 0 : 24, 0, 2, 0));
        return header;
    }

    /**
     * The trailing component, when given, sits at the east edge with an 8-pixel gap; a null
     * trailing leaves the title filling the panel.
     */
    static JComponent subsectionHeader(String title, JComponent trailing, JCheckBox toggle) {
        JLabel label = new JLabel(title);
        label.setFont(Theme.mediumFont(12));
        label.setForeground(Theme.bodyText);
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setOpaque(false);
        panel.add(label, BorderLayout.CENTER);
        if (trailing != null) {
            panel.add(trailing, BorderLayout.EAST);
        }
        JComponent header = withToggle(panel, toggle);
        header.setBorder(new EmptyBorder(10, 0, 0, 0));
        return header;
    }

    /**
     * Caption headings use the small grey label with 6 pixels above it.
     */
    static JComponent captionHeader(String text, JCheckBox toggle) {
        JComponent header = withToggle(smallLabel(text), toggle);
        header.setBorder(new EmptyBorder(6, 0, 0, 0));
        return header;
    }

    /**
     * A null toggle returns the component unchanged; otherwise the toggle is made transparent so
     * the heading's background shows through it.
     */
    private static JComponent withToggle(JComponent component, JCheckBox toggle) {
        if (toggle == null) {
            return component;
        }
        toggle.setOpaque(false);
        return new CheckedHeader(component, toggle);
    }

    /**
     * Starts from PensionAccessUi.linkButton, then sets a 12-point plain font and removes the
     * border so the link lines up with nearby text.
     */
    static JButton linkButton(String text) {
        JButton button = PensionAccessUi.linkButton(text);
        button.setFont(Theme.font(Font.PLAIN, 12));
        button.setBorder(new EmptyBorder(0, 0, 0, 0));
        return button;
    }

    /** A list of locked, numbered rows counting up from {@code firstNumber}. */
    static StepList numberedList(int firstNumber, StepSpec... specs) {
        // Every row gets a PersonIcon, a number column and no handle; with firstNumber 3 and two
        // specs the rows read 3 and 4.
        StepList list = new StepList();
        for (int index = 0; index < specs.length; index++) {
            StepRow row = new StepRow(new PersonIcon(), true, specs[index], null);
            row.setNumber(firstNumber + index);
            list.addRow(row);
        }
        return list;
    }

    /**
     * Rows built here have no leading icon, no number and no handle, so their titles start right
     * after the swatch.
     */
    static StepList plainList(StepSpec... specs) {
        StepList list = new StepList();
        for (StepSpec spec : specs) {
            list.addRow(new StepRow(null, false, spec, null));
        }
        return list;
    }

    /** The preferred size of a visible component, or zero for a missing or hidden one. */
    static Dimension visibleSize(JComponent component) {
        // For a FlowLayout container the size comes straight from the layout, which ignores any
        // preferred size set on the component. Any other component reports getPreferredSize. A
        // null or hidden component reports 0 by 0, so callers can add sizes without null checks.
        if (component != null && component.isVisible()) {
            return component.getLayout() instanceof FlowLayout layout ? layout.preferredLayoutSize(component)
                    : component.getPreferredSize();
        }
        return new Dimension(0, 0);
    }

    /**
     * One step: an optional leading icon with its handle, an optional number, a colour
     * swatch, the wrapping title, an info icon, a preview toggle and a right-side control
     * that moves below the title when it does not fit beside it.
     */
    static final class StepRow extends JPanel implements UiScaler.Rescalable {
        /**
         * Always created, but only added to the row when the icon is non-null; leadingWidth and
         * layoutRows test its icon to tell whether the slot exists.
         */
        final JLabel iconLabel;
        final JLabel numberLabel;
        final JLabel swatchLabel;
        final StepText titleText;
        final JLabel infoLabel;
        final JComponent handle;
        final JComponent accessory;
        private final JComponent preview;
        private final JLabel previewToggle;
        /**
         * Starts false, which matches the preview being hidden when the row is built.
         */
        private boolean previewShown;
        private final boolean numbered;
        /**
         * Pixel width of the number column, or 0 for unnumbered rows.
         */
        private int numberWidth;
        /**
         * Neither flag is set in this class; paintComponent draws the row highlight only while
         * both are true and the row is enabled.
         */
        boolean hovered;
        boolean interactive;

        /**
         * Recomputes the number column width from the current small font and revalidates so the
         * new width reaches the layout.
         */
        @Override
        public void rescale() {
            numberWidth = numbered ? Theme.maxStringWidth(smallFont(), new String[]{"88"}) : 0;
            revalidate();
        }

        /**
         * Uses no layout manager because doLayout and layoutRows place every child by hand.
         */
        StepRow(Icon icon, boolean numbered, StepSpec spec, JComponent handle) {
            super(null);
            setOpaque(false);
            setBorder(new EmptyBorder(6, 10, 6, 10));
            this.numbered = numbered;
            iconLabel = new JLabel(icon);
            iconLabel.setDisabledIcon(icon);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            numberLabel = new JLabel("", SwingConstants.RIGHT);
            numberLabel.setFont(smallFont());
            numberLabel.setForeground(CardListPanel.SUBTLE_TEXT);
            // The column is sized to the width of two digits, so numbers up to 99 fit the width
            // given to numberLabel.
            numberWidth = numbered ? Theme.maxStringWidth(smallFont(), new String[]{"88"}) : 0;
            // A step without a type gets null swatch icons, which leaves the swatch label empty;
            // leadingWidth still reserves its 12 pixels plus the 8-pixel gap.
            CardListPanel.ColorSwatchIcon swatch = spec.type() == null ? null
                    : new CardListPanel.ColorSwatchIcon(UiTheme.colorOf(spec.type()));
            CardListPanel.ColorSwatchIcon disabledSwatch = spec.type() == null ? null
                    : new CardListPanel.ColorSwatchIcon(
                            ChartUtils.blendColor(UiTheme.colorOf(spec.type()), Theme.panelFill, 0.6));
            swatchLabel = new JLabel(swatch);
            swatchLabel.setDisabledIcon(disabledSwatch);
            titleText = new StepText(spec.title());
            // An info icon exists only when the spec has a hint; layout and width code check it
            // for null.
            infoLabel = spec.hint() == null ? null : ThemeSwatches.infoLabel(spec.hint());
            this.handle = handle;
            accessory = spec.accessory();
            if (spec.tooltip() != null) {
                titleText.setToolTipText(spec.tooltip());
                swatchLabel.setToolTipText(spec.tooltip());
            }
            // Only components that are present are added as children; layoutRows still sets bounds
            // on iconLabel and numberLabel based on the icon and numbered flags.
            if (handle != null) {
                add(handle);
            }
            if (icon != null) {
                add(iconLabel);
            }
            if (numbered) {
                add(numberLabel);
            }
            add(swatchLabel);
            add(titleText);
            if (infoLabel != null) {
                add(infoLabel);
            }
            if (accessory != null) {
                add(accessory);
            }
            // The preview is added hidden, and its eye toggle only exists with it. This keeps
            // previewToggle null exactly when preview is null, which setPreviewShown and the
            // layout rely on.
            preview = spec.preview();
            if (preview != null) {
                preview.setVisible(false);
                add(preview);
                previewToggle = new JLabel(new EyeIcon(false));
                previewToggle.setDisabledIcon(previewToggle.getIcon());
                previewToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                previewToggle.setToolTipText("Show what this step draws");
                add(previewToggle);
                // Pressing the title with the left button also flips the preview, because the same
                // listener is attached to the title text below.
                MouseAdapter toggleOnPress = new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent event) {
                        if (SwingUtilities.isLeftMouseButton(event)) {
                            StepRow.this.setPreviewShown(!StepRow.this.previewShown);
                        }
                    }
                };
                // The same flip is also registered with FocusRing.bindActivation for the toggle.
                previewToggle.addMouseListener(toggleOnPress);
                titleText.addMouseListener(toggleOnPress);
                FocusRing.bindActivation(previewToggle, () -> setPreviewShown(!previewShown));
            } else {
                previewToggle = null;
            }
        }

        /**
         * Only sets the label text; the column width is fixed by numberWidth, not by the number
         * shown.
         */
        void setNumber(int number) {
            numberLabel.setText(String.valueOf(number));
        }

        /**
         * Does nothing on rows without a preview or when the state is unchanged. Otherwise it
         * swaps the eye icon, its disabled copy and the tooltip, shows or hides the preview, then
         * hands the row to ExpandableRow.refreshComponent.
         */
        void setPreviewShown(boolean shown) {
            if (preview != null && shown != previewShown) {
                previewShown = shown;
                previewToggle.setIcon(new EyeIcon(shown));
                previewToggle.setDisabledIcon(previewToggle.getIcon());
                previewToggle.setToolTipText(shown ? "Hide what this step draws" : "Show what this step draws");
                preview.setVisible(shown);
                ExpandableRow.refreshComponent(this);
            }
        }

        /** Width taken left of the title: icon, number and swatch with their gaps. */
        private int leadingWidth() {
            // Adds 24 for the icon slot (16 for the icon plus an 8-pixel gap), the number column
            // plus 8, and 12 plus 8 for the swatch. A numbered row with an icon and a 14-pixel
            // number column gives 24 + 22 + 20 = 66.
            return (iconLabel.getIcon() != null ? 24 : 0) + (numbered ? numberWidth + 8 : 0) + 12 + 8;
        }

        /** Width of the info icon and preview toggle after the title. */
        private int trailingIconsWidth() {
            // Each present icon adds a 4-pixel gap plus its own width; a 14-pixel info icon and a
            // 14-pixel eye give 36.
            return (infoLabel != null ? 4 + visibleSize(infoLabel).width : 0)
                    + (previewToggle != null ? 4 + visibleSize(previewToggle).width : 0);
        }

        /** The width that fits everything on one line. */
        int naturalWidth() {
            // Border insets, leading slots, the unwrapped title, the trailing icons, and the
            // accessory with a 6-pixel gap when it is visible. StepList takes the widest of these
            // as its natural width.
            Insets insets = getInsets();
            Dimension accessorySize = visibleSize(accessory);
            return insets.left + leadingWidth() + titleText.naturalWidth() + trailingIconsWidth()
                    + (accessorySize.width > 0 ? 6 + accessorySize.width : 0) + insets.right;
        }

        /**
         * Measures without moving anything, so parents can ask for a row's height at any width.
         */
        int heightFor(int width) {
            return layoutRows(width, false);
        }

        /**
         * Uses the row's current width so placement matches the height heightFor reported for that
         * width.
         */
        @Override
        public void doLayout() {
            layoutRows(getWidth(), true);
        }

        /**
         * When not yet sized, the row asks for its one-line width and the height that width needs.
         */
        @Override
        public Dimension getPreferredSize() {
            // Once laid out, the current width is kept, so the preferred height follows the width
            // the parent gave the row.
            int width = getWidth() > 0 ? getWidth() : naturalWidth();
            return new Dimension(width, heightFor(width));
        }

        /** Measures the row at {@code width}, placing the children too when {@code apply} is set. */
        private int layoutRows(int width, boolean apply) {
            // Shared by heightFor and doLayout so the measured height and the placement can't
            // disagree.
            Insets insets = getInsets();
            int left = insets.left;
            int right = width - insets.right;
            int top = insets.top;
            int textX = left + leadingWidth();
            Dimension infoSize = visibleSize(infoLabel);
            Dimension handleSize = visibleSize(handle);
            Dimension accessorySize = visibleSize(accessory);
            int iconsWidth = trailingIconsWidth();
            int naturalTextWidth = titleText.naturalWidth();
            boolean hasAccessory = accessorySize.width > 0;
            // The accessory stays on the title line only if the unwrapped title, trailing icons, a
            // 6-pixel gap and the accessory all fit before the right inset. In a 300-pixel plain
            // row, right is 290 and textX is 30; a 150-pixel title with a 100-pixel accessory
            // needs 286, so it stays inline. At 250 pixels it needs the same 286 against 240, so
            // the accessory moves below.
            boolean accessoryInline = !(hasAccessory
                    && textX + naturalTextWidth + iconsWidth + 6 + accessorySize.width > right);
            // The title gets whatever is left, never more than its natural width and never less
            // than 1. A positive width makes StepText wrap word by word instead of treating the
            // width as unlimited.
            int textWidth = Math.max(1, Math.min(naturalTextWidth,
                    right - textX - iconsWidth - (hasAccessory && accessoryInline ? 6 + accessorySize.width : 0)));
            int textHeight = titleText.heightFor(textWidth);
            // The first line is at least 22 pixels tall and grows to the wrapped title, info icon
            // or handle, whichever is tallest.
            int lineHeight = Math.max(22, Math.max(textHeight, Math.max(infoSize.height, handleSize.height)));
            if (hasAccessory && accessoryInline) {
                lineHeight = Math.max(lineHeight, accessorySize.height);
            }
            int height = top + lineHeight + insets.bottom;
            // An inline accessory is centred on the first line; integer division rounds odd
            // differences toward zero.
            int accessoryY = top + (lineHeight - accessorySize.height) / 2;
            // Below the title, the accessory starts 4 pixels under the first line, and the row
            // grows by that gap plus the accessory height.
            if (hasAccessory && !accessoryInline) {
                accessoryY = top + lineHeight + 4;
                height += 4 + accessorySize.height;
            }
            // A shown preview adds its preferred height plus an 8-pixel gap below everything else;
            // hidden previews add nothing.
            int previewHeight = preview != null && previewShown ? preview.getPreferredSize().height : 0;
            // Computed before the preview height is added, so the preview starts 8 pixels under
            // the last line or the wrapped accessory.
            int previewY = height - insets.bottom + 8;
            if (previewHeight > 0) {
                height += 8 + previewHeight;
            }
            // Runs only from doLayout; heightFor passes false so measuring never moves children.
            if (apply) {
                if (preview != null) {
                    preview.setBounds(textX, previewY, Math.max(0, right - textX), previewHeight);
                }
                int x = left;
                // The handle is centred over the 16-pixel icon slot, so both share the same spot.
                if (iconLabel.getIcon() != null) {
                    placeCentered(iconLabel, x, top, lineHeight, 16);
                    if (handle != null) {
                        handle.setBounds(x + (16 - handleSize.width) / 2, top + (lineHeight - handleSize.height) / 2,
                                handleSize.width, handleSize.height);
                    }
                    x += 24;
                }
                if (numbered) {
                    placeCentered(numberLabel, x, top, lineHeight, numberWidth);
                    x += numberWidth + 8;
                }
                placeCentered(swatchLabel, x, top, lineHeight, 12);
                titleText.setBounds(textX, top + (lineHeight - textHeight) / 2, textWidth, textHeight);
                // The trailing icons follow the widest wrapped line rather than the full text
                // width, so they sit next to the words themselves.
                int afterText = textX + titleText.linesWidth(textWidth);
                if (infoLabel != null) {
                    afterText += 4;
                    infoLabel.setBounds(afterText, top + (lineHeight - infoSize.height) / 2,
                            infoSize.width, infoSize.height);
                    afterText += infoSize.width;
                }
                if (previewToggle != null) {
                    afterText += 4;
                    Dimension toggleSize = visibleSize(previewToggle);
                    previewToggle.setBounds(afterText, top + (lineHeight - toggleSize.height) / 2,
                            toggleSize.width, toggleSize.height);
                }
                // The accessory stays right-aligned and is cut to the content width when it is
                // wider; a 400-pixel accessory in a row with 280 pixels of content gets 280.
                if (accessory != null) {
                    int fittedWidth = Math.min(accessorySize.width, right - left);
                    accessory.setBounds(right - fittedWidth, accessoryY, fittedWidth, accessorySize.height);
                }
            }
            return height;
        }

        /** Places a component of the given width vertically centred in the first line. */
        private static void placeCentered(JComponent component, int x, int top, int lineHeight, int width) {
            int height = component.getPreferredSize().height;
            component.setBounds(x, top + (lineHeight - height) / 2, width, height);
        }

        /**
         * Passes the state to every part that can exist; the info label and preview toggle are
         * left as they are, and their disabled icons match their normal ones.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            iconLabel.setEnabled(enabled);
            numberLabel.setEnabled(enabled);
            swatchLabel.setEnabled(enabled);
            titleText.setEnabled(enabled);
            if (handle != null) {
                handle.setEnabled(enabled);
            }
            if (accessory != null) {
                accessory.setEnabled(enabled);
            }
            if (preview != null) {
                preview.setEnabled(enabled);
            }
            repaint();
        }

        /**
         * The row is transparent and paints only this highlight, so the StepList fill shows
         * through otherwise.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            if (hovered && interactive && isEnabled()) {
                graphics.setColor(Theme.rowHighlight);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
        }
    }

    /**
     * A rounded card stacking step rows with one-pixel dividers, and a drop line before
     * row {@link #dropIndex} (after the last row when it is past the end) while it is set.
     */
    static final class StepList extends JPanel {
        /**
         * Holds layout and paint order. This can differ from child order because setRows replaces
         * it without adding or removing children.
         */
        private final List<StepRow> rows = new ArrayList<>();
        /**
         * Index of the row the drop line goes above; -1 means no line, and values at or past the
         * row count draw it under the last row.
         */
        int dropIndex = -1;
        /**
         * Stops setBounds from queuing more than one revalidation at a time.
         */
        private boolean relayoutPending;

        StepList() {
            super(null);
            setOpaque(false);
            setBorder(new EmptyBorder(1, 1, 1, 1));
        }

        /**
         * Adds the row as a child and to the order list; rows must come in through here before
         * setRows can reorder them.
         */
        void addRow(StepRow row) {
            add(row);
            rows.add(row);
        }

        /**
         * Replaces only the order used for layout and painting; the rows passed must already be
         * children of this list.
         */
        void setRows(List<StepRow> list) {
            rows.clear();
            rows.addAll(list);
            revalidate();
            repaint();
        }

        List<StepRow> rows() {
            return rows;
        }

        /**
         * Row widths exclude the 1-pixel border on each side. Three rows of 34 pixels give 1 + 1 +
         * 2 dividers + 102 = 106.
         */
        int heightFor(int width) {
            Insets insets = getInsets();
            int rowWidth = Math.max(0, width - insets.left - insets.right);
            // Adds one pixel per gap between rows for the dividers; the max keeps an empty list
            // from subtracting one.
            int height = insets.top + insets.bottom + Math.max(0, rows.size() - 1);
            for (StepRow row : rows) {
                height += row.heightFor(rowWidth);
            }
            return height;
        }

        /**
         * The widest row's one-line width plus the side insets; an empty list gives 2.
         */
        private int naturalWidth() {
            Insets insets = getInsets();
            int width = 0;
            for (StepRow row : rows) {
                width = Math.max(width, row.naturalWidth());
            }
            return width + insets.left + insets.right;
        }

        @Override
        public Dimension getPreferredSize() {
            // Like StepRow, this keeps its current width once sized, so the preferred height
            // follows that width.
            int width = getWidth() > 0 ? getWidth() : naturalWidth();
            return new Dimension(width, heightFor(width));
        }

        /**
         * A zero minimum width lets a parent layout squeeze the list, which then wraps titles
         * instead of refusing to shrink.
         */
        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, getPreferredSize().height);
        }

        /**
         * Stacks rows top to bottom at the inner width, each at the height it reports for that
         * width.
         */
        @Override
        public void doLayout() {
            Insets insets = getInsets();
            int rowWidth = Math.max(0, getWidth() - insets.left - insets.right);
            int y = insets.top;
            for (StepRow row : rows) {
                int rowHeight = row.heightFor(rowWidth);
                row.setBounds(insets.left, y, rowWidth, rowHeight);
                // The extra pixel leaves the gap that paint fills with a divider line.
                y += rowHeight + 1;
            }
        }

        @Override
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            // The height depends on the width through wrapping, so ask for one more pass.
            if (width > 0 && !relayoutPending && heightFor(width) != height) {
                // The revalidation is deferred so it runs after the current layout pass, then
                // clears the flag so a later size change can queue another.
                relayoutPending = true;
                SwingUtilities.invokeLater(() -> {
                    relayoutPending = false;
                    revalidate();
                });
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            for (StepRow row : rows) {
                row.setEnabled(enabled);
            }
            repaint();
        }

        /**
         * The half-pixel offset centres the 1-pixel outline stroke on pixel rows; the corners use
         * a 10-pixel arc.
         */
        private RoundRectangle2D outline() {
            return new RoundRectangle2D.Float(0.5F, 0.5F, getWidth() - 1, getHeight() - 1, 10.0F, 10.0F);
        }

        /**
         * Fills the rounded card with the normal panel colour, or panelFillColor while disabled.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(isEnabled() ? Theme.panelFill : panelFillColor);
            g2.fill(outline());
            g2.dispose();
        }

        /**
         * Clipping children to the outline keeps row highlights inside the rounded corners.
         */
        @Override
        protected void paintChildren(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.clip(outline());
            super.paintChildren(g2);
            g2.dispose();
        }

        /**
         * The dividers, outline and drop line are drawn after super.paint, so they sit on top of
         * the rows.
         */
        @Override
        public void paint(Graphics graphics) {
            super.paint(graphics);
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(dividerColor);
            // Dividers go into the 1-pixel gap just above each row after the first, inset one
            // pixel from each side to stay inside the outline.
            for (int index = 1; index < rows.size(); index++) {
                int y = rows.get(index).getY() - 1;
                g2.drawLine(1, y, getWidth() - 2, y);
            }
            g2.draw(outline());
            // No drop line is drawn for an empty list. With three rows, dropIndex 1 draws above
            // the second row and dropIndex 3 draws under the third.
            if (dropIndex >= 0 && !rows.isEmpty()) {
                int y = dropIndex < rows.size() ? rows.get(dropIndex).getY() - 1
                        : rows.get(rows.size() - 1).getY() + rows.get(rows.size() - 1).getHeight();
                g2.setColor(insertionColor);
                g2.setStroke(new BasicStroke(2.0F));
                g2.drawLine(4, y, getWidth() - 4, y);
            }
            g2.dispose();
        }
    }

    /**
     * A step's title, wrapped at spaces to the given width and drawn line by line
     * through a {@link CellRendererPane}; disabled titles take the disabled text colour.
     */
    static final class StepText extends JComponent {
        /**
         * The full title; wrapping is worked out from this on every measure and paint call.
         */
        private final String text;
        private final JLabel renderer = new JLabel();
        /**
         * Paints the shared renderer label once per line without making that label a laid-out
         * child; adding the pane as a child gives it the parent it needs.
         */
        private final CellRendererPane rendererPane = new CellRendererPane();

        StepText(String text) {
            this.text = text;
            setFont(captionFont());
            setForeground(Theme.titleText);
            add(rendererPane);
        }

        private FontMetrics metrics() {
            return getFontMetrics(getFont());
        }

        /**
         * The one-line width in the current font, used to decide when the row must wrap.
         */
        int naturalWidth() {
            return metrics().stringWidth(text);
        }

        /**
         * Returns the whole text as one line when the width is 0 or less, or when it already fits.
         * Otherwise it fills lines greedily at spaces. With room for "Spend from" but not "Spend
         * from savings", the result is "Spend from", "savings". A single word wider than the limit
         * still gets its own line and overflows.
         */
        List<String> lines(int width) {
            FontMetrics metrics = metrics();
            List<String> lines = new ArrayList<>();
            if (width > 0 && metrics.stringWidth(text) > width) {
                String line = "";
                for (String word : text.split(" ")) {
                    String extended = line.isEmpty() ? word : line + " " + word;
                    // The check on an empty line means the first word of each line is always
                    // taken, even when it alone is too wide.
                    if (!line.isEmpty() && metrics.stringWidth(extended) > width) {
                        lines.add(line);
                        line = word;
                    } else {
                        line = extended;
                    }
                }
                // Keeps the last partly filled line, which the loop never adds itself.
                lines.add(line);
                return lines;
            }
            lines.add(text);
            return lines;
        }

        /**
         * Line count times the font's line height, so two lines in a 15-pixel font need 30 pixels.
         */
        int heightFor(int width) {
            return lines(width).size() * metrics().getHeight();
        }

        /** The width of the widest wrapped line. */
        int linesWidth(int width) {
            int widest = 0;
            for (String line : lines(width)) {
                widest = Math.max(widest, metrics().stringWidth(line));
            }
            return widest;
        }

        /**
         * Reports the one-line size; StepRow uses naturalWidth and heightFor to size wrapped
         * titles instead.
         */
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(naturalWidth(), metrics().getHeight());
        }

        /**
         * Re-wraps at the current width and paints each line through the renderer; a disabled
         * title takes the disabled text colour.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            renderer.setFont(getFont());
            renderer.setForeground(isEnabled() ? getForeground() : Theme.disabledText);
            int lineHeight = metrics().getHeight();
            int y = 0;
            for (String line : lines(getWidth())) {
                renderer.setText(line);
                rendererPane.paintComponent(graphics, renderer, this, 0, y, getWidth(), lineHeight, true);
                y += lineHeight;
            }
        }

        @Override
        public void updateUI() {
            super.updateUI();
            // Called from the super constructor, before the renderer exists.
            if (renderer != null) {
                renderer.updateUI();
            }
        }
    }

    /**
     * A null component gets the normal grey, so icons painted without a component never look
     * disabled.
     */
    private static Color colorFor(Component component) {
        return component != null && !component.isEnabled() ? disabledIconColor : iconColor;
    }

    /** A small padlock marking a locked row. */
    static final class PersonIcon implements Icon {
        @Override public int getIconWidth() { return 12; }
        @Override public int getIconHeight() { return 14; }
        /**
         * Draws within the 12 by 14 box: an arc for the upper loop with short straight sides, a
         * rounded body under it, and a filled dot in the body.
         */
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(colorFor(c));
            g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The half-ellipse spans 0 to 180 degrees, so only its top half is drawn.
            g2.drawArc(x + 3, y + 1, 6, 8, 0, 180);
            g2.drawLine(x + 3, y + 5, x + 3, y + 6);
            g2.drawLine(x + 9, y + 5, x + 9, y + 6);
            g2.draw(new RoundRectangle2D.Float(x + 1, y + 6.5f, 10, 7, 2.5f, 2.5f));
            g2.fillOval(x + 5, y + 9, 2, 2);
            g2.dispose();
        }
    }

    /** A two-column dot grip: the six-dot glyph marking a freely reorderable row. */
    static final class GripIcon implements Icon {
        @Override public int getIconWidth() { return 12; }
        @Override public int getIconHeight() { return 14; }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            // The grip steps aside while the row's reorder arrows are showing in its place.
            if (c != null && c.getParent() instanceof StepRow sr
                    && sr.handle instanceof ReorderPanel rp && rp.isActive()) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(colorFor(c));
            // Three rows of two 2-pixel dots spaced 4 pixels apart.
            for (int row = 0; row < 3; row++)
                for (int col = 0; col < 2; col++)
                    g2.fillOval(x + 3 + col * 4, y + 2 + row * 4, 2, 2);
            g2.dispose();
        }
    }

    /** A small up or down chevron. */
    static final class ArrowIcon implements Icon {
        private final boolean up;
        private final Color color;

        /**
         * The colour is fixed at construction, unlike the other icons, which choose their grey
         * from the component's enabled state.
         */
        ArrowIcon(boolean up, Color color) {
            this.up = up;
            this.color = color;
        }

        @Override public int getIconWidth() { return 10; }
        @Override public int getIconHeight() { return 10; }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The chevron's tips sit 2 pixels either side of the vertical middle of the 10-pixel
            // box.
            int mid = y + 5;
            if (up) g2.drawPolyline(new int[] {x + 1, x + 5, x + 9}, new int[] {mid + 2, mid - 2, mid + 2}, 3);
            else g2.drawPolyline(new int[] {x + 1, x + 5, x + 9}, new int[] {mid - 2, mid + 2, mid - 2}, 3);
            g2.dispose();
        }
    }

    /** An eye: open while the row's preview shows, struck through while it is hidden. */
    static final class EyeIcon implements Icon {
        private final boolean shown;

        EyeIcon(boolean shown) {
            this.shown = shown;
        }

        @Override public int getIconWidth() { return 14; }
        @Override public int getIconHeight() { return 14; }
        /**
         * Draws in the normal or disabled grey from colorFor.
         */
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(colorFor(c));
            g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The lid is two arcs meeting at the corners of the eye; the pupil sits in the middle.
            g2.drawArc(x + 1, y + 3, 12, 10, 20, 140);
            g2.drawArc(x + 1, y + 1, 12, 10, 200, 140);
            g2.fillOval(x + 5, y + 5, 4, 4);
            // While hidden, a diagonal runs from the lower left to the upper right across the eye.
            if (!shown) g2.drawLine(x + 2, y + 12, x + 12, y + 2);
            g2.dispose();
        }
    }

    /** A heading with its tick box at the right-hand end. */
    static final class CheckedHeader extends JPanel {
        /**
         * The heading fills the centre and the tick box sits at the east edge, 8 pixels away.
         */
        CheckedHeader(JComponent header, JCheckBox toggle) {
            super(new BorderLayout(8, 0));
            setOpaque(false);
            add(header, BorderLayout.CENTER);
            add(toggle, BorderLayout.EAST);
        }
    }

    /**
     * Two stacked chevron buttons that move a row one position up or down. They are
     * drawn only while the panel is active: highlighted, or holding the focus.
     */
    static final class ReorderPanel extends JPanel {
        /**
         * Both buttons are package-visible so other code can reach them.
         */
        final JButton upButton;
        final JButton downButton;
        /**
         * The highlight flag set through setHighlight; together with button focus it decides
         * isActive.
         */
        private boolean focusVisible;

        /**
         * The buttons stack in a two-row grid with no gaps, up above down; each runs its action
         * when pressed.
         */
        ReorderPanel(Runnable onUp, Runnable onDown) {
            super(new GridLayout(2, 1, 0, 0));
            setOpaque(false);
            upButton = new ArrowButton(true, onUp);
            downButton = new ArrowButton(false, onDown);
            add(upButton);
            add(downButton);
        }

        /**
         * Repaints only when the flag actually changes.
         */
        void setHighlight(boolean highlighted) {
            if (focusVisible == highlighted) {
                return;
            }
            focusVisible = highlighted;
            repaint();
        }

        /**
         * A disabled panel is never active. An enabled one is active when highlighted or when
         * either arrow holds focus, so keyboard users see the arrows too.
         */
        boolean isActive() {
            return isEnabled() && (focusVisible || upButton.isFocusOwner()
                    || downButton.isFocusOwner());
        }

        /**
         * Disabled arrows are taken out of focus traversal as well as being repainted.
         */
        @Override public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            upButton.setFocusable(enabled);
            downButton.setFocusable(enabled);
            repaint();
        }

        /** Chevron-only button that repaints the whole panel on focus changes. */
        private final class ArrowButton extends JButton {
            private final boolean up;

            /**
             * Each button is sized to 16 by 12, with its own background and border painting turned
             * off so only paintComponent draws it.
             */
            ArrowButton(boolean up, Runnable move) {
                this.up = up;
                setPreferredSize(new Dimension(16, 12));
                putClientProperty("FocusRing.arc", 6);
                setBorder(new EmptyBorder(0, 0, 0, 0));
                setContentAreaFilled(false);
                setBorderPainted(false);
                setFocusPainted(false);
                setOpaque(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                setToolTipText(up ? "Move up" : "Move down");
                getAccessibleContext().setAccessibleName(up ? "Move up" : "Move down");
                putClientProperty("noAutoRecompute", Boolean.TRUE);
                addActionListener(event -> move.run());
                // Focus moving on or off either arrow changes isActive for both, so the whole
                // panel repaints, not just this button.
                addFocusListener(new FocusAdapter() {
                    @Override public void focusGained(FocusEvent event) { ReorderPanel.this.repaint(); }
                    @Override public void focusLost(FocusEvent event) { ReorderPanel.this.repaint(); }
                });
            }

            /**
             * An inactive panel leaves both buttons blank, which also lets the row's GripIcon show
             * in their place.
             */
            @Override protected void paintComponent(Graphics g) {
                if (!isActive()) {
                    return;
                }
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int width = getWidth();
                int height = getHeight();
                // The rounded hover fill appears only on an enabled button under the mouse.
                if (isEnabled() && getModel().isRollover()) {
                    g2.setColor(HOVER_FILL);
                    g2.fill(new RoundRectangle2D.Float(0, 0, width, height, 6.0f, 6.0f));
                }
                // The 10-pixel chevron is centred in the button, in body text colour or the
                // disabled grey.
                new ArrowIcon(up, isEnabled() ? Theme.bodyText : disabledIconColor)
                        .paintIcon(this, g2, (width - 10) / 2, (height - 10) / 2);
                g2.dispose();
            }
        }
    }
}
