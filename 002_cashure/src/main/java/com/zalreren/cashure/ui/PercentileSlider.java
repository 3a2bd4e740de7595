/*
 * Draws and drives a vertical percentile picker whose track maps percentile 1 at the bottom to 100
 * at the top. A mouse drag or an arrow-key nudge moves a fractional position in dragPercentile,
 * maps it through the model to an entry value kept in percentile, and reports each change to
 * onPreview before one final onCommit. A drag commits on mouse release, or is reverted to its
 * anchor when the registered cancel callback runs; a nudge commits when the settle timer fires
 * after the last key. The marker's position comes from dragPercentile first, then a snapshot's
 * pendingPercentile, then the model. After a commit, static fields arm a short-lived focus restore
 * that is consumed once, by a shown slider holding the same focus key.
 */
package com.zalreren.cashure.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.zalreren.cashure.PercentileModel;
import com.zalreren.cashure.PercentileRow;
import com.zalreren.cashure.RenderQuality;

/**
 * Vertical percentile slider: a track from 1 (bottom) to 100 (top), a
 * draggable marker with its label, tick labels and named percentile bands.
 * The arrow keys nudge the marker while the slider has focus.
 */
class PercentileSlider extends JPanel {

    /**
     * Replaced by applySnapshot, and at the start of a drag or nudge by a supplier model with the
     * same identity; a model identity of 0 turns off both painting and nudging.
     */
    private PercentileModel model;
    /**
     * When set, the year line of the income-not-met label gets an age suffix.
     */
    private final boolean showAge;
    /**
     * topMargin is the track's top y; bottomMargin is the gap left below the track, subject to the
     * 20px minimum track height in trackBottom.
     */
    private final int topMargin;
    private final int bottomMargin;
    /**
     * onPreview receives every intermediate value; onCommit receives the settled value after a
     * release, a drag cancel or the settle timer.
     */
    private final IntConsumer onPreview;
    private final IntConsumer onCommit;

    /**
     * Holds the model entry's value for the current position (what entryFor(...).value() returns),
     * not the displayed percentile; it is what the callbacks receive and what picks the label row.
     */
    private int percentile;
    /**
     * True from a press on the marker until release or endDrag; applySnapshot ignores snapshots
     * while it is set.
     */
    private boolean dragging = false;
    /**
     * The value of percentile at press time, which endDrag reverts to; -1 until the first drag.
     */
    private int dragAnchor = -1;
    /** Displayed percentile taken from a snapshot, or null. */
    private Integer pendingPercentile;
    /** Percentile while dragging or nudging, or null. */
    private Integer dragPercentile;

