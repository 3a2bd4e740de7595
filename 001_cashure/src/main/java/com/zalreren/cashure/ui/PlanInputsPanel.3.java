package com.zalreren.cashure.ui;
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
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.OverlayLayout;
import javax.swing.ToolTipManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

class PlanInputsPanel extends JPanel {

    private static JButton createCloseButton(String tooltip) {
        JButton b = new JButton("×");
        FocusRing.prepareButton(b);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setMargin(new Insets(0, 4, 0, 4));
        b.setFont(Theme.font(Font.PLAIN, 16));
        b.setToolTipText(tooltip);
        return b;
    }

    /** Band behind each drawer section's header row. */
    static final Color SECTION_HEADER_BG = Theme.adaptiveColor(
        0xf6f8fc, 0x1a2028);

    private static final Color SPLITTER_FILL = Theme.adaptiveColor(0xe8edf7, 0x232b36);
    private static final Color SPLITTER_LINE = Theme.border;

    private static final int MIN_YEAR_BODY_HEIGHT = 140;
    private static final int MIN_PEOPLE_HEIGHT = 180;
    /** Floor for the People section in the details layout. */
    private static final int MIN_PEOPLE_HEIGHT_WITH_DETAILS = 60;

    /** Default year-body heights for the standard and the details layout. */
    private static final int YEAR_BODY_HEIGHT = 280;
    private static final int YEAR_BODY_HEIGHT_WITH_DETAILS = 480;
    private int yearBodyHeight;
    private int yearBodyHeightWithDetails;
    /** Layout signature (people state × 3 + year state) the sections host
     *  was last built for; updateSections only rebuilds when it changes. */
    private int lastLayoutSig;
    /** True once the user has resized the details-layout year breakdown via
     *  the splitter; natural-height updates then only grow it. */
    private boolean detailsHeightDragged;

    private int currentYearBodyHeight() {
        // Only chart view with details hidden counts as the standard layout. Every other mode
        // reads and writes the details-layout height.
        boolean standard = DragLock.viewMode() == DragLock.ViewMode.CHART && !DragLock.detailsShown();
        return standard ? yearBodyHeight : yearBodyHeightWithDetails;
    }

    /** Picks up a new natural body height from the waterfall panel for the
     *  details layout. If the user hasn't dragged the splitter the new height
     *  is adopted; after a drag the height only grows. */
    private void updateYearBodyHeight() {
        int natural = DragLock.naturalBodyHeight();
        // A non-positive natural height leaves the stored height alone; the relayout below still
        // runs.
        if (natural > 0) {
            // For example, natural 100 gives 140. If the user has dragged to 300, natural 250
            // keeps 300, while natural 400 raises it to 400.
            int floor = Math.max(MIN_YEAR_BODY_HEIGHT, natural);
            yearBodyHeightWithDetails = detailsHeightDragged
                ? Math.max(yearBodyHeightWithDetails, floor)
                : floor;
        }
        yearBody.revalidate();
        sectionsHost.revalidate();
        sectionsHost.repaint();
    }

    private int maxYearBodyHeight(int hostHeight) {
        boolean standard = DragLock.viewMode() == DragLock.ViewMode.CHART && !DragLock.detailsShown();
        int peopleMin = standard ? MIN_PEOPLE_HEIGHT : MIN_PEOPLE_HEIGHT_WITH_DETAILS;
        // Leaves room for the People section's floor plus a further 90 px, and never returns less
        // than MIN_YEAR_BODY_HEIGHT. For example, a 600 px host gives 600 − 180 − 90 = 330 in the
        // standard layout and 600 − 60 − 90 = 450 in the details layout.
        return Math.max(MIN_YEAR_BODY_HEIGHT, hostHeight - peopleMin - 90);
    }

    private void setYearBodyHeight(int h) {
        boolean standard = DragLock.viewMode() == DragLock.ViewMode.CHART && !DragLock.detailsShown();
        if (standard) {
            yearBodyHeight = h;
        } else {
            yearBodyHeightWithDetails = h;
            // Only drags in the details layout set this flag; standard-layout drags never do.
            detailsHeightDragged = true;
        }
    }

