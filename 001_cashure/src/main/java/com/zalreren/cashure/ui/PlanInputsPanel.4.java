package com.zalreren.cashure.ui;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.DetailLevel;

class PlanInputsPanel extends JPanel {

    /** The scenario slots, from the {@code startingSlots} hook when it is set, else the defaults. */
    final PlanForm[] slots = startingSlots != null ? startingSlots.get() : defaultSlots();
    /** The scenario the edit drawer was opened for. */
    private PlanSlot activeDrawerScenario;

    /** The slot (scenario) currently being edited. */
    private int editingSlot;
    final JPanel personToggleRow;
    private JComponent taxTab;
    /** Recomputes the results, e.g. after a display setting changes. */
    private Runnable recomputeTrigger;
    /** Right-hand drawer for editing people. */
    private JPanel editPeopleDrawer;
    /** The drawer's tabs. */
    private JTabbedPane editPeopleTabs;
    /** The slot each drawer tab refers to, parallel to {@link #editPeopleTabs}'s tabs. */
    private final List<Integer> editPeopleTabSlots;
    private boolean editPeopleDrawerOpen;
    private int drawerOpenWidth;
    /** Smallest width the results keep when the drawer is open (the drawer's min is 320). */
    private static final int DRAWER_MIN_RESULTS_WIDTH = Theme.scaledDimension(500, 400).width;
    /** Current drawer width, changed by the open / close animation and by dragging. */
    private int drawerCurrentWidth;
    private javax.swing.Timer drawerAnimTimer;

    /** The drawer's display state. */
    private enum DrawerState { CLOSED, COLLAPSED, EXPANDED }

    private static final Color SPLITTER_FILL = Theme.adaptiveColor(0xE8EDF7, 0x232B36);
    private static final Color SPLITTER_LINE = Theme.SPLITTER_LINE;
    /** Called when the right-hand drawer is closed. */
    private Runnable drawerClosed;

    /** The Settings dialog last opened. */
    private JDialog openTaxSettingsDialog;
    /** Where the Settings window was last left, restored on the next open; null until first closed. */
    private java.awt.Point lastTaxSettingsDialogLocation;
    /**
     * A {@link JSlider} with one stop per text size, showing an "A" under each stop at that
     * stop's own size.
     */
    static final class LabelledEnumSlider extends JSlider {

        /**
         * @param labels the text sizes, one per stop; the slider starts at the current one
         */
        LabelledEnumSlider(com.zalreren.cashure.FontSize[] labels) {
            // The range is 0..labels.length-1, and the label table below is keyed by ordinal, so
            // labels must be the FontSize values in ordinal order. An empty array makes max below
            // min, which JSlider rejects.
            super(0, labels.length - 1, com.zalreren.cashure.FontSize.getLevel().ordinal());
            var labelTable = new java.util.Hashtable<Integer, javax.swing.JLabel>();
            var baseFont = new javax.swing.JLabel().getFont();
            for (var size : labels) {
                var stop = new javax.swing.JLabel("A");
                // Math.round(double) gives a long, which widens to float but not to int, so this
                // calls deriveFont(float) and sets a point size rather than a style; a scale of
                // 1.25 gives 15. Rounding to an int instead would pick the style overload.
                stop.setFont(baseFont.deriveFont(Math.round(12.0 * size.getScale())));
                stop.setForeground(CardListPanel.SUBTLE_TEXT);
                stop.getAccessibleContext().setAccessibleName(size.getDisplayName());
                labelTable.put(size.ordinal(), stop);
            }
            setLabelTable(labelTable);
            setPaintLabels(true);
        }
    }

    /**
     * Registers a callback for when the right-hand edit-people drawer is closed.
     */
    void setDrawerClosedCallback(Runnable callback) {
        this.drawerClosed = callback;
    }

    /**
     * The scenario whose edit drawer is open, or {@code null} when no edit drawer is open.
     */
    PlanSlot getOpenDrawerScenario() {
        // activeDrawerScenario may remain set after a close; the open flag decides whether it
        // counts.
        return editPeopleDrawerOpen ? activeDrawerScenario : null;
    }