    /**
     * The marker first shows model.displayPercentile(percentile), because neither dragPercentile
     * nor pendingPercentile is set yet.
     */
    PercentileSlider(PercentileModel model, int percentile, boolean showAge,
                     int topMargin, int bottomMargin,
                     IntConsumer onPreview, IntConsumer onCommit) {
        // Field initializers run before this body, so the timer already exists here; with repeats
        // off it fires once, 350 ms after the last restart in nudge.
        settleTimer.setRepeats(false);
        this.model = model;
        this.percentile = percentile;
        this.showAge = showAge;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;
        this.onPreview = onPreview;
        this.onCommit = onCommit;
        setOpaque(false);
        // Fixed width: the label column plus the widest marker label.
        setPreferredSize(new Dimension(preferredWidth, 10));
        setFocusable(true);
        putClientProperty("FocusRing.arc", 6);
        // Keyboard: the arrow keys nudge the marker.
        InputMap input = getInputMap(WHEN_FOCUSED);
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "percentile.up");
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "percentile.down");
        getActionMap().put("percentile.up", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { nudge(1); }
        });
        getActionMap().put("percentile.down", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { nudge(-1); }
        });
        // Clear the hidden-ring flag when focus leaves.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Clearing it on focus loss means the next focus gain shows the ring again, unless
                // a drag or a focus restore hides it once more.
                putClientProperty("FocusRing.hideRing", null);
            }
        });
        // Retry a pending focus restore once the slider is shown.
        addHierarchyListener(e -> {
            // SHOWING_CHANGED fires on both show and hide; restoreFocus returns at once when the
            // slider is not showing.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                restoreFocus();
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A left click on the handle only toggles it, so a press there never starts a
                // drag.
                if (SwingUtilities.isLeftMouseButton(e) && markerHandle.contains(e.getPoint())) {
                    markerHandle.toggle();
                    return;
                }
                // While the handle is active, presses elsewhere on the slider are ignored.
                if (markerHandle.isActive()) return;
                if (hitsMarker(e.getX(), e.getY())) {
                    // Use a newer model from the supplier when it has the same identity.
                    if (modelSupplier != null) {
                        PercentileModel fresh = modelSupplier.get();
                        // The identity check keeps an unrelated model from being swapped in
                        // mid-interaction.
                        if (fresh != null && fresh.identity() == PercentileSlider.this.model.identity()) PercentileSlider.this.model = fresh;
                    }
                    dragging = true;
                    // Saved so that endDrag can put the value back if the drag is cancelled.
                    dragAnchor = PercentileSlider.this.percentile;
                    // Cancel any earlier drag registration and register this one.
                    cancelDrag.run();
                    cancelDrag = Subscriptions.register(PercentileSlider.this::endDrag);
                    PointerLock.setLocked(true);
                    // Starting from the displayed position keeps the marker from jumping. Clearing
                    // pendingPercentile stops the snapshot value from taking over again once
                    // dragPercentile is cleared.
                    dragPercentile = displayedPercentile();
                    pendingPercentile = null;
                    // Hide the focus ring while dragging.
                    putClientProperty("FocusRing.hideRing", Boolean.TRUE);
                    FocusRings.beforeFocusRequest((Component) PercentileSlider.this);
                    requestFocusInWindow();
                    // Preview fires once at press time with the unchanged value.
                    onPreview.accept(PercentileSlider.this.percentile);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragging) {
                    double candidate = percentileForY(e.getY());
                    // Hysteresis: a move of less than 0.65 percentile from the current drag
                    // position is dropped. From 40, a candidate of 40.5 is ignored, while 40.7
                    // rounds to 41.
                    if (dragPercentile != null && Math.abs(candidate - dragPercentile) < 0.65) return;
                    // Clamped to 1..100, so dragging past either end of the track pins the marker
                    // at that end.
                    int fractional = Math.max(1, Math.min(100, (int) Math.round(candidate)));
                    dragPercentile = fractional;
                    // Several percentiles can map to the same entry value, so the marker is always
                    // repainted but onPreview fires only when the value changes.
                    int income = PercentileSlider.this.model.entryFor(fractional).value();
                    repaint();
                    if (income != PercentileSlider.this.percentile) {
                        PercentileSlider.this.percentile = income;
                        onPreview.accept(income);
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Runs before the dragging check, so the registration is dropped even when no drag
                // was running.
                cancelDrag.run();
                if (dragging) {
                    dragging = false;
                    dragPercentile = null;
                    PointerLock.setLocked(false);
                    // The focus restore is armed before onCommit runs, so it is already in place
                    // for whatever the callback does.
                    if (isFocusOwner()) rememberFocus();
                    onCommit.accept(PercentileSlider.this.percentile);
                    repaint();
                }
                setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Handle hover takes precedence; when the handle claims the move, the cursor and
                // tooltip are left to it.
                if (markerHandle.hover(PercentileSlider.this, e.getPoint())) return;
                if (getToolTipText() != null) setToolTipText(null);
                setCursor(CursorPicker.cursorFor(hitsMarker(e.getX(), e.getY()), markerHandle.isActive()));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** Optional source of a newer model; may be null. */
    private Supplier<PercentileModel> modelSupplier;

    /** The handle drawn at the top of the tick ruler. */
    private final CursorPicker.MarkerHandle markerHandle = new CursorPicker.MarkerHandle(() -> this.focusKey);

    /** Set when a nudge changed the value and has not been committed yet. */
    private boolean pendingCommit;

    void setModelSupplier(Supplier<PercentileModel> supplier) {
        this.modelSupplier = supplier;
    }

    boolean isDragging() {
        return dragging;
    }

    /** Sets the focus key, repaints and retries a pending focus restore. */
    void setFocusKey(FocusToken key) {
        this.focusKey = key;
        repaint();
        // A restore armed before this key was assigned can now match and succeed.
        restoreFocus();
    }

    /** Identifies this slider when focus is restored. */
    private FocusToken focusKey;
    /**
     * Static and shared by every slider, so the last slider to commit decides which one may take
     * the restore.
     */
    private static FocusToken flashFocusKey;

    /** Arms a focus restore for this slider for the next three seconds. */
    private void rememberFocus() {
        flashFocusKey = focusKey;
        hideRingWasSet = Boolean.TRUE.equals(getClientProperty("FocusRing.hideRing"));
        // The restore window is 3000 ms from the commit.
        focusFlashUntil = System.currentTimeMillis() + 3_000L;
    }

    private void restoreFocus() {
        // The restore is consumed at most once.
        if (focusFlashUntil == 0L || !isShowing()) return;
        if (System.currentTimeMillis() > focusFlashUntil) {
            // An expired restore is disarmed, so later calls return at the first check.
            focusFlashUntil = 0L;
            return;
        }
        // Only the slider that armed the restore takes it.
        if (!Objects.equals(focusKey, flashFocusKey)) return;
        // Disarmed before refreshing, so a further hierarchy event or setFocusKey call cannot
        // repeat the restore.
        focusFlashUntil = 0L;
        if (hideRingWasSet) putClientProperty("FocusRing.hideRing", Boolean.TRUE);
        // Deferred to a later event-queue turn, and showing is checked again at that point.
        SwingUtilities.invokeLater(() -> { if (isShowing()) FocusRings.refresh(this); });
    }
    /**
     * Static, so only one restore can be pending across all sliders.
     */
    private static long focusFlashUntil;
    /** Whether the ring was hidden when the restore was armed. */
    private static boolean hideRingWasSet;

    /**
     * Moves the marker by {@code delta} percentiles at once; the commit follows
     * when the settle timer fires.
     */
    private void nudge(int delta) {
        // Keys are ignored while the handle is active, during a mouse drag, or when the model has
        // identity 0.
        if (markerHandle.isActive() || dragging || model.identity() == 0) return;
        // Only the first key of a burst seeds the position; dragPercentile stays set until
        // commitChange, so later keys keep stepping from it.
        if (dragPercentile == null) {
            // Use a newer model from the supplier when it has the same identity.
            if (modelSupplier != null) {
                PercentileModel fresh = modelSupplier.get();
                if (fresh != null && fresh.identity() == model.identity()) model = fresh;
            }
            dragPercentile = displayedPercentile();
            pendingPercentile = null;
        }
        // At 100, an up key gives next == 100, so this returns without restarting the timer.
        int next = Math.max(1, Math.min(100, dragPercentile + delta));
        if (next == dragPercentile) return;
        dragPercentile = next;
        // As in mouseDragged, onPreview and pendingCommit follow only when the mapped value
        // changes.
        int income = model.entryFor(next).value();
        repaint();
        if (income != percentile) {
            percentile = income;
            pendingCommit = true;
            onPreview.accept(income);
        }
        // Restarted even when the value did not change, so the commit waits until the keys stop;
        // commitChange then only clears dragPercentile.
        settleTimer.restart();
    }

    private void commitChange() {
        // With dragPercentile cleared, the display falls back to pendingPercentile (null after a
        // nudge) and then to model.displayPercentile(percentile).
        dragPercentile = null;
        if (pendingCommit) {
            pendingCommit = false;
            if (isFocusOwner()) rememberFocus();
            onCommit.accept(percentile);
        }
        repaint();
    }

    /** Cancels a running drag and returns the marker to where the drag began. */
    private void endDrag() {
        // Only acts during a mouse drag; it runs through the registration made in mousePressed.
        if (!dragging) return;
        dragging = false;
        PointerLock.setLocked(false);
        dragPercentile = null;
        setCursor(Cursor.getDefaultCursor());
        // The preview is sent only on a real change, but onCommit below always reports the anchor.
        if (percentile != dragAnchor) {
            percentile = dragAnchor;
            onPreview.accept(dragAnchor);
        }
        if (isFocusOwner()) rememberFocus();
        onCommit.accept(dragAnchor);
        repaint();
    }

    /** The displayed percentile. */
    int percentileValue() {
        return displayedPercentile();
    }

    /** The model's value for the displayed percentile. */
    int incomeValue() {
        return model.entryFor(displayedPercentile()).value();
    }

    /** The dragged or nudged percentile, else the snapshot's, else the model's. */
    private int displayedPercentile() {
        if (dragPercentile != null) return dragPercentile;
        // pendingPercentile is set only by applySnapshot and cleared when a drag or nudge starts.
        return pendingPercentile != null ? pendingPercentile : model.displayPercentile(percentile);
    }

    /** The current model. */
    PercentileModel model() {
        return model;
    }

    /** Applies a snapshot unless a drag is in progress or it is null. */
    void applySnapshot(PercentileSnapshot snapshot) {
        // A snapshot still applies during a keyboard nudge, but dragPercentile keeps priority for
        // display until commitChange clears it.
        if (dragging || snapshot == null) return;
        model = snapshot.model;
        percentile = snapshot.percentile;
        pendingPercentile = snapshot.displayedPercentile;
        repaint();
    }

    private int trackTop() { return topMargin; }

    /** The track's bottom, at least 20px below its top. */
    private int trackBottom() { return Math.max(trackTop() + 20, getHeight() - bottomMargin); }

    private int yForPercentile(int p) {
        // The Math.max guard keeps the divisor positive. Example: top 10, bottom 208 gives height
        // 198, and p=50 maps to 208 - round(198*49/99) = 110.
        int height = Math.max(1, trackBottom() - trackTop());
        return trackBottom() - (int) Math.round(height * ((p - 1) / 99.0));
    }

    /** Fractional percentile at a vertical position. */
    private double percentileForY(int y) {
        int height = Math.max(1, trackBottom() - trackTop());
        // Inverse of yForPercentile: y=110 on the same track gives 1 + (98/198)*99 = 50. Positions
        // beyond the track give values below 1 or above 100, which callers clamp.
        return 1 + ((trackBottom() - y) / (double) height) * 99.0;
    }

    private boolean hitsMarker(int x, int y) {
        // The hit box is 20px either side of the marker's x of 13 and 14px above or below its y.
        return Math.abs(x - 13) <= 20 && Math.abs(y - yForPercentile(displayedPercentile())) <= 14;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // With a model identity of 0, nothing beyond the background is drawn.
        if (model.identity() == 0) return;
        // Drawing on a copy keeps the hints and fonts from reaching the caller's Graphics; the
        // copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The coloured fill runs from percentile 1 up to covered; 0 or less draws only the grey
        // track.
        int covered = model.coveredPercentile();
        // A grey track for the whole range, the covered part in its own colour
        g2.setColor(Palette.trackGrey);
        // x=11 with width 4 centres the track on the marker's x of 13.
        g2.fillRect(11, trackTop(), 4, trackBottom() - trackTop());
        if (covered > 0) {
            int topY = yForPercentile(covered);
            int bottomY = yForPercentile(1);
            g2.setColor(rangeColour);
            g2.fillRect(11, topY, 4, bottomY - topY);
        }

        // Percentile tick labels along the track
        g2.setFont(UiFonts.font(Font.PLAIN, 10));
        int areaHeight = trackBottom() - trackTop();
        // TickFinder picks the tick percentiles from the track height and the font metrics.
        for (int tick : TickFinder.ticks(areaHeight, g2.getFontMetrics())) {
            int y = yForPercentile(tick);
            g2.setColor(Palette.tickText);
            g2.drawString(String.valueOf(tick), 22, y + 4);
        }

        // Band marks and names are drawn only when RenderQuality.HIGH is not active.
        if (!RenderQuality.isActive(RenderQuality.HIGH)) {
            // Band marks and names beside the tick numbers
            int labelLeft = 22 + g2.getFontMetrics().stringWidth("100") + 6;
            // Highlighted bands are only named when there is room between 70 and 90.
            boolean fitsBandMarks = Math.abs(yForPercentile(70) - yForPercentile(90))
                    >= g2.getFontMetrics().getHeight();
            // The three arrays are parallel, so entry i of each describes one band.
            for (int i = 0; i < bandStarts.length; i++) {
                if (bandHighlights[i] && !fitsBandMarks) continue;
                int bandY = yForPercentile(bandStarts[i]);
                g2.setColor(Palette.tickText);
                g2.drawLine(15, bandY, 20, bandY);
                g2.drawString(bandLabels[i], labelLeft, bandY + 4);
            }
        }
        // Marker handle at the top of the tick ruler
        markerHandle.paint(g2, 22 + g2.getFontMetrics().stringWidth("100") / 2, trackTop(), g2.getFontMetrics());

        // The label row is looked up by entry value, while the marker's y comes from the displayed
        // percentile.
        PercentileRow row = model.row(percentile);
        int markerY = yForPercentile(displayedPercentile());
        int markerX = 13;
        g2.setColor(Palette.accent);
        drawMarker(g2, markerX, markerY);

        // The marker's label starts past the track
        int labelLeft = 44;
        g2.setFont(UiFonts.font(Font.BOLD, 11));
        g2.setColor(row.incomeNotMet() ? Palette.warningText : Palette.labelText);
        String reference = model.reference(percentile);
        FontMetrics fm = g2.getFontMetrics();
        // When income is not met, up to four lines are fitted down to the panel's bottom by
        // drawLabels; otherwise one or two lines are drawn beside the marker.
        if (row.incomeNotMet()) {
            List<String> lines = new ArrayList<>();
            lines.add("Percentile " + displayedPercentile());
            if (reference != null) lines.add(reference);
            lines.add(row.year() + (showAge ? ", age " + row.age() : ""));
            lines.add("Income not met");
            drawLabels(g2, labelLeft, markerY - 1, getHeight() - 1, lines);
        } else {
            g2.drawString("Percentile " + displayedPercentile(), labelLeft, markerY + 4);
            if (reference != null) {
                // The reference line sits one font height plus 2px below the percentile line.
                g2.drawString(reference, labelLeft, markerY + 4 + fm.getHeight() + 2);
            }
        }

        g2.dispose();
    }

    // Width of the widest bold marker label.
    static int labelWidth = computeLabelWidth();
    // Label column at x=44, the widest label and a 4px gap.
    private static int preferredWidth = 44 + labelWidth + 4;
    /**
     * Measures the longest fixed label texts in bold 11 to get labelWidth.
     */
    private static int computeLabelWidth() {
        return UiFonts.maxWidth(UiFonts.font(Font.BOLD, 11), "Percentile 100", "2099, age 100",
                "Income not met");
    }

    static {
        // Recompute the widths when the UI fonts change.
        UiFonts.addChangeListener(() -> {
            // Only the statics change; sliders already built keep the preferred size set in their
            // constructor.
            labelWidth = computeLabelWidth();
            preferredWidth = 44 + labelWidth + 4;
        });
    }

    private static final Color rangeColour = Palette.rangeFill;

    /** Draws the marker: a ring with an accent dot in it. */
    static void drawMarker(Graphics2D g2, double x, double y) {
        // A 7.5 radius halo behind the 6 radius dot leaves a 1.5px ring.
        final double halo = 7.5;
        g2.setColor(UiFonts.ringColour);
        g2.fill(new Ellipse2D.Double(x - halo, y - halo, 2 * halo, 2 * halo));
        g2.setColor(Palette.accent);
        g2.fill(new Ellipse2D.Double(x - 6, y - 6, 12, 12));
    }

    /**
     * Draws the lines one below the other from {@code top}, trying smaller
     * bold fonts until the last line ends at or above the y limit
     * {@code rightLimit}.
     */
    static void drawLabels(Graphics2D g2, int left, int top, int rightLimit, List<String> lines) {
        // Font size and extra line gap, largest first.
        int[][] sizes = {{11, 2}, {11, 0}, {10, 0}, {9, 0}};
        // Sizes are tried largest first, and the first that fits is drawn.
        for (int s = 0; s < sizes.length; s++) {
            g2.setFont(UiFonts.font(Font.BOLD, sizes[s][0]));
            FontMetrics fm = g2.getFontMetrics();
            int step = fm.getHeight() + sizes[s][1];
            // Example: four lines, font height 14 plus gap 2 gives a step of 16; with top 100 and
            // descent 3 the check is 100 + 48 + 3 = 151 <= rightLimit.
            boolean fits = top + (lines.size() - 1) * step + fm.getDescent() <= rightLimit;
            // The smallest size always draws.
            if (!fits && s < sizes.length - 1) continue;
            int y = top;
            for (String line : lines) {
                g2.drawString(line, left, y);
                y += step;
            }
            // Only one size is ever drawn.
            return;
        }
    }

    // Named percentile bands; the highlighted ones are skipped when space is short.
    private static final int[] bandStarts = {90, 70, 50, 30, 10};
    private static final String[] bandLabels = {"good", "above average", "average", "below average", "poor"};
    /**
     * The true entries mark the 70 and 30 bands, which are dropped when 70 and 90 are closer than
     * a line height.
     */
    private static final boolean[] bandHighlights = {false, true, false, true, false};
    /** Commits a keyboard nudge once the keys stop for 350 ms. */
    private final Timer settleTimer = new Timer(350, e -> commitChange());

    /**
     * A no-op until the first drag registers a real cancel.
     */
    private Runnable cancelDrag = () -> {};

}