    /** Allocated year body height, capped to the sections host's current height
     *  so the People section is never pushed entirely off-screen. */
    private int sectionsYearBodyHeight() {
        int hostH = sectionsHost != null ? sectionsHost.getHeight() : 0;
        // Before the host is laid out its height is 0, so the stored height is returned uncapped.
        if (hostH <= 0) return currentYearBodyHeight();
        // The result is clamped to [MIN_YEAR_BODY_HEIGHT, max]; max is itself never below that
        // minimum. For example, a 500 px host in the details layout with 480 stored gives min(350,
        // 480) = 350.
        return Math.max(MIN_YEAR_BODY_HEIGHT,
            Math.min(maxYearBodyHeight(hostH), currentYearBodyHeight()));
    }

    static final int SUBTAB_PERSONAL = 0;
    static final int SUBTAB_ASSETS = 1;
    static final int SUBTAB_DEBTS = 2;
    static final int SUBTAB_STRATEGY = 3;
    private Consumer<PlanSlot> drawerScenarioChanged;
    PlanForm[] slotsB;
    /** Scenario whose people the drawer edits. */
    private PlanSlot activeDrawerScenario;
    /** Person slot shown by each drawer tab, in tab order. */
    private final List<Integer> editPeopleTabSlots;
    /** Whether the year breakdown currently has a year to show. */
    private boolean yearAvailable;
    /** Slot used when no drawer tab is selected. */
    private int editingSlot;
    private JPanel editPeopleDrawer;
    private JLabel editPeopleDrawerHeaderLabel;
    private DragLock.WaterfallPanel waterfallHost;
    private JTabbedPane editPeopleTabs;
    private JButton editPeopleDeleteBtn;
    private boolean editPeopleDrawerOpen;
    /** Width the drawer opens to. */
    private int drawerOpenWidth;
    /** Current width of the drawer, reported as its preferred width. */
    private int drawerCurrentWidth;
    private int editPersonSubTab;
    /** Runs when the drawer closes. */
    private Runnable drawerClosed;
    private JDialog openTaxSettingsDialog;
    private Point lastTaxSettingsDialogLocation;
    private Runnable viewSelectionChanged;
    private Runnable openGrowthDataDialog;

    private enum DrawerState { CLOSED, COLLAPSED, EXPANDED }

    private DrawerState peopleState;
    private DrawerState yearState;

    private JPanel sectionsHost;
    private JPanel peopleSection;
    private JPanel yearSection;
    private JPanel yearWrap;
    private JPanel splitter;
    private JPanel peopleBody;
    private JPanel yearBody;
    private JButton yearBack;
    private JButton yearForward;
    private EllipsisLabel yearHeading;
    private JLabel yearHint;

