package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

/**
 * A generic reorderable list of steps: drag a row to move a step, or use the up/down
 * arrows. Each row is a {@link ThemeSwatches.StepRow} with its own arrows. A
 * {@link #validator} vetoes any reorder that would leave the list invalid: invalid
 * moves are visibly disabled and invalid drag-drops refused.
 */
class ReorderableStepList<T> extends DiffHighlighter.DiffPanel implements Stateful {
    /**
     * Authoritative order, and a private copy of the caller's list. Items are keys in rows and
     * arrows, so they must be distinct: equal items would share one row and one arrow panel.
     */
    private final java.util.List<T> items;
    private final java.util.Map<T, ThemeSwatches.StepRow> rows = new java.util.LinkedHashMap<>();
    private final java.util.Map<T, ThemeSwatches.ReorderPanel> arrows = new java.util.LinkedHashMap<>();
    private final ThemeSwatches.StepList list = new ThemeSwatches.StepList();
    private final int indexOffset;
    private final java.util.List<Runnable> changeListeners = new java.util.ArrayList<>();
    /**
     * Default accepts every order.
     */
    private java.util.function.Predicate<java.util.List<T>> validator = items -> true;

    // drag state: `dragged` is the item being pressed/dragged, `dropIndex` the landing
    // position (0..size) computed while dragging
    private T dragged;
    /**
     * -1 means no landing position has been computed for the current press.
     */
    private int dropIndex = -1;

