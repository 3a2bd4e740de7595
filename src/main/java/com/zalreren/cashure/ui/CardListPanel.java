/*
 * Shows the rows of a CardRowSource as a vertical stack of rounded cards, with at most one card
 * open at a time. Structural changes, selection changes and layout switches rebuild every card
 * from scratch, while plain cell updates only re-read each card's text through its refresher.
 * Opening a row commits pending editor text, closes the open card in any other panel of the shared
 * group, rebuilds, and schedules a scroll to the new card. The open card's editor comes from
 * SectionBuilder, which lays out fields on a three-column grid and records a commit runnable in
 * editors and each field's model cells in focusTargets. Because rebuild clears both lists, they
 * only ever describe the currently open card.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.ExpenseIcon;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * A list of table-model rows shown as collapsible cards. Collapsed rows show a
 * title, badge, value and detail; clicking a row expands it inline, one open
 * card at a time, revealing an editor the {@link CardRowSource} builds.
 */
final class CardListPanel extends JPanel {

    /** What the card needs from the thing it represents. */
    interface CardRowSource {
        /**
         * Number of rows; rebuild creates one card for each index from 0 to count minus one, and
         * refreshValues compares this with rowCount to detect rows added or removed elsewhere.
         */
        int getCount();
        /** the row's title, shown in the card header */
        String getTitle(int row);
        /** badge text shown next to the title, or null for none */
        default String getNote(int row) { return null; }
        /** secondary line shown under the title when collapsed */
        String getValue(int row);
        /** bold value shown at the header's right */
        String getDetail(int row);
        /** whether the open card offers a remove button */
        default boolean canRemove(int row) { return true; }
        /** called when a row's remove button is pressed */
        default void onRemove(int row) {}
        /** index of the row to open after Add is pressed, or -1 for none */
        default int getDefaultIndex() { return -1; }
        /** fill the open card's editor through the section builder */
        void bindEditor(int row, SectionBuilder section);
        /** the model backing the row, for diff highlighting */
        default TableModel getModel(int row) { return null; }
        /** the id passed with the row's model for diff highlighting */
        default int getGroupId(int row) { return row; }
        /** summary shown at the header's right when there is more than one row */
        String getSummary();
    }

    static final Color CARD_BACKGROUND = Theme.CARD_SURFACE;
    static final Color CARD_BORDER = Theme.adaptiveColor(0xD6DDE9, 0x343C47);
    static final Color SUBTLE_TEXT = Theme.adaptiveColor(0x647087, 0x9AA3AE);
    /**
     * Text and trash-icon colour of the open card's remove button.
     */
    static final Color ACCENT_TEXT = Theme.adaptiveColor(0xB0342E, 0xE0675C);
    /** pastel chip behind the collapsed card's note badge */
    static final Color BADGE_BACKGROUND = Theme.adaptiveColor(0xDBE8FC, 0x24344D);
    static final Color BADGE_TEXT = Theme.adaptiveColor(0x2458B2, 0x7FA7E0);
    /**
     * Colour of the secondary value line that only collapsed cards show.
     */
    static final Color LABEL_TEXT = Theme.SECONDARY_TEXT;
    /**
     * Stroke colour of the heading's plus sign in AddButton.
     */
    static final Color ICON_COLOR = Theme.adaptiveColor(0x1F3A68, 0x7FA7E0);
    /**
     * Rounded hover fill behind the heading's plus button.
     */
    static final Color HOVER_BACKGROUND = Theme.adaptiveColor(0xEEF0F3, 0x262D37);
    /**
     * Fill painted behind the dashed Add row while the pointer is over it.
     */
    private static final Color ADD_ROW_HOVER_BACKGROUND = Theme.adaptiveColor(0xF4F7FC, 0x20262F);
    /**
     * Colour of the dashed outline around the Add row.
     */
    private static final Color ADD_ROW_BORDER = Theme.adaptiveColor(0xAAB6CC, 0x4A5360);

    /**
     * Set only by asExpanded. It chooses between the heading plus button and the dashed Add row,
     * and enables the swatch indent in updateIndent.
     */
    private boolean expanded;
    private final JPanel headerPanel = new JPanel(new BorderLayout(0, 0));
    /**
     * The box that holds the title label and optional hint icon; asExpanded measures its preferred
     * height to trim the heading's bottom gap.
     */
    private JPanel titlePanel;
    /**
     * Kept hidden until rebuild finds the panel expanded and given add text.
     */
    private final JButton addButton = new AddButton();

    /**
     * Groups digits with the UK separator for formatPounds, so 12345.6 is rounded to 12346 and
     * shown as "12,346".
     */
    static final NumberFormat INTEGER_FORMAT = NumberFormat.getIntegerInstance(Locale.UK);

    private final CardRowSource source;
    /**
     * When null, the panel shows neither the Add row nor the plus button. Otherwise it is the plus
     * button's tooltip and the Add row's label.
     */
    private final String addText;
    /**
     * Label of the remove button in the open card.
     */
    private final String actionText;
    /**
     * Shows the source's summary at the heading's right, and only while there is more than one
     * row.
     */
    private final JLabel countLabel = new JLabel();
    private final JPanel rowsPanel = new JPanel();
    /**
     * Index of the open card, or -1 when every card is collapsed.
     */
    private int selectedIndex = -1;
    /**
     * Row count seen by the last rebuild. refreshValues compares it with the source's current
     * count to tell a row change from a cell change.
     */
    private int rowCount = -1;
    /**
     * One runnable per card, each re-reading its row's title, note, value and detail into the
     * card's labels; rebuild clears and refills the list.
     */
    private final List<Runnable> refreshers = new ArrayList<>();
    private Runnable afterUpdate;

    /** Hook run (later on the event thread) after every rebuild of the rows. */
    void setAfterUpdate(Runnable afterUpdate) {
        this.afterUpdate = afterUpdate;
    }
    // editors that store their in-progress text into the model when run
    private final List<Runnable> editors = new ArrayList<>();
    /** One editor component with the model cells it edits, for focusing and diff highlighting. */
    record FocusTarget(JComponent component, TableModel model, int row, int[] columns) {
    }

    // every tracked editor component with its model cells
    private final List<FocusTarget> focusTargets = new ArrayList<>();

    /** Stores the live editors' text into their models. */
    void commitEditors() {
        // Iterates over a copy because an editor's model write can fire a table event whose
        // rebuild clears this list while the loop is still running.
        for (Runnable editor : new ArrayList<>(editors)) {
            editor.run();
        }
    }

