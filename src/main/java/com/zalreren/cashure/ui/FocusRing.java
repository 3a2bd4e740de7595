package com.zalreren.cashure.ui;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * Draws a uniform focus ring around the focus owner on a transparent overlay in the layered
 * pane, and adds keyboard helpers: Tab continuing from a clicked component, Escape closing
 * dialogs and Enter or Space activating focusable controls. A component opts out of the ring
 * with the client property {@code FocusRing.ownIndicator}.
 */
final class FocusRing {

    /**
     * Guards install() so listeners and dispatchers are added once; it is never reset, so a second
     * call never re-registers anything.
     */
    private static boolean installed;
    private static Overlay overlay;
    private static RingTracker tracker;
    /**
     * Last component under a mouse press that took no focus; cleared by any focus change and
     * consumed by the next plain or Shift Tab press.
     */
    private static Component pendingFocus;

    /**
     * Target of a deferred {@link #focusLater} request. Until it takes focus or
     * {@code pendingUntil} has passed, the traversal policy refuses every other component
     * and focus changes to other components do not move the ring.
     */
    private static JComponent pendingComponent;
    private static long pendingUntil;

    /** Set by key presses and cleared by mouse presses; focused controls are scrolled into view only while set. */
    private static boolean keyboardNavigating;

    /** Installs the focus tracker and the key handling; idempotent. */
    static void install() {
        if (installed) {
            return;
        }
        installed = true;
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.setDefaultFocusTraversalPolicy(new FocusPolicy());
        // A click that moves focus clears the remembered component here, so only clicks that leave
        // focus where it was can redirect Tab.
        kfm.addPropertyChangeListener("focusOwner", evt -> {
            // Any focus change supersedes the last clicked component as origin for Tab.
            pendingFocus = null;
            updateRing((Component) evt.getNewValue());
        });
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            // Any key press, not only navigation keys, switches to keyboard mode; the early return
            // keeps key events from touching pendingFocus.
            if (event.getID() == KeyEvent.KEY_PRESSED) {
                keyboardNavigating = true;
                return;
            }
            if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                keyboardNavigating = false;
            }
            // Only mouse presses on components are remembered; presses whose source is a window
            // itself are ignored.
            if (event.getID() != MouseEvent.MOUSE_PRESSED
                    || !(event.getSource() instanceof Component source)
                    || source instanceof Window) {
                return;
            }
            // Remember the clicked component so Tab can continue from it even if it took no focus.
            pendingFocus = source;
        }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        // Dispatchers run in registration order until one returns true, which consumes the event
        // so the default Tab or Escape handling does not run as well. redirectTab needs a focus
        // owner and handleTabKey needs none, so at most one of them acts on a given Tab.
        kfm.addKeyEventDispatcher(FocusRing::redirectTab);
        kfm.addKeyEventDispatcher(FocusRing::handleTabKey);
        kfm.addKeyEventDispatcher(FocusRing::handleEscapeKey);
    }

    /** While no component holds focus, Tab and Shift+Tab focus the first or last component of the active window. */
    private static boolean handleTabKey(KeyEvent keyEvent) {
        // Only plain Tab or Shift+Tab; with any other modifier held the event passes through
        // untouched.
        if (keyEvent.getID() != KeyEvent.KEY_PRESSED || keyEvent.getKeyCode() != KeyEvent.VK_TAB
                || (keyEvent.getModifiersEx() & ~InputEvent.SHIFT_DOWN_MASK) != 0) {
            return false;
        }
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component owner = kfm.getFocusOwner();
        // An owner that is no longer showing counts as no focus.
        if (owner != null && owner.isShowing()) {
            return false;
        }
        Window window = kfm.getActiveWindow();
        if (window == null || !window.isShowing()) {
            return false;
        }
        var policy = window.getFocusTraversalPolicy();
        Component target = keyEvent.isShiftDown() ? policy.getLastComponent(window)
                : policy.getFirstComponent(window);
        if (target == null) {
            return false;
        }
        // focusQuietly also reaches controls whose request-focus flag is off, as set by
        // bindActivation and prepareButton.
        if (target instanceof JComponent traversalTarget) {
            focusQuietly(traversalTarget);
        } else {
            target.requestFocusInWindow();
        }
        return true;
    }

    /**
     * Tab and Shift+Tab after a click move on from the clicked component rather than from the
     * focus owner, provided both are in the same window and the focus owner is not inside it.
     */
    private static boolean redirectTab(KeyEvent keyEvent) {
        if (keyEvent.getID() != KeyEvent.KEY_PRESSED || keyEvent.getKeyCode() != KeyEvent.VK_TAB
                || (keyEvent.getModifiersEx() & ~InputEvent.SHIFT_DOWN_MASK) != 0) {
            return false;
        }
        Component clicked = pendingFocus;
        if (clicked == null) {
            return false;
        }
        // Cleared before the checks: the click is used by at most one Tab, even when that Tab
        // falls through to normal traversal.
        pendingFocus = null;
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component owner = kfm.getFocusOwner();
        // Falls through when the click was inside the focus owner's ancestry, in another window,
        // or on a component that has since disappeared.
        if (owner == null || !clicked.isShowing() || SwingUtilities.isDescendingFrom(owner, clicked)
                || SwingUtilities.getWindowAncestor(clicked) != SwingUtilities.getWindowAncestor(owner)) {
            return false;
        }
        if (keyEvent.isShiftDown()) {
            // The clicked component, not the focus owner, is the starting point of the traversal.
            kfm.focusPreviousComponent(clicked);
        } else {
            kfm.focusNextComponent(clicked);
        }
        return true;
    }

    /** Implemented by components that want the ring around a part of themselves; {@code null} means the whole component. */
    interface RingBounds {
        Rectangle ringBounds();
    }

    /** While no control has focus, Escape runs the close action set via {@link #bindEscape}. */
    private static boolean handleEscapeKey(KeyEvent keyEvent) {
        // Escape with any modifier held is left alone.
        if (keyEvent.getID() != KeyEvent.KEY_PRESSED
                || keyEvent.getKeyCode() != KeyEvent.VK_ESCAPE
                || keyEvent.getModifiersEx() != 0) {
            return false;
        }
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // With no focus owner the key reaches no component, so the WHEN_IN_FOCUSED_WINDOW binding
        // from bindEscape cannot fire; this covers that case.
        if (kfm.getFocusOwner() != null || !(kfm.getActiveWindow() instanceof RootPaneContainer root)) {
            return false;
        }
        Object action = root.getRootPane().getClientProperty(CLOSE_ON_ESCAPE);
        if (action instanceof Runnable closer) {
            closer.run();
            return true;
        }
        return false;
    }

    /** Client property holding the Runnable that closes the dialog of this root pane. */
    private static final String CLOSE_ON_ESCAPE = "FocusRing.closeOnEscape";

    /**
     * Makes ESCAPE run {@code closeAction}, bound in the root pane's WHEN_IN_FOCUSED_WINDOW map,
     * and registers the action for {@link #escapeAction} and the unfocused Escape handling.
     */
    static void bindEscape(JDialog dialog, Runnable closeAction) {
        JRootPane rootPane = dialog.getRootPane();
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // The action runs while any component in the dialog has focus, not only the root pane.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "focusRing.closeDialog");
        rootPane.getActionMap().put("focusRing.closeDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeAction.run();
            }
        });
        // Stored as well so that escapeAction and handleEscapeKey find the same Runnable.
        rootPane.putClientProperty(CLOSE_ON_ESCAPE, closeAction);
    }

    /** The close action registered for the component's root pane, or {@code null}. */
    static Runnable escapeAction(Component component) {
        JRootPane rootPane = SwingUtilities.getRootPane(component);
        return rootPane != null && rootPane.getClientProperty(CLOSE_ON_ESCAPE) instanceof Runnable action
                ? action : null;
    }

    /**
     * Whether this focused component keeps the arrow keys itself: tabbed panes, radio buttons
     * and components marked with {@code FocusRing.ownsArrows}.
     */
    static boolean ownsArrows(Component component) {
        // && binds tighter than ||, so the client property is checked only for components that are
        // neither tabbed panes nor radio buttons.
        return component instanceof JTabbedPane || component instanceof JRadioButton
                || component instanceof JComponent c
                && Boolean.TRUE.equals(c.getClientProperty("FocusRing.ownsArrows"));
    }

    /** Makes a control focusable, activated with Enter or Space, and focused after a click. */
    static void bindActivation(JComponent component, Runnable action) {
        component.setFocusable(true);
        // With the flag off, a click does not take focus through the UI delegate; addClickFocus
        // focuses on release through focusLater instead.
        component.setRequestFocusEnabled(false);
        addClickFocus(component);
        // Enter and Space act only while this component itself holds focus.
        InputMap in = component.getInputMap(JComponent.WHEN_FOCUSED);
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "focusRing.activate");
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "focusRing.activate");
        component.getActionMap().put("focusRing.activate", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    /** Lets Tab and Shift+Tab step out of a table instead of moving between its cells. */
    static void bindTabNavigation(JTable table) {
        // This is the map that holds the table's own cell-moving Tab keys, so these entries
        // replace them and also apply while a cell editor inside the table has focus.
        InputMap in = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "focusRing.next");
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "focusRing.previous");
        table.getActionMap().put("focusRing.next", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(table);
            }
        });
        table.getActionMap().put("focusRing.previous", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent(table);
            }
        });
    }

    /**
     * Requests focus for a component even if its request-focus flag is off, restoring the flag
     * afterwards.
     */
    static void focusQuietly(JComponent component) {
        // The flag is lifted only for this one request and put back right after it.
        boolean focusable = component.isRequestFocusEnabled();
        component.setRequestFocusEnabled(true);
        component.requestFocusInWindow();
        component.setRequestFocusEnabled(focusable);
    }

    /** Repaints the ring if it is drawn for {@code component}. */
    static void clearOverlayFor(Component component) {
        // Identity check: other components leave the overlay alone.
        if (overlay != null && overlay.target == component) {
            overlay.repaintRing();
        }
    }

    /** Makes a button focusable by the keyboard and focused after a click. */
    static void prepareButton(AbstractButton button) {
        button.setFocusable(true);
        button.setRequestFocusEnabled(false);
        addClickFocus(button);
    }

    /** Focuses the component via {@link #focusLater} when a left click is released inside it. */
    static void addClickFocus(JComponent component) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // A release outside the component, after dragging off it, focuses nothing.
                if (SwingUtilities.isLeftMouseButton(e) && component.contains(e.getPoint())) {
                    focusLater(component);
                }
            }
        });
    }

    /**
     * Focuses the component two event-queue turns later. For up to one second, or until the
     * component holds focus, the traversal policy accepts no other component.
     */
    static void focusLater(JComponent component) {
        // Recorded before the request is queued so that traversal and the ring ignore other
        // components while it waits.
        pendingComponent = component;
        pendingUntil = System.currentTimeMillis() + 1000;
        // Two nested invokeLater turns let the focus events caused by the click, and anything
        // those events queue, run first.
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
            if (component.isShowing() && component.isEnabled()) {
                focusQuietly(component);
                // A newer focusLater may have replaced pendingComponent; only the matching request
                // clears it. If focus has not arrived yet, updateRing clears it once the focus
                // event comes in.
                if (component.isFocusOwner() && pendingComponent == component) {
                    pendingComponent = null;
                }
            } else if (pendingComponent == component) {
                pendingComponent = null;
                updateRing(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
            }
        }));
    }

    /** Whether the component gets no ring from the overlay. */
    private static boolean hasOwnIndicator(Component component) {
        if (component instanceof JComponent jc) {
            if (Boolean.TRUE.equals(jc.getClientProperty("FocusRing.ownIndicator"))) {
                return true;
            }
            // Text fields, combo boxes and spinners show their focus themselves.
            return jc instanceof JTextComponent || jc instanceof JComboBox<?> || jc instanceof JSpinner;
        }
        // Non-Swing components get no ring.
        return true;
    }

    /** While navigating by keyboard, scrolls the focused control (at most 120 px of it) into view. */
    private static void scrollIntoView(Component component) {
        // Mouse-driven focus never scrolls; scrolling happens only after a key press.
        if (!keyboardNavigating) {
            return;
        }
        if (!(component instanceof JComponent jc) || jc instanceof JTable || jc instanceof JList<?> || jc instanceof JTree) {
            return;
        }
        // Deferred, and it checks again that jc still owns focus, because focus may have moved on
        // in the meantime.
        SwingUtilities.invokeLater(() -> {
            if (jc.isShowing() && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == jc) {
                Rectangle area = jc instanceof RingBounds rb && rb.ringBounds() != null
                        ? new Rectangle(rb.ringBounds()) : new Rectangle(0, 0, jc.getWidth(), jc.getHeight());
                // Only the top of a tall control is brought into view: a 300 px area becomes 120
                // px, then 128 px after the 4 px margin.
                area.height = Math.min(area.height, 120);
                // The 4 px margin matches the ring padding, so the ring drawn outside the control
                // is scrolled into view as well.
                area.grow(4, 4);
                jc.scrollRectToVisible(area);
            }
        });
    }

    private static void updateRing(Component owner) {
        if (pendingComponent != null) {
            // An expired request is cleared lazily here; FocusPolicy only stops honouring it.
            if (owner == pendingComponent || System.currentTimeMillis() > pendingUntil) {
                pendingComponent = null;
            } else {
                // A deferred focus request controls the ring until it has been carried out.
                return;
            }
        }
        // Scrolling happens before the own-indicator check, so controls without a ring are
        // scrolled too.
        if (owner != null) {
            scrollIntoView(owner);
        }
        // The old tracker and ring are removed before anything else, so the old ring disappears
        // even when the new owner gets no ring or sits in another window.
        if (tracker != null) {
            tracker.detach();
            tracker = null;
        }
        if (overlay != null) {
            Overlay stale = overlay;
            overlay = null;
            stale.setTarget(null);
        }
        if (owner == null || hasOwnIndicator(owner)) {
            return;
        }
        JRootPane rootPane = SwingUtilities.getRootPane(owner);
        if (rootPane == null) {
            return;
        }
        // One overlay per layered pane, reused for every focus owner in that window.
        overlay = ensureOverlay(rootPane);
        overlay.setTarget(owner);
        tracker = new RingTracker(owner, overlay);
    }

    /**
     * Returns the overlay of this layered pane, creating it on first use in layer 150 (between
     * the palette and the modal layer), sized to the layered pane.
     */
    private static Overlay ensureOverlay(JRootPane rootPane) {
        JLayeredPane layers = rootPane.getLayeredPane();
        Overlay flat = (Overlay) layers.getClientProperty("FocusRing.overlay");
        if (flat == null) {
            flat = new Overlay(layers);
            layers.putClientProperty("FocusRing.overlay", flat);
            // Layer 150 lies above the palette layer (100) and below the modal layer (200), so
            // popups and drag layers paint over the ring.
            layers.add(flat, Integer.valueOf(150));
        }
        // Resized here as well, because the layered pane may have changed size before the
        // overlay's resize listener was added.
        flat.setBounds(0, 0, layers.getWidth(), layers.getHeight());
        return flat;
    }

    /**
     * Repaints the ring when its control moves, resizes, appears, hides or changes its
     * hierarchy. Detached when the focus moves on.
     */
    private static final class RingTracker {

        private final Component target;
        private final Overlay overlay;

        private final ComponentAdapter componentListener = new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                overlay.repaintRing();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                overlay.repaintRing();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                overlay.repaintRing();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                overlay.repaintRing();
            }
        };

        /** Follows moves and resizes of the target's ancestors. */
        private final HierarchyBoundsAdapter hierarchyBoundsListener = new HierarchyBoundsAdapter() {
            @Override
            public void ancestorMoved(HierarchyEvent e) {
                overlay.repaintRing();
            }

            @Override
            public void ancestorResized(HierarchyEvent e) {
                overlay.repaintRing();
            }
        };

        /** Follows changes of the target's hierarchy. */
        private final HierarchyListener hierarchyListener = e -> RingTracker.this.overlay.repaintRing();

        private final ChangeListener changeListener = e -> RingTracker.this.overlay.repaintRing();

        /**
         * Listeners are attached here and must be removed by detach, which updateRing calls before
         * it replaces the tracker.
         */
        RingTracker(Component target, Overlay overlay) {
            this.target = target;
            this.overlay = overlay;
            target.addComponentListener(componentListener);
            target.addHierarchyBoundsListener(hierarchyBoundsListener);
            target.addHierarchyListener(hierarchyListener);
            // Every tab switch moves the ring of a tabbed pane onto the tab header.
            if (target instanceof JTabbedPane tabs) {
                // The ring of a tabbed pane sits on the selected tab header, so a change of
                // selection moves it.
                tabs.addChangeListener(changeListener);
            }
        }

        void detach() {
            target.removeComponentListener(componentListener);
            target.removeHierarchyBoundsListener(hierarchyBoundsListener);
            target.removeHierarchyListener(hierarchyListener);
            if (target instanceof JTabbedPane tabs) {
                tabs.removeChangeListener(changeListener);
            }
        }
    }

    /**
     * A transparent overlay covering the layered pane that draws the focus ring just outside
     * the target's ring footprint.
     */
    private static final class Overlay extends JComponent {

        /** The component whose ring is drawn, or {@code null}. */
        private Component target;

        /** Ring area as of the last paint, in overlay coordinates. */
        private Rectangle ringBounds;

        Overlay(JLayeredPane layers) {
            setOpaque(false);
            setFocusable(false);
            // This listener is never removed; the overlay lives as long as its layered pane.
            layers.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    setBounds(0, 0, layers.getWidth(), layers.getHeight());
                }
            });
        }

        /** Pure decoration: never absorbs mouse events. */
        @Override
        public boolean contains(int x, int y) {
            // Returning false lets mouse events pass to the components underneath the overlay.
            return false;
        }

        /** Switches the ring to another component (or none), repainting the old ring area. */
        void setTarget(Component target) {
            Rectangle stale = ringBounds;
            this.target = target;
            // Cleared before the repaint, so the old area is painted without a ring.
            ringBounds = null;
            if (stale != null) {
                repaint(stale);
            }
            if (target != null) {
                repaintRing();
            }
        }

        /**
         * Repaints both the last painted area and the current one, so a ring that has moved leaves
         * no trace behind.
         */
        void repaintRing() {
            Rectangle stale = ringBounds;
            Rectangle drawn = null;
            if (target != null && target.isShowing()) {
                drawn = paddedBounds();
            }
            if (stale != null) {
                repaint(stale);
            }
            if (drawn != null) {
                repaint(drawn);
            }
        }

        /**
         * Footprint of the ring in overlay coordinates, or {@code null} if no ring is to be drawn.
         */
        private Rectangle computeRingBounds() {
            Component focused = target;
            // No ring when the target has left this overlay's layered pane, for example when it is
            // in another window.
            if (focused == null || !focused.isShowing()
                    || !SwingUtilities.isDescendingFrom(focused, getParent())) {
                return null;
            }
            if (focused instanceof JComponent jc
                    && Boolean.TRUE.equals(jc.getClientProperty("FocusRing.hideRing"))) {
                return null;
            }
            if (focused instanceof RingBounds rb && rb.ringBounds() != null) {
                // Components may supply their own ring area.
                return SwingUtilities.convertRectangle(focused, rb.ringBounds(), this);
            }
            // Falls back to the whole component when no tab is selected or the selected header has
            // no bounds.
            if (focused instanceof JTabbedPane tabs && tabs.getSelectedIndex() >= 0
                    && tabs.getBoundsAt(tabs.getSelectedIndex()) != null) {
                // Tabbed panes get the ring around the selected tab header.
                return SwingUtilities.convertRectangle(focused,
                        tabs.getBoundsAt(tabs.getSelectedIndex()), this);
            }
            if (focused instanceof JTable || focused instanceof JList<?> || focused instanceof JTree) {
                // Tables, lists and trees get the ring around their scroll pane.
                JScrollPane ancestor = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, focused);
                Component area = ancestor != null ? ancestor : focused;
                return SwingUtilities.convertRectangle(area,
                        new Rectangle(0, 0, area.getWidth(), area.getHeight()), this);
            }
            // Other components use their bounds, reduced by the optional FocusRing.shapeTrim.
            int shapeTrim = focused instanceof JComponent jc
                    && jc.getClientProperty("FocusRing.shapeTrim") instanceof Integer trim ? trim : 0;
            return SwingUtilities.convertRectangle(focused,
                    new Rectangle(0, 0, focused.getWidth() - shapeTrim, focused.getHeight() - shapeTrim), this);
        }

        /** Footprint of the ring grown by 4 px: the area to repaint. */
        private Rectangle paddedBounds() {
            Rectangle footprint = computeRingBounds();
            if (footprint == null) {
                return null;
            }
            Rectangle padded = new Rectangle(footprint);
            padded.grow(4, 4);
            return padded;
        }

        /** Area visible through all viewports on the target's path, in overlay coordinates. */
        private Rectangle visibleClip() {
            Rectangle visible = new Rectangle(0, 0, getWidth(), getHeight());
            Component focused = target;
            // Tables, lists and trees are clipped from their scroll pane outward, matching their footprint.
            if (focused instanceof JTable || focused instanceof JList<?> || focused instanceof JTree) {
                Container ancestor = SwingUtilities.getAncestorOfClass(JScrollPane.class, focused);
                if (ancestor != null) {
                    focused = ancestor;
                }
            }
            // The walk starts above the footprint component, so a scroll pane's own viewport does
            // not clip the ring drawn around that scroll pane. It stops at the layered pane.
            for (Component path = focused.getParent(); path != null && path != getParent();
                 path = path.getParent()) {
                if (path instanceof JViewport viewport) {
                    visible = visible.intersection(SwingUtilities.convertRectangle(viewport,
                            new Rectangle(0, 0, viewport.getWidth(), viewport.getHeight()), this));
                }
            }
            return visible;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Recomputed on every paint so the ring follows the target.
            Rectangle footprint = computeRingBounds();
            // Reset before any early return, so a paint that draws nothing leaves no area for
            // repaintRing to clear.
            ringBounds = null;
            if (footprint == null || footprint.isEmpty()) {
                return;
            }
            Rectangle visible = visibleClip();
            if (!visible.intersects(footprint)) {
                return;
            }
            // Drawing on a copy keeps the hints, clip and stroke away from the caller's Graphics;
            // the copy is disposed even if drawing throws.
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g2.clip(visible);
                int arc = 8;
                if (target instanceof JComponent jc && jc.getClientProperty("FocusRing.arc") instanceof Integer value) {
                    arc = value;
                }
                // The arc never exceeds the smaller side: an arc of 8 on a 6 px high footprint
                // becomes 6.
                arc = Math.min(arc, Math.min(footprint.width, footprint.height));
                g2.setStroke(new BasicStroke(2f));
                g2.setColor(Theme.themeColor(com.zalreren.cashure.Theme.TEAL));
                // The rectangle runs 1 px outside the footprint and the 2 px stroke is centred on
                // it, so the ring covers the 2 px just outside the footprint, inside the 4 px
                // padding.
                g2.draw(new RoundRectangle2D.Float(footprint.x - 1, footprint.y - 1,
                        footprint.width + 2, footprint.height + 2, arc + 2, arc + 2));
                // Recorded only after a successful draw; this is the area the next repaintRing
                // clears.
                ringBounds = paddedBounds();
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Skips components marked with {@code FocusRing.skipTab} and, while a {@link #focusLater}
     * request is pending, every component but its target.
     */
    private static final class FocusPolicy extends LayoutFocusTraversalPolicy {
        @Override
        protected boolean accept(Component component) {
            if (component instanceof JComponent jc && Boolean.TRUE.equals(jc.getClientProperty("FocusRing.skipTab"))) {
                return false;
            }
            // Expiry is checked here but not cleared; updateRing clears expired requests.
            if (pendingComponent != null && component != pendingComponent
                    && System.currentTimeMillis() <= pendingUntil) {
                return false;
            }
            return super.accept(component);
        }
    }
}
