/*
 * Keeps one year selection shared by every registered chart and bound table, and builds the
 * floating panel that shows the selected year as a waterfall chart, a flow diagram, a details text
 * or a section overview. All state sits in static fields plus the one SelectionPanel instance.
 * Callers attach a WaterfallPanel listener and resolvers, register components and pick years. Each
 * pick goes through applySelection or applyData into refreshView, which rebuilds the chart model,
 * notifies the listener, repaints sources and re-syncs tables. Repeated refresh and update
 * requests are merged into one invokeLater task each by flags, and a global key dispatcher turns
 * arrow keys into year moves.
 */
package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.text.JTextComponent;

import com.zalreren.cashure.CellText;
import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.DisplayOptions;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.LabelTranslator;
import com.zalreren.cashure.PlanCashflows;
import com.zalreren.cashure.RowInflationAdjuster;
import com.zalreren.cashure.Statement;
import com.zalreren.cashure.SwatchCache;
import com.zalreren.cashure.YearProjection;
import com.zalreren.cashure.YearSummary;

/**
 * Central hub for the selection system: finds the active data panel,
 * applies selections, and triggers refreshes.
 */
final class DragLock
{
    /**
     * Runs once when the class loads and is never removed; refreshAll is deferred with
     * invokeLater, so it runs on the event thread after the DetailLevel notification returns
     * rather than inside it.
     */
    static
    {
        // A change of detail level rebuilds the controls and the panel.
        DetailLevel.addListener(() -> SwingUtilities.invokeLater(DragLock::refreshAll));
    }

    /**
     * Built in refreshView: text is the title with an optional section prefix, enabled mirrors
     * whether a selection is active, and each tooltip names the neighbouring year, for example
     * "Previous year (2030)", or says there is none.
     */
    record NavigationState(String text, boolean enabled,
                           boolean hasPrevious, boolean hasNext,
                           String prevTooltip, String nextTooltip) {}

    /**
     * Only one implementation is attached at a time, through setListener; clearListener removes it
     * only when called by the same owner.
     */
    interface WaterfallPanel
    {
        /**
         * When a pick moves to another section, onSectionChanged is called first and
         * onSectionSelected after it; a pick within the same section gets only onSectionSelected.
         */
        void onSectionSelected(PlanSlot section);
        /**
         * Called at the end of every refreshView, including when the selection is reset or its
         * year is absent from fresh data.
         */
        void onDetailsChanged(NavigationState navigationState);
        void onSectionChanged(PlanSlot section);

        /** The panel switched between the overview and the body. */
        default void onOverviewToggled() {}

        /** The panel's content height may have changed without switching view. */
        default void onOverviewResized() {}
    }

    /**
     * The label and description of DETAILS feed the third tab of the style toggle and its tooltip.
     */
    enum ViewMode
    {
        CHART("Chart",
                "Show the year as a chart."),
        DETAILS("Details",
                "Show this year's figures: the same ones "
                        + "you see by hovering over its bar.");

        final String label, description;

        ViewMode(String label, String description)
        {
            this.label = label;
            this.description = description;
        }
    }

    static ViewMode getViewMode()
    {
        // The singleton's mode can be forced back to CHART by updateControls when the detail level
        // is below MEDIUM.
        return singleton.viewMode;
    }

    /**
     * The ordinal doubles as the tab index: onTabSelected maps tab 0 and 1 through
     * ChartStyle.values(), so reordering these constants reorders the first two tabs.
     */
    enum ChartStyle
    {
        WATERFALL("Waterfall", "Show the year as a waterfall: each credit and debit moving your net worth "
                + "from the opening to the closing figure."),
        FLOW("Flow", "Show the year as a flow diagram: where the money came from and where it went.");

        final String label, description;

        ChartStyle(String label, String description)
        {
            this.label = label;
            this.description = description;
        }
    }

    /**
     * Plain waterfall bars use creditColor for CREDIT rows and debitColor for the other moving
     * rows, unless the title is "Tax" or "Inflation".
     */
    private static final Color creditColor =
            Theme.themeColor(com.zalreren.cashure.Theme.NAVY);
    private static final Color debitColor =
            Theme.themeColor(com.zalreren.cashure.Theme.SKY);

    /**
     * Fill of TOTAL rows such as the opening and closing figures in the waterfall.
     */
    private static final Color totalBarColor = Theme.adaptiveColor(0x374151, 0x9AA3AE);

    /**
     * Used for "Tax" and "Inflation" bars, for segments whose category has no theme type, and for
     * a bar whose items add up to zero.
     */
    private static final Color otherColor = Theme.adaptiveColor(0x8A909B, 0x8A929C);
    private static final Color labelColor = Theme.adaptiveColor(0x404040, 0xC9CED6);
    private static final Color gridColor = Theme.adaptiveColor(0x9AA0AA, 0x5A626D);

    /** Set while a table details source renders, so that it cannot re-register or re-queue. */
    private static boolean renderingHtml;

    /**
     * Receives selection, details and overview-size callbacks; null while no panel is attached,
     * and every call site checks for that.
     */
    private static WaterfallPanel listener;

    /**
     * With no panel attached, every component resolves to PlanSlot.A and no section has selection
     * data.
     */
    private static Function<Component, PlanSlot> sectionResolver = c -> PlanSlot.A;

    /**
     * Returning null makes selectSection mark the selection missing, through applyData, and makes
     * selectYearFor do nothing.
     */
    private static Function<PlanSlot, SelectionData> selectionResolver = s -> null;

    /**
     * Weak keys let a registered chart be garbage-collected without being unregistered; every loop
     * over this set first copies it into a list.
     */
    private static final Set<Component> registeredComponents =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The dispatcher is added to the KeyboardFocusManager at most once for the life of the class,
     * however often setListener is called.
     */
    private static boolean keyDispatcherInstalled = false;

    // Base callback avoids a null check
    private static IntConsumer arrowKeyHandler = d ->
    {
    };

    // Base callback avoids a null check
    private static BooleanSupplier breakdownEnabled = () -> false;

    /** Fill of the selected year's bar. */
    static final Color selectedBarColor = Theme.themeColor(com.zalreren.cashure.Theme.PEACH);
    /** Fill of the bar under the mouse. */
    static final Color hoverBarColor = Theme.themeColor(com.zalreren.cashure.Theme.LEMON);