    /**
     * The given models are the ones whose events drive rebuilds and refreshes. The constructor
     * ends with a first rebuild, so the cards exist before the panel is shown.
     */
    CardListPanel(String title, String hint, String addText, String actionText,
                  CardRowSource source, TableModel... models) {
        super(new BorderLayout());
        this.source = source;
        this.addText = addText;
        this.actionText = actionText;
        setOpaque(false);
        // rebuild the open card when the detail level changes
        DetailLevel.addWeakListener(this,
                card -> SwingUtilities.invokeLater(() -> {
                    // Reselecting the same index rebuilds the open card, so its SectionBuilder
                    // applies the new detail level when it skips or adds fields. Because the index
                    // is unchanged, selectRow schedules no scroll.
                    if (card.selectedIndex >= 0) {
                        card.selectRow(card.selectedIndex);
                    }
                }));
        headerPanel.setOpaque(false);
        // Top gap of 12 and bottom gap of 8 for the collapsed look; asExpanded replaces this
        // border.
        headerPanel.setBorder(new EmptyBorder(12, 0, 8, 0));
        JPanel titleBox = new JPanel();
        titleBox.setLayout(new BoxLayout(titleBox, BoxLayout.X_AXIS));
        titleBox.setOpaque(false);
        // titleLabel and bottomPanel are declared after the constructor, but field initialisers
        // run before the constructor body, so both already exist here.
        titleLabel.setText(title);
        titleLabel.setFont(Theme.semiBoldFont(13));
        titleLabel.setForeground(Theme.PRIMARY_TEXT);
        titleBox.add(titleLabel);
        // an optional hint next to the heading, shown as a tooltip
        if (hint != null) {
            JLabel hintIcon = new JLabel(new InfoIcon());
            hintIcon.setBorder(new EmptyBorder(0, 6, 0, 0));
            // A plain hint is wrapped in HTML with a 300px body width so the tooltip wraps onto
            // several lines; a hint that already starts with <html> is used as given.
            hintIcon.setToolTipText(hint.startsWith("<html>") ? hint
                    : "<html><body style='width:300px'>" + hint + "</body></html>");
            titleBox.add(hintIcon);
        }
        // pin the title box to the left and let it take the spare width
        JPanel titleGrid = new JPanel(new GridBagLayout());
        titleGrid.setOpaque(false);
        GridBagConstraints titleConstraints = new GridBagConstraints();
        titleConstraints.anchor = GridBagConstraints.WEST;
        titleConstraints.weightx = 1;
        titleConstraints.fill = GridBagConstraints.HORIZONTAL;
        titleGrid.add(titleBox, titleConstraints);
        // Kept so asExpanded can measure the height of the title row, hint icon included.
        titlePanel = titleBox;
        headerPanel.add(titleGrid, BorderLayout.CENTER);
        countLabel.setFont(Theme.font(Font.PLAIN, 12));
        countLabel.setForeground(SUBTLE_TEXT);
        // A GridBagLayout cell centres the summary and the plus button vertically against the
        // heading.
        JPanel countCell = new JPanel(new GridBagLayout());
        countCell.setOpaque(false);
        countCell.add(countLabel);
        addButton.setVisible(false);
        if (addText != null) {
            addButton.setToolTipText(addText);
        }
        addButton.addActionListener(event -> onAddPressed());
        GridBagConstraints plusConstraints = new GridBagConstraints();
        // 4px between the summary and the plus button, and 15px to the panel's right edge.
        plusConstraints.insets = new Insets(0, 4, 0, 15);
        countCell.add(addButton, plusConstraints);
        headerPanel.add(countCell, BorderLayout.EAST);
        // The heading and bottomPanel are stacked in the NORTH region, and the cards fill the
        // CENTER region below them.
        JPanel north = new JPanel(new BorderLayout());
        north.setOpaque(false);
        north.add(headerPanel, BorderLayout.NORTH);
        bottomPanel.setOpaque(false);
        north.add(bottomPanel, BorderLayout.CENTER);
        add(north, BorderLayout.NORTH);
        rowsPanel.setOpaque(false);
        rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
        add(rowsPanel, BorderLayout.CENTER);
        // Every event from these models is classified by onTableChanged as either structural or a
        // plain cell update.
        for (TableModel model : models) {
            model.addTableModelListener(event -> onTableChanged(event));
        }
        // Whenever the panel is resized, adjustHeight checks whether it received less height than
        // its cards need.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                adjustHeight();
            }
        });
        rebuild();
    }

    /**
     * Built as an anonymous subclass so the heading's GridBagLayout can squeeze the title instead
     * of pushing the summary and plus button off the right edge.
     */
    private final JLabel titleLabel = new JLabel() {
        // the title may shrink to nothing when the heading is squeezed
        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, getPreferredSize().height);
        }
    };
    // the zone between the heading and the rows
    private final JPanel bottomPanel = new JPanel(new BorderLayout());

    /** Heads the list with a swatch in the category's colour. */
    CardListPanel withCategory(com.zalreren.cashure.Theme.IncomeType category) {
        // Looks up the category's colour in UiTheme and draws it as a 12px swatch with a 7px gap
        // before the title text.
        Color pastel = UiTheme.colorOf(category);
        titleLabel.setIcon(new ColorSwatchIcon(pastel));
        titleLabel.setIconTextGap(7);
        // The indent depends on the swatch's width, so it is recomputed before the rows are
        // rebuilt.
        updateIndent();
        rebuild();
        return this;
    }

    /** Switches to the expanded look: the + button sits in the heading instead
     *  of a dashed Add row, and the rows are indented under the swatch. */
    CardListPanel asExpanded() {
        // The expanded look moves the top gap onto the panel border, 24px, and sets the heading
        // border from measured font values.
        expanded = true;
        setBorder(new EmptyBorder(24, 0, 0, 0));
        // shrink the heading's bottom gap by the title's offset inside the 24px slot
        int titleH = titlePanel.getPreferredSize().height;
        FontMetrics metrics = titleLabel.getFontMetrics(titleLabel.getFont());
        // Example: a title row 18px high leaves 3px of slack inside a 24px slot. With a descent of
        // 4, shift is 7 and the bottom gap becomes 1. Any shift of 8 or more gives no gap.
        int slack = Math.max(0, (24 - titleH) / 2);
        int shift = slack + metrics.getDescent();
        headerPanel.setBorder(new EmptyBorder(0, 0, Math.max(0, 8 - shift), 0));
        updateIndent();
        rebuild();
        return this;
    }

    /**
     * Aligns the rows and bottomPanel with the title text rather than with the swatch. Example: a
     * 12px swatch with a 7px icon gap gives a 19px left indent. The indent is 0 when the panel is
     * not expanded or has no swatch.
     */
    private void updateIndent() {
        Icon swatchIcon = titleLabel.getIcon();
        int indent = expanded && swatchIcon != null
                ? swatchIcon.getIconWidth() + titleLabel.getIconTextGap() : 0;
        rowsPanel.setBorder(new EmptyBorder(0, indent, 0, 0));
        bottomPanel.setBorder(new EmptyBorder(0, indent, bottomPanel.getComponentCount() > 0 ? 8 : 0, 0));
    }

    /**
     * Edits are committed before getDefaultIndex is asked, so the source sees the typed text. A
     * result of -1 leaves the selection as it is.
     */
    private void onAddPressed() {
        commitEditors();
        int index = source.getDefaultIndex();
        if (index >= 0) {
            selectRow(index);
        }
    }

    /** A flat 12px rounded swatch. */
    static final class ColorSwatchIcon implements Icon {
        final Color color;

        ColorSwatchIcon(Color color) {
            this.color = color;
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }

        @Override
        public void paintIcon(Component component, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            // A 12px square with a 4px corner arc, drawn at the icon origin the label passes in.
            g2.fill(new RoundRectangle2D.Float(x, y, 12, 12, 4, 4));
            g2.dispose();
        }
    }

    /** Re-renders the collapsed rows from the model without rebuilding the panel,
     *  so text fields the user is typing into keep their focus. */
    void refreshValues() {
        // A different count means cards must be created or dropped, which only a full rebuild
        // does.
        if (rowCount != source.getCount()) {
            rebuild(); // rows added or removed elsewhere
            return;
        }
        // Iterates over a copy so the loop is unaffected if a refresher causes the list to be
        // rebuilt.
        for (Runnable refresher : new ArrayList<>(refreshers)) {
            refresher.run();
        }
        updateCountText();
    }

    // Structural changes rebuild the rows; plain cell updates only refresh the
    // collapsed readouts.
    private void onTableChanged(TableModelEvent event) {
        // Example: a single-cell UPDATE on row 2 only refreshes the cards. An UPDATE spanning rows
        // 0 to Integer.MAX_VALUE, as a data-changed event reports, rebuilds. So does a HEADER_ROW
        // structure change, and so does every INSERT or DELETE.
        boolean structural = event.getType() != TableModelEvent.UPDATE
                || event.getFirstRow() == TableModelEvent.HEADER_ROW
                || event.getLastRow() == Integer.MAX_VALUE;
        if (structural) {
            // An open index at or past the new end would have no card, so the selection is
            // dropped. An index still in range stays open, even though the row at that index may
            // now be a different one.
            if (selectedIndex >= source.getCount()) {
                selectedIndex = -1;
            }
            rebuild();
        } else {
            refreshValues();
        }
    }

    /**
     * With zero or one row the summary is hidden. The 8px left border appears only when there is
     * text, so an empty label takes no room.
     */
    private void updateCountText() {
        String summary = source.getCount() <= 1 ? "" : source.getSummary();
        countLabel.setText(summary);
        countLabel.setBorder(new EmptyBorder(0,
                summary == null || summary.isEmpty() ? 0 : 8, 0, 0));
    }

    /** Drops pending editor state without committing it, then {@code selectRow}s. */
    void resetSelection(int index) {
        // Clearing editors first leaves selectRow's commitEditors with nothing to run, so text
        // typed into the open card is discarded rather than stored.
        editors.clear();
        focusTargets.clear();
        selectRow(index);
    }

    /** Expands exactly the given row ({@code -1} collapses them all), committing
     *  any in-progress edits first. */
    void selectRow(int index) {
        // Must run before rebuild, which throws away the open card's fields and the editors list
        // that holds their text.
        commitEditors();
        // one open card across the whole group
        if (index >= 0 && sharedGroup != null) {
            // Each other panel closes through its own selectRow(-1), which commits its edits too.
            // A call with -1 skips this loop, so closing a panel does not recurse through the
            // group.
            for (CardListPanel board : sharedGroup) {
                if (board != this && board.selectedIndex >= 0) {
                    board.selectRow(-1);
                }
            }
        }
        // Closing a card, or re-selecting the card already open, rebuilds without scrolling.
        boolean opened = index >= 0 && index != selectedIndex;
        selectedIndex = index;
        rebuild();
        if (opened) {
            scheduleScroll();
        }
    }

    /** Opens the given row's card and focuses the editor bound to the given model column. */
    void focusCell(int row, TableModel model, int column) {
        // Selecting first builds the row's editor fields; focusing is then deferred until those
        // fields are laid out and showing.
        if (row != selectedIndex) {
            selectRow(row);
        }
        // after the open card's fields have been built
        SwingUtilities.invokeLater(() -> focusField(model, column));
    }

    /**
     * Searches focusTargets, which holds only the open card's fields. A target matches by model
     * identity and by having the column among its columns, and the first showing, focusable match
     * wins. The target's row is not compared.
     */
    private void focusField(TableModel model, int column) {
        for (FocusTarget target : focusTargets) {
            JComponent component = target.component();
            if (target.model() == model
                    && component.isShowing() && component.isFocusable()) {
                boolean match = false;
                for (int viewColumn : target.columns()) {
                    if (viewColumn == column) {
                        match = true;
                    }
                }
                if (!match) {
                    continue;
                }
                // Text fields also get their whole content selected, so typing replaces the old
                // value.
                component.requestFocusInWindow();
                if (component instanceof JTextComponent text) {
                    text.selectAll();
                }
                // bring the field into view once layout has settled
                SwingUtilities.invokeLater(() -> component.scrollRectToVisible(
                        new Rectangle(0, 0, component.getWidth(), component.getHeight())));
                return;
            }
        }
    }

    /**
     * Entry i is row i's card. The 8px struts between cards are in rowsPanel but not here, so
     * scrollToSelected and applyRowLayout index by row.
     */
    private final List<JComponent> rowComponents = new ArrayList<>();

    private void scheduleScroll() {
        // Records the time so that adjustHeight, for the next two seconds, scrolls again after it
        // refits the height.
        lastScrollNanos = System.nanoTime();
        SwingUtilities.invokeLater(this::scrollToSelected);
    }

    // when a row was last opened; a height fix shortly after re-scrolls to it
    private long lastScrollNanos = System.nanoTime() - 60_000_000_000L;
    /**
     * Null until joinSharedGroup, so a panel on its own never closes other panels.
     */
    private List<CardListPanel> sharedGroup;

    /** Scrolls the open card into view, as much of it as the viewport can show. */
    private void scrollToSelected() {
        // The card may not be showing yet if the scroll ran before layout; in that case nothing
        // happens.
        int index = this.selectedIndex;
        if (index >= 0 && index < rowComponents.size()) {
            JComponent component = rowComponents.get(index);
            if (!component.isShowing()) {
                return;
            }
            // Asks only for as much of the card as the viewport can show. Example: a 500px card in
            // a 300px viewport requests its top 300px, so the header stays visible instead of the
            // viewport scrolling to the card's bottom.
            JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, component);
            int visibleHeight = viewport == null ? component.getHeight() : viewport.getHeight();
            component.scrollRectToVisible(new Rectangle(0, 0, component.getWidth(),
                    Math.min(component.getHeight(), visibleHeight)));
        }
    }

    /**
     * Registers this card in a group kept as a client property of the owner and
     * returns it; opening a row in one card of the group collapses the others.
     */
    CardListPanel joinSharedGroup(JComponent owner) {
        // The first panel to join creates the list and stores it on the owner under
        // "cardListGroup"; later panels add themselves to that same list.
        @SuppressWarnings("unchecked")
        List<CardListPanel> group = (List<CardListPanel>)
                owner.getClientProperty("cardListGroup");
        if (group == null) {
            group = new ArrayList<>();
            owner.putClientProperty("cardListGroup", group);
        }
        group.add(this);
        sharedGroup = group;
        return this;
    }

    // the row whose header regains focus once the rebuilt rows exist
    private int pendingFocusRow = -1;

    /**
     * Discards every card, refresher, editor and focus target, then rebuilds from the source.
     * Editors are cleared without being run, so callers that want to keep typed text commit it
     * first, as selectRow does. With no rows, only the Add row, if any, remains.
     */
    private void rebuild() {
        refreshers.clear();
        editors.clear();
        focusTargets.clear();
        rowsPanel.removeAll();
        rowComponents.clear();
        int count = source.getCount();
        rowCount = count;
        for (int i = 0; i < count; i++) {
            // An 8px strut goes between cards, not before the first one.
            if (i > 0) {
                rowsPanel.add(Box.createVerticalStrut(8));
            }
            JComponent row = createRow(i);
            rowComponents.add(row);
            rowsPanel.add(row);
        }
        // a collapsed-style list offers a dashed Add row after its members
        if (!expanded && addText != null) {
            if (count > 0) {
                rowsPanel.add(Box.createVerticalStrut(8));
            }
            rowsPanel.add(new AddRowPanel());
        }
        addButton.setVisible(expanded && addText != null);
        // Runs after the cards exist and the open card's fields have been added to focusTargets,
        // which this method tags.
        applyRowLayout();
        updateCountText();
        revalidate();
        repaint();
        ScrollFitPanel.revalidateFor(this);
        if (afterUpdate != null) {
            // Deferred to a later event-thread pass, so the hook runs after this rebuild's
            // revalidation has been queued.
            SwingUtilities.invokeLater(afterUpdate);
        }
    }

    @Override
    protected void paintChildren(Graphics g) {
        // The dot is drawn after the children so that it sits on top of them, 10px in from the
        // right edge and 3px below the top of the heading.
        super.paintChildren(g);
        if (DiffHighlighter.isDiffDotShowing(this)) {
            Point title = SwingUtilities.convertPoint(headerPanel, 0, 0, this);
            DiffHighlighter.paintDot(g, getWidth() - 6 - 4, title.y + 3);
        }
    }

    /** Re-tags the rows and tracked editors against their models for diff highlighting. */
    void applyRowLayout() {
        // Each card is tagged with its row's model and group id from the source, both of which the
        // source may leave at their defaults of null and the row index.
        for (int i = 0; i < rowComponents.size(); i++) {
            DiffHighlighter.markRow(rowComponents.get(i), source.getModel(i), source.getGroupId(i));
        }
        DiffHighlighter.markCells(focusTargets);
    }

    /**
     * The preferred height that the last refit asked for, or -1 once the panel has received enough
     * height.
     */
    private int lastHeight = -1;

    // every header is at least as tall as a one-line badge, so all cards line up
    private static final int HEADER_MIN_HEIGHT;

    static {
        // A one-word sample badge gives the height of a single-line badge in the badge font with
        // its border.
        BadgeLabel sample = new BadgeLabel();
        sample.setText("Workplace");
        HEADER_MIN_HEIGHT = sample.getPreferredSize().height;
    }

    /**
     * Example: the panel needs 400px but has 350. lastHeight becomes 400 and a refit is queued. A
     * further resize that still leaves 350 sees the same need and queues nothing. Once the height
     * reaches 400, the marker resets to -1.
     */
    private void adjustHeight() {
        if (!isShowing()) {
            return;
        }
        int needed = getPreferredSize().height;
        if (getHeight() >= needed) {
            lastHeight = -1;
            return;
        }
        if (needed == lastHeight) {
            return; // already asked for this height
        }
        lastHeight = needed;
        SwingUtilities.invokeLater(() -> {
            ScrollFitPanel.revalidateFor(this);
            // keep a just-opened card in view after the fitting pass
            if (System.nanoTime() - lastScrollNanos < 2_000_000_000L) {
                scrollToSelected();
            }
        });
    }

    /**
     * Builds fresh components on every call. The listeners capture row and selected as they were
     * when the card was built, which stays correct because every change of selection rebuilds all
     * the cards.
     */
    private JComponent createRow(int index) {
        final int row = index;
        final boolean selected = index == selectedIndex;
        RoundedPanel panel = new RoundedPanel(new BorderLayout());
        // The open card gets a 12px bottom padding under its editor instead of 5.
        panel.setBorder(new EmptyBorder(5, 14, selected ? 12 : 5, 12));

        JPanel header = new JPanel(new GridBagLayout());
        header.setOpaque(false);
        // the title line never drops below one badge's height
        JPanel title = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                return new Dimension(size.width,
                        Math.max(size.height, HEADER_MIN_HEIGHT));
            }

            @Override
            public Dimension getMinimumSize() {
                Dimension size = super.getMinimumSize();
                return new Dimension(size.width,
                        Math.max(size.height, HEADER_MIN_HEIGHT));
            }
        };
        title.setLayout(new BoxLayout(title, BoxLayout.X_AXIS));
        title.setOpaque(false);
        TruncatingLabel titleIcon = new TruncatingLabel();
        titleIcon.setFont(Theme.mediumFont(12));
        titleIcon.setForeground(Theme.TITLE_TEXT);
        // centre the title vertically inside the minimum-height line
        int leading = Math.max(0, HEADER_MIN_HEIGHT - titleIcon.getFontMetrics(titleIcon.getFont()).getHeight());
        titleIcon.setBorder(new EmptyBorder(leading / 2, 0, leading - leading / 2, 0));
        title.add(titleIcon);
        BadgeLabel titleNote = new BadgeLabel();
        title.add(titleNote);
        TruncatingLabel titleValue = new TruncatingLabel();
        titleValue.setFont(Theme.font(Font.PLAIN, 11));
        titleValue.setForeground(LABEL_TEXT);
        JLabel amount = new JLabel();
        amount.setFont(Theme.font(Font.BOLD, 12));
        amount.setForeground(Theme.PRIMARY_TEXT);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        header.add(title, c);

        // Collapsed cards carry the value line on a second grid row under the title, spanning
        // three columns; open cards omit it.
        if (!selected) {
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 1;
            c.gridwidth = 3;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            header.add(titleValue, c);
        }

        // The detail keeps its preferred width at the east side, while the title column takes all
        // the spare width through its weight.
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 0;
        c.insets = new Insets(0, 10, 0, 0);
        c.anchor = GridBagConstraints.EAST;
        header.add(amount, c);

        // The chevron points up on the open card and down on collapsed ones, because a fresh icon
        // is created on every rebuild.
        c = new GridBagConstraints();
        c.gridx = 3;
        c.gridy = 0;
        c.insets = new Insets(0, 10, 0, 10);
        header.add(new JLabel(new ChevronIcon(selected)), c);

        Runnable refresh = () -> {
            // Guards against a source that shrank before the pending rebuild ran; rows past the
            // count are left as they were.
            if (row >= source.getCount()) {
                return;
            }
            String name = source.getTitle(row);
            // A null or blank title shows as "(unnamed)" so the header never collapses to an empty
            // line.
            titleIcon.setText(name == null || name.isBlank() ? "(unnamed)" : name);
            String note = source.getNote(row);
            titleNote.setText(note);
            titleNote.setVisible(note != null);
            titleValue.setText(source.getValue(row));
            amount.setText(source.getDetail(row));
            // Revalidates because new text can change the widths of the title, note and detail.
            panel.revalidate();
        };
        refresh.run();
        refreshers.add(refresh);

        // the whole header is the open/close target
        header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event)) {
                    // Clicking the open card's header closes it, and clicking a collapsed card's
                    // header opens that card.
                    selectRow(selected ? -1 : row);
                }
            }
        });
        // keyboard activation toggles the row and keeps focus on its rebuilt header
        FocusRing.bindActivation(header, () -> {
            // Set before selectRow because the rebuild it triggers reads this field in createRow
            // for the same row.
            pendingFocusRow = row;
            selectRow(selected ? -1 : row);
        });
        header.putClientProperty("FocusRing.arc", 12);
        // Consumed at once so focus is restored only once. The focus call is deferred until the
        // rebuilt header is in the hierarchy.
        if (pendingFocusRow == row) {
            pendingFocusRow = -1;
            SwingUtilities.invokeLater(
                    () -> FocusRing.focusQuietly(header));
        }
        panel.add(header, BorderLayout.NORTH);
        // Only the open card builds an editor, filled by the source through a fresh
        // SectionBuilder, and its first text field is focused after layout.
        if (selected) {
            SectionBuilder section = new SectionBuilder(row);
            source.bindEditor(row, section);
            panel.add(section.build(), BorderLayout.CENTER);
            SwingUtilities.invokeLater(section::focusFirstField);
        }
        return panel;
    }

    /**
     * Lays out an expanded card's editor on a three-column grid: fields are
     * packed side by side and wrap to the next grid row when they do not fit,
     * followed by an optional remove button and a Done button.
     */
    final class SectionBuilder {
        /**
         * The card's own row, used for canRemove and onRemove even after setRow has pointed the
         * fields at another model row.
         */
        final int rowIndex;
        // the model row the field builders bind to
        private int modelRow;

        /** The host card. */
        CardListPanel owner() {
            return CardListPanel.this;
        }

        /** Points the field builders at another model row. */
        SectionBuilder setRow(int modelRow) {
            this.modelRow = modelRow;
            return this;
        }

        /** Registers a finished component with its model cells and returns it. */
        <T extends JComponent> T trackField(T component, TableModel model, int... viewColumns) {
            // Records the cells for focusCell and diff highlighting against the current modelRow.
            focusTargets.add(new FocusTarget(component, model, modelRow, viewColumns));
            return component;
        }

        SectionBuilder(int rowIndex) {
            this.rowIndex = rowIndex;
            modelRow = rowIndex;
            grid.setOpaque(false);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.weightx = 1.0;
        }

        /**
         * The three-column GridBagLayout that place fills; build wraps it together with the action
         * buttons.
         */
        private final JPanel grid = new JPanel(new GridBagLayout());
        private final GridBagConstraints constraints = new GridBagConstraints();
        private int gridX = 0;
        private int gridY = 0;
        /**
         * The first JTextField added through a labeled field, which focusFirstField focuses once
         * the card is showing.
         */
        private Component firstField;
        private final List<JComponent> extras = new ArrayList<>();
        /**
         * Once set, build disables every component in the grid except action.
         */
        private boolean hasAction;
        private Component action;

        /** Makes the grid read-only, except for the given component. */
        SectionBuilder setAction(Component component) {
            hasAction = true;
            action = component;
            return this;
        }

        /**
         * Recursion stops at the action component, so the action and all of its children stay
         * enabled while everything else in the grid is disabled.
         */
        private void disableRecursive(Component component) {
            if (component == action) {
                return; // the action must stay interactive
            }
            component.setEnabled(false);
            if (component instanceof Container container) {
                for (Component child : container.getComponents()) {
                    disableRecursive(child);
                }
            }
        }

        /**
         * Fields default to LOW; setPriority changes the level for the fields added after it until
         * the next call.
         */
        private DetailLevel priority = DetailLevel.LOW;

        /** Sets the detail level the fields about to be added belong to. */
        SectionBuilder setPriority(DetailLevel level) {
            this.priority = level;
            return this;
        }
        private JLabel captionLabel;
        private JComponent lastComponent;
        private int pendingInset;

        /**
         * True when the user's current detail level is below this field's level; skipped fields
         * are never created or placed.
         */
        private boolean isSkipped() {
            return !DetailLevel.isAtLeast(priority);
        }

        SectionBuilder addLabeledField(String label, JComponent field) {
            return addLabeledFieldSpan(label, field, 1);
        }

        /** Like {@code addLabeledField}, but the field spans several grid columns. */
        SectionBuilder addLabeledFieldSpan(String label, JComponent field, int span) {
            // A skipped field still leaves a detached caption for getLabel to return, while
            // getHint returns null so callers can tell the field was skipped.
            if (isSkipped()) {
                captionLabel = new JLabel(label);
                lastComponent = null;
                return this;
            }
            JPanel wrapper = new FixedWidthPanel(new BorderLayout(0, 4));
            wrapper.setOpaque(false);
            JLabel caption = new JLabel(label);
            caption.setFont(Theme.font(Font.PLAIN, 12));
            caption.setForeground(SUBTLE_TEXT);
            wrapper.add(caption, BorderLayout.NORTH);
            wrapper.add(field, BorderLayout.CENTER);
            place(wrapper, span);
            // Only a field that is itself a JTextField counts; a text field nested inside another
            // component is never focused first.
            if (firstField == null && field instanceof JTextField) {
                firstField = field;
            }
            captionLabel = caption;
            return this;
        }

        /** The caption added by the last labeled field. */
        JLabel getLabel() {
            return captionLabel;
        }

        /** The component placed last, or null when it was skipped. */
        JComponent getHint() {
            return lastComponent;
        }

        SectionBuilder addLabel(String text) {
            if (isSkipped()) {
                lastComponent = null;
                return this;
            }
            JLabel label = new JLabel(text);
            label.setFont(Theme.font(Font.PLAIN, 13));
            label.setForeground(SUBTLE_TEXT);
            // extra gap above a section label, except at the very start
            pendingInset = gridY == 0 && gridX == 0 ? 0 : 8;
            return addWideRow(label);
        }

        /** The section label's extra gap, without a label. */
        SectionBuilder addSpacing() {
            pendingInset = gridY == 0 && gridX == 0 ? 0 : 8;
            return this;
        }

        /** Adds a component spanning the whole grid, starting a fresh row. */
        SectionBuilder addWideRow(JComponent component) {
            if (isSkipped()) {
                lastComponent = null;
                return this;
            }
            // A wide row always starts at column 0, so a partly filled row is ended first.
            if (gridX != 0) {
                nextRow();
            }
            JPanel wrapper = new FixedWidthPanel(new BorderLayout());
            wrapper.add(component, BorderLayout.CENTER);
            // Spanning all three columns fills the row, so place moves on to the next row.
            place(wrapper, 3);
            return this;
        }

        /** Adds a one-column component under an empty caption-height line, so it
         *  lines up with the labeled fields beside it. */
        SectionBuilder addCaptionedRow(JComponent component) {
            if (isSkipped()) {
                lastComponent = null;
                return this;
            }
            JPanel wrapper = new FixedWidthPanel(new BorderLayout());
            wrapper.setOpaque(false);
            JLabel invisible = new JLabel(" "); // one line's height, no text
            invisible.setFont(Theme.font(Font.PLAIN, 12));
            wrapper.add(invisible, BorderLayout.NORTH);
            wrapper.add(component, BorderLayout.CENTER);
            place(wrapper, 1);
            return this;
        }

        /** Adds a component spanning the rest of the row's columns, under an
         *  empty caption-height line. */
        SectionBuilder addSubRow(JComponent component) {
            if (isSkipped()) {
                return this;
            }
            JPanel wrapper = new JPanel(new BorderLayout());
            wrapper.setOpaque(false);
            JLabel invisible = new JLabel(" "); // one line's height, no text
            invisible.setFont(Theme.font(Font.PLAIN, 12));
            wrapper.add(invisible, BorderLayout.NORTH);
            wrapper.add(component, BorderLayout.CENTER);
            // Fills the rest of the current row. Example: at gridX 1 it spans two columns; at
            // gridX 0 it spans all three.
            place(wrapper, 3 - gridX);
            return this;
        }

        /** Ends the current row so the next field starts a new one. */
        SectionBuilder nextRow() {
            // Does nothing at the start of a row, so repeated calls never leave empty grid rows.
            if (gridX != 0) {
                gridX = 0;
                gridY++;
            }
            return this;
        }

        /** A full-width wrapping note. */
        SectionBuilder addNote(String text) {
            FormComponents.WrappingLabel note = new FormComponents.WrappingLabel(text);
            note.setFont(Theme.font(Font.PLAIN, 11));
            note.setForeground(SUBTLE_TEXT);
            return addWideRow(note);
        }

        /**
         * Example: with gridX at 2, a span of 2 does not fit, so it wraps to column 0 of the next
         * row. The top inset is 10 on the first grid row and 8 below, plus any pending section
         * gap. The left inset is 10 except in column 0.
         */
        private void place(JComponent component, int gridwidth) {
            if (gridX + gridwidth > 3) {
                nextRow();
            }
            constraints.gridx = gridX;
            constraints.gridy = gridY;
            constraints.gridwidth = gridwidth;
            constraints.insets = new Insets(
                    (gridY == 0 ? 10 : 8) + pendingInset, gridX == 0 ? 0 : 10, 0, 0);
            // The section gap applies only to the first component placed after addLabel or
            // addSpacing.
            pendingInset = 0;
            lastComponent = component;
            grid.add(component, constraints);
            gridX += gridwidth;
            if (gridX >= 3) {
                nextRow();
            }
        }

        /**
         * Call it after all fields are added, because the read-only pass only reaches components
         * already in the grid.
         */
        JComponent build() {
            JPanel section = new JPanel(new BorderLayout(0, 12));
            section.setOpaque(false);
            section.add(grid, BorderLayout.CENTER);
            if (hasAction) {
                disableRecursive(grid);
            }
            JPanel actions = new JPanel(new BorderLayout());
            actions.setOpaque(false);
            JPanel remove = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            remove.setOpaque(false);
            // The remove button appears only if the source allows it for this card's row, not for
            // the row set with setRow.
            if (source.canRemove(rowIndex)) {
                JButton button = new JButton(actionText, new TrashIcon());
                button.setFont(Theme.font(Font.PLAIN, 12));
                button.setForeground(ACCENT_TEXT);
                button.putClientProperty("JButton.buttonType", "borderless");
                button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                FocusRing.prepareButton(button);
                button.addActionListener(event -> {
                    // The selection is cleared before onRemove, so the rebuild does not reopen a
                    // card at the removed index. The rebuild also drops this card's uncommitted
                    // edits.
                    selectedIndex = -1;
                    source.onRemove(rowIndex);
                    rebuild();
                });
                remove.add(button);
            }
            actions.add(remove, BorderLayout.WEST);
            // extras sit to the left of the Done button
            JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            controls.setOpaque(false);
            for (JComponent extra : extras) {
                controls.add(extra);
            }
            // close the card
            JButton done = new JButton("Done");
            done.setFont(Theme.font(Font.PLAIN, 12));
            done.putClientProperty("FlatLaf.style", "arc: 10");
            // Closing through selectRow commits the card's fields before it collapses.
            done.addActionListener(event -> selectRow(-1));
            controls.add(done);
            actions.add(controls, BorderLayout.EAST);
            section.add(actions, BorderLayout.SOUTH);
            return section;
        }

        /** Focuses and selects the first text field, if it is showing. */
        void focusFirstField() {
            // Checks isShowing because this runs later on the event thread and the card may have
            // been rebuilt or hidden since.
            if (firstField instanceof JTextField field && field.isShowing()) {
                field.requestFocusInWindow();
                field.selectAll();
            }
        }

        /**
         * The row is captured now, so setRow calls made later do not move this field. The text is
         * written only when commitEditors runs, not on each keystroke.
         */
        JTextField addTextField(TableModel model, int column) {
            int row = modelRow;
            JTextField field = InputFieldFactory.createTextField(JTextField.LEFT, null, null);
            Object current = model.getValueAt(row, column);
            field.setText(current == null ? "" : current.toString());
            // The lambda's boolean reports whether the text was accepted; bindErrorOutline turns
            // it into the Runnable that commitEditors runs.
            editors.add(InputFieldFactory.bindErrorOutline(field, () -> {
                String value = field.getText().trim();
                model.setValueAt(value, row, column);
                // show the value the model actually kept, if it changed the text
                Object coerced = model.getValueAt(row, column);
                // If the model stores something whose text differs from the trimmed input, the
                // field shows the stored text. A null stored value leaves the field unchanged.
                if (coerced != null && !coerced.toString().equals(value)) {
                    field.setText(coerced.toString());
                }
                return true;
            }));
            return trackField(field, model, column);
        }

        JTextField addMoneyField(TableModel model, int column, String placeholder, boolean nullWhenEmpty) {
            int row = modelRow;
            JTextField field = InputFieldFactory.createTextField(JTextField.RIGHT, "£", placeholder);
            field.setText(InputFieldFactory.formatWholeNumber(model.getValueAt(row, column)));
            // Blank text stores null when nullWhenEmpty is set and 0 otherwise. Unparseable text
            // returns false and leaves the model untouched. A parsed value is converted to the
            // column's type by toColumnValue, and the field is reformatted as a whole number.
            editors.add(InputFieldFactory.bindErrorOutline(field, () -> {
                String text = InputFieldFactory.cleanNumberText(field.getText());
                if (text.isEmpty()) {
                    if (nullWhenEmpty) {
                        model.setValueAt(null, row, column);
                        return true;
                    }
                    text = "0";
                }
                Double value = InputFieldFactory.parseNumberOrNull(text);
                if (value == null) {
                    return false;
                }
                model.setValueAt(InputFieldFactory.toColumnValue(model, column, value.doubleValue()), row, column);
                field.setText(InputFieldFactory.formatWholeNumber(value));
                return true;
            }));
            return trackField(field, model, column);
        }

        JTextField addNumberField(TableModel model, int column, String placeholder) {
            int row = modelRow;
            JTextField field = InputFieldFactory.createTextField(JTextField.RIGHT, null, placeholder);
            field.setText(InputFieldFactory.formatDecimal(model.getValueAt(row, column)));
            // Like the money field, except that blank text always becomes 0 and the typed text is
            // kept rather than reformatted.
            editors.add(InputFieldFactory.bindErrorOutline(field, () -> {
                String text = InputFieldFactory.cleanNumberText(field.getText());
                if (text.isEmpty()) {
                    text = "0";
                }
                Double value = InputFieldFactory.parseNumberOrNull(text);
                if (value == null) {
                    return false;
                }
                model.setValueAt(InputFieldFactory.toColumnValue(model, column, value.doubleValue()), row, column);
                return true;
            }));
            return trackField(field, model, column);
        }

        /** An optional non-negative whole-number field — blank or 0 shows empty. */
        JTextField addIntegerField(TableModel model, int column, String example, Runnable onChange) {
            int row = modelRow;
            JTextField field = InputFieldFactory.createTextField(JTextField.RIGHT, null, null);
            field.setColumns(3);
            // A zero or non-numeric cell shows as blank, so the placeholder example is visible.
            field.setText(model.getValueAt(row, column) instanceof Number n && n.intValue() != 0
                    ? String.valueOf(n.intValue()) : "");
            if (example != null) {
                field.putClientProperty("JTextField.placeholderText", example);
            }
            editors.add(InputFieldFactory.bindErrorOutline(field, () -> {
                String text = InputFieldFactory.cleanNumberText(field.getText());
                Double count = text.isEmpty()
                        ? Double.valueOf(0.0) : InputFieldFactory.parseNumberOrNull(text);
                // Example: "3" stores 3 and blank stores 0, while "2.5", "-1" and text that will
                // not parse return false and leave the model unchanged.
                if (count == null || count < 0 || count != Math.rint(count)) {
                    return false;
                }
                // onChange runs only after a value has been stored, never after rejected input.
                model.setValueAt(count.intValue(), row, column);
                if (onChange != null) {
                    onChange.run();
                }
                return true;
            }));
            return trackField(field, model, column);
        }

        JCheckBox addCheckBox(TableModel model, int column, String text) {
            int row = modelRow;
            JCheckBox checkBox = new JCheckBox(text,
                    Boolean.TRUE.equals(model.getValueAt(row, column)));
            checkBox.setFont(Theme.font(Font.PLAIN, 12));
            checkBox.setOpaque(false);
            // Check boxes write to the model on every click rather than through editors, so
            // commitEditors does not touch them.
            checkBox.addActionListener(event ->
                    model.setValueAt(checkBox.isSelected(), row, column));
            return trackField(checkBox, model, column);
        }

        /** A boolean cell rendered as a radio button. */
        JRadioButton addRadioButton(TableModel model, int column, String text) {
            int row = modelRow;
            // The text is wrapped in HTML tags so the caption can contain HTML markup.
            JRadioButton radio = new JRadioButton("<html>" + text + "</html>",
                    Boolean.TRUE.equals(model.getValueAt(row, column)));
            radio.setFont(Theme.font(Font.PLAIN, 12));
            radio.setOpaque(false);
            radio.addActionListener(event ->
                    model.setValueAt(radio.isSelected() ? Boolean.TRUE : Boolean.FALSE, row, column));
            return trackField(radio, model, column);
        }

        JComboBox<String> addComboBox(TableModel model, int column, String[] options, Consumer<String> onSelected) {
            int row = modelRow;
            JComboBox<String> combo = new JComboBox<>(options);
            InputFieldFactory.styleComboBox(combo);
            // String.valueOf turns a null cell into "null". A non-editable combo keeps its current
            // selection when handed an item that is not in its list.
            combo.setSelectedItem(String.valueOf(model.getValueAt(row, column)));
            combo.addActionListener(event -> {
                // Writes the selected string on every selection, then passes the same string to
                // the optional callback.
                model.setValueAt(combo.getSelectedItem(), row, column);
                if (onSelected != null) {
                    onSelected.accept((String) combo.getSelectedItem());
                }
            });
            return trackField(combo, model, column);
        }

        /**
         * The caption and swatches are built here rather than through the labeled-field helpers.
         * The block is returned unplaced and is not registered with trackField, so focusCell
         * cannot reach it.
         */
        JComponent addIconPicker(TableModel model, int column, ExpenseIcon[] icons) {
            int row = modelRow;
            JPanel block = new JPanel(new BorderLayout(0, 4));
            block.setOpaque(false);

            JLabel caption = new JLabel("Icon");
            caption.setFont(Theme.font(Font.PLAIN, 12));
            caption.setForeground(SUBTLE_TEXT);
            block.add(caption, BorderLayout.NORTH);

            JPanel swatches = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
            swatches.setOpaque(false);
            ButtonGroup group = new ButtonGroup();
            Object current = model.getValueAt(row, column);

            for (ExpenseIcon icon : icons) {
                ExpenseIconPainter.SelectableIcon glyph = new ExpenseIconPainter.SelectableIcon(icon);
                // The swatch starts selected only when the cell holds this very icon object.
                JToggleButton swatch = new JToggleButton(glyph, icon == current);
                // a bare glyph: no border or painted background
                swatch.setBorder(new EmptyBorder(0, 0, 0, 0));
                swatch.setContentAreaFilled(false);
                swatch.setFocusPainted(false);
                swatch.setOpaque(false);
                swatch.setToolTipText(icon.label);
                swatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                swatch.putClientProperty("noAutoRecompute", Boolean.TRUE);
                // the glyph paints its own selected and hover states
                glyph.setState(swatch.isSelected(), false);
                // Also fires when the ButtonGroup deselects this swatch because another one was
                // chosen, so the old selection repaints as unselected.
                swatch.addItemListener(event -> {
                    glyph.setState(swatch.isSelected(), swatch.getModel().isRollover());
                    swatch.repaint();
                });
                swatch.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent event) {
                        glyph.setState(swatch.isSelected(), true);
                        swatch.repaint();
                    }

                    @Override
                    public void mouseExited(MouseEvent event) {
                        glyph.setState(swatch.isSelected(), false);
                        swatch.repaint();
                    }
                });
                // Every press writes this icon into the cell, and the ButtonGroup keeps just one
                // swatch selected.
                swatch.addActionListener(event -> model.setValueAt(icon, row, column));
                group.add(swatch);
                swatches.add(swatch);
            }
            block.add(swatches, BorderLayout.CENTER);
            return block;
        }

        JComponent addSlider(TableModel model, int column, IntConsumer onMixChange) {
            int row = modelRow;
            // snapped to steps of 5, 100 when the cell holds no number
            int value = Math.max(0, Math.min(100,
                    model.getValueAt(row, column) instanceof Number n
                            ? (int) Math.round(n.doubleValue() / 5.0) * 5
                            : 100));

            JSlider slider = new JSlider(0, 100, value);
            slider.setMinorTickSpacing(5);
            slider.setSnapToTicks(true);
            slider.setOpaque(false);

            JLabel readout = new JLabel();
            readout.setFont(Theme.font(Font.PLAIN, 12));
            readout.setForeground(Theme.PRIMARY_TEXT);
            // right-aligned and sized to the widest reading, so it never resizes
            readout.setHorizontalAlignment(SwingConstants.RIGHT);
            // Measures the readout text for all 21 steps from 0 to 100 and reserves the widest
            // plus 2px.
            int readoutWidth = 0;
            for (int step = 0; step <= 100; step += 5) {
                readoutWidth = Math.max(readoutWidth, readout.getFontMetrics(readout.getFont())
                        .stringWidth(formatEquityMix(step)));
            }
            readout.setPreferredSize(new Dimension(readoutWidth + 2,
                    readout.getPreferredSize().height));
            Runnable refresh = () -> {
                readout.setText(formatEquityMix(slider.getValue()));
                if (onMixChange != null) {
                    onMixChange.accept(slider.getValue());
                }
            };
            refresh.run();
            slider.addChangeListener(event -> {
                refresh.run();
                // The readout and the callback follow every movement, but the model is written
                // only once the drag ends, as a double.
                if (!slider.getValueIsAdjusting()) {
                    model.setValueAt((double) slider.getValue(), row, column);
                }
            });

            // fixed preferred and minimum width, as for FixedWidthPanel
            JPanel block = new JPanel(new BorderLayout()) {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(Theme.scaled(60),
                            super.getPreferredSize().height);
                }

                @Override
                public Dimension getMinimumSize() {
                    return new Dimension(Theme.scaled(60),
                            super.getMinimumSize().height);
                }
            };
            block.setOpaque(false);
            JPanel header = new JPanel(new BorderLayout());
            header.setOpaque(false);
            JLabel caption = new JLabel("Investment mix");
            caption.setFont(Theme.font(Font.PLAIN, 12));
            caption.setForeground(SUBTLE_TEXT);
            header.add(caption, BorderLayout.WEST);
            header.add(readout, BorderLayout.EAST);
            block.add(header, BorderLayout.NORTH);
            block.add(slider, BorderLayout.CENTER);
            return trackField(block, model, column);
        }
    }

    /**
     * Example: 60 gives "60% equity · 40% bonds".
     */
    static String formatEquityMix(int equity) {
        return equity + "% equity · " + (100 - equity) + "% bonds";
    }

    /**
     * Example: 59.6 rounds to 60 and gives "60/40". 99.6 rounds to 100 and gives "100% equity",
     * and 0.4 rounds to 0 and gives "100% bonds".
     */
    static String formatEquityRatio(double equity) {
        long rounded = Math.round(equity);
        if (rounded >= 100) {
            return "100% equity";
        }
        if (rounded <= 0) {
            return "100% bonds";
        }
        return rounded + "/" + (100 - rounded);
    }

    /**
     * A non-number counts as 0. Example: 1234.5 rounds to 1235 and shows as "£1,235".
     */
    static String formatPounds(Object value) {
        double amount = value instanceof Number n ? n.doubleValue() : 0;
        return "£" + INTEGER_FORMAT.format(Math.round(amount));
    }

    /**
     * Any value that is not a Number, null included, reads as 0.
     */
    static double asDouble(Object value) {
        return value instanceof Number n ? n.doubleValue() : 0;
    }

    /**
     * Appends a percent sign to the InputFieldFactory decimal formatting of the ratio, so a ratio
     * of 12.5 is given the suffix as it stands, without being multiplied by 100.
     */
    static String formatPercent(double ratio) {
        return InputFieldFactory.formatDecimal(Double.valueOf(ratio)) + "%";
    }

    /** A transparent panel with a fixed preferred and minimum width of 60 (scaled);
     *  the grid's weights share out the remaining width. */
    private static final class FixedWidthPanel extends JPanel {
        FixedWidthPanel(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(Theme.scaled(60), super.getPreferredSize().height);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(Theme.scaled(60), super.getMinimumSize().height);
        }
    }

    /** A card with a rounded, outlined background that stretches horizontally. */
    static class RoundedPanel extends JPanel {
        RoundedPanel(LayoutManager layout) {
            super(layout);
            setOpaque(false);
            setAlignmentX(LEFT_ALIGNMENT);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The half-pixel inset keeps the one-pixel outline inside the component bounds instead
            // of clipping at the edges.
            RoundRectangle2D.Float shape = new RoundRectangle2D.Float(0.5f,
                    0.5f, getWidth() - 1, getHeight() - 1, 12, 12);
            g2.setColor(CARD_BACKGROUND);
            g2.fill(shape);
            g2.setColor(CARD_BORDER);
            g2.draw(shape);
            g2.dispose();
        }
    }

    /** The heading's 24px plus button; a rounded fill shows on hover. */
    private static final class AddButton extends JButton {
        private boolean hovered;

        AddButton() {
            // Preferred, minimum and maximum sizes are all 24 by 24, so the layout never resizes
            // the button.
            setPreferredSize(new Dimension(24, 24));
            putClientProperty("FocusRing.arc", 6);
            setMinimumSize(getPreferredSize());
            setMaximumSize(getPreferredSize());
            setBorder(new EmptyBorder(0, 0, 0, 0));
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            putClientProperty("noAutoRecompute", Boolean.TRUE);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hovered = false;
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            if (hovered) {
                g2.setColor(HOVER_BACKGROUND);
                g2.fill(new RoundRectangle2D.Float(0, 0, width, height, 6, 6));
            }
            g2.setColor(ICON_COLOR);
            g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            float centreX = width / 2f;
            float centreY = height / 2f;
            // Two strokes, each 5.5px either side of the centre, draw an 11px plus sign.
            float arm = 5.5f;
            g2.draw(new Line2D.Float(centreX - arm, centreY, centreX + arm, centreY));
            g2.draw(new Line2D.Float(centreX, centreY - arm, centreX, centreY + arm));
            g2.dispose();
        }
    }

    /** The dashed "+ Add" row after the list's cards. Hover tints it; a press
     *  or keyboard activation works like the heading's plus button. */
    private final class AddRowPanel extends JPanel {
        private boolean hovered;

        AddRowPanel() {
            super(new GridBagLayout());
            setOpaque(false);
            setAlignmentX(LEFT_ALIGNMENT);
            setBorder(new EmptyBorder(5, 10, 5, 10));
            JLabel content = new JLabel("+  " + addText);
            content.setFont(Theme.font(Font.PLAIN, 13));
            content.setForeground(Theme.PRIMARY_TEXT);
            add(content);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Keyboard activation and a left-button press run the same steps as onAddPressed:
            // commit, then open the default row if there is one.
            FocusRing.bindActivation(this, () -> {
                commitEditors();
                int index = source.getDefaultIndex();
                if (index >= 0) {
                    selectRow(index);
                }
            });
            putClientProperty("FocusRing.arc", 12);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hovered = false;
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent event) {
                    if (!SwingUtilities.isLeftMouseButton(event)) {
                        return;
                    }
                    commitEditors();
                    int index = source.getDefaultIndex();
                    if (index >= 0) {
                        selectRow(index);
                    }
                }
            });
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            RoundRectangle2D.Float shape = new RoundRectangle2D.Float(0.5f,
                    0.5f, getWidth() - 1, getHeight() - 1, 12, 12);
            if (hovered) {
                g2.setColor(ADD_ROW_HOVER_BACKGROUND);
                g2.fill(shape);
            }
            g2.setColor(ADD_ROW_BORDER);
            g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                    1, new float[] {4, 3}, 0));
            g2.draw(shape);
            g2.dispose();
        }
    }

    /** A label whose preferred width is capped at 60 and whose minimum width is zero. */
    static class TruncatingLabel extends JLabel {
        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            return new Dimension(Math.min(size.width, 60), size.height);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, super.getPreferredSize().height);
        }

        @Override
        public Dimension getMaximumSize() {
            return super.getPreferredSize();
        }

    }

    /** The collapsed card's note, painted as a pill; hidden while its text is null. */
    static class BadgeLabel extends JLabel {
        BadgeLabel() {
            setFont(Theme.font(Font.PLAIN, 11));
            setForeground(BADGE_TEXT);
            // The 13px left padding is the pill's 6px offset plus 7px of padding inside the pill,
            // matching the 7px on the right.
            setBorder(new EmptyBorder(1, 13, 1, 7));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(BADGE_BACKGROUND);
            // the pill starts 6px in, leaving a gap after the title
            int margin = 6;
            // An arc equal to the height gives fully rounded ends. The pill is painted first and
            // the text on top by the superclass.
            g2.fillRoundRect(margin, 0, getWidth() - margin, getHeight(), getHeight(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }

        @Override
        public void setText(String text) {
            super.setText(text);
            // A null text hides the badge, so the title line shows no empty pill.
            setVisible(text != null);
        }

    }

    /** A chevron: pointing down when collapsed, up when expanded. */
    static final class ChevronIcon implements Icon {
        private final boolean expanded;

        ChevronIcon(boolean expanded) {
            this.expanded = expanded;
        }

        @Override
        public int getIconWidth() {
            return 10;
        }

        @Override
        public int getIconHeight() {
            return 10;
        }

        @Override
        public void paintIcon(Component comp, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(SUBTLE_TEXT);
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The middle point sits 2px above or below y+5, which points the chevron up or down
            // inside the 10px icon.
            int top = y + 5;
            if (expanded) {
                g2.drawPolyline(new int[] {x + 1, x + 5, x + 9}, new int[] {top + 2, top - 2, top + 2}, 3);
            } else {
                g2.drawPolyline(new int[] {x + 1, x + 5, x + 9}, new int[] {top - 2, top + 2, top - 2}, 3);
            }
            g2.dispose();
        }
    }

    /** The heading hint: a little outline circle with an "i". */
    static final class InfoIcon implements Icon {
        @Override
        public int getIconWidth() {
            return 13;
        }

        @Override
        public int getIconHeight() {
            return 13;
        }

        @Override
        public void paintIcon(Component comp, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(SUBTLE_TEXT);
            g2.setStroke(new BasicStroke(1.1f));
            // An 11px circle inset 1px, with a 2px dot and a 2px by 4px stem forming the "i".
            g2.drawOval(x + 1, y + 1, 11, 11);
            g2.fillOval(x + 6, y + 3, 2, 2); // tittle
            g2.fillRect(x + 6, y + 6, 2, 4); // stem
            g2.dispose();
        }
    }

    /** An outline trash can for the remove button. */
    static final class TrashIcon implements Icon {
        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 13;
        }

        @Override
        public void paintIcon(Component comp, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(ACCENT_TEXT);
            g2.setStroke(new BasicStroke(1.2f));
            // The lid spans 10px, with a 4px-wide handle above it and an 8px rounded body below
            // holding two ribs.
            g2.drawLine(x + 1, y + 3, x + 11, y + 3); // lid
            g2.drawLine(x + 4, y + 3, x + 4, y + 1); // handle
            g2.drawLine(x + 4, y + 1, x + 8, y + 1);
            g2.drawLine(x + 8, y + 1, x + 8, y + 3);
            g2.drawRoundRect(x + 2, y + 4, 8, 8, 2, 2); // body
            g2.drawLine(x + 5, y + 6, x + 5, y + 10); // ribs
            g2.drawLine(x + 7, y + 6, x + 7, y + 10);
            g2.dispose();
        }
    }
}