    private JPanel createSectionHeader(JButton toggleBtn, Component titleComp,
                                       Component closeBtn) {
        JPanel header = new JPanel(new BorderLayout(4, 0));
        header.setBackground(SECTION_HEADER_BG);
        header.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 1, 0, Theme.border),
            new EmptyBorder(4, 8, 4, 6)));
        if (toggleBtn != null) header.add(toggleBtn, BorderLayout.WEST);
        header.add(titleComp, BorderLayout.CENTER);
        header.add(closeBtn, BorderLayout.EAST);
        return header;
    }

    /**
     * Builds the drawer: its header, the People section with the person tabs
     * and Delete button, the Year breakdown section, and the splitter between
     * the two sections.
     */
    JComponent buildDrawer() {
        editPeopleDrawer = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                Dimension p = super.getPreferredSize();
                // The width comes from drawerCurrentWidth, which the open and close animation
                // drives; the height follows the content.
                return new Dimension(drawerCurrentWidth, p.height);
            }
        };
        editPeopleDrawer.setBackground(Theme.drawerBackground);
        addDrawerSplitter();

        editPeopleDrawerHeaderLabel = new JLabel();
        updateHeaderLabel();
        editPeopleDrawerHeaderLabel.setFont(Theme.font(Font.BOLD, 14));

        // Follow name edits to the drawer heading.
        ScenarioPanel.planFor(PlanSlot.A).attachPanel(this,
            PlanInputsPanel::updateHeaderLabel);
        ScenarioPanel.planFor(PlanSlot.B).attachPanel(this,
            PlanInputsPanel::updateHeaderLabel);

        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(new CompoundBorder(
            new MatteBorder(0, 0, 1, 0, Theme.border),
            new EmptyBorder(10, 16, 10, 10)));
        header.add(editPeopleDrawerHeaderLabel, BorderLayout.CENTER);

        JPanel northStack = new JPanel(new BorderLayout());
        northStack.setOpaque(false);
        northStack.add(header, BorderLayout.NORTH);
        editPeopleDrawer.add(northStack, BorderLayout.CENTER);

        editPeopleTabs = new JTabbedPane(JTabbedPane.TOP);
        editPeopleTabs.setFont(Theme.font(Font.PLAIN, 13));

        JButton delete = FormComponents.createPillButton("Delete", Theme.danger);
        delete.addActionListener(e -> {
            int i = editPeopleTabs.getSelectedIndex();
            // Guards against no selected tab or a tab index beyond editPeopleTabSlots.
            if (i >= 0 && i < editPeopleTabSlots.size()) {
                confirmDeletePerson(editPeopleTabSlots.get(i));
            }
        });
        editPeopleDeleteBtn = delete;

        editPeopleTabs.addChangeListener(e -> {
            syncEditPersonSubTab();
            updateDeleteButton();
        });

        JPanel deleteRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        deleteRow.setBorder(new EmptyBorder(4, 12, 8, 16));
        deleteRow.add(delete);

        peopleBody = new JPanel(new BorderLayout());
        peopleBody.setOpaque(false);

        JButton peopleClose = createCloseButton("Close the People section");
        peopleClose.addActionListener(e -> closePeopleSection());

        // Overlay the close button at the top-right of the tab strip. Capping
        // the wrapper's maximum size to its preferred size keeps OverlayLayout
        // from stretching the button to fill the host; the border insets pull
        // the × in from the edge.
        JPanel closeWrap = new JPanel(new BorderLayout()) {
            @Override public Dimension getMaximumSize() { return getPreferredSize(); }
        };
        closeWrap.setOpaque(false);
        closeWrap.setBorder(new EmptyBorder(3, 0, 0, 6));
        closeWrap.add(peopleClose);
        closeWrap.setAlignmentX(Component.RIGHT_ALIGNMENT);
        closeWrap.setAlignmentY(Component.TOP_ALIGNMENT);

        editPeopleTabs.setAlignmentX(Component.RIGHT_ALIGNMENT);
        editPeopleTabs.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel tabStack = new JPanel();
        tabStack.setLayout(new OverlayLayout(tabStack));
        tabStack.setOpaque(false);
        tabStack.add(closeWrap);
        tabStack.add(editPeopleTabs);

        peopleBody.add(tabStack, BorderLayout.CENTER);
        peopleBody.add(deleteRow, BorderLayout.SOUTH);

        peopleSection = new JPanel(new BorderLayout());
        peopleSection.setOpaque(false);
        peopleSection.add(peopleBody, BorderLayout.CENTER);

        yearBack = new CircleArrowButton(false);
        yearForward = new CircleArrowButton(true);
        yearBack.addActionListener(e -> DragLock.stepYear(-1));
        yearForward.addActionListener(e -> DragLock.stepYear(1));
        // Flashes the arrow that matches the step direction.
        DragLock.onYearStep(step ->
            ((CircleArrowButton) (step < 0 ? yearBack : yearForward)).flash());

        yearHeading = new EllipsisLabel("Year breakdown");
        yearHeading.setFont(Theme.font(Font.BOLD, 13));

        JPanel yearHeaderTitle = new JPanel(new GappedRowLayout(2));
        yearHeaderTitle.setOpaque(false);
        yearHeaderTitle.add(yearBack);
        yearHeaderTitle.add(yearHeading);
        yearHeaderTitle.add(yearForward);

        JButton yearClose = createCloseButton("Close the Year breakdown section");
        yearClose.addActionListener(e -> closeYearSection());

        yearHint = new JLabel("Click a year in the chart to see its breakdown.");
        yearHint.setForeground(Theme.mutedText);
        yearHint.setFont(Theme.font(Font.PLAIN, 12));
        yearHint.setBorder(new EmptyBorder(4, 14, 6, 8));

        yearBody = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                // Only the height matters here; it comes from sectionsYearBodyHeight, so splitter
                // drags and host size both apply.
                return new Dimension(10, sectionsYearBodyHeight());
            }
        };
        yearBody.setOpaque(false);
        yearBody.add(DragLock.breakdownPanel(), BorderLayout.CENTER);

        JPanel yearBodyWrap = new JPanel(new BorderLayout());
        yearBodyWrap.setOpaque(false);
        yearBodyWrap.add(yearHint, BorderLayout.NORTH);
        yearBodyWrap.add(yearBody, BorderLayout.CENTER);

        yearSection = new JPanel(new BorderLayout());
        yearSection.setOpaque(false);
        yearSection.add(createSectionHeader(null, yearHeaderTitle, yearClose),
            BorderLayout.NORTH);
        yearSection.add(yearBodyWrap, BorderLayout.CENTER);

        splitter = new JPanel();
        splitter.setPreferredSize(new Dimension(10, 7));
        splitter.setBackground(SPLITTER_FILL);
        splitter.setBorder(new MatteBorder(1, 0, 1, 0, SPLITTER_LINE));
        splitter.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        splitter.setToolTipText("Drag to resize the People and Year breakdown sections");
        // Index 0 is the screen Y at press and index 1 is the body height at press. A mutable
        // array lets the listener keep state across events. Screen coordinates are used because
        // the splitter itself moves as the year body resizes.
        int[] dragStartY = new int[2];
        MouseAdapter ma = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                dragStartY[0] = e.getYOnScreen();
                dragStartY[1] = sectionsYearBodyHeight();
            }
            @Override public void mouseDragged(MouseEvent e) {
                // Dragging down shrinks the year body; dragging up grows it.
                // Constrained both by the configured min/max and by the host's
                // current height so we never starve the People section.
                int hostH = sectionsHost.getHeight();
                int dy = e.getYOnScreen() - dragStartY[0];
                // For example, a body of 280 at press and a drag 40 px upward (dy = −40) gives
                // 320.
                int newH = dragStartY[1] - dy;
                int max = maxYearBodyHeight(hostH);
                newH = Math.max(MIN_YEAR_BODY_HEIGHT, Math.min(max, newH));
                setYearBodyHeight(newH);
                yearBody.revalidate();
                sectionsHost.revalidate();
                sectionsHost.repaint();
            }
        };
        splitter.addMouseListener(ma);
        splitter.addMouseMotionListener(ma);

        yearWrap = new JPanel(new BorderLayout());
        yearWrap.setOpaque(false);
        yearWrap.add(splitter, BorderLayout.NORTH);
        yearWrap.add(yearSection, BorderLayout.CENTER);

        sectionsHost = new JPanel(new BorderLayout());
        sectionsHost.setOpaque(false);
        northStack.add(sectionsHost, BorderLayout.CENTER);

        waterfallHost = new DragLock.WaterfallPanel() {
            @Override public void yearRequested(PlanSlot s) { showYearBreakdown(s); }
            @Override public void yearChanged(DragLock.YearState d) { applyYearNavigation(d); }
            @Override public void scenarioChanged(PlanSlot s) { changeDrawerScenario(s); }
            @Override public void naturalHeightChanged() { updateYearBodyHeight(); }
            @Override public void layoutChanged() { updateYearBodyHeight(); }
        };
        DragLock.setHost(waterfallHost);

        JComponent[] edTm = {peopleSection, yearWrap, editPeopleDrawer};
        for (JComponent tc : edTm) {
            ThemeManager.track(tc);
        }

        // Sets the initial placement and drawer width.
        updateSections();
        return editPeopleDrawer;
    }

    private void updateSections() {
        // With no year to show, the Year section is treated as closed, but yearState itself is
        // kept. The section then comes back in its earlier state once a year becomes available.
        DrawerState effectiveYear = yearAvailable ? yearState : DrawerState.CLOSED;
        boolean showPeople = peopleState != DrawerState.CLOSED;
        boolean showYear = effectiveYear != DrawerState.CLOSED;

        peopleBody.setVisible(peopleState == DrawerState.EXPANDED);
        yearBody.setVisible(effectiveYear == DrawerState.EXPANDED);
        yearHint.setVisible(false);
        splitter.setVisible(peopleState == DrawerState.EXPANDED
            && effectiveYear == DrawerState.EXPANDED);
        yearBack.setVisible(yearAvailable);
        yearForward.setVisible(yearAvailable);

        // Packs the two section states into one number, 0 to 8, because each has three states. For
        // example, people EXPANDED (2) with year COLLAPSED (1) gives 2 × 3 + 1 = 7. The field
        // starts at 0, the same as both CLOSED, so a first call with both closed does not rebuild.
        int sig = peopleState.ordinal() * 3 + effectiveYear.ordinal();
        boolean layoutChanged = sig != lastLayoutSig;

        // Rebuild the sections host's placements only when the combination of
        // section states changed; visibility flips alone don't need it.
        if (layoutChanged) sectionsHost.removeAll();

        if (layoutChanged) {
            // An expanded People section takes CENTER so it gets whatever height is left. The year
            // section sits in SOUTH at yearBody's preferred height, which is what the splitter
            // adjusts.
            if (showPeople && showYear) {
                if (peopleState == DrawerState.EXPANDED) {
                    sectionsHost.add(peopleSection, BorderLayout.CENTER);
                } else {
                    sectionsHost.add(peopleSection, BorderLayout.NORTH);
                }
                sectionsHost.add(yearWrap, BorderLayout.SOUTH);
            } else if (showPeople) {
                sectionsHost.add(peopleSection,
                    peopleState == DrawerState.EXPANDED
                        ? BorderLayout.CENTER : BorderLayout.NORTH);
            } else if (showYear) {
                sectionsHost.add(yearWrap,
                    effectiveYear == DrawerState.EXPANDED
                        ? BorderLayout.CENTER : BorderLayout.NORTH);
            }
        }

        if (layoutChanged) {
            lastLayoutSig = sig;
            sectionsHost.revalidate();
            sectionsHost.repaint();
        }

        // The width animation and drawerClosed run only on a transition between open and closed,
        // not on every update.
        if (showPeople || showYear) {
            if (!editPeopleDrawerOpen) {
                editPeopleDrawerOpen = true;
                animateDrawerWidth(drawerOpenWidth);
            }
        } else if (editPeopleDrawerOpen) {
            editPeopleDrawerOpen = false;
            animateDrawerWidth(0);
            if (drawerClosed != null) drawerClosed.run();
        }
    }

    private void openPeopleSection(int slot) {
        openDrawer(PlanSlot.A, slot);
    }

    /**
     * Opens the drawer on the People section for the given scenario and
     * person slot, closing the Year breakdown section.
     */
    void openDrawer(PlanSlot scenario, int slot) {
        boolean scenarioChanged = scenario != activeDrawerScenario;
        activeDrawerScenario = scenario;
        updateHeaderLabel();
        rebuildEditPeopleTabs(slot);
        peopleState = DrawerState.EXPANDED;
        yearState = DrawerState.CLOSED;
        // Opening People clears any selected year, since the Year section is closed here.
        if (yearAvailable) DragLock.clearYear();
        updateSections();
        // The chart is told to show the scenario only after the sections are laid out, and only
        // when the scenario actually differs.
        if (scenarioChanged) DragLock.showScenario(scenario);
    }

    /** Selects an editable sub-tab before opening the drawer. */
    void openDrawerAtSubTab(PlanSlot scenario, int slot, int subTab) {
        editPersonSubTab = subTab;
        openDrawer(scenario, slot);
    }

    private void showYearBreakdown(PlanSlot scenario) {
        // People is closed before the scenario changes so that changeDrawerScenario skips
        // rebuilding tabs that are about to be hidden.
        peopleState = DrawerState.CLOSED;
        changeDrawerScenario(scenario);
        yearState = DrawerState.EXPANDED;
        updateSections();
    }

    private void changeDrawerScenario(PlanSlot scenario) {
        // Re-selecting the same scenario does nothing and does not notify the listener.
        if (scenario == activeDrawerScenario) return;
        activeDrawerScenario = scenario;
        updateHeaderLabel();
        if (peopleState != DrawerState.CLOSED) rebuildEditPeopleTabs(selectedTabSlot());
        if (drawerScenarioChanged != null) drawerScenarioChanged.accept(scenario);
    }

    void setDrawerScenarioListener(Consumer<PlanSlot> listener) {
        this.drawerScenarioChanged = listener;
    }

    private int selectedTabSlot() {
        int idx = editPeopleTabs != null ? editPeopleTabs.getSelectedIndex() : -1;
        // Falls back to editingSlot when no tab is selected or the index is outside
        // editPeopleTabSlots.
        return (idx >= 0 && idx < editPeopleTabSlots.size())
            ? editPeopleTabSlots.get(idx) : editingSlot;
    }

    private void refreshPeopleTabs(int slot) {
        if (!editPeopleDrawerOpen) {
            return;
        }
        // This check comes before the People-state check, so with no filled slots the drawer
        // closes even when only the Year section is showing.
        if (countFilledSlots() == 0) {
            closeAllSections();
            return;
        }
        if (peopleState == DrawerState.CLOSED) {
            return;
        }
        rebuildEditPeopleTabs(slot);
        editPeopleTabs.revalidate();
        editPeopleTabs.repaint();
    }

    /** Updates the drawer's person tab titles without rebuilding the tabbed
     *  pane itself. */
    private void updateTabTitles() {
        if (!editPeopleDrawerOpen) {
            return;
        }
        PlanForm[] slots = getActiveSlots();
        // Relies on the tab count matching editPeopleTabSlots, one tab per entry in order.
        for (int i = 0; i < editPeopleTabSlots.size(); i++) {
            editPeopleTabs.setTitleAt(i, tabTitle(slots, editPeopleTabSlots.get(i)));
        }
        updateDeleteButton();
    }

    /** Tab caption for one person — prefixed with the scenario code when
     *  there is a second scenario. */
    private String tabTitle(PlanForm[] slots, int slot) {
        String title = ChartPainter.firstWord(personName(slots, slot));
        // With no second scenario (slotsB null), the title has no code prefix.
        return slotsB == null ? title : activeDrawerScenario.code + ": " + title;
    }

    /** Keeps the drawer heading in step with the active scenario's name. */
    private void updateHeaderLabel() {
        // May run before buildDrawer has created the label.
        if (editPeopleDrawerHeaderLabel == null) return;
        ScenarioPanel.ScenarioModel scenario = ScenarioPanel.planFor(activeDrawerScenario);
        editPeopleDrawerHeaderLabel.setText(slotsB == null
            ? scenario.getName()
            : activeDrawerScenario.code + ": " + scenario.getName());
    }

    private void applyYearNavigation(DragLock.YearState state) {
        if (yearHeading == null) {
            return;
        }
        yearHeading.setFullText(state.hasYear() ? state.title() : "Year breakdown");
        yearBack.setEnabled(state.canGoBack());
        yearForward.setEnabled(state.canGoForward());
        yearBack.setToolTipText(state.backTooltip());
        yearForward.setToolTipText(state.forwardTooltip());
        yearBack.setVisible(state.hasYear());
        yearForward.setVisible(state.hasYear());
        // The sections are relaid out only when year availability flips.
        if (state.hasYear() != yearAvailable) {
            yearAvailable = state.hasYear();
            updateSections();
        }
    }

    private void closePeopleSection() {
        peopleState = DrawerState.CLOSED;
        // A collapsed Year section with no year to show would be left with nothing, so it closes
        // too.
        if (yearState == DrawerState.COLLAPSED && !yearAvailable) {
            yearState = DrawerState.CLOSED;
        }
        updateSections();
    }

    private void closeYearSection() {
        yearState = DrawerState.CLOSED;
        DragLock.clearYear();
        // A collapsed People section closes along with the Year section.
        if (peopleState == DrawerState.COLLAPSED) {
            peopleState = DrawerState.CLOSED;
        }
        updateSections();
    }

    private void closeAllSections() {
        peopleState = DrawerState.CLOSED;
        yearState = DrawerState.CLOSED;
        DragLock.clearYear();
        updateSections();
    }

    /** Slider over the text scales, labelled with an "A" drawn at each scale. */
    static final class TextSizeSlider extends JSlider {
        TextSizeSlider(com.zalreren.cashure.TextScale[] scales) {
            // Slider positions are scale ordinals, so scales should cover ordinals 0 to length − 1
            // in order.
            super(0, scales.length - 1, com.zalreren.cashure.TextScale.current().ordinal());
            Hashtable labels = new Hashtable<>();
            Font font = new JLabel().getFont();
            for (com.zalreren.cashure.TextScale scale : scales) {
                JLabel label = new JLabel("A");
                // For example, a factor of 1.25 gives round(12 × 1.25) = 15 pt.
                label.setFont(font.deriveFont(Math.round(12.0 * scale.factor())));
                label.setForeground(Palette.labelText);
                label.getAccessibleContext().setAccessibleName(scale.label());
                labels.put(scale.ordinal(), label);
            }
            setLabelTable(labels);
            setPaintLabels(true);
        }
    }

    /** Label that, when its HTML text is wider than the label, clips it and
     *  paints a trailing ellipsis, showing the full text as its tooltip. */
    private static final class EllipsisLabel extends JLabel {
        private String fullText = "";

        EllipsisLabel(String text) {
            setFullText(text);
            ToolTipManager.sharedInstance().registerComponent(this);
        }

        void setFullText(String text) {
            fullText = text == null ? "" : text;
            // HTML text gets non-breaking spaces so it stays on one line; plain text is left as
            // is.
            setText(isHtml() ? nonBreakingSpaces(fullText) : fullText);
        }

        private boolean isHtml() {
            return fullText.startsWith("<html>");
        }

        /** Replaces spaces outside HTML tags with {@code &nbsp;}. */
        private static String nonBreakingSpaces(String text) {
            StringBuilder builder = new StringBuilder(text.length() + 16);
            boolean inTag = false;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // '<' opens a tag before the space check and '>' closes it only after appending.
                // Spaces inside tags are therefore kept. For example, "<b>a b</b>" becomes
                // "<b>a&nbsp;b</b>".
                if (ch == '<') {
                    inTag = true;
                }
                if (ch == ' ' && !inTag) {
                    builder.append("&nbsp;");
                } else {
                    builder.append(ch);
                }
                if (ch == '>') {
                    inTag = false;
                }
            }
            return builder.toString();
        }

        private boolean isTruncated() {
            // An unlaid-out label (width 0) never counts as truncated.
            return getWidth() > 0 && getPreferredSize().width > getWidth();
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            return isTruncated() ? fullText : null;
        }

        @Override
        public Dimension getMinimumSize() {
            // A zero minimum width lets GappedRowLayout shrink the heading down to nothing.
            return new Dimension(0, super.getMinimumSize().height);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Only HTML text is clipped here. Plain-text JLabels already clip with their own
            // ellipsis.
            if (isHtml() && isTruncated()) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                try {
                    int ellipsisWidth = g2.getFontMetrics(getFont()).stringWidth("...");
                    // The clip stops short by the ellipsis width so "..." can be drawn in the
                    // freed space.
                    g2.clipRect(0, 0, Math.max(0, getWidth() - ellipsisWidth), getHeight());
                    super.paintComponent(g2);
                } finally {
                    g2.dispose();
                }
                graphics.setColor(getForeground());
                graphics.setFont(getFont());
                FontMetrics fontMetrics = graphics.getFontMetrics();
                graphics.drawString("...", Math.max(0, getWidth() - fontMetrics.stringWidth("...")),
                        (getHeight() - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent());
                return;
            }
            super.paintComponent(graphics);
        }
    }

    /** Lays out three components in a row with a fixed gap; the middle one
     *  shrinks to fit the space the outer two leave. */
    private static final class GappedRowLayout implements LayoutManager {
        private final int gap;

        GappedRowLayout(int gap) {
            this.gap = gap;
        }

        @Override
        public void addLayoutComponent(String name, Component component) {}

        @Override
        public void removeLayoutComponent(Component component) {}

        @Override
        public Dimension preferredLayoutSize(Container container) {
            int width = 0;
            int height = 0;
            int count = 0;
            for (Component component : container.getComponents()) {
                if (component.isVisible()) {
                    Dimension preferredSize = component.getPreferredSize();
                    width += preferredSize.width;
                    height = Math.max(height, preferredSize.height);
                    count++;
                }
            }
            return new Dimension(width + Math.max(0, count - 1) * gap, height);
        }

        @Override
        public Dimension minimumLayoutSize(Container container) {
            int width = 0;
            int height = 0;
            int count = 0;
            for (Component component : container.getComponents()) {
                if (component.isVisible()) {
                    // Only the middle component may shrink to its minimum; the outer two keep
                    // their preferred widths.
                    Dimension size = component == container.getComponent(1) ? component.getMinimumSize()
                            : component.getPreferredSize();
                    width += size.width;
                    height = Math.max(height, size.height);
                    count++;
                }
            }
            return new Dimension(width + Math.max(0, count - 1) * gap, height);
        }

        @Override
        public void layoutContainer(Container container) {
            // Expects exactly three children, in left, middle, right order.
            Component left = container.getComponent(0);
            Component middle = container.getComponent(1);
            Component right = container.getComponent(2);
            int leftWidth = left.isVisible() ? left.getPreferredSize().width : 0;
            int rightWidth = right.isVisible() ? right.getPreferredSize().width : 0;
            int leftGap = left.isVisible() ? gap : 0;
            int rightGap = right.isVisible() ? gap : 0;
            // For example, a 200 px container with 24 px outer buttons and gap 2 gives 200 − 48 −
            // 4 = 148, capped at the middle's preferred width.
            int middleWidth = Math.max(0,
                    Math.min(middle.getPreferredSize().width,
                            container.getWidth() - leftWidth - rightWidth - (leftGap + rightGap)));
            int height = container.getHeight();
            int x = 0;
            if (left.isVisible()) {
                place(left, x, leftWidth, height);
                x += leftWidth + gap;
            }
            place(middle, x, middleWidth, height);
            // The right component follows the middle directly. Any spare width is left after it,
            // not between the components.
            int rightX = x + (middleWidth + gap);
            if (right.isVisible()) {
                place(right, rightX, rightWidth, height);
            }
        }

        private static void place(Component component, int x, int width, int height) {
            // Components are never taller than preferred and are centred in the row height.
            int h = Math.min(height, component.getPreferredSize().height);
            component.setBounds(x, (height - h) / 2, width, h);
        }
    }

    private JPanel dialogSettingsRowPanel;

    private JPanel historicRatesRow;
    private JPanel historicRatesSectionPanel;
    private JLabel historicRatesHeading;
    private boolean historicRatesFaded;
    private static final float HISTORIC_RATES_FADED_ALPHA = 0.35f;

    private String scenarioDescription;
}