    ReorderableStepList(java.util.List<T> items,
                        java.util.function.Function<T, ThemeSwatches.StepSpec> toSpec, int indexOffset) {
        super(new BorderLayout());
        setOpaque(false);
        this.items = new java.util.ArrayList<>(items);
        this.indexOffset = indexOffset;
        for (T item : this.items) {
            ThemeSwatches.ReorderPanel arrowsPanel =
                    new ThemeSwatches.ReorderPanel(() -> moveItem(item, -1), () -> moveItem(item, 1));
            ThemeSwatches.StepRow row = new ThemeSwatches.StepRow(
                    new ThemeSwatches.GripIcon(), true, toSpec.apply(item), arrowsPanel);
            row.interactive = true;
            row.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.MOVE_CURSOR));
            installDragHandler(item, row);
            installHoverHandler(row, arrowsPanel, row);
            rows.put(item, row);
            arrows.put(item, arrowsPanel);
            list.addRow(row);
        }
        add(list, BorderLayout.CENTER);
        // Sets row numbers and arrow enablement for the initial order.
        refreshControls();
    }

    java.util.List<T> copyItems() {
        return new java.util.ArrayList<>(items);
    }

    void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    void replaceItems(java.util.List<T> reordered) {
        // An identical order is a no-op and notifies no one, so restoring an unchanged saved order
        // triggers no recompute.
        if (reordered.equals(items)) {
            return;
        }
        items.clear();
        items.addAll(reordered);
        refreshControls();
        notifyChangeListeners();
    }

    private static String labelOf(Object item) {
        // Enums are stored by name(), so toString overrides don't affect saved state. Renaming a
        // constant makes its stored entry unmatched.
        return item instanceof Enum<?> e ? e.name() : String.valueOf(item);
    }

    @Override
    public java.util.Map<String, Object> saveState() {
        java.util.List<String> order = new java.util.ArrayList<>();
        for (T item : items) {
            order.add(labelOf(item));
        }
        java.util.Map<String, Object> state = new java.util.LinkedHashMap<>();
        state.put("order", order);
        return state;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void restoreState(java.util.Map<String, Object> state,
                             java.util.List<String> problems) {
        // A missing or non-list "order" leaves the current order as is and reports no problem.
        if (!(state.get("order") instanceof java.util.List<?> names)) {
            return;
        }
        java.util.List<T> current = new java.util.ArrayList<>(items);
        java.util.List<T> reordered = new java.util.ArrayList<>();
        for (Object name : names) {
            // Each match is removed from current, so a name repeated in the stored order is
            // reported as gone the second time. Example: stored [B, A, X] with current [A, B, C]
            // gives [B, A, C] plus one problem, for X.
            T match = null;
            for (T candidate : current) {
                if (labelOf(candidate).equals(String.valueOf(name))) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) {
                problems.add("Order of steps: '" + name + "' no longer exists, so it was ignored");
            } else {
                reordered.add(match);
                current.remove(match);
            }
        }
        // anything unmatched by the stored order -- newly added options -- keeps its
        // current relative order at the end
        reordered.addAll(current);
        replaceItems(reordered);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
        for (ThemeSwatches.StepRow row : rows.values()) {
            row.setCursor(enabled ? java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.MOVE_CURSOR)
                    : java.awt.Cursor.getDefaultCursor());
        }
        // Arrow enablement depends on isEnabled(), so it must be recomputed here.
        refreshControls();
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        // Height depends on the actual width. Before the first layout there is none, so the
        // default preferred size is used.
        int width = getWidth();
        if (width <= 0) {
            return super.getPreferredSize();
        }
        java.awt.Insets insets = getInsets();
        return new java.awt.Dimension(width,
                list.heightFor(width - insets.left - insets.right) + insets.top + insets.bottom);
    }

    void moveItem(T item, int delta) {
        // A disabled list ignores arrow actions even if a button still fires.
        if (!isEnabled() || !canMove(item, delta)) {
            return;
        }
        int index = items.indexOf(item);
        items.remove(index);
        // Example: [A, B, C] with B moved by +1: removing it gives [A, C], inserting at 2 gives
        // [A, C, B].
        items.add(index + delta, item);
        refreshControls();
        notifyChangeListeners();
        // Refreshing may disable the arrow that was just used; if so, move focus to
        // the other arrow when that one is still enabled.
        ThemeSwatches.ReorderPanel arrowsPanel = arrows.get(item);
        JButton held = delta < 0 ? arrowsPanel.upButton : arrowsPanel.downButton;
        JButton sibling = delta < 0 ? arrowsPanel.downButton : arrowsPanel.upButton;
        if (!held.isEnabled() && sibling.isEnabled()) {
            sibling.requestFocusInWindow();
        }
    }

    /** Whether moving {@code item} by {@code delta} stays within bounds and passes the
     *  validator. A disabled direction means "invalid or impossible" either way. */
    boolean canMove(T item, int delta) {
        int index = items.indexOf(item);
        int target = index + delta;
        // index is -1 when the item isn't in the list.
        if (index < 0 || target < 0 || target >= items.size()) {
            return false;
        }
        java.util.List<T> moved = new java.util.ArrayList<>(items);
        moved.remove(index);
        moved.add(target, item);
        // The validator sees a trial copy; items is untouched until a move is committed.
        return validator.test(moved);
    }

    private void refreshControls() {
        java.util.List<ThemeSwatches.StepRow> rowList = new java.util.ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            ThemeSwatches.StepRow row = rows.get(item);
            // Numbering starts at indexOffset; an offset of 1 numbers the rows 1, 2, 3.
            row.setNumber(indexOffset + i);
            rowList.add(row);
            ThemeSwatches.ReorderPanel arrowsPanel = arrows.get(item);
            arrowsPanel.upButton.setEnabled(isEnabled() && canMove(item, -1));
            arrowsPanel.downButton.setEnabled(isEnabled() && canMove(item, 1));
        }
        list.setRows(rowList);
    }

    private void notifyChangeListeners() {
        for (Runnable listener : changeListeners) {
            listener.run();
        }
    }

    /** Press on the row to start dragging this item, drag to reposition, release to drop. */
    private void installDragHandler(T item, ThemeSwatches.StepRow row) {
        java.awt.event.MouseAdapter handler = new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                if (!isEnabled() || !javax.swing.SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                dragged = item;
                // Cleared so that a press and release with no drag movement drops nothing.
                dropIndex = -1;
                beginDrag();
            }

            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                if (dragged == null) {
                    return;
                }
                java.awt.Point onList = javax.swing.SwingUtilities.convertPoint(
                        (java.awt.Component) e.getSource(), e.getPoint(), list);
                int index = indexAtY(onList.y);
                // Nothing to repaint while the pointer stays within the same landing slot.
                if (index == dropIndex) {
                    return;
                }
                dropIndex = index;
                // The indicator shows only for an allowed drop; -1 hides it.
                list.dropIndex = canDropAt(dragged, index) ? index : -1;
                list.repaint();
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                // Read before endDrag, which clears both fields.
                T item = dragged;
                int index = dropIndex;
                endDrag();
                if (item != null && index >= 0 && canDropAt(item, index)) {
                    dropItem(item, index);
                }
            }
        };
        // Listen on the row and each of its parts so a press anywhere on the row starts the drag.
        for (java.awt.Component source : new java.awt.Component[]{
                row, row.iconLabel, row.numberLabel, row.swatchLabel, row.titleText}) {
            source.addMouseListener(handler);
            source.addMouseMotionListener(handler);
        }
    }

    // Escape cancels an in-progress drag; the dispatcher consumes the key press so
    // nothing else acts on it.
    private final java.awt.KeyEventDispatcher escapeDispatcher = event -> {
        // Registered only between beginDrag and endDrag, so Esc is consumed only while a drag is
        // in progress.
        if (dragged != null && event.getID() == KeyEvent.KEY_PRESSED
                && event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            endDrag();
            return true;
        }
        return false;
    };

    private void beginDrag() {
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.removeKeyEventDispatcher(escapeDispatcher);  // never register twice
        manager.addKeyEventDispatcher(escapeDispatcher);
    }

    private void endDrag() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(escapeDispatcher);
        dragged = null;
        dropIndex = -1;
        list.dropIndex = -1;
        list.repaint();
    }

    /** The drop position (0..size) for a y coordinate in the list: before the first row
     *  whose vertical midpoint is below it, or the end. */
    private int indexAtY(int y) {
        java.util.List<ThemeSwatches.StepRow> steps = list.rows();
        for (int i = 0; i < steps.size(); i++) {
            java.awt.Component child = steps.get(i);
            // Example: rows at y 0–40 and 40–80 have midpoints 20 and 60, so y = 25 gives index 1
            // and y = 90 gives 2 (the end).
            if (y < child.getY() + child.getHeight() / 2) {
                return i;
            }
        }
        return steps.size();
    }

    /** Whether dropping {@code item} at {@code dropIndex} (its value from
     *  {@link #indexAtY}) would actually move it to a different position AND satisfy
     *  the validator. */
    private boolean canDropAt(T item, int dropIndex) {
        int from = items.indexOf(item);
        // Dropping at the item's own index or the slot just after it would leave it in place. For
        // an item at 2, drops at 2 and 3 are refused.
        return dropIndex != from && dropIndex != from + 1 && validator.test(listWithMove(item, dropIndex));
    }

    /**
     * Example: [A, B, C, D] with A (from 0) dropped at 3: removing it gives [B, C, D], inserting
     * at 2 gives [B, C, A, D].
     */
    private java.util.List<T> listWithMove(T item, int dropIndex) {
        int from = items.indexOf(item);
        java.util.List<T> moved = new java.util.ArrayList<>(items);
        moved.remove(from);
        // dropIndex is in the ORIGINAL list's coordinates; removing the item shifts
        // everything after it up by one
        moved.add(from < dropIndex ? dropIndex - 1 : dropIndex, item);
        return moved;
    }

    /** Reorder to the drop position and refresh the controls, the same way the arrows do. */
    private void dropItem(T item, int dropIndex) {
        // Unlike moveItem, this doesn't check isEnabled(); mousePressed already refuses to start a
        // drag on a disabled list.
        java.util.List<T> reordered = listWithMove(item, dropIndex);
        items.clear();
        items.addAll(reordered);

        refreshControls();
        notifyChangeListeners();
    }

    /** Hover highlight for a row and its arrows: entering the row or any of its children
     *  highlights it; leaving clears the highlight once the pointer is really outside the row. */
    private static void installHoverHandler(java.awt.Component component,
            ThemeSwatches.ReorderPanel arrowsPanel, ThemeSwatches.StepRow row) {
        component.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                setHovered(row, arrowsPanel, true);
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                // Also fires when the cursor crosses into a child, so only drop the
                // highlight once the pointer has really left the row.
                javax.swing.SwingUtilities.invokeLater(() ->
                        setHovered(row, arrowsPanel, row.getMousePosition(true) != null));
            }
        });
        if (component instanceof java.awt.Container container) {
            for (java.awt.Component child : container.getComponents()) {
                installHoverHandler(child, arrowsPanel, row);
            }
        }
    }

    /** Shared setter for the row/arrow hover highlight. */
    private static void setHovered(ThemeSwatches.StepRow row, ThemeSwatches.ReorderPanel arrowsPanel,
                                   boolean on) {
        // selected serves as the hover flag here. The early return skips repaints when the state
        // is unchanged.
        if (row.hovered == on) {
            return;
        }
        row.hovered = on;
        arrowsPanel.setHighlight(on);
        row.repaint();
    }
}