    /**
     * Adds the draggable resize grip at the drawer's west edge. Dragging keeps the drawer at
     * least 320 wide and, when it has a parent, leaves the results at least
     * {@link #DRAWER_MIN_RESULTS_WIDTH}, resizing live as it moves.
     */
    private void addDrawerSplitter() {
        var grip = new JPanel();
        grip.setOpaque(true);
        grip.setBackground(SPLITTER_FILL);
        grip.setBorder(new javax.swing.border.MatteBorder(0, 1, 0, 1, SPLITTER_LINE));
        grip.setPreferredSize(new Dimension(7, 1));
        grip.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        grip.setToolTipText("Drag to resize");
        // An array because the anonymous listener cannot reassign captured locals. Both slots are
        // written on press and read on every drag.
        int[] start = new int[2]; // [0] = screen-x at press, [1] = drawer width at press
        var drag = new MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                // Stop any open / close slide so the grab takes over immediately.
                if (drawerAnimTimer != null && drawerAnimTimer.isRunning()) drawerAnimTimer.stop();
                start[0] = e.getXOnScreen();
                start[1] = drawerCurrentWidth;
            }
            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                Container box = editPeopleDrawer.getParent();
                // The floor of 320 stops maxWidth falling below the drawer's minimum in a narrow
                // parent. A 700-wide parent gives 700 - 500 = 200, which is raised to 320, so the
                // drawer may then crowd the results below DRAWER_MIN_RESULTS_WIDTH.
                int maxWidth = box != null
                    ? Math.max(320, box.getWidth() - DRAWER_MIN_RESULTS_WIDTH)
                    : Integer.MAX_VALUE;
                // Dragging left widens the drawer because its grip is on the west edge. Pressing
                // at x 1000 with width 400 and dragging to x 950 gives 450, kept within
                // 320..maxWidth.
                int width = Math.max(320, Math.min(maxWidth, start[1] + (start[0] - e.getXOnScreen())));
                drawerCurrentWidth = width;
                // The dragged width also becomes the remembered open width, not just the current
                // one.
                drawerOpenWidth = width;
                // Validates synchronously rather than with revalidate(), so the layout follows the
                // pointer within the same drag event.
                if (box != null) { box.invalidate(); box.validate(); }
                editPeopleDrawer.repaint();
            }
        };
        grip.addMouseListener(drag);
        grip.addMouseMotionListener(drag);
        editPeopleDrawer.add(grip, BorderLayout.WEST);
    }

    /**
     * Animates the drawer to {@code target} width over 220 ms by stepping
     * {@link #drawerCurrentWidth}.
     */
    private void animateDrawerWidth(int target) {
        // Any slide in progress is cancelled first, so a new one starts from wherever the width
        // has reached. This happens even when delta is 0 and nothing new starts.
        if (drawerAnimTimer != null && drawerAnimTimer.isRunning()) drawerAnimTimer.stop();
        int start = drawerCurrentWidth;
        int delta = target - start;
        if (delta == 0) return;
        // The parent is read once when the slide starts; if the drawer has no parent then, every
        // tick falls back to revalidate().
        var box = editPeopleDrawer.getParent();
        long startTime = System.currentTimeMillis();
        drawerAnimTimer = new javax.swing.Timer(15, null);
        drawerAnimTimer.addActionListener(e -> {
            // Progress comes from elapsed time rather than tick count, so slow ticks do not
            // stretch the 220 ms. It is capped at 1 so the last tick lands exactly.
            double t = Math.min(1.0, (System.currentTimeMillis() - startTime) / 220.0);
            // Worked example: at t = 0.5 (110 ms) eased = 1 - 0.5^3 = 0.875, so sliding from 0 to
            // 400 gives 350.
            double eased = 1 - Math.pow(1 - t, 3); // ease-out cubic
            drawerCurrentWidth = (int) Math.round(start + delta * eased);
            if (box != null) { box.invalidate(); box.validate(); }
            else editPeopleDrawer.revalidate();
            editPeopleDrawer.repaint();
            if (t >= 1.0) {
                // Snaps to the exact target so rounding in the eased steps leaves no one-pixel
                // remainder.
                drawerCurrentWidth = target;
                drawerAnimTimer.stop();
                // Width settled: lay the open drawer's contents out at their final width.
                if (target > 0) refreshEditPeopleDrawer();
            }
        });
        drawerAnimTimer.start();
    }

    /**
     * Revalidates the showing drawer and refreshes its showing {@link Refreshable}s, once soon
     * and once more after 250 ms.
     */
    private void refreshEditPeopleDrawer() {
        // Does nothing if the drawer is no longer showing, so the delayed second run is harmless
        // after a close.
        Runnable refresh = () -> {
            if (!editPeopleDrawer.isShowing()) return;
            FormComponents.revalidateTree((Component) editPeopleDrawer);
            // Only Refreshables under showing containers; hidden ones are skipped.
            var showing = new java.util.ArrayList<Refreshable>();
            collectShowingComponents(editPeopleDrawer, Refreshable.class, showing);
            for (var refreshable : showing) Refreshable.refresh(refreshable);
            editPeopleDrawer.revalidate();
            editPeopleDrawer.repaint();
        };
        // Runs once after pending events and again after 250 ms, giving late layout passes a
        // second chance to settle. The timer is one-shot.
        SwingUtilities.invokeLater(refresh);
        var settle = new javax.swing.Timer(250, e -> refresh.run());
        settle.setRepeats(false);
        settle.start();
    }

    /**
     * Collects every showing component of a type under {@code root} into {@code out}, descending
     * only through showing containers.
     */
    private static <T extends Component> void collectShowingComponents(
            Component root, Class<T> type, java.util.List<T> out) {
        // A hidden component prunes its whole subtree, even if its children report their own
        // visibility as true.
        if (!root.isShowing()) return;
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof Container box)
            for (var component : box.getComponents())
                collectShowingComponents(component, type, out);
    }

    /** Top ancestor window, or null when not part of a hierarchy (used as the settings dialog's owner). */
    private Window getOwnerWindow() {
        // personToggleRow serves only as a probe for the enclosing window; it returns null until
        // the panel is in one.
        return SwingUtilities.getWindowAncestor(personToggleRow);
    }

    /**
     * Opens {@code slot}'s drawer at a person: the drawer tab in view when the drawer is open,
     * else the slot being edited when it is filled, else slot 0 when filled, else slot 1.
     */
    void editScenario(PlanSlot slot) {
        // When neither slot 0 nor the slot being edited is filled, this falls to 1 without
        // checking whether slot 1 is filled.
        int index = slots[editingSlot].filled
            ? editingSlot
            : (slots[0].filled ? 0 : 1);
        // The person the drawer tab is viewing wins.
        if (editPeopleDrawerOpen && editPeopleTabs != null) {
            int vi = editPeopleTabs.getSelectedIndex();
            // The tab index can be -1 when no tab is selected. The list is parallel to the tabs,
            // so an index past its end is ignored.
            if (vi >= 0 && vi < editPeopleTabSlots.size())
                index = editPeopleTabSlots.get(vi);
        }
        openDrawer(slot, index);
    }

    /** Opens the Settings dialog (modeless), or brings the one already showing to the front. */
    void showSettingsDialog(Component anchor) {
        if (openTaxSettingsDialog != null && openTaxSettingsDialog.isShowing()) {
            // Already open - bring it forward instead of stacking a duplicate.
            openTaxSettingsDialog.toFront();
            openTaxSettingsDialog.requestFocus();
            return;
        }
        var owner = getOwnerWindow();
        // Falls back to the anchor's window when this panel is not yet in a window. If both are
        // null the dialog has no owner.
        var dialog = new JDialog(owner != null ? owner : SwingUtilities.getWindowAncestor(anchor),
            "Settings", java.awt.Dialog.ModalityType.MODELESS);
        // Recorded before the dialog is shown so a second call finds it and brings it forward.
        openTaxSettingsDialog = dialog;
        // The Tax tab is shown only at Medium detail or above.
        var monotone = new javax.swing.JTabbedPane();
        monotone.addTab("General", FormLayouts.wrapInScrollPane(buildSettingsPanel()));
        // Runs whenever visibility is re-evaluated. The index checks make it idempotent, so Tax is
        // never added twice or removed when absent, and it always goes back after General.
        ComponentVisibility.register(monotone, () -> {
            boolean visible = DetailLevel.isAtLeast(DetailLevel.MEDIUM);
            int taxIndex = monotone.indexOfComponent(taxTab);
            if (visible && taxIndex < 0) monotone.addTab("Tax", taxTab);
            else if (!visible && taxIndex >= 0) monotone.removeTabAt(taxIndex);
        });
        var body = new JPanel(new BorderLayout());
        body.add(monotone, BorderLayout.CENTER);
        var close = new JButton("Close");
        // dispose() fires windowClosed, which is where the location below is saved. Both Close and
        // Escape dispose.
        close.addActionListener(ev -> dialog.dispose());
        DialogBinder.bindEscape(dialog, dialog::dispose);
        var footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        footer.setBorder(new EmptyBorder(0, 16, 8, 16));
        footer.add(close);
        body.add(footer, BorderLayout.SOUTH);
        dialog.setContentPane(body);
        // The size is scaled with the theme; a remembered location is reused, but the size is
        // always reset.
        dialog.setSize(Theme.scaledDimension(560, 840));
        // Same place as when last closed, else beside the anchor.
        if (lastTaxSettingsDialogLocation != null) dialog.setLocation(lastTaxSettingsDialogLocation);
        else dialog.setLocationRelativeTo(anchor);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosed(java.awt.event.WindowEvent e) {
                // windowClosed fires on dispose, not on setVisible(false), so the position is
                // saved only for a real close.
                lastTaxSettingsDialogLocation = dialog.getLocation();
            }
        });
        dialog.setVisible(true);
    }

    /** The General tab of the Settings dialog. */
    private JComponent buildSettingsPanel() {
        var panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(16, 20, 16, 20));
        var gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        // Appearance: light or dark colour theme.
        var appearanceTitle = new JLabel("Appearance");
        appearanceTitle.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 6, 0);
        panel.add(appearanceTitle, gbc);

        var lightRadio = new JRadioButton("Light");
        var darkRadio = new JRadioButton("Dark");
        var appearanceGroup = new ButtonGroup();
        appearanceGroup.add(lightRadio);
        appearanceGroup.add(darkRadio);
        (com.zalreren.cashure.ThemePreference.isDark() ? darkRadio : lightRadio).setSelected(true);
        lightRadio.setName("themeLight");
        darkRadio.setName("themeDark");
        ActionListener appearanceListener = ev -> {
            var mode = darkRadio.isSelected() ? com.zalreren.cashure.ThemePreference.ThemeMode.DARK
                : com.zalreren.cashure.ThemePreference.ThemeMode.LIGHT;
            // Clicking the radio that is already selected still fires an action; this check makes
            // that a no-op.
            if (mode == com.zalreren.cashure.ThemePreference.getMode()) return; // ignore the deselected radio
            ThemeManager.setMode(mode);
            if (recomputeTrigger != null) recomputeTrigger.run(); // recompute so the chart repaints
        };
        lightRadio.addActionListener(appearanceListener);
        darkRadio.addActionListener(appearanceListener);
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel.add(lightRadio, gbc);
        gbc.gridy = 2;
        gbc.insets = new Insets(0, 0, 18, 0);
        panel.add(darkRadio, gbc);

        // Hover notes: the master switch and its per-kind checkboxes.
        var tooltipSectionLabel = new JLabel("Hover notes");
        tooltipSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 3;
        gbc.insets = new Insets(0, 0, 6, 0);
        panel.add(tooltipSectionLabel, gbc);

        var tooltipsPanel = new JPanel();
        tooltipsPanel.setLayout(new BoxLayout(tooltipsPanel, BoxLayout.Y_AXIS));
        tooltipsPanel.setOpaque(false);

        // The group switch, ticked only when every kind is on: showing or hiding the lot
        // is one click (the per-kind boxes beneath it are the individual switches).
        var tooltipsAllCheckbox = new JCheckBox("Select all");
        tooltipsAllCheckbox.setName("tooltipsAll");
        tooltipsAllCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        tooltipsPanel.add(tooltipsAllCheckbox);
        tooltipsPanel.add(Box.createVerticalStrut(4));

        var kindCheckboxes = new java.util.ArrayList<JCheckBox>();
        // allMatch is true on an empty list, so "Select all" shows ticked when there are no kinds
        // at all.
        Runnable syncTooltipsAll = () -> tooltipsAllCheckbox.setSelected(
            kindCheckboxes.stream().allMatch(javax.swing.AbstractButton::isSelected));
        for (var kind : TooltipSettings.TooltipKind.values()) {
            var check = new JCheckBox(kind.label, TooltipSettings.isKindEnabled(kind));
            check.setName(kind.settingKey);
            check.setAlignmentX(Component.LEFT_ALIGNMENT);
            check.addActionListener(ev -> {
                TooltipSettings.setKindEnabled(kind, check.isSelected());
                syncTooltipsAll.run();
            });
            kindCheckboxes.add(check);
            tooltipsPanel.add(check);
        }
        // First sync once every kind box exists, so "Select all" starts consistent with the saved
        // settings.
        syncTooltipsAll.run();
        tooltipsAllCheckbox.addActionListener(ev -> {
            // setSelected does not fire ActionListeners, so the per-kind listeners above never run
            // here; the loop below has to write each kind's setting itself.
            for (var check : kindCheckboxes) check.setSelected(tooltipsAllCheckbox.isSelected());
            for (var kind : TooltipSettings.TooltipKind.values())
                TooltipSettings.setKindEnabled(kind, tooltipsAllCheckbox.isSelected());
        });
        gbc.gridy = 4;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(tooltipsPanel, gbc);

        // The order of items in chart hover notes and the Year breakdown.
        var listOrderSectionLabel = new JLabel("Order of lists");
        listOrderSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 5;
        gbc.insets = new Insets(18, 0, 6, 0);
        panel.add(listOrderSectionLabel, gbc);

        var chartOrderRadio = new JRadioButton("In the order the items appear on the charts");
        var amountOrderRadio = new JRadioButton("By amount, biggest first");
        var listOrderGroup = new ButtonGroup();
        listOrderGroup.add(chartOrderRadio);
        listOrderGroup.add(amountOrderRadio);
        (ListOrder.isAmountOrder() ? amountOrderRadio : chartOrderRadio)
            .setSelected(true);
        chartOrderRadio.setName("listOrderChart");
        amountOrderRadio.setName("listOrderAmount");
        var listOrderNoteTip = "Chart hover notes and the Year breakdown (Details, Flow and Waterfall)"
            + " list items in the same order as the bars are stacked.";
        chartOrderRadio.setToolTipText(listOrderNoteTip);
        amountOrderRadio.setToolTipText("Chart hover notes and the Year breakdown (Details, Flow"
            + " and Waterfall) list the biggest amounts first.");
        chartOrderRadio.addActionListener(ev ->
            ListOrder.setSortMode(ListOrder.SortMode.CHART));
        amountOrderRadio.addActionListener(ev ->
            ListOrder.setSortMode(ListOrder.SortMode.AMOUNT));
        gbc.gridy = 6;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel.add(chartOrderRadio, gbc);
        gbc.gridy = 7;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(amountOrderRadio, gbc);

        // The Debits & Credits view: one choice for both its chart's and its table's hover notes.
        var debitsAndCreditsSectionLabel = new JLabel("Debits & Credits hover notes");
        debitsAndCreditsSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 8;
        gbc.insets = new Insets(18, 0, 6, 0);
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(debitsAndCreditsSectionLabel, gbc);

        var reportCombo = new JComboBox<ReportView>();
        // Set while the combo's items are rebuilt, so the rebuild's events change no setting.
        // An array, so the lambdas below can share it.
        var suppressReportViewEvents = new boolean[]{ false };
        reportCombo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean selected, boolean focused) {
                super.getListCellRendererComponent(list, value, index, selected, focused);
                if (value instanceof ReportView view) {
                    setText(view.label);
                    setToolTipText(view.description);
                }
                return this;
            }
        });
        // Filled under the suppress flag so that building the items does not overwrite the saved
        // report view.
        populateModeCombo(reportCombo, suppressReportViewEvents);
        // A detail-level change can add or remove the By type entry; rebuild the items.
        DetailLevel.addWeakListener(reportCombo,
            combo -> populateModeCombo(combo, suppressReportViewEvents));
        reportCombo.setName("dcTooltip");
        reportCombo.setToolTipText(
            "Applies to the Debits & Credits chart's bar hover notes and the table's Year/Age"
                + " hover notes. By type is offered at Medium and High detail.");
        reportCombo.addActionListener(ev -> {
            // Selection changes made by populateModeCombo arrive here too; only user choices may
            // reach ReportViewState.
            if (suppressReportViewEvents[0]) return;
            if (reportCombo.getSelectedItem() instanceof ReportView view)
                ReportViewState.setMode(view);
        });
        gbc.gridy = 9;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(reportCombo, gbc);

        // Detail level: one radio button per level.
        var detailSectionLabel = new JLabel("Detail level");
        detailSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = 11;
        gbc.insets = new Insets(18, 0, 6, 0);
        panel.add(detailSectionLabel, gbc);
        var detailGroup = new ButtonGroup();
        // From here rows are numbered by this counter, so sections can be added or dropped without
        // renumbering, and the glue always takes the last row.
        int settingsRow = 12;
        for (DetailLevel level : DetailLevel.values()) {
            var button = new JRadioButton(level.getLabel() + " \u2013 " + level.getDescription());
            button.setName("detail" + level.getLabel());
            button.setSelected(level == DetailLevel.current());
            detailGroup.add(button);
            button.addActionListener(ev -> {
                // Re-clicking the current level would otherwise recompute for nothing.
                if (level == DetailLevel.current()) return;
                // The busy cursor is cleared with invokeLater so it stays up until the events
                // queued by the level change and recompute have run.
                var done = BusyCursor.beginBusy(this);
                try {
                    DetailLevel.setLevel(level);
                    if (recomputeTrigger != null) recomputeTrigger.run();
                } finally { SwingUtilities.invokeLater(done); }
            });
            gbc.gridy = settingsRow++;
            gbc.insets = new Insets(0, 0, 2, 0);
            panel.add(button, gbc);
        }
        var detailNote = new FormComponents.WrappingLabel(
            "Only what's shown changes: settings a level hides keep their values and still count in your plan.");
        detailNote.setFont(Theme.font(Font.PLAIN, 11));
        detailNote.setForeground(CardListPanel.SUBTLE_TEXT);
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(4, 0, 0, 0);
        panel.add(detailNote, gbc);

        // Text size.
        var textSizeSectionLabel = new JLabel("Text size");
        textSizeSectionLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(18, 0, 6, 0);
        panel.add(textSizeSectionLabel, gbc);
        var levels = com.zalreren.cashure.FontSize.values();
        var sizeCaption = new JLabel(com.zalreren.cashure.FontSize.getLevel().getDisplayName());
        sizeCaption.setName("textSizeCaption");
        sizeCaption.setFont(Theme.font(Font.PLAIN, 12));
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel.add(sizeCaption, gbc);
        var textSizeSlider = new LabelledEnumSlider(levels);
        textSizeSlider.setName("textSizeSlider");
        textSizeSlider.setSnapToTicks(true);
        textSizeSlider.setMajorTickSpacing(1);
        textSizeSlider.setPaintTicks(true);
        textSizeSlider.setOpaque(false);
        textSizeSlider.getAccessibleContext().setAccessibleName("Text size");
        textSizeSlider.addChangeListener(ev -> {
            // The slider range matches levels, so the value is always a valid index.
            var chosen = levels[textSizeSlider.getValue()];
            sizeCaption.setText(chosen.getDisplayName());
            // Commit on release, not while dragging.
            if (!textSizeSlider.getValueIsAdjusting() && chosen != com.zalreren.cashure.FontSize.getLevel()) {
                var done = BusyCursor.beginBusy(this);
                try {
                    com.zalreren.cashure.FontSize.setLevel(chosen);
                    if (recomputeTrigger != null) recomputeTrigger.run();
                } finally { SwingUtilities.invokeLater(done); }
            }
        });
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel.add(textSizeSlider, gbc);

        // Scenarios: how saving works.
        var scenarioLabel = new JLabel("Saved scenarios");
        scenarioLabel.setFont(Theme.semiBoldFont(13));
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(18, 0, 6, 0);
        panel.add(scenarioLabel, gbc);
        // Where the scenario files go.
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(buildScenarioFolderRow(), gbc);

        var scenarioNote = new FormComponents.WrappingLabel(
            "Each scenario is saved here on its own, as a .csr file named after it, whenever anything"
                + " in it changes: its inputs, the settings it was run with, the percentile, year,"
                + " sliders, legends and filters shown. The scenarios that were open come back next"
                + " time, and any saved one can be opened from a scenario's selector (the \u25be"
                + " beside its name).");
        scenarioNote.setFont(Theme.font(Font.PLAIN, 11));
        scenarioNote.setForeground(CardListPanel.SUBTLE_TEXT);
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(4, 0, 0, 0);
        panel.add(scenarioNote, gbc);

        // When ticked, deleting a scenario asks for confirmation first.
        var confirmDeleteCheckbox = new JCheckBox("Ask before deleting a scenario",
            DeleteConfirmation.isConfirmDelete());
        confirmDeleteCheckbox.setName("confirmDeleteScenario");
        confirmDeleteCheckbox.setToolTipText(
            "When ticked, deleting a plan asks you to confirm first.");
        confirmDeleteCheckbox.addActionListener(
            ev -> DeleteConfirmation.setConfirmDelete(confirmDeleteCheckbox.isSelected()));
        DeleteConfirmation.addWeakListener(confirmDeleteCheckbox,
            check -> check.setSelected(DeleteConfirmation.isConfirmDelete()));
        gbc.gridy = settingsRow++;
        gbc.insets = new Insets(8, 0, 0, 0);
        panel.add(confirmDeleteCheckbox, gbc);

        // Licence: shown only while a licence is entered.
        if (com.zalreren.cashure.licence.LicenceDialog.getCurrentLicence() != null) {
            var licenceHeading = new JLabel("Licence");
            licenceHeading.setFont(Theme.semiBoldFont(13));
            gbc.gridy = settingsRow++;
            gbc.insets = new Insets(18, 0, 6, 0);
            panel.add(licenceHeading, gbc);
            var licenceStatusLabel = new FormComponents.WrappingLabel(licenceStatus());
            licenceStatusLabel.setName("licenceSummary");
            gbc.gridy = settingsRow++;
            gbc.insets = new Insets(0, 0, 6, 0);
            panel.add(licenceStatusLabel, gbc);
            // The status line re-reads after a new licence is entered.
            var enterNewButton = new JButton("Enter a new licence...");
            enterNewButton.setName("licenceEnterNew");
            enterNewButton.addActionListener(ev -> {
                // The status text is re-read only when the prompt reports that a new licence was
                // accepted.
                if (com.zalreren.cashure.licence.LicenceDialog.promptNewLicence())
                    licenceStatusLabel.setHtmlText(licenceStatus());
            });
            var enterNewRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            enterNewRow.setOpaque(false);
            enterNewRow.add(enterNewButton);
            gbc.gridy = settingsRow++;
            gbc.insets = new Insets(0, 0, 0, 0);
            panel.add(enterNewRow, gbc);

            // Licence issuing: shown only for a licence the issuer check accepts.
            if (com.zalreren.cashure.licence.LicenceIssuer.matchesBundledLicence(
                    com.zalreren.cashure.licence.LicenceDialog.getCurrentLicence())) {
                var issueHeading = new JLabel("Issue a licence");
                issueHeading.setFont(Theme.semiBoldFont(13));
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(18, 0, 6, 0);
                panel.add(issueHeading, gbc);
                var issueNote = new FormComponents.WrappingLabel(
                    "Paste the request code and email address a user sent you. This signs a licence for"
                        + " their computer with your private key file and writes the reply to send back.");
                issueNote.setFont(Theme.font(Font.PLAIN, 11));
                issueNote.setForeground(CardListPanel.SUBTLE_TEXT);
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 8, 0);
                panel.add(issueNote, gbc);

                var issuePanel = new LicenceIssuePanel();
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 0, 0);
                panel.add(issuePanel, gbc);

                // The licence lists refresh whenever the issue panel reports a change.
                var licencesPanel = new LicencePanel(issuePanel::getKeyLocationPath);
                // The issue panel drives the licence lists; each reported change reloads them.
                issuePanel.setOnChange(licencesPanel::refresh);
                var grantedHeading = new JLabel("Granted licences");
                grantedHeading.setFont(Theme.semiBoldFont(13));
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(18, 0, 6, 0);
                panel.add(grantedHeading, gbc);
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 0, 0);
                panel.add(licencesPanel.grantedPanel(), gbc);

                var revokedHeading = new JLabel("Revoked licences");
                revokedHeading.setFont(Theme.semiBoldFont(13));
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(18, 0, 6, 0);
                panel.add(revokedHeading, gbc);
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 0, 0);
                panel.add(licencesPanel.revokedPanel(), gbc);

                var licenceFilesHeading = new JLabel("Licence and key files");
                licenceFilesHeading.setFont(Theme.semiBoldFont(13));
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(18, 0, 6, 0);
                panel.add(licenceFilesHeading, gbc);
                gbc.gridy = settingsRow++;
                gbc.insets = new Insets(0, 0, 0, 0);
                panel.add(licencesPanel.buildPanel(), gbc);
            }
        }

        // Vertical glue so the content stays top-aligned when the dialog is tall.
        gbc.gridy = settingsRow;
        // Only this row has vertical weight (the rows above keep weighty 0), so extra height goes
        // below the content.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(Box.createVerticalGlue(), gbc);
        return panel;
    }

}