    /** Colour of the year markers drawn below the charts. */
    private static final Color markerColor = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);
    /**
     * Filled by paintBars and read by the mouse-moved listener, so a component that has not
     * painted yet has no entry and its hover index stays -1.
     */
    private static final Map<Component, HoverBounds> hoverBounds = new WeakHashMap<>();
    /**
     * Only one hovered bar exists across all charts: hoverComponent and hoverIndex name it, and
     * null with -1 means none.
     */
    private static Component hoverComponent;
    private static int hoverIndex = -1;
    /** While set, hovering does not move the hover highlight. */
    private static boolean hoverLocked;
    /** Tables bound to the timeline, with the rows behind each of them. */
    private static final Map<JTable, List<YearProjection>> tableRows = new WeakHashMap<>();
    /** Set while this class moves a JTable's selection, so the table's own
     * selection listener does not take it for a user click. */
    private static boolean syncingSelection;
    /** Until this time a synced table scrolls its selected row into view. */
    private static long scrollDeadline;

    /**
     * cutoffYear feeds the title and the dimming rule, key is compared with the selection's key in
     * showYearData, and entries are looked up by year in inflatedTotal.
     */
    record SelectionData(List<YearProjection> rows,
                         Map<Integer, List<Expense>> entries,
                         String key, int cutoffYear) {}

    /**
     * Stored on a component as the "waterfall.tableDetails" client property; renderDetails uses
     * htmlRenderer when it is set and falls back to textFor.
     */
    record TableDetails(String title, String subtitle,
                        BiFunction<List<YearProjection>, Integer, String> textFor,
                        HtmlRenderer htmlRenderer)
    {
        TableDetails(String title, String subtitle,
                     BiFunction<List<YearProjection>, Integer, String> textFor)
        {
            // Leaves htmlRenderer null, so details from this table always come from textFor.
            this(title, subtitle, textFor, null);
        }

        static TableDetails fromBreakdown(String title, String subtitle,
                                          Function<List<YearProjection>, ChartLayer> basis)
        {
            // The ChartLayer is rebuilt from the rows on every call of textFor, then asked for the
            // label of the requested year.
            return new TableDetails(title, subtitle,
                                    (rows, year) -> basis.apply(rows).label(year));
        }

        interface HtmlRenderer
        {
            String html(List<YearProjection> rows, int year, ReportView group);
        }
    }

    /**
     * Returns its argument so it can wrap a constructor call; findTableDetails then finds the
     * details from this component or any descendant.
     */
    static <T extends JComponent> T withTableDetails(T component, TableDetails details)
    {
        component.putClientProperty("waterfall.tableDetails", details);
        return component;
    }

    static void refreshPanel()
    {
        // refresh returns at once when no selection is active, so this is a no-op before the first
        // pick.
        singleton.refresh();
    }

    static void refreshAll()
    {
        // Controls are updated first, so a detail level below MEDIUM has already forced the chart
        // view before the details and flow diagram are rebuilt.
        singleton.updateControls();
        singleton.repaintChildren();
        singleton.refresh();
    }

    static void scheduleRefresh()
    {
        // A table's details renderer runs with renderingHtml set; ignoring requests then keeps a
        // renderer that calls back here from queuing a refresh of itself.
        if (!renderingHtml)
        {
            singleton.queueRefresh();
        }
    }

    private static TableDetails findTableDetails(Component component)
    {
        // Walks from the component up through its parents; the nearest ancestor carrying
        // TableDetails wins, and null comes back when none does.
        Component current = component;
        while (current != null)
        {
            if (current instanceof JComponent jc
                    && jc.getClientProperty("waterfall.tableDetails") instanceof TableDetails details)
            {
                return details;
            }
            current = current.getParent();
        }
        return null;
    }

    static void setListener(WaterfallPanel newListener)
    {
        // The key dispatcher is installed on the first attach and then left in place.
        listener = newListener;
        installKeyDispatcher();
    }

    static void clearListener(WaterfallPanel owner)
    {
        // Compared by identity, so only the exact panel that was attached can detach.
        if (listener != owner)
        {
            // A newer panel has already taken over, do not remove
            // its listener by mistake.
            return;
        }
        // Resolvers go back to their defaults and the row data is dropped, but the active flag,
        // selected year and section are left as they are; the floating panel is also taken out of
        // its parent.
        listener = null;
        sectionResolver = c -> PlanSlot.A;
        selectionResolver = s -> null;
        breakdownEnabled = () -> false;
        singleton.yearRows = null;
        singleton.entriesByYear = null;
        Container parent = singleton.panel.getParent();
        if (parent != null)
        {
            parent.remove(singleton.panel);
        }
    }

    static void setArrowKeyHandler(IntConsumer newHandler)
    {
        // A null handler becomes a no-op, so the dispatcher can call it without a check.
        arrowKeyHandler = newHandler == null
                ? ignored ->
        {
        }
                : newHandler;
    }

    /**
     * Dispatches the arrow keys to {@link #selectYear} whenever a registered
     * component is visible, unless the focused control uses them itself.
     */
    private static void installKeyDispatcher()
    {
        // Guarded so a second setListener does not add a second dispatcher, which would move the
        // year twice per key press.
        if (keyDispatcherInstalled)
        {
            return;
        }
        keyDispatcherInstalled = true;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e ->
        {
            // Only plain presses count: any modifier, for example Shift+Left, and every key
            // release or typed event pass through untouched.
            if (e.getID() != KeyEvent.KEY_PRESSED || e.getModifiersEx() != 0)
            {
                return false;
            }
            int code = e.getKeyCode();
            // Left and Up move to the previous year, Right and Down to the next.
            boolean left = code == KeyEvent.VK_LEFT || code == KeyEvent.VK_UP;
            if (!left
                    && code != KeyEvent.VK_RIGHT && code != KeyEvent.VK_DOWN)
            {
                return false;
            }
            if ((code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN)
                    && e.getComponent() instanceof PercentileSlider)
            {
                // Vertical arrows belong to the slider.
                return false;
            }
            // Leaves the key to the focused control when it uses arrows itself or when no visible
            // timeline source matches the selected section.
            if (!isKeyboardNavigable(e.getComponent()))
            {
                return false;
            }
            // The handler sees the same delta, -1 or 1, before the selection moves.
            arrowKeyHandler.accept(left ? -1 : 1);
            selectYear(left ? -1 : 1);
            // Returning true consumes the event, so the focused component never receives the
            // arrow.
            return true;
        });
    }

    /** Whether the arrow keys may move the selected year while the given
     * component has focus. */
    static boolean isKeyboardNavigable(Component focused)
    {
        // With no active selection, or one whose year is absent from the current data, arrows
        // never move the year.
        if (!singleton.active || singleton.selectionMissing)
        {
            return false;
        }

        Component current = focused;
        // When the focused component is a PercentileSlider the ancestor walk is skipped
        // altogether; otherwise each ancestor from the focused component upward is checked.
        while (current != null && !(focused instanceof PercentileSlider))
        {
            // Text fields, sliders, spinners, lists, combo boxes and menus keep their arrows; a
            // component FocusRing says owns arrows blocks too, except a JTabbedPane that is only
            // an ancestor; a JTable blocks unless it is bound through bindTable.
            if (current instanceof JTextComponent
                    || current instanceof JSlider
                    || current instanceof JSpinner
                    || current instanceof JList
                    || current instanceof JComboBox
                    || current instanceof JMenuItem
                    || current instanceof JPopupMenu
                    || FocusRing.ownsArrows(current)
                    && (current == focused || !(current instanceof JTabbedPane))
                    || current instanceof JTable table
                    && !tableRows.containsKey(table))
            {
                return false;
            }
            current = current.getParent();
        }

        // The window to match: none without focus, the focused component itself when it is a
        // Window, else its window ancestor.
        Window dialog = focused == null
                ? null
                : focused instanceof Window window
                ? window
                : SwingUtilities.getWindowAncestor(focused);
        // Both registered components and bound tables count as timeline sources.
        List<Component> timelineSources = new ArrayList<>(registeredComponents);
        timelineSources.addAll(tableRows.keySet());
        // True only when some source is showing, belongs to the selected section and, when focus
        // exists, sits in the focused component's window; focus in a separate dialog without such
        // a source leaves the keys alone.
        return timelineSources.stream().anyMatch(c ->
                c != null && c.isShowing()
                        && sectionResolver.apply(c) == singleton.selectedSection
                        && (dialog == null
                        || SwingUtilities.getWindowAncestor(c) == dialog));
    }

    static void setSectionResolver(Function<Component, PlanSlot> resolver)
    {
        sectionResolver = resolver;
    }

    static void setSelectionResolver(Function<PlanSlot, SelectionData> resolver)
    {
        selectionResolver = resolver;
    }

    static void setBreakdownEnabled(BooleanSupplier enabled)
    {
        breakdownEnabled = enabled;
    }

    static String withSectionPrefix(String value, PlanSlot section, boolean enabled)
    {
        // Returns the value unchanged when the prefix is off, the value is null or empty, or the
        // section is null.
        if (!enabled || value == null || value.isEmpty() || section == null)
        {
            return value;
        }
        // For a section whose name() is S, "2030" becomes "S: 2030", and "<html>2030" becomes
        // "<html>S: 2030" so the text still starts with the HTML marker.
        String prefix = section.name() + ": ";
        if (value.startsWith("<html>"))
        {
            return "<html>" + prefix + value.substring("<html>".length());
        }
        return prefix + value;
    }

    /** Adds a panel to the panel-wide refresh list. */
    static void register(Component component)
    {
        // Registration is ignored while table details render, so a renderer cannot add itself.
        if (renderingHtml)
        {
            return;
        }
        // add returns false for a component already in the set, so hover and showing listeners are
        // attached once; a refresh and an update are still queued on every call.
        if (registeredComponents.add(component))
        {
            addHoverListeners(component);
            listenForShowing(component);
        }
        singleton.queueRefresh();
        singleton.scheduleUpdate();
    }

    private static void listenForShowing(Component component)
    {
        // Only a change to showing matters; becoming hidden queues nothing here.
        component.addHierarchyListener(e ->
        {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                    && component.isShowing())
            {
                singleton.queueRefresh();
                singleton.scheduleUpdate();
            }
        });
    }

    /**
     * Whether the floating panel is currently the section overview rather than
     * a single year's breakdown.
     */
    static boolean isOverviewShown()
    {
        // Reflects the last update(): true while the card layout shows the overview instead of the
        // body.
        return singleton.overviewShown;
    }

    static PlanSlot sectionOf(Component component)
    {
        // With no panel attached this is the default resolver, which maps every component to
        // PlanSlot.A.
        return sectionResolver.apply(component);
    }

    /** Returns the floating panel. */
    static JComponent getPanel()
    {
        // The same JPanel for the life of the class; clearListener only detaches it from its
        // parent.
        return singleton.panel;
    }

    static boolean isActive()
    {
        // Becomes true in applySelection and false only in resetSelection.
        return singleton.active;
    }

    /**
     * Moves the selection by the given delta: 1 = next year, -1 = previous year.
     */
    static void selectYear(int delta)
    {
        // moveSelection ignores a move past either end, so the year never wraps around.
        singleton.moveSelection(delta);
    }

    /**
     * Returns the selected year, or -1 when nothing is selected.
     */
    static int getSelectedYear()
    {
        // selectedYear keeps its last value after a reset; this accessor hides it behind -1 while
        // inactive.
        return singleton.active ? singleton.selectedYear : -1;
    }

    /**
     * Duplicates are allowed and removeYearListener removes only the first match; listeners fire
     * from refreshView only when the selected year changes, not the section.
     */
    private static final java.util.List<java.util.function.IntConsumer> yearListeners =
            new java.util.ArrayList<>();

    static void addYearListener(IntConsumer listener)
    {
        yearListeners.add(listener);
    }

    static void removeYearListener(IntConsumer listener)
    {
        yearListeners.remove(listener);
    }

    /** Returns the most recently selected chart section. */
    static PlanSlot getSelectedSection()
    {
        return singleton.selectedSection;
    }

    static void resetSelection()
    {
        // The flag is cleared before refreshView, so the title becomes empty and the chart gets an
        // empty statement.
        singleton.active = false;
        singleton.selectionMissing = false;
        singleton.yearRows = null;
        singleton.refreshView();
        // Set around clearSelection so the tables' own selection listeners do not treat the
        // cleared rows as a new pick; finally resets it even if a table throws.
        syncingSelection = true;
        try
        {
            for (JTable table : new java.util.ArrayList<>(tableRows.keySet()))
            {
                if (table != null)
                {
                    table.clearSelection();
                }
            }
        } finally
        {
            syncingSelection = false;
        }
    }

    static void setInflationAdjusted(boolean inflationAdjusted)
    {
        singleton.setInflationAdjusted(inflationAdjusted);
    }

    /**
     * Refreshes one section's data when that section is the selected one.
     */
    static void refreshSelectedData(PlanSlot section, SelectionData data)
    {
        // Data for any other section is dropped here, yet a refresh is still queued; queueRefresh
        // itself returns when inactive or in the waterfall view.
        if (singleton.active && section == singleton.selectedSection)
        {
            singleton.applyData(data);
        }
        singleton.queueRefresh();
    }

    static void selectSection(PlanSlot section)
    {
        // Does nothing before the first pick and for the section already selected.
        if (!singleton.active || section == singleton.selectedSection)
        {
            return;
        }
        singleton.selectedSection = section;
        // Keeps the selected year and looks for it in the new section's rows; when it is absent,
        // the selection is marked missing instead of moving. The listener is not notified here.
        singleton.applyData(selectionResolver.apply(section));
    }

    /**
     * Updates the selection's data from a showing component of the selected
     * section whose key matches the selection's.
     */
    static void showYearData(Component c, String key, List<YearProjection> rows,
                             Map<Integer, List<Expense>> entries,
                             int maxSelectableYear)
    {
        // Each guard must pass: an active selection that is not missing, a showing component, the
        // selected section and a key equal by Objects.equals, so a null key only matches a null
        // key.
        if (!singleton.active || singleton.selectionMissing
                || !c.isShowing()
                || sectionResolver.apply(c) != singleton.selectedSection
                || !Objects.equals(singleton.selectedKey, key))
        {
            return;
        }
        singleton.applyData(new SelectionData(rows, entries, key, maxSelectableYear));
    }

    /**
     * Paints the hovered and the selected year's bar behind a chart and
     * remembers its geometry for hover hit-testing.
     */
    static void paintBars(Component component, java.awt.Graphics2D g,
                          List<YearProjection> rows,
                          int width, int margin, int marginRight, int top,
                          int bodyH)
    {
        // The plot width excludes both margins; the same formula is used by hitTestBar and
        // paintTriangles, so bars, markers and hit tests line up.
        int plotW = width - margin - marginRight;
        int n = rows == null ? 0 : rows.size();
        // Stored before the empty check, so a chart with no rows still records a count of 0 and
        // hitTestBar returns -1 for it.
        hoverBounds.put(component, new HoverBounds(
                width, margin, marginRight, top, bodyH, n));
        if (rows == null || rows.isEmpty() || plotW <= 0)
        {
            return;
        }
        int selectedYear = getSelectedYear();
        // Only charts of the selected section show a selected bar; a chart of another section can
        // still show a hover.
        boolean selected = selectedYear >= 0
                && sectionResolver.apply(component) == singleton.selectedSection;
        // Skipped when the hovered bar is also the selected one.
        if (!hoverLocked && component == hoverComponent && hoverIndex >= 0
                && hoverIndex < n && (!selected || rows.get(hoverIndex).year != selectedYear))
        {
            // The hover fill is painted before the selected fill, so the selected bar stays on top
            // where they meet.
            fillBar(g, hoverIndex, n, margin, plotW, top, bodyH, hoverBarColor);
        }
        if (!selected)
        {
            return;
        }
        // Looked up by year rather than index, so a chart whose rows start in a later year still
        // marks the same calendar year.
        for (int i = 0; i < n; i++)
        {
            if (rows.get(i).year == selectedYear)
            {
                fillBar(g, i, n, margin, plotW, top, bodyH, selectedBarColor);
                return;
            }
        }
    }

    /**
     * Edges are rounded from proportional positions, so adjacent bars tile without gaps: with
     * plotW 100 and n 3, index 1 spans margin+33 to margin+67, width 34; the width never drops
     * below 2 pixels.
     */
    private static void fillBar(java.awt.Graphics2D g, int index, int n,
                                int margin, int plotW, int top, int bodyH, Color color)
    {
        int x0 = margin + (int) Math.round((double) plotW * index / n);
        int x1 = margin + (int) Math.round((double) plotW * (index + 1) / n);
        g.setColor(color);
        g.fillRect(x0, top, Math.max(2, x1 - x0), bodyH);
    }

    /**
     * Paints the markers for the hovered and the selected year below a chart's
     * axis labels.
     */
    static void paintTriangles(Component component, java.awt.Graphics2D g,
                               List<YearProjection> rows,
                               int margin, int marginRight, int width, int top,
                               int bodyH, boolean sloped)
    {
        // Nothing is drawn with no rows or a non-positive plot width; unlike paintBars, no hover
        // geometry is recorded here.
        if (rows == null || rows.isEmpty())
        {
            return;
        }
        int plotW = width - margin - marginRight;
        int n = rows.size();
        if (plotW <= 0)
        {
            return;
        }
        int selectedYear = getSelectedYear();
        int selectedIndex = -1;
        if (selectedYear >= 0
                && sectionResolver.apply(component) == singleton.selectedSection)
        {
            for (int i = 0; i < n; i++)
            {
                if (rows.get(i).year == selectedYear)
                {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // The hover marker is dropped when it falls on the selected bar, so only the solid marker
        // is drawn there.
        int hoverMark = !hoverLocked && component == hoverComponent
                && hoverIndex >= 0 && hoverIndex < n && hoverIndex != selectedIndex
                ? hoverIndex : -1;
        if (selectedIndex < 0 && hoverMark < 0)
        {
            return;
        }

        FontMetrics music = g.getFontMetrics(Theme.font(Font.PLAIN, 10));
        // The apex sits below the plot by one label ascent plus 7 pixels, an extra font height
        // when sloped is true, then the descent plus 2 pixels.
        int apex = top + bodyH + music.getAscent() + 7
                + (sloped ? music.getHeight() : 0)
                + music.getDescent() + 2;

        // The caller's antialiasing hint is saved and put back afterwards, so later drawing on the
        // same Graphics is not affected.
        Object antialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        if (hoverMark >= 0)
        {
            // The hover marker is a translucent version of the selection marker.
            g.setColor(new Color(markerColor.getRed(), markerColor.getGreen(),
                    markerColor.getBlue(), 90));
            // Centred on the bar: margin plus plotW times (index + 0.5) / n, truncated; with plotW
            // 100, n 4 and index 1 that is margin+37.
            drawMarker(g, margin + (int) ((double) plotW * hoverMark / n
                    + (double) plotW / n / 2.0), apex);
        }
        if (selectedIndex >= 0)
        {
            g.setColor(markerColor);
            drawMarker(g, margin + (int) ((double) plotW * selectedIndex / n
                    + (double) plotW / n / 2.0), apex);
        }
        if (antialias != null)
        {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias);
        }
    }

    /** An upward-pointing triangle with its apex at the given point. */
    private static void drawMarker(Graphics2D g, int x, int apex)
    {
        // The base spans x-4 to x+4 five pixels below the apex, giving a triangle 8 pixels wide
        // and 5 tall.
        g.fillPolygon(new int[]{x - 4, x + 4, x}, new int[]{apex + 5, apex + 5, apex}, 3);
    }

    /** The bar geometry from the last paint. */
    private record HoverBounds(int width, int left, int right,
                               int top, int height, int count) {}

    /**
     * Repeating the current state does nothing.
     */
    static void setHoverLocked(boolean locked)
    {
        if (hoverLocked == locked)
        {
            return;
        }
        hoverLocked = locked;
        // Locking clears the hover and repaints the chart that had it; unlocking restores nothing
        // until the next mouse move.
        if (locked)
        {
            Component was = hoverComponent;
            hoverComponent = null;
            hoverIndex = -1;
            if (was != null)
            {
                was.repaint();
            }
        }
    }

    static void setHoverIndex(Component component, int index)
    {
        // An index below zero clears the hover.
        updateHover(component, index);
    }

    private static void updateHover(Component component, int index)
    {
        // While locked every hover change is ignored, including clearing on mouse exit.
        if (hoverLocked)
        {
            return;
        }
        // Mouse moves within the same bar return here, so a chart is not repainted on every pixel
        // of motion.
        if (component == hoverComponent && index == hoverIndex)
        {
            return;
        }
        Component previous = hoverComponent;
        // A negative index also clears the component, so "no hover" is always null with -1.
        hoverComponent = index >= 0 ? component : null;
        hoverIndex = index >= 0 ? index : -1;
        // When the hover jumps from one chart to another, the old chart is repainted to drop its
        // highlight.
        if (previous != null && previous != component)
        {
            previous.repaint();
        }
        component.repaint();
    }

    private static void addHoverListeners(Component component)
    {
        // Hit-tests against the geometry from the chart's last paint; without it the hover index
        // is -1.
        component.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                HoverBounds b = hoverBounds.get(component);
                updateHover(component, b == null ? -1
                        : hitTestBar(e.getX(), e.getY(), b.width, b.left, b.right,
                        b.top, b.height, b.count));
            }
        });
        component.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseExited(MouseEvent e)
            {
                updateHover(component, -1);
            }
        });
    }

    private static void repaintAll()
    {
        // Iterates over a copy of the weak set, so changes to the set during the loop do not
        // disturb it.
        for (Component c : new ArrayList<>(registeredComponents))
        {
            c.repaint();
        }
    }

    /**
     * Returns the index of the bar at the given point, or -1 when the point is
     * outside the plot.
     */
    static int hitTestBar(int x, int y, int width, int margin, int marginRight,
                          int top, int bodyH, int n)
    {
        // Returns -1 outside the plot: with width 300, margin 40, marginRight 20 and n 12, plotW
        // is 240 and x 100 gives (60 / 240) × 12 = bar 3.
        int plotW = width - margin - marginRight;
        if (n <= 0 || plotW <= 0 || x < margin || x > margin + plotW
                || y < top || y > top + bodyH)
        {
            return -1;
        }
        int index = (int) ((double) (x - margin) / plotW * n);
        // x exactly at the plot's right edge computes index n, which this check turns into -1.
        return index >= 0 && index < n ? index : -1;
    }

    private static double inflatedTotal(YearProjection year, Map<Integer, List<Expense>> entriesByYear)
    {
        // The nominal row's inflation factor is used when the row carries one, so real-terms rows
        // scale by the same factor as their nominal counterpart.
        YearProjection base = year.nominalRow != null ? year.nominalRow : year;
        double total = 0;
        List<Expense> forYear = entriesByYear == null ? null : entriesByYear.get(year.year);
        if (forYear != null)
        {
            for (Expense e : forYear)
            {
                // Only non-recurring expenses count: amounts 1000 and 500 with a factor of 1.2
                // give 1800; no entries for the year, or a null map, gives 0.
                if (!e.recurring)
                {
                    total += e.amount * base.cumulativeInflationFactor;
                }
            }
        }
        return total;
    }

    /**
     * Selects the year at the given index of the rows a component shows.
     */
    static void selectYearAt(Component component, List<YearProjection> rows, int index,
                             Map<Integer, List<Expense>> entries, String key, int cutoffYear)
    {
        // An index outside the rows, or null rows, leaves the selection unchanged and notifies
        // nobody.
        if (rows == null || index < 0 || index >= rows.size())
        {
            return;
        }
        PlanSlot section = sectionResolver.apply(component);
        PlanSlot previousSection = singleton.selectedSection;
        // The section is switched before applySelection, so refreshView titles and paints for the
        // new section.
        singleton.selectedSection = section;
        singleton.cutoffYear = cutoffYear;
        singleton.selectFrom(component);
        // The last argument is whether the picked row carries a nominalRow.
        singleton.applySelection(rows, index, entries, key,
                rows.get(index).nominalRow != null);
        if (listener != null)
        {
            if (previousSection != section)
            {
                listener.onSectionChanged(section);
            }
            listener.onSectionSelected(section);
        }
        // Run last, after the listener has reacted to the pick.
        clearStaleFocus(component);
    }

    static void selectYearAndFocus(Component component, int year, boolean fromTimeline)
    {
        // Focus is cleared only after the selection moves, and even when selectYearFor found no
        // matching year.
        selectYearFor(component, year, fromTimeline);
        clearStaleFocus(component);
    }

    /**
     * Clears the focus owner when it is in the selected component's window
     * and would otherwise keep the arrow keys from the timeline.
     */
    private static void clearStaleFocus(Component selected)
    {
        // Nothing happens when nothing has focus or when the focus owner already lets arrows move
        // the year.
        KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component owner = focus.getFocusOwner();
        if (owner == null || isKeyboardNavigable(owner))
        {
            return;
        }
        // Focus in a different window than the picked component is never cleared.
        if (SwingUtilities.getWindowAncestor(owner) != SwingUtilities.getWindowAncestor(selected))
        {
            return;
        }
        focus.clearFocusOwner();
    }

    /** Resolves the component's section data before changing the selection. */
    static void selectYearFor(Component component, int year, boolean fromTimeline)
    {
        // The section's own data is resolved rather than the clicked component's rows, so every
        // source of a section agrees on one row list.
        PlanSlot section = sectionResolver.apply(component);
        SelectionData data = selectionResolver.apply(section);
        if (data == null || data.rows() == null)
        {
            return;
        }
        // A year absent from the section's rows, or a section without data, leaves the selection
        // unchanged.
        int index = -1;
        for (int i = 0; i < data.rows().size(); i++)
        {
            if (data.rows().get(i).year == year)
            {
                index = i;
                break;
            }
        }
        if (index < 0)
        {
            return;
        }
        PlanSlot previousSection = singleton.selectedSection;
        singleton.selectedSection = section;
        singleton.cutoffYear = data.cutoffYear();
        singleton.selectFrom(component);
        // fromTimeline is passed as applySelection's inflationAdjusted argument.
        singleton.applySelection(data.rows(), index, data.entries(), data.key(), fromTimeline);
        if (listener != null)
        {
            if (previousSection != section)
            {
                listener.onSectionChanged(section);
            }
            listener.onSectionSelected(section);
        }
    }

    /**
     * Registers a JTable as a source of year selection: selecting a row
     * selects its year.
     */
    static void bindTable(JTable table, List<YearProjection> rows,
                          boolean fromTimeline)
    {
        // put returns the previous rows, so null means the first binding of this table; the
        // hierarchy listeners below are therefore added once per table.
        if (tableRows.put(table, rows) == null)
        {
            // Register once per table so a later rebinding does not add
            // another hierarchy listener.
            listenForShowing(table);
            // Scrolls to the selected row when the table becomes showing without a parent change,
            // deferred to a later event.
            table.addHierarchyListener(e ->
            {
                long flags = e.getChangeFlags();
                if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0
                        && (flags & HierarchyEvent.PARENT_CHANGED) == 0
                        && table.isShowing())
                {
                    SwingUtilities.invokeLater(() -> scrollToSelection(table));
                }
            });
        }
        singleton.queueRefresh();

        // The listener closes over the rows of this call; it skips adjusting and sync-driven
        // changes, rows outside those rows, and a click on the year already selected in this
        // section, which would otherwise loop back through selectYearFor.
        table.getSelectionModel().addListSelectionListener(e ->
        {
            if (e.getValueIsAdjusting() || syncingSelection)
            {
                return;
            }
            int row = table.getSelectedRow();
            if (row < 0 || row >= rows.size())
            {
                return;
            }
            if (singleton.active && !singleton.selectionMissing
                    && singleton.selectedYear == rows.get(row).year
                    && sectionResolver.apply(table) == singleton.selectedSection)
            {
                return;
            }
            selectYearFor(table, rows.get(row).year, fromTimeline);
        });

        // Tracks the hovered row, so the table marks the same row the chart does.
        MouseAdapter hover = new MouseAdapter()
        {
            // The hovered row lives in the table's "waterfall.hoverRow" client property; dragging
            // updates it the same way as moving.
            @Override
            public void mouseMoved(MouseEvent e)
            {
                setHoverRow(table, table.rowAtPoint(e.getPoint()));
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                setHoverRow(table, table.rowAtPoint(e.getPoint()));
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                setHoverRow(table, -1);
            }
        };
        table.addMouseMotionListener(hover);
        table.addMouseListener(hover);

        // The first sync is deferred so the table's rows exist before a row is selected.
        SwingUtilities.invokeLater(() -> syncTableSelection(table, rows));
    }

    static int getHoverRow(JTable table)
    {
        // An unset or non-Integer property reads as -1.
        return table.getClientProperty("waterfall.hoverRow") instanceof Integer row
                ? row : -1;
    }

    private static void setHoverRow(JTable table, int row)
    {
        // Setting the same row again returns early; otherwise only the old and the new row's
        // strips are repainted.
        int was = getHoverRow(table);
        if (was == row)
        {
            return;
        }
        table.putClientProperty("waterfall.hoverRow", row);
        repaintRow(table, was);
        repaintRow(table, row);
    }

    private static void repaintRow(JTable table, int row)
    {
        // Indices outside the table, such as -1 for no row, are skipped.
        if (row < 0 || row >= table.getRowCount())
        {
            return;
        }
        java.awt.Rectangle cell = table.getCellRect(row, 0, true);
        // Repaints the full table width at the row's height, not only the first cell.
        table.repaint(0, cell.y, table.getWidth(), cell.height);
    }

    /**
     * Keeps one table in step with the selected year.
     */
    private static void syncTableSelection(JTable table, List<YearProjection> rows)
    {
        // Only tables of the selected section follow the selection, and nothing happens while
        // inactive.
        int year = getSelectedYear();
        if (year < 0 || sectionResolver.apply(table) != singleton.selectedSection)
        {
            return;
        }
        // Bounded by both the bound rows and the table's row count, so a table with fewer rows
        // than the list is safe.
        for (int i = 0; i < rows.size() && i < table.getRowCount(); i++)
        {
            if (rows.get(i).year == year)
            {
                if (table.getSelectedRow() != i)
                {
                    // syncingSelection stops the table's own listener from calling selectYearFor
                    // for this programmatic change.
                    syncingSelection = true;
                    try
                    {
                        table.setRowSelectionInterval(i, i);
                    } finally
                    {
                        syncingSelection = false;
                    }
                }
                // Scrolls only once, and only within the window set by holdScroll().
                if (table.isShowing() && System.currentTimeMillis() < scrollDeadline)
                {
                    // Zeroing the deadline makes the scroll happen for one table only; later syncs
                    // within the three seconds do not scroll.
                    scrollDeadline = 0;
                    scrollToSelection(table);
                }
                return;
            }
        }
    }

    /**
     * Lets the next table sync within three seconds scroll its selected row into view.
     */
    static void holdScroll()
    {
        // Only the window is set here; the scroll happens during a later syncTableSelection.
        scrollDeadline = System.currentTimeMillis() + 3_000;
    }

    private static void scrollToSelection(JTable table)
    {
        // Nothing to do with no selected row or a hidden table.
        int row = table.getSelectedRow();
        if (row < 0 || !table.isShowing())
        {
            return;
        }
        java.awt.Rectangle cell = table.getCellRect(row, 0, true);
        // Scrolls only when the cell is not already fully visible, so a visible row never makes
        // the table jump.
        if (!table.getVisibleRect().contains(cell))
        {
            table.scrollRectToVisible(cell);
        }
    }

    /** Re-syncs all still-referenced tables. */
    private static void rebindTables()
    {
        // Iterates over a copy, since the weak map may drop collected tables at any time.
        for (Map.Entry<JTable, List<YearProjection>> entry :
                new java.util.ArrayList<>(tableRows.entrySet()))
        {
            if (entry.getKey() != null)
            {
                syncTableSelection(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Builds the title for a year: the year followed by each owner's name and age.
     */
    static String buildYearTooltip(YearProjection row, String name, int cutoffYear)
    {
        // Each owner in ownerRows gets one part: the escaped name plus an age when the owner's age
        // is above zero; without owners, the row's own age counts when it is from 1 to 2000.
        List<String> parts = new ArrayList<>();
        if (row.ownerRows != null && !row.ownerRows.isEmpty())
        {
            for (Map.Entry<String, YearProjection> entry : row.ownerRows.entrySet())
            {
                YearProjection owner = entry.getValue();
                parts.add(escapeHtml(entry.getKey())
                        + (owner != null && owner.age > 0
                        ? ", age " + formatValue(owner, owner.deceased || row.year >= cutoffYear)
                        : ""));
            }
        }
        else if (row.age > 0 && row.age <= 2000)
        {
            if (name != null && !name.isEmpty())
            {
                parts.add(escapeHtml(name) + ", age "
                        + formatValue(row, row.deceased || row.year >= cutoffYear));
            }
            else
            {
                parts.add("Age " + formatValue(row, row.deceased || row.year >= cutoffYear));
            }
        }
        // No parts leaves the bare year; otherwise an HTML string joins the year and parts with
        // middle dots, for example "<html>2030 · Name, age …</html>".
        return parts.isEmpty()
                ? String.valueOf(row.year)
                : "<html>" + row.year + " \u00b7 " + String.join(" \u00b7 ", parts) + "</html>";
    }

    private static String formatValue(YearProjection row, boolean figureIncluded)
    {
        // The section header background is passed as a 24-bit RGB value, with the alpha byte
        // masked off.
        return CellText.formatBreakdown(row, figureIncluded,
                Theme.SECTION_HEADER_BG.getRGB() & 0xFFFFFF);
    }

    /** Escapes text before embedding it in HTML. */
    private static String escapeHtml(String text)
    {
        // The ampersand is replaced first, so the entities added for < and > are not escaped
        // again; "A<B" becomes "A&lt;B", and quotes are left as they are.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /** Returns the panel's preferred height, or -1 in chart mode. */
    static int getPanelHeight()
    {
        // In the overview the height is the overview's plus the panel insets; in details mode it
        // also counts the toolbar, controls and the measured details.
        return singleton.computePanelHeight();
    }

    private static String getMutedColorHex()
    {
        // Used as the font colour of hints, charges suffixes and tooltip notes.
        return com.zalreren.cashure.Theme.toHex(com.zalreren.cashure.Theme.PLUM);
    }

    /**
     * Every static entry point delegates to this one instance.
     */
    private static final SelectionPanel singleton = new SelectionPanel();

    /**
     * Holds the selection state and owns the floating panel's component tree; it is created once
     * and never replaced.
     */
    private static final class SelectionPanel
    {
        /**
         * selectedIndex indexes yearRows, and selectedYear is kept alongside so applyData can find
         * the same year in fresh rows.
         */
        List<YearProjection> yearRows;
        Map<Integer, List<Expense>> entriesByYear;
        int selectedIndex;
        String selectedKey;
        int selectedYear;
        /** No cutoff until one has been published. */
        int cutoffYear = Integer.MAX_VALUE;
        /**
         * active and selectionMissing differ: a missing selection stays active but shows only its
         * year, because the fresh data has no row for it.
         */
        boolean active;
        boolean selectionMissing;
        boolean inflationAdjusted;
        PlanSlot selectedSection = PlanSlot.A;
        /** The selected year last painted, to repaint only on a change. */
        int lastHeight = -2;
        /**
         * lastSection starts null and lastHeight starts at -2, which getSelectedYear never
         * returns, so the first refreshView always repaints and re-syncs tables.
         */
        PlanSlot lastSection;

        /**
         * Root of the floating panel: the toolbar sits north and the card panel holding body and
         * overview sits in the centre.
         */
        final JPanel panel = new JPanel(new BorderLayout());

        final JLabel titleLabel = new JLabel();
        final JLabel spacerLabel = new JLabel(" ");
        /**
         * Starts with an empty statement, so it paints nothing until a year is picked.
         */
        final WaterfallChart chart = new WaterfallChart(Statement.empty(0, false));

        /**
         * Fully qualified because the nested WaterfallPanel interface hides the class of the same
         * simple name inside DragLock.
         */
        final com.zalreren.cashure.ui.WaterfallPanel flowDiagram = new com.zalreren.cashure.ui.WaterfallPanel();
        final JScrollPane flowScroll = new JScrollPane(flowDiagram,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        ChartStyle chartStyle = ChartStyle.WATERFALL;

        final ToggleGroup styleToggle;

        /**
         * The cache is checked by identity: new real-terms rows are built only when yearRows is a
         * different list object.
         */
        private List<YearProjection> cachedYearRows;
        private List<YearProjection> cachedMergedRows;

        ViewMode viewMode = ViewMode.CHART;

        /** Current viewport width, used to wrap the details label. */
        final int[] wrapWidth = {0};

        /**
         * The supplier reads wrapWidth on every call, so the label wraps at the viewport width
         * stored by the resize listener.
         */
        final JLabel detailsLabel = TabularFigures.createLabel(
                " ", Theme.font(Font.PLAIN, 12),
                () -> wrapWidth[0]);

        final JScrollPane detailsScroll;

        final JPanel body = new JPanel(new PanelLayout())
        {
            // Children overlap, so optimised drawing must be off.
            @Override
            public boolean isOptimizedDrawingEnabled()
            {
                return false;
            }
        };

        /**
         * breakdownToggle serves the chart views, and inlineBreakdownToggle the details view.
         */
        final JToggleButton breakdownToggle =
                new JToggleButton("Breakdown");

        final JToggleButton inlineBreakdownToggle = new JToggleButton("Breakdown");

        ToggleGroup groupSelector;
        /**
         * BY_FLOW is the default group and the fallback of effectiveGroup.
         */
        ReportView groupBy = ReportView.BY_FLOW;
        /** Whether the user has chosen a group, rather than the default. */
        boolean groupChosen;

        /**
         * Holds the style toggle on the west and the money note on the rest; update() hides it
         * while the overview shows.
         */
        final JPanel toolbar = new JPanel(new BorderLayout(6, 0));

        /** Which source the selection came from, as its type name. */
        String selectedSourceName;
        /**
         * Held weakly so a closed chart can be collected; it is the tie-breaker in
         * buildSelectionText.
         */
        WeakReference<Component> selectedComponent = new WeakReference<>(null);

        /** Whether the details are drawn faded. */
        boolean dimmed;
        /**
         * Merges queueRefresh calls into one pending task.
         */
        private boolean refreshQueued;

        SelectionPanel()
        {
            panel.setBackground(Theme.panelBackground);
            panel.setBorder(BorderFactory.createEmptyBorder(2, 8, 6, 8));

            // The note label is created only to copy its font and colour onto the title.
            JLabel noteLabel = LabeledPanel.createMoneyNoteLabel();
            titleLabel.setFont(noteLabel.getFont());
            titleLabel.setForeground(noteLabel.getForeground());
            spacerLabel.setFont(Theme.font(Font.PLAIN, 12));
            spacerLabel.setForeground(Theme.mutedText);

            for (JToggleButton button : new JToggleButton[]{breakdownToggle, inlineBreakdownToggle})
            {
                button.setFont(Theme.font(Font.PLAIN, 11));
                FocusRing.prepareButton(button);
                button.setMargin(new Insets(1, 6, 1, 6));
            }
            breakdownToggle.setToolTipText("<html><body style='width:280px'>"
                    + "<b>Waterfall</b>: switch between plain red and "
                    + "green bars and bars split by where the money came from.<br><br>"
                    + "<b>Flow</b>: list under each destination where its money came from."
                    + "</body></html>");
            // One toggle drives both the chart and the flow diagram, so switching style keeps the
            // same detail setting.
            breakdownToggle.addActionListener(e ->
            {
                boolean detailed = breakdownToggle.isSelected();
                chart.setShowContributions(detailed);
                flowDiagram.setDetailed(detailed);
            });
            inlineBreakdownToggle.setToolTipText("Show or hide the small "
                    + "breakdown lines under each figure.");
            inlineBreakdownToggle.addActionListener(e -> updateDetails());

            // A live list: every get and size call asks availableGroups again, so the labels
            // follow the detail level without rebuilding the selector.
            AbstractList<String> groupLabels = new AbstractList<>()
            {
                @Override
                public String get(int index) { return availableGroups().get(index).label; }
                @Override
                public int size() { return availableGroups().size(); }
            };
            // The tab matching effectiveGroup shows as selected; a click stores the group, marks
            // it as chosen so selectFrom stops overriding it, and rebuilds the details.
            groupSelector = new ToggleGroup(groupLabels,
                    index -> effectiveGroup() == availableGroups().get(index),
                    index ->
                    {
                        groupBy = availableGroups().get(index);
                        groupChosen = true;
                        groupSelector.repaint();
                        updateDetails();
                    },
                    index -> availableGroups().get(index).description,
                    index -> false)
                    .useCompactSizing();

            toolbar.setOpaque(false);
            // Three tabs: 0 and 1 are chart styles by ordinal and 2 is the details view; a style
            // tab counts as selected only while the chart view is on.
            styleToggle = new ToggleGroup(
                    List.of(ChartStyle.WATERFALL.label,
                            ChartStyle.FLOW.label,
                            ViewMode.DETAILS.label),
                    i -> i == 2
                            ? viewMode == ViewMode.DETAILS
                            : viewMode == ViewMode.CHART
                            && chartStyle.ordinal() == i,
                    this::onTabSelected,
                    i -> i == 2
                            ? ViewMode.DETAILS.description
                            : ChartStyle.values()[i].description,
                    i -> false)
                    .useCompactSizing();

            titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

            toolbar.add(styleToggle, BorderLayout.WEST);
            toolbar.add(titleLabel, BorderLayout.CENTER);
            panel.add(toolbar, BorderLayout.NORTH);

            detailsLabel.setBorder(BorderFactory.createEmptyBorder(6, 9, 6, 9));
            detailsLabel.setVerticalAlignment(SwingConstants.TOP);
            TabularFigures.enableItemTips(detailsLabel);
            TooltipSettings.applyKind(detailsLabel, TooltipSettings.TooltipKind.DETAILS);

            // Scrolls 16 pixels per unit and a full visible width or height per block; it follows
            // the viewport width, so the label wraps, only when TabularFigures.hasHtmlClass
            // accepts the label text, and never follows the height.
            class ScrollingPanel extends JPanel implements Scrollable
            {
                ScrollingPanel()
                {
                    super(new BorderLayout());
                }

                @Override
                public Dimension getPreferredScrollableViewportSize()
                {
                    return getPreferredSize();
                }

                @Override
                public int getScrollableUnitIncrement(Rectangle visible,
                                                      int orientation, int direction)
                {
                    return 16;
                }

                @Override
                public int getScrollableBlockIncrement(Rectangle visible,
                                                       int orientation, int direction)
                {
                    return orientation == SwingConstants.VERTICAL
                            ? visible.height : visible.width;
                }

                @Override
                public boolean getScrollableTracksViewportWidth()
                {
                    return TabularFigures.hasHtmlClass(detailsLabel.getText());
                }

                @Override
                public boolean getScrollableTracksViewportHeight()
                {
                    return false;
                }

                // Faded details are painted at 40% opacity.
                @Override
                protected void paintChildren(Graphics g)
                {
                    // The alpha composite is set on a copy of the Graphics, which is disposed, so
                    // the caller's composite is untouched.
                    if (!dimmed)
                    {
                        super.paintChildren(g);
                        return;
                    }
                    Graphics2D later = (Graphics2D) g.create();
                    later.setComposite(AlphaComposite.getInstance(
                            AlphaComposite.SRC_OVER, 0.4f));
                    super.paintChildren(later);
                    later.dispose();
                }
            }
            JPanel host = new ScrollingPanel();
            host.setBackground(Theme.panelBackground);
            host.add(detailsLabel, BorderLayout.NORTH);
            detailsScroll = new JScrollPane(host,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // Re-wraps the details label when the viewport's width changes.
            detailsScroll.getViewport().addComponentListener(
                    new ComponentAdapter()
                    {
                        @Override
                        public void componentResized(ComponentEvent event)
                        {
                            // Returning on an unchanged width avoids revalidating the label on
                            // every resize event.
                            int width = detailsScroll.getViewport().getWidth();
                            if (width == wrapWidth[0])
                            {
                                return;
                            }
                            wrapWidth[0] = width;
                            detailsLabel.revalidate();
                        }
                    });
            detailsScroll.setBorder(BorderFactory.createEmptyBorder());
            detailsScroll.getViewport().setBackground(Theme.panelBackground);
            detailsScroll.getVerticalScrollBar().setUnitIncrement(16);
            detailsScroll.getHorizontalScrollBar().setUnitIncrement(16);

            body.setOpaque(false);
            flowScroll.setBorder(BorderFactory.createEmptyBorder());
            flowScroll.setOpaque(false);
            flowScroll.getViewport().setOpaque(false);
            flowScroll.getVerticalScrollBar().setUnitIncrement(16);
            // Every control is added once; PanelLayout and visibility decide which of them appear.
            body.add(groupSelector);
            body.add(inlineBreakdownToggle);
            body.add(chart);
            body.add(detailsScroll);
            body.add(flowScroll);
            body.add(breakdownToggle);

            // overview is declared below the constructor, but instance field initialisers run
            // before the constructor body, so it already exists here.
            overviewScroll = new JScrollPane(overview,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            overviewScroll.setBorder(BorderFactory.createEmptyBorder());
            overviewScroll.setOpaque(false);
            overviewScroll.getViewport().setOpaque(false);
            overviewScroll.getVerticalScrollBar().setUnitIncrement(16);
            cards.setOpaque(false);
            // "body" and "overview" are the card names update() switches between.
            cards.add(body, "body");
            cards.add(overviewScroll, "overview");
            panel.add(cards, BorderLayout.CENTER);
            // Applies the current detail level to the initial visibility.
            updateControls();
        }

        final YearOverview overview = new YearOverview();
        final JScrollPane overviewScroll;
        final JPanel cards = new JPanel(new CardLayout());

        boolean overviewShown;

        /**
         * Last overview height reported; -1 forces a report after each switch of view.
         */
        private int lastOverviewRow = -1;
        /**
         * Merges scheduleUpdate calls into one pending update.
         */
        private boolean updateQueued;
        /** Whether the last details came from a year past a death or the cutoff. */
        private boolean showsChargesNote;

        /** Whether a showing overview source of the selected section exists. */
        private boolean hasVisibleSource()
        {
            // Only showing ProjectionCharts in overview mode of the selected section count.
            for (Component candidate : new ArrayList<>(registeredComponents))
            {
                if (candidate instanceof ProjectionChart at
                        && at.isOverview() && candidate.isShowing()
                        && sectionResolver.apply(candidate) == selectedSection)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Switches between the overview and the body, and reports changes of
         * view or of the overview's height.
         */
        void update()
        {
            // The overview replaces the body only with a valid selected row and a showing overview
            // chart of the selected section.
            boolean wanted = active && !selectionMissing
                    && yearRows != null
                    && selectedIndex >= 0
                    && selectedIndex < yearRows.size()
                    && hasVisibleSource();

            if (wanted)
            {
                // Takes the legend of the first matching overview chart found; the weak set has no
                // defined order.
                TabKey liveKey = null;
                for (Component candidate : new ArrayList<>(registeredComponents))
                {
                    if (candidate instanceof ProjectionChart at
                            && at.isOverview() && candidate.isShowing()
                            && sectionResolver.apply(candidate) == selectedSection)
                    {
                        liveKey = at.getLegend();
                        break;
                    }
                }
                // Repopulated on every update while wanted, even when the view does not switch.
                overview.populate(yearRows, selectedIndex, inflationAdjusted,
                        entriesByYear, cutoffYear, liveKey);
            }

            if (wanted != overviewShown)
            {
                overviewShown = wanted;
                // The toolbar is hidden with the overview and shown again with the body.
                toolbar.setVisible(!wanted);
                ((CardLayout) cards.getLayout()).show(cards,
                        wanted ? "overview" : "body");
                panel.revalidate();
                panel.repaint();
                lastOverviewRow = -1;
                if (listener != null)
                {
                    listener.onOverviewToggled();
                }
            }

            if (wanted)
            {
                // The listener hears of a height change only when the overview's preferred height
                // differs from the last reported one.
                int rows = overview.preferredHeight();
                if (rows != lastOverviewRow)
                {
                    lastOverviewRow = rows;
                    if (listener != null)
                    {
                        listener.onOverviewResized();
                    }
                }
            }
        }

        void scheduleUpdate()
        {
            // Many registrations in one event lead to a single update.
            if (updateQueued)
            {
                return;
            }
            updateQueued = true;
            SwingUtilities.invokeLater(() ->
            {
                updateQueued = false;
                update();
            });
        }

        private static List<ReportView> availableGroups()
        {
            // BY_TYPE is offered only at HIGH detail; below that the selector has two groups.
            return DetailLevel.isAtLeast(DetailLevel.HIGH)
                    ? List.of(ReportView.BY_SOURCE, ReportView.BY_TYPE,
                    ReportView.BY_FLOW)
                    : List.of(ReportView.BY_SOURCE, ReportView.BY_FLOW);
        }

        private ReportView effectiveGroup()
        {
            // A chosen group that the level no longer offers reads as BY_FLOW without overwriting
            // groupBy, so raising the level again brings the choice back.
            return availableGroups().contains(groupBy) ? groupBy : ReportView.BY_FLOW;
        }

        private void onTabSelected(int tab)
        {
            // The details tab leaves the chart style as it was.
            if (tab == 2)
            {
                setViewMode(ViewMode.DETAILS);
                return;
            }
            // The style is set before the mode, so returning to the chart view shows the new style
            // at once.
            setChartStyle(ChartStyle.values()[tab]);
            setViewMode(ViewMode.CHART);
        }

        void setViewMode(ViewMode mode)
        {
            if (mode == viewMode)
            {
                return;
            }
            // The listener hears onOverviewToggled because computePanelHeight answers -1 in the
            // chart view and a measured height in the details view.
            viewMode = mode;
            updateControls();
            updateDetails();
            if (listener != null)
            {
                listener.onOverviewToggled();
            }
        }

        void setChartStyle(ChartStyle style)
        {
            if (style == chartStyle)
            {
                return;
            }
            // The flow diagram is rebuilt before the controls switch which view is visible.
            chartStyle = style;
            updateFlowDiagram();
            updateControls();
            if (listener != null)
            {
                listener.onOverviewToggled();
            }
        }

        private Component currentView()
        {
            // The view PanelLayout places below the controls in chart mode.
            return chartStyle == ChartStyle.FLOW ? flowScroll : chart;
        }

        private void updateFlowDiagram()
        {
            // Only the flow style keeps the diagram current; the waterfall style leaves it stale
            // until chosen.
            if (chartStyle != ChartStyle.FLOW)
            {
                return;
            }
            // No active selection, a missing year or no rows clears the diagram with null.
            flowDiagram.setReport(selectionMissing || !active
                    || yearRows == null
                    ? null
                    : buildFlowData());
        }

        private YearSummary buildFlowData()
        {
            // A chart's own annotation wins; the rows are summarised only when no chart supplies
            // one in the wanted money basis.
            YearSummary pinned = findFlowData();
            if (pinned != null)
            {
                return pinned;
            }
            List<YearProjection> rows = yearRows;
            // Real terms wanted on nominal rows: the whole list is converted once and cached by
            // identity.
            if (inflationAdjusted && yearRows.get(selectedIndex).nominalRow == null)
            {
                // Real-terms rows are built once per row list.
                if (cachedYearRows != yearRows)
                {
                    cachedMergedRows =
                            RowInflationAdjuster.toRealRows(yearRows);
                    cachedYearRows = yearRows;
                }
                rows = cachedMergedRows;
            }
            else if (!inflationAdjusted
                    && yearRows.get(selectedIndex).nominalRow != null)
            {
                // Nominal wanted on real-terms rows: the nominal rows are summarised, with the
                // previous row's nominal row as the prior year, or null for the first year.
                return flowDataFor(yearRows.get(selectedIndex).nominalRow,
                        selectedIndex > 0
                                ? yearRows.get(selectedIndex - 1).nominalRow
                                : null);
            }
            return flowDataFor(rows.get(selectedIndex),
                    selectedIndex > 0 ? rows.get(selectedIndex - 1) : null);
        }

        /**
         * Asks the best-matching registered chart of the selected section for
         * the selected year's flow data.
         */
        private YearSummary findFlowData()
        {
            // Scores showing 16, same type as the selection 8, same caption as the key 4 and
            // displayable 2, so a showing chart beats any hidden one; showing with no other match
            // scores 16 against at most 14, and ties keep the first found.
            ChartLayer anywhere = null;
            int score = -1;
            for (Component candidate : new ArrayList<>(registeredComponents))
            {
                if (!(candidate instanceof ChartLayer at)
                        || sectionResolver.apply(candidate) != selectedSection)
                {
                    continue;
                }
                int candidateScore = (candidate.isShowing() ? 16 : 0)
                        + (at.typeName().equals(selectedSourceName) ? 8 : 0)
                        + (Objects.equals(at.caption(), selectedKey) ? 4 : 0)
                        + (candidate.isDisplayable() ? 2 : 0);
                if (candidateScore > score)
                {
                    anywhere = at;
                    score = candidateScore;
                }
            }
            if (anywhere == null)
            {
                return null;
            }
            // Only a showing chart becomes the new selection source; a hidden best match still
            // answers.
            if (anywhere instanceof Component here && here.isShowing())
            {
                selectedSourceName = anywhere.typeName();
                selectedComponent = new WeakReference<>(here);
            }
            // An annotation in the other money basis is discarded, so buildFlowData falls back to
            // the rows.
            YearSummary annotation = anywhere.annotation(selectedYear);
            return annotation != null
                    && annotation.inTodaysMoney == inflationAdjusted
                    ? annotation : null;
        }

        private static YearSummary flowDataFor(YearProjection row,
                                               YearProjection prior)
        {
            // Passes an always-false predicate and DisplayOptions.ALL along with the row's
            // categories.
            return YearSummary.summarise(row, prior,
                    PlanCashflows.buildCategories(row),
                    category -> false, DisplayOptions.ALL);
        }

        private void updateControls()
        {
            // Below MEDIUM the panel is forced to the waterfall chart and any breakdown is
            // switched off on both the chart and the flow diagram.
            boolean basic = !DetailLevel.isAtLeast(DetailLevel.MEDIUM);
            if (basic)
            {
                viewMode = ViewMode.CHART;
                chartStyle = ChartStyle.WATERFALL;
                if (breakdownToggle.isSelected())
                {
                    breakdownToggle.setSelected(false);
                    chart.setShowContributions(false);
                    flowDiagram.setDetailed(false);
                }
            }
            styleToggle.setVisible(!basic);
            // Exactly one of chart, flow diagram and details is visible; the breakdown toggle
            // shows only in the chart views above the basic level.
            chart.setVisible(viewMode != ViewMode.DETAILS && chartStyle == ChartStyle.WATERFALL);
            flowScroll.setVisible(viewMode != ViewMode.DETAILS && chartStyle == ChartStyle.FLOW);
            detailsScroll.setVisible(viewMode == ViewMode.DETAILS);
            breakdownToggle.setVisible(viewMode != ViewMode.DETAILS && !basic);
            updateBreakdownVisibility();
            styleToggle.repaint();
            body.revalidate();
            body.repaint();
            panel.repaint();
        }

        private boolean isBreakdownSource()
        {
            // selectedSourceName holds a chart's typeName or a table's title, and here it is
            // compared with the simple class name.
            return DebitsCreditsChart.class.getSimpleName().equals(selectedSourceName);
        }

        private void updateBreakdownVisibility()
        {
            // The inline toggle shows in the details view unless the source is the net-worth
            // table; the group selector shows only for the debits and credits source.
            boolean wanted = viewMode == ViewMode.DETAILS
                    && !ProjectionChart.tableKey(ProjectionChart.Mode.NET_WORTH)
                    .equals(selectedSourceName);
            boolean groups = viewMode == ViewMode.DETAILS && isBreakdownSource();

            // When nothing changed, the layout and the resize callback are skipped.
            if (wanted == inlineBreakdownToggle.isVisible()
                    && groups == groupSelector.isVisible())
            {
                return;
            }
            inlineBreakdownToggle.setVisible(wanted);
            groupSelector.setVisible(groups);

            body.revalidate();
            body.repaint();
            if (listener != null) {
                listener.onOverviewResized();
            }
        }

        void selectFrom(Component c)
        {
            // A ChartLayer gives its typeName, a table gives the title of its nearest
            // TableDetails; with neither the name is null and no component is remembered.
            selectedSourceName = c instanceof ChartLayer at
                    ? at.typeName()
                    : (findTableDetails(c) instanceof TableDetails details
                    ? details.title() : null);
            selectedComponent = new WeakReference<>(
                    selectedSourceName != null ? c : null);

            // Until the user picks a group, the group follows the kind of source.
            if (!groupChosen && isBreakdownSource())
            {
                // A chart source defaults to BY_FLOW and a table source to BY_TYPE, until the user
                // picks a group.
                groupBy = c instanceof ChartLayer
                        ? ReportView.BY_FLOW : ReportView.BY_TYPE;
                if (groupSelector != null)
                {
                    groupSelector.repaint();
                }
            }
        }

        String buildDetailsHtml()
        {
            // The inline toggle's state is passed both to CellText.choose and to
            // DebitsCreditsChart.ifEnabled, with buildSelectionText as the innermost supplier.
            return CellText.choose(!inlineBreakdownToggle.isSelected(),
                    () -> DebitsCreditsChart.ifEnabled(inlineBreakdownToggle.isSelected(),
                            () -> CellText.supply(this::buildSelectionText)));
        }

        /**
         * Finds the source that best matches the selection and asks it for the
         * selected year's details.
         */
        private String buildSelectionText()
        {
            // The remembered component only breaks ties between otherwise equal candidates.
            Component c = selectedComponent.get();
            Component pinned = null;
            String source = null;
            int score = -1;
            List<Component> candidates = new ArrayList<>(registeredComponents);
            candidates.addAll(tableRows.keySet());
            for (Component candidate : candidates)
            {
                String title;
                String subtitle;
                if (candidate instanceof ChartLayer at)
                {
                    title = at.typeName();
                    subtitle = at.caption();
                }
                else if (findTableDetails(candidate) instanceof TableDetails details)
                {
                    title = details.title();
                    subtitle = details.subtitle();
                }
                else
                {
                    // Components that are neither a ChartLayer nor under a TableDetails cannot
                    // supply details.
                    continue;
                }
                if (sectionResolver.apply(candidate) != selectedSection)
                {
                    continue;
                }
                boolean visible = candidate.isShowing();
                boolean sameSeries = title.equals(selectedSourceName);
                // A hidden candidate stays only when it has the same title as the current source,
                // so details can still come from a hidden copy of that series.
                if (!visible && !sameSeries)
                {
                    continue;
                }
                // Showing 16, matching subtitle 4, displayable 2 and the last source 1: a showing
                // chart with another subtitle scores 18 against 20 for a showing match.
                int these = (visible ? 16 : 0)
                        + (Objects.equals(subtitle, selectedKey) ? 4 : 0)
                        + (candidate.isDisplayable() ? 2 : 0)
                        + (candidate == c ? 1 : 0);
                if (these > score)
                {
                    source = title;
                    score = these;
                    pinned = candidate;
                }
            }

            // A hidden winner answers but does not replace the remembered source.
            if (pinned != null && pinned.isShowing())
            {
                selectedSourceName = source;
                selectedComponent = new WeakReference<>(pinned);
            }
            if (pinned instanceof ChartLayer at)
            {
                showsChargesNote = at.highlightedAt(selectedYear);
                return at.labelFor(selectedYear, effectiveGroup());
            }
            if (pinned instanceof JTable table)
            {
                TableDetails details = findTableDetails(table);
                if (details != null)
                {
                    // For tables the fading follows the selected row: dimmed when its owner is
                    // deceased or the year has reached the cutoff.
                    showsChargesNote = yearRows != null
                            && selectedIndex >= 0
                            && selectedIndex < yearRows.size()
                            && (yearRows.get(selectedIndex).deceased
                            || selectedYear >= cutoffYear);
                    return renderDetails(details,
                            tableRows.get(table), selectedYear,
                            effectiveGroup());
                }
            }
            // No source leaves no text, and updateDetails then shows the click hint.
            showsChargesNote = false;
            return null;
        }

        private static String renderDetails(TableDetails details,
                                            List<YearProjection> rows, int year,
                                            ReportView group)
        {
            // A table whose rows are gone yields no text.
            if (rows == null)
            {
                return null;
            }
            // While set, register and scheduleRefresh ignore calls, so a renderer that builds
            // charts cannot register them or queue a loop; finally clears it even when rendering
            // throws.
            renderingHtml = true;
            try
            {
                return details.htmlRenderer() != null
                        ? details.htmlRenderer().html(rows, year, group)
                        : details.textFor().apply(rows, year);
            } finally
            {
                renderingHtml = false;
            }
        }

        void repaintChildren()
        {
            // Revalidates after repainting the chart, so new control sizes are laid out too.
            chart.repaint();
            panel.revalidate();
            panel.repaint();
        }

        void refresh()
        {
            if (!active)
            {
                return;
            }
            // Order matters: diagram and details first, then update(), which may switch to the
            // overview and report its height.
            updateFlowDiagram();
            updateDetails();
            update();
        }

        /**
         * Queues one rebuild of the flow diagram and details, when one of
         * them is on show.
         */
        void queueRefresh()
        {
            // A refresh is queued only in the details view or for the flow chart, never for the
            // waterfall.
            boolean flowChart = viewMode == ViewMode.CHART && chartStyle == ChartStyle.FLOW;
            // The waterfall view never needs this rebuild, because refreshView sets its model
            // directly.
            if (refreshQueued || !active || viewMode == ViewMode.CHART && !flowChart)
            {
                return;
            }
            refreshQueued = true;
            SwingUtilities.invokeLater(() ->
            {
                // The flag is cleared before rebuilding, so a request made during the rebuild
                // queues another pass.
                refreshQueued = false;
                updateFlowDiagram();
                updateDetails();
            });
        }

        /** Rebuilds the details text, its visibility and its fading. */
        void updateDetails()
        {
            // In the chart view the label is left as it was; setViewMode rebuilds it when the
            // details view returns.
            if (viewMode == ViewMode.CHART)
            {
                return;
            }
            String html;
            if (!active || selectionMissing)
            {
                // A space keeps the panel's line height.
                html = " ";
            }
            else
            {
                // A null result means no source matched, so a muted hint replaces it.
                html = buildDetailsHtml();
                if (html == null)
                {
                    html = "<html><font color='"
                            + getMutedColorHex()
                            + "'>Click this year's bar on a chart to see its figures here."
                            + "</font></html>";
                }
            }

            // Visibility is recomputed first, since the source may have changed while building the
            // text.
            updateBreakdownVisibility();
            // Details of a year past a death or the cutoff are faded, and only while a real
            // selection shows.
            boolean wantsDimmed = active && !selectionMissing && showsChargesNote;
            if (wantsDimmed != dimmed)
            {
                dimmed = wantsDimmed;
                detailsLabel.getParent().repaint();
            }
            // Layout and the resize callback run only when the text really changed.
            if (!html.equals(detailsLabel.getText()))
            {
                detailsLabel.setText(html);
                body.revalidate();
                body.repaint();
                if (listener != null)
                {
                    listener.onOverviewResized();
                }
            }
        }

        /** The panel's preferred height, or -1 in chart mode. */
        int computePanelHeight()
        {
            // The overview takes precedence over the view mode.
            if (overviewShown)
            {
                Insets insets = panel.getInsets();
                return insets.top + insets.bottom + overview.preferredHeight();
            }
            if (viewMode == ViewMode.CHART)
            {
                return -1;
            }
            Insets insets = panel.getInsets();
            // Before the first layout the body has no width, so the panel width less its insets is
            // used, but never below 200 pixels.
            int w = body.getWidth() > 0
                    ? body.getWidth()
                    : Math.max(200, panel.getWidth() - insets.left - insets.right);
            return insets.top + insets.bottom
                    + toolbar.getPreferredSize().height
                    + controlsHeight()
                    + measureScrollHeight(w);
        }

        /** Lays out the body's controls above the current view. */
        private final class PanelLayout implements LayoutManager
        {
            /**
             * Children are positioned directly in layoutContainer, so adding and removing need no
             * bookkeeping.
             */
            @Override
            public void addLayoutComponent(String name, Component component) {}

            @Override
            public void removeLayoutComponent(Component component) {}

            @Override
            public Dimension preferredLayoutSize(Container parent)
            {
                // A fixed 10 by 10 preferred size; the details height comes from
                // computePanelHeight instead.
                return new Dimension(10, 10);
            }

            @Override
            public Dimension minimumLayoutSize(Container parent)
            {
                return new Dimension(0, 0);
            }

            @Override
            public void layoutContainer(Container parent)
            {
                // Negative sizes are clamped to zero, so a tiny panel never sets negative bounds.
                Insets insets = parent.getInsets();
                int left = insets.left;
                int top = insets.top;
                int width = Math.max(0, parent.getWidth() - insets.left - insets.right);
                int height = Math.max(0, parent.getHeight() - insets.top - insets.bottom);
                Component view = currentView();
                if (viewMode == ViewMode.DETAILS)
                {
                    // The details scroll fills the body below the controls strip, the inline
                    // toggle sits at the top right and the group selector takes the rest of the
                    // row less a 6-pixel gap: width 400 and toggle 90 leave at most 304.
                    int controls = controlsHeight();
                    detailsScroll.setBounds(left, top + controls, width,
                            Math.max(0, height - controls));
                    Dimension preferred = inlineBreakdownToggle.getPreferredSize();
                    int toggleWidth = Math.min(preferred.width, width);
                    inlineBreakdownToggle.setBounds(left + width - toggleWidth, top,
                            toggleWidth, preferred.height);
                    Dimension groupPreferred = groupSelector.getPreferredSize();
                    groupSelector.setBounds(left, top,
                            Math.max(0, Math.min(groupPreferred.width,
                                    width - toggleWidth - 6)),
                            groupPreferred.height);
                    return;
                }
                // In chart mode the breakdown toggle sits top right and the current view fills the
                // body below the strip.
                int controls = controlsHeight();
                Dimension preferred = breakdownToggle.getPreferredSize();
                int toggleWidth = Math.min(preferred.width, width);
                breakdownToggle.setBounds(left + width - toggleWidth, top,
                        toggleWidth, preferred.height);
                view.setBounds(left, top + controls, width, Math.max(0, height - controls));
            }
        }

        private int controlsHeight()
        {
            if (viewMode == ViewMode.DETAILS)
            {
                // In the details view a strip is reserved only while the group selector shows;
                // otherwise the inline toggle sits over the top of the scroll, which is why the
                // body turns optimised drawing off.
                return groupSelector.isVisible()
                        ? Math.max(inlineBreakdownToggle.getPreferredSize().height,
                        groupSelector.getPreferredSize().height) + 3
                        : 0;
            }
            // The 3 pixels separate the controls from the view below.
            return breakdownToggle.getPreferredSize().height + 3;
        }

        private int measureScrollHeight(int width)
        {
            // The view's preferred height plus the scroll's insets.
            Insets insets = detailsScroll.getInsets();
            Dimension contents = detailsScroll.getViewport()
                    .getView().getPreferredSize();
            int height = contents.height + insets.top + insets.bottom;
            // Content wider than the viewport adds a horizontal scrollbar's height: a 500-pixel
            // label in a 400-pixel body gets one.
            if (contents.width > width - insets.left - insets.right)
            {
                height += detailsScroll.getHorizontalScrollBar()
                        .getPreferredSize().height;
            }
            return height;
        }

        void applySelection(List<YearProjection> rows, int index,
                            Map<Integer, List<Expense>> entries, String key,
                            boolean inflationAdjusted)
        {
            this.yearRows = rows;
            this.selectedIndex = index;
            this.entriesByYear = entries;
            this.selectedKey = key;
            // The year is derived from the row, so callers cannot pass a year and an index that
            // disagree.
            this.selectedYear = rows.get(index).year;
            this.inflationAdjusted = inflationAdjusted;
            this.selectionMissing = false;
            this.active = true;
            // The selection becomes active and present before the view is rebuilt.
            refreshView();
        }

        void moveSelection(int delta)
        {
            // No move without rows, while inactive or while the year is missing.
            if (!active || selectionMissing || yearRows == null)
            {
                return;
            }
            int newIndex = selectedIndex + delta;
            // No wrapping: index 0 with delta -1 is ignored, and so is the last index with delta
            // 1.
            if (newIndex < 0 || newIndex >= yearRows.size())
            {
                return;
            }
            selectedIndex = newIndex;
            selectedYear = yearRows.get(selectedIndex).year;
            refreshView();
        }

        void setInflationAdjusted(boolean on)
        {
            // Repeating the current setting does nothing; while inactive the flag is stored but
            // nothing is rebuilt.
            if (on == inflationAdjusted)
            {
                return;
            }
            inflationAdjusted = on;
            if (active)
            {
                refreshView();
            }
        }

        /**
         * Moves the selection onto fresh data for the selected year; the
         * selection is marked missing when that year is not in it.
         */
        void applyData(SelectionData data)
        {
            // The prior state is kept only to detect a no-change update.
            List<YearProjection> priorRows = yearRows;
            int priorIndex = selectedIndex;
            Map<Integer, List<Expense>> priorEntries = entriesByYear;
            String priorKey = selectedKey;
            int priorCutoff = cutoffYear;
            boolean priorMissing = selectionMissing;

            // Assumed missing until the selected year is found; when it is absent the old rows
            // stay in place but only the year is shown.
            selectionMissing = true;
            if (data != null && data.rows() != null)
            {
                for (int i = 0; i < data.rows().size(); i++)
                {
                    if (data.rows().get(i).year == selectedYear)
                    {
                        yearRows = data.rows();
                        selectedIndex = i;
                        entriesByYear = data.entries();
                        selectedKey = data.key();
                        cutoffYear = data.cutoffYear();
                        selectionMissing = false;
                        break;
                    }
                }
            }
            // Nothing changed: skip the rebuild.
            if (!selectionMissing && !priorMissing
                    && yearRows == priorRows && selectedIndex == priorIndex
                    && entriesByYear == priorEntries
                    && Objects.equals(selectedKey, priorKey)
                    && cutoffYear == priorCutoff)
            {
                // Same rows, index, entries, key and cutoff, with nothing missing before or now,
                // skip the rebuild.
                return;
            }
            // Any change, including the year going missing or coming back, rebuilds the view.
            refreshView();
        }

        void refreshView()
        {
            // y is null while inactive or missing, and every use below is guarded by the same
            // condition.
            YearProjection y = selectionMissing || !active
                    ? null : yearRows.get(selectedIndex);
            // Inactive gives an empty title, a missing year gives the bare year, otherwise the
            // full year title built from selectedKey and cutoffYear.
            String sphereTitle = !active ? ""
                    : selectionMissing ? String.valueOf(selectedYear)
                    : buildYearTooltip(y, selectedKey, cutoffYear);
            String title = withSectionPrefix(sphereTitle,
                    selectedSection, breakdownEnabled.getAsBoolean());
            // The previous row, or null for the first year, is passed so the statement can show
            // the year's movement.
            Statement sections = !selectionMissing && active
                    ? Statement.build(y,
                    selectedIndex > 0
                            ? yearRows.get(selectedIndex - 1)
                            : null,
                    inflatedTotal(y, entriesByYear),
                    inflationAdjusted)
                    : Statement.empty(selectedYear, inflationAdjusted);
            chart.setModel(sections);
            updateFlowDiagram();
            spacerLabel.setText(" ");
            // The asterisk note shows only in real terms.
            titleLabel.setText(inflationAdjusted ? "* in today's money" : "");
            titleLabel.setToolTipText(inflationAdjusted ? "* in today's money" : null);
            updateDetails();
            // Both flags are false while missing, so the tooltips then read "No earlier year" and
            // "No later year".
            boolean hasPrevious = active && !selectionMissing
                    && selectedIndex > 0;
            boolean hasNext = active && !selectionMissing
                    && selectedIndex < yearRows.size() - 1;
            if (listener != null)
            {
                listener.onDetailsChanged(new NavigationState(title, active,
                        hasPrevious, hasNext,
                        hasPrevious ? "Previous year ("
                                + yearRows.get(selectedIndex - 1).year + ")"
                                : "No earlier year",
                        hasNext ? "Next year ("
                                + yearRows.get(selectedIndex + 1).year + ")"
                                : "No later year"));
            }
            // Repaint and re-sync only when the selected year or section changed.
            int paintedYear = DragLock.getSelectedYear();
            // getSelectedYear answers -1 while inactive, so a reset also triggers a repaint.
            if (paintedYear != lastHeight || selectedSection != lastSection)
            {
                boolean moved = paintedYear != lastHeight;
                lastHeight = paintedYear;
                lastSection = selectedSection;
                // Sources repaint their bars before the tables are re-synced.
                repaintAll();
                rebindTables();
                if (moved)
                {
                    // A change of section alone does not notify the year listeners; the loop runs
                    // over a copy so listeners may remove themselves.
                    for (java.util.function.IntConsumer consumer :
                            new ArrayList<>(yearListeners))
                    {
                        consumer.accept(paintedYear);
                    }
                }
            }
            // Run last, so the overview reflects the new selection.
            update();
        }
    }

    static String formatMoney(double amount)
    {
        // Only the magnitude is formatted, so the sign is left to formatSignedMoney: 25,600 gives
        // "£26k", 1,234 gives "£1.2k" and 850 gives "£850".
        double a = Math.abs(amount);
        if (a >= 10_000)
        {
            // Thousands separators apply from a million up: 1,234,567 gives "£1,235k".
            return "\u00A3" + String.format(Locale.UK, "%,d",
                    Math.round(a / 1000.0)) + "k";
        }
        if (a >= 1_000)
        {
            return "\u00A3" + String.format(Locale.UK, "%.1f",
                    a / 1000.0) + "k";
        }
        return "\u00A3" + Math.round(a);
    }

    /** Axis-label form: millions with one decimal, thousands rounded. */
    private static String formatMoneyAbbrev(double value)
    {
        // The sign is dropped, as on the axis: 2,500,000 gives "£2.5m" and 45,300 gives "£45k".
        double magnitude = Math.abs(value);
        if (magnitude >= 1_000_000)
        {
            return "\u00A3" + String.format(Locale.UK, "%.1f",
                    magnitude / 1_000_000.0) + "m";
        }
        if (magnitude >= 1_000)
        {
            return "\u00A3" + Math.round(magnitude / 1000.0) + "k";
        }
        return "\u00A3" + Math.round(magnitude);
    }

    private static String formatSignedMoney(double amount)
    {
        // Zero counts as positive; -1500 gives "−£1.5k" with a U+2212 minus sign.
        return (amount >= 0 ? "+" : "\u2212") + formatMoney(amount);
    }

    private static Color colorFor(Statement.LineItem item)
    {
        // Items whose category has no theme income type fall back to otherColor.
        com.zalreren.cashure.Theme.IncomeType type = com.zalreren.cashure.Theme.findCategory(item.category);
        return type != null ? UiTheme.colorOf(type) : otherColor;
    }

    private static String colorText(String text, boolean green)
    {
        // true picks the theme's INK colour and false CLOUD.
        return "<font color='" + com.zalreren.cashure.Theme.toHex(
                green ? com.zalreren.cashure.Theme.INK : com.zalreren.cashure.Theme.CLOUD) + "'>"
                + text + "</font>";
    }

    /**
     * Matches a trailing " (after … charges)" or " (incl. … charges)" at the end of a label.
     */
    private static final Pattern CHARGES_SUFFIX =
            Pattern.compile(" \\((?:after|incl\\.) .*charges\\)$");

    /** A line item's label with its category swatch; a charges suffix is muted. */
    private static String labelFor(String plain, Statement.LineItem item,
                                   boolean selected)
    {
        // Only the suffix is wrapped in the muted colour; the text before it is kept as it was
        // given.
        String swatch = SwatchCache.swatchHtml(item.category);
        Matcher annotated = CHARGES_SUFFIX.matcher(plain);
        String escaped = plain;
        if (annotated.find())
        {
            escaped = plain.substring(0, annotated.start())
                    + "<font color='" + getMutedColorHex() + "'>"
                    + annotated.group() + "</font>";
        }
        // Without a swatch, three non-breaking spaces keep the labels aligned.
        return (swatch.isEmpty() ? "&nbsp;&nbsp;&nbsp;" : swatch)
                + (selected ? "<b>" + escaped + "</b>" : escaped);
    }

    // ---- waterfall chart ----

    static final class WaterfallChart extends JPanel
    {
        /**
         * setModel turns the model into bar geometry; each paint rebuilds barBounds and
         * barSegments for tooltip hit tests.
         */
        private Statement model;
        private int barCount;
        private double[] barBottoms;
        private double[] barTops;
        private double minValue;
        private double maxValue;
        private boolean showContributions;
        private final List<Rectangle2D> barBounds = new ArrayList<>();
        private final List<int[]> barSegments = new ArrayList<>();

        WaterfallChart(Statement initial)
        {
            setBackground(Theme.panelBackground);
            // An empty, non-null tooltip enables getToolTipText(MouseEvent), which picks the text
            // by mouse position.
            setToolTipText("");
            ToolTipManager.sharedInstance().registerComponent(this);
            TooltipSettings.applyKind(this, TooltipSettings.TooltipKind.FLOW_WATERFALL);
            setModel(initial);
        }

        @Override
        public JToolTip createToolTip()
        {
            // ResultsTables.forwardMouseEvents is applied to the tooltip Swing would create.
            return ResultsTables.forwardMouseEvents(this, super.createToolTip());
        }

        void setModel(Statement model)
        {
            this.model = model;
            // The arrays are resized on every model change.
            barCount = model.rows.size();
            barBottoms = new double[barCount];
            barTops = new double[barCount];
            if (barCount == 0)
            {
                // An empty model gets a range of 0 to 1, so yCoordinate never divides by zero.
                minValue = 0;
                maxValue = 1;
                repaint();
                return;
            }
            // running tracks the net worth after each bar, starting at zero until a TOTAL row sets
            // it.
            double running = 0;
            double top = -Double.MAX_VALUE;
            // Lowest point reached by a moving (non-total) bar.
            double lowestMoving = Double.MAX_VALUE;
            double low = Double.MAX_VALUE;
            for (int i = 0; i < barCount; i++)
            {
                Statement.Section section = model.rows.get(i);
                if (section.kind == Statement.RowKind.TOTAL)
                {
                    // A TOTAL bar has zero height in the arrays; paintComponent draws it from its
                    // value down to the bottom of the plot.
                    running = section.total;
                    barBottoms[i] = running;
                    barTops[i] = running;
                }
                else
                {
                    double from = running;
                    // Opening 100k, then a credit of +20k spans 100k to 120k, then a debit of -5k
                    // spans 115k to 120k.
                    double next = running + section.signedAmount();
                    barBottoms[i] = Math.min(from, next);
                    barTops[i] = Math.max(from, next);
                    running = next;
                    lowestMoving = Math.min(lowestMoving, barBottoms[i]);
                }
                low = Math.min(low, barBottoms[i]);
                top = Math.max(top, barTops[i]);
            }
            // Pad below the deepest bar so that it does not rest on the floor.
            double base = lowestMoving == Double.MAX_VALUE ? low : lowestMoving;
            // Pads below the lowest moving bar by 35% of the range, at least 1: in the example
            // 100k − 20k × 0.35 gives 93k, so minValue is always below maxValue.
            minValue = base - Math.max(1.0, top - base) * 0.35;
            maxValue = top;
            repaint();
        }

        void setShowContributions(boolean showContributions)
        {
            // Only repaints; the geometry does not depend on this flag.
            this.showContributions = showContributions;
            repaint();
        }

        /**
         * Left room holds the y-axis labels.
         */
        private static final int LEFT_PAD = 62;
        private static final int RIGHT_PAD = 14;

        private int plotWidth()
        {
            // Never below 1 pixel, so slot widths stay positive.
            return Math.max(1, getWidth() - LEFT_PAD - RIGHT_PAD);
        }

        private int plotHeight()
        {
            // Both the label area and the bottom padding depend on label widths, so the plot
            // height changes with the chart width.
            return Math.max(1, getHeight() - labelAreaHeight() - bottomPadding());
        }

        /** The amount shown above a bar. */
        private String barLabel(int i)
        {
            // Totals show their value and moving bars their signed amount.
            Statement.Section li = model.rows.get(i);
            return li.kind == Statement.RowKind.TOTAL
                    ? formatMoney(li.total)
                    : formatSignedMoney(li.signedAmount());
        }

        /** Whether neighbouring amount labels would collide. */
        private boolean labelsOverlap()
        {
            // A single bar never collides.
            if (barCount < 2)
            {
                return false;
            }
            FontMetrics fm = getFontMetrics(Theme.font(Font.BOLD, 11));
            double slot = (double) innerWidth() / barCount;
            for (int i = 0; i + 1 < barCount; i++)
            {
                // Neighbouring labels need half of each width plus 4 pixels: 40 and 50 pixels need
                // 49, so a 45-pixel slot collides.
                double need = (fm.stringWidth(barLabel(i))
                        + fm.stringWidth(barLabel(i + 1))) / 2.0 + 4.0;
                if (need > slot)
                {
                    return true;
                }
            }
            return false;
        }

        /** Room above the plot for the amount labels, staggered when they collide. */
        private int labelAreaHeight()
        {
            // 16 pixels, plus one bold line less a pixel when alternate labels are raised.
            return 16 + (labelsOverlap()
                    ? getFontMetrics(Theme.font(Font.BOLD, 11)).getHeight() - 1
                    : 0);
        }

        /**
         * Splits a title that does not fit its slot after a {@code /}, else at
         * the first space.
         */
        private static String[] wrapLabel(String label, FontMetrics fm, double slotWidth)
        {
            // Fits when the label is at least 4 pixels narrower than the slot.
            if (fm.stringWidth(label) <= slotWidth - 4)
            {
                return new String[]{label};
            }
            int slash = label.indexOf('/');
            if (slash >= 0)
            {
                // The slash stays on the first line: "Rent/Mortgage" becomes "Rent/" and
                // "Mortgage"; only one split is made, so a line can still be too wide.
                return new String[]{
                        label.substring(0, slash + 1), label.substring(slash + 1)};
            }
            int space = label.indexOf(' ');
            if (space >= 0)
            {
                return new String[]{
                        label.substring(0, space), label.substring(space + 1)};
            }
            return new String[]{label};
        }

        /** One pass over the titles drives both the stagger and the room below the plot.
         *
         * @return {@code [anyTooWide ? 1 : 0, maxLines]} */
        private int[] labelLayout()
        {
            // An empty model gets a slot of 1 to avoid dividing by zero.
            FontMetrics fm = getFontMetrics(Theme.font(Font.PLAIN, 11));
            double slot = barCount == 0 ? 1 : (double) innerWidth() / barCount;
            int max = 1;
            boolean wrapped = false;
            for (Statement.Section li : model.rows)
            {
                String[] lines = wrapLabel(LabelTranslator.simplify(li.title), fm, slot);
                max = Math.max(max, lines.length);
                for (String line : lines)
                {
                    // Any line still wider than its slot after wrapping turns on the staggering of
                    // alternate titles.
                    if (fm.stringWidth(line) > slot - 4)
                    {
                        wrapped = true;
                    }
                }
            }
            return new int[]{wrapped ? 1 : 0, max};
        }

        private int innerWidth()
        {
            // The same formula as plotWidth.
            return Math.max(1, getWidth() - LEFT_PAD - RIGHT_PAD);
        }

        /** Room below the plot for the titles; doubled when they are staggered. */
        private int bottomPadding()
        {
            int[] layout = labelLayout();
            int line = getFontMetrics(Theme.font(Font.PLAIN, 11)).getHeight() - 1;
            // 8 pixels, the tallest title times the line height, doubled when staggered, then 6:
            // two lines of 14 pixels staggered give 8 + 56 + 6 = 70.
            return 8 + layout[1] * line * (layout[0] == 1 ? 2 : 1) + 6;
        }

        private int yCoordinate(double value)
        {
            // A linear map: maxValue lands at the top of the plot, just under the label area, and
            // minValue at its bottom.
            return labelAreaHeight() + (int) Math
                    .round((maxValue - value) / (maxValue - minValue)
                            * plotHeight());
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // The background is painted even with no bars.
            super.paintComponent(g);
            if (barCount == 0)
            {
                return;
            }
            // Drawing happens on a copy of the Graphics, disposed at the end, so the hints set
            // here do not leak.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font font = Theme.font(Font.PLAIN, 11);
            g2.setFont(font);
            FontMetrics fm = g2.getFontMetrics();
            barBounds.clear();
            barSegments.clear();

            // Horizontal gridlines and y-axis value labels.
            double[] ticks = niceTicks(minValue, maxValue, 5);
            // Gridlines start at the first tick at or above minValue and stop just past maxValue,
            // with 1e-9 allowing for rounding.
            double step = ticks[1];
            for (double v = ticks[0]; v <= maxValue + 1e-9; v += step)
            {
                if (v < minValue)
                {
                    continue;
                }
                int y = yCoordinate(v);
                g2.setColor(Theme.gridLine);
                g2.drawLine(LEFT_PAD, y, LEFT_PAD + plotWidth(), y);
                g2.setColor(Theme.axisText);
                String s = formatMoneyAbbrev(v);
                // Value labels are right-aligned 6 pixels left of the plot and centred on their
                // line.
                g2.drawString(s, LEFT_PAD - fm.stringWidth(s) - 6,
                        y + fm.getAscent() / 2 - 1);
            }

            double slot = (double) plotWidth() / barCount;
            int[] layout = labelLayout();
            boolean staggered = labelsOverlap();
            int labelShift = labelAreaHeight();
            // Bars take 55% of their slot, kept between 8 and 64 pixels.
            int barWidth = (int) Math.max(8, Math.min(64, slot * 0.55));
            // running is recomputed here the same way as in setModel, for the dashed connector
            // lines.
            double running = 0;
            int prevRight = 0;
            for (int i = 0; i < barCount; i++)
            {
                Statement.Section section = model.rows.get(i);
                int cx = LEFT_PAD + (int) (slot * i + slot / 2);
                int x = cx - barWidth / 2;
                boolean total = section.kind == Statement.RowKind.TOTAL;
                int barTop = yCoordinate(barTops[i]);
                // TOTAL bars reach down to the bottom of the plot rather than their zero-height
                // span.
                int barBottom = total ? yCoordinate(minValue)
                        : yCoordinate(barBottoms[i]);
                int height = Math.max(2, barBottom - barTop);

                // Segments are painted only with contributions on, for a moving bar that has
                // items.
                if (showContributions && !total
                        && !section.items.isEmpty())
                {
                    paintSegments(g2, section, i, x, barTop, barWidth,
                            height);
                }
                else
                {
                    // Totals use totalBarColor; with contributions on, "Inflation" takes the
                    // inflation category colour; otherwise "Tax" and "Inflation" use otherColor
                    // and the rest follow CREDIT or not.
                    g2.setColor(total ? totalBarColor
                            : showContributions
                            && section.title
                            .equals("Inflation")
                            ? UiTheme.colorOf(com.zalreren.cashure.Theme.IncomeType.INFLATION)
                            : section.title.equals("Tax")
                                    || section.title
                                    .equals("Inflation")
                            ? otherColor
                            : section.kind == Statement.RowKind.CREDIT
                                    ? creditColor : debitColor);
                    g2.fillRect(x, barTop, barWidth, height);
                }
                // Totals do not start at zero: mark the broken axis.
                if (total)
                {
                    // The break mark sits 12 pixels above the bottom of the plot.
                    drawBreakMark(g2, x, barWidth, barBottom - 12);
                }
                if (i > 0)
                {
                    // A dashed line joins the previous bar's right edge to this bar at the running
                    // level before this bar.
                    g2.setColor(gridColor);
                    g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER, 10f,
                            new float[]{3f, 3f}, 0f));
                    int baseline = yCoordinate(running);
                    g2.drawLine(prevRight, baseline, x, baseline);
                    g2.setStroke(new BasicStroke(1f));
                }
                running = total ? section.total : running + section.signedAmount();
                prevRight = x + barWidth;

                // Amount above the bar; alternate bars are raised when labels collide.
                String label = barLabel(i);
                // Odd bars are raised by one bold line when labels collide, so neighbours do not
                // overlap.
                g2.setFont(Theme.font(Font.BOLD, 11));
                g2.setColor(labelColor);
                FontMetrics bold =
                        g2.getFontMetrics();
                int heatShimmer = staggered && i % 2 == 1 ? bold.getHeight() - 1 : 0;
                g2.drawString(label, cx - bold.stringWidth(label) / 2,
                        barTop - 4 - heatShimmer);

                // Title below the axis; alternate bars are lowered when titles are too wide.
                g2.setFont(font);
                // Odd bars drop a full block of title lines when titles stay too wide.
                String[] lines = wrapLabel(LabelTranslator.simplify(section.title), fm, slot);
                int line = fm.getHeight() - 1;
                int extra = layout[0] == 1 && i % 2 == 1 ? layout[1] * line : 0;
                for (int k = 0; k < lines.length; k++)
                {
                    g2.drawString(lines[k],
                            cx - fm.stringWidth(lines[k]) / 2,
                            labelShift + plotHeight() + 12 + extra + k * line);
                }
            }
            // Disposes the copy made at the start.
            g2.dispose();
        }

        private void paintSegments(Graphics2D g2, Statement.Section section, int row,
                                   int x, int y, int width, int height)
        {
            // Sums absolute amounts, so credits and debits inside one bar both add height.
            double total = 0;
            List<Statement.LineItem> items = sortedContributions(section);
            for (Statement.LineItem item : items)
            {
                total += Math.abs(item.amount);
            }
            // A bar whose items sum to zero is filled as one otherColor block.
            if (total <= 0)
            {
                g2.setColor(otherColor);
                g2.fillRect(x, y, width, height);
                return;
            }
            double segmentY = y;
            for (int i = 0; i < items.size(); i++)
            {
                Statement.LineItem item = items.get(i);
                // Heights are shares of the bar, smallest item first from the top: height 100 with
                // items 10 and 30 gives 25 then 75.
                double segmentHeight = height * Math.abs(item.amount) / total;
                Rectangle2D.Double rect = new Rectangle2D.Double(x, segmentY, width, segmentHeight);
                g2.setColor(colorFor(item));
                g2.fill(rect);
                if (i > 0)
                {
                    // A surface-coloured line separates each segment from the one above.
                    g2.setColor(UiTheme.getSurfaceColor());
                    g2.drawLine(x, (int) Math.round(segmentY), x + width,
                            (int) Math.round(segmentY));
                }
                // Each rectangle is recorded with its bar and its position in the sorted list, for
                // tooltip hit tests.
                barBounds.add(rect);
                barSegments.add(new int[]{row, i});
                segmentY += segmentHeight;
            }
        }

        /** A zigzag band across the bar, in the surface colour. */
        private static void drawBreakMark(Graphics2D g, int x, int width, int axisY)
        {
            // The teeth alternate 5 pixels up and down over about 7 pixels, overhanging the bar by
            // one pixel each side.
            g.setColor(UiTheme.getSurfaceColor());
            Path2D.Double zigzag = new Path2D.Double();
            zigzag.moveTo(x - 1, axisY);
            int teeth = 6;
            for (int i = 1; i <= teeth; i++)
            {
                zigzag.lineTo(x - 1 + (width + 2.0) * i / teeth,
                        axisY + (i % 2 == 0 ? 0 : -5));
            }
            zigzag.lineTo(x + width + 1, axisY + 7);
            for (int i = teeth - 1; i >= 0; i--)
            {
                zigzag.lineTo(x - 1 + (width + 2.0) * i / teeth,
                        axisY + 7 + (i % 2 == 0 ? 0 : -5));
            }
            zigzag.closePath();
            g.fill(zigzag);
        }

        /** The section's items, smallest absolute amount first. */
        private static List<Statement.LineItem> sortedContributions(Statement.Section section)
        {
            // Sorts a copy, so the section's own item order is left as it was.
            List<Statement.LineItem> items = new ArrayList<>(section.items);
            items.sort(Comparator.comparingDouble(item -> Math.abs(item.amount)));
            return items;
        }

        @Override
        public String getToolTipText(MouseEvent e)
        {
            // Tooltips cover the whole slot, not only the painted bar.
            if (barCount == 0)
            {
                return null;
            }
            double slot = (double) plotWidth() / barCount;
            int idx = (int) ((e.getX() - LEFT_PAD) / slot);
            // Points left of the plot or past the last slot give no tooltip.
            if (e.getX() < LEFT_PAD || idx < 0 || idx >= barCount)
            {
                return null;
            }
            Statement.Section li = model.rows.get(idx);
            int amountOrderIndex = -1;
            if (showContributions)
            {
                // Segment bounds come from the last paint, so a hover between paints uses the old
                // geometry.
                for (int s = 0; s < barSegments.size(); s++)
                {
                    if (barSegments.get(s)[0] == idx
                            && barBounds.get(s).contains(e.getX(), e.getY()))
                    {
                        amountOrderIndex = barSegments.get(s)[1];
                        break;
                    }
                }
            }
            // Segments index the painted order, so the tooltip starts from the same list.
            List<Statement.LineItem> items = showContributions
                    ? sortedContributions(li) : li.items;
            // When sorting by amount, the highlighted item is found again in the new order with
            // indexOf.
            if (ListOrder.isAmountOrder())
            {
                Statement.LineItem highlighted = amountOrderIndex >= 0
                        && amountOrderIndex < items.size()
                        ? items.get(amountOrderIndex) : null;
                items = ListOrder.sortByAmount(items, it -> it.amount);
                amountOrderIndex = highlighted == null ? -1 : items.indexOf(highlighted);
            }
            return tooltipHtml(li, items, amountOrderIndex);
        }

        static String formatPercent(double value)
        {
            // NaN and infinities give an empty string, which tooltipHtml then leaves out.
            if (Double.isNaN(value) || Double.isInfinite(value))
            {
                return "";
            }
            double magnitude = Math.abs(value);
            String number;
            // The value is already a percentage: 0.456 gives " (+0.46%)", -3.21 gives " (−3.2%)"
            // and 42.4 gives " (+42%)".
            if (magnitude < 1.0)
            {
                number = String.format(Locale.UK, "%.2f", magnitude);
            } else if (magnitude < 10.0)
            {
                number = String.format(Locale.UK, "%.1f", magnitude);
            } else
            {
                number = String.format(Locale.UK, "%.0f", magnitude);
            }
            return " (" + (value < 0 ? "\u2212" : "+") + number + "%)";
        }

        /**
         * @return {first tick, step}: a 1-2-5 step, at least 100,000 from a
         * million up and 1,000 from a thousand up.
         */
        private static double[] niceTicks(double low, double high, int wanted)
        {
            // From 93,000 to 120,000 with 5 ticks: rough 5,400, magnitude 1,000, fraction 5.4, so
            // a 5,000 step and a first tick of 95,000.
            double rough = (high - low) / wanted;
            double magnitude = Math.pow(10,
                    Math.floor(Math.log10(rough)));
            double frac = rough / magnitude;
            double step = frac < 1.5 ? 1 : frac < 3.5 ? 2 : frac < 7.5 ? 5 : 10;
            step *= magnitude;
            // Below 1,000 the floor is 1, so the step is never below one pound.
            double floor = high >= 1_000_000 ? 100_000
                    : high >= 1_000 ? 1_000 : 1;
            step = Math.max(step, floor);
            return new double[]{Math.ceil(low / step) * step, step};
        }

        private static String tooltipHtml(Statement.Section item,
                                          List<Statement.LineItem> detail, int highlighted)
        {
            boolean total = item.kind == Statement.RowKind.TOTAL;

            // Every full-width row spans both columns: figure and label.
            int rightSpan = 2;
            StringBuilder html = new StringBuilder("<html><table cellpadding='1' cellspacing='0'>");

            // The header shows the section's total rounded to whole pounds; moving sections add a
            // sign and a credit or debit colour.
            String amount = "\u00A3" + String.format(Locale.UK, "%,d", Math.round(item.total));
            String amountHtml = total
                    ? amount
                    : DragLock.colorText(
                    (item.kind == Statement.RowKind.CREDIT
                            ? "+" : "\u2212") + amount,
                    item.kind == Statement.RowKind.CREDIT);
            html.append("<tr><td colspan='").append(rightSpan)
                    .append("'><b>")
                    .append(LabelTranslator.simplify(item.title))
                    .append("&nbsp;&nbsp;").append(amountHtml)
                    .append("</b>")
                    .append("</td></tr>");
            for (int k = 0; k < detail.size(); k++)
            {
                // Each item shows its absolute figure, signed and coloured unless the section is a
                // total, and bold when highlighted.
                Statement.LineItem li = detail.get(k);
                String label = labelFor(li.title, li, k == highlighted);
                String figure = "\u00A3" + String.format(Locale.UK, "%,d",
                        Math.round(Math.abs(li.amount)));
                if (!total)
                {
                    figure = DragLock.colorText(
                            (li.amount >= 0 ? "+" : "\u2212") + figure,
                            li.amount >= 0);
                }
                if (k == highlighted)
                {
                    figure = "<b>" + figure + "</b>";
                }
                // The percentage loses its parentheses: " (+4.2%)" becomes "+4.2%", and an empty
                // result adds nothing.
                String ofBar = formatPercent(li.balance).trim()
                        .replaceAll("^\\((.*)\\)$", "$1");
                html.append("<tr><td align='right'>&nbsp;&nbsp;")
                        .append(figure)
                        .append("</td><td>&nbsp;&nbsp;")
                        .append(label);
                if (!ofBar.isEmpty())
                {
                    html.append("<font color='")
                            .append(getMutedColorHex())
                            .append("'>&nbsp;")
                            .append("\u00b7").append("&nbsp;")
                            .append(ofBar).append("</font>");
                }
                html.append("</td></tr>");
            }
            // A section without items gets a short explanation instead.
            if (item.items.isEmpty())
            {
                // Only the titles "Opening", "Closing", "Inflation" and "Other" have an
                // explanation; any other title without items shows only its header.
                String plain = item.title.equals("Opening")
                        ? "Net worth at the start of the year"
                        : item.title.equals("Closing")
                        ? "Net worth at the end of the year"
                        : item.title.equals("Inflation")
                        ? "Buying power lost to inflation this year"
                        : item.title.equals("Other")
                        ? "Not part of any other category (for example, an inherited estate)"
                        : null;
                if (plain != null)
                {
                    html.append("<tr><td colspan='").append(rightSpan)
                            .append("'><font color='")
                            .append(getMutedColorHex())
                            .append("'>").append(plain).append("</font></td></tr>");
                }
            }
            html.append("</table></html>");
            return html.toString();
        }
    }
}
