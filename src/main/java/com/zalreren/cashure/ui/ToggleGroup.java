package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * A segmented control: one pill-shaped segment per label, selected segments drawn as a raised cap
 * against the track, the hovered segment faintly tinted.
 *
 * <h2>Focus</h2>
 * The control takes keyboard focus: left/right arrows move the keyboard cursor between segments and
 * space or enter passes the segment under it to the selection callback.
 */
final class ToggleGroup extends JComponent implements FocusRing.RingBounds {

  /**
   * These are the default sizes; useCompactSizing replaces all three.
   */
  private int fontSize = 12;
  private int verticalPadding = 5;
  private int horizontalPadding = 18;

  private final List<String> labels;

  private final IntPredicate isSelectedTest;

  private final IntConsumer onSelect;

  private final IntFunction<String> labelFunction;

  private final IntPredicate isHighlightedTest;

  private int hoverIndex = -1;

  private boolean pressed;

  /**
   * This is the keyboard cursor, starting at segment 0. Which segments show as selected comes only
   * from isSelectedTest.
   */
  private int selectedIndex;

  /**
   * Null means no segment is marked.
   */
  private int[] sideMarks;

  private boolean matchLargeHeight;

  /**
   * Steps the keyboard cursor by {@code delta}, clamped to the segments, and refreshes the focus
   * ring.
   *
   * @param delta the direction and step (left is negative, right positive)
   */
  private void moveSelection(int delta) {
    int count = labels.size();
    if (count == 0) {
      return;
    }
    // The cursor is clamped and does not wrap. For example, with 3 segments, index 2 plus 1 stays
    // 2.
    selectedIndex = Math.max(0, Math.min(count - 1, selectedIndex + delta));
    FocusRing.clearOverlayFor((Component) this);
  }

  @Override
  public Rectangle ringBounds() {
    int segmentCount = labels.size();
    if (segmentCount == 0) {
      return null;
    }
    // It is clamped again so an out-of-range cursor still yields a ring on a real segment.
    int selectedIndex = Math.max(0, Math.min(segmentCount - 1,
        this.selectedIndex));
    // The 3 px inset matches paintComponent and segmentAt, so the ring lines up with the drawn
    // caps.
    int cellX = 3;
    for (int i = 0; i < selectedIndex; i++) {
      cellX += segmentWidth(i);
    }
    int cellWidth = segmentWidth(selectedIndex);
    // This mirrors paintComponent's segment height: height is computeHeight() - 1, then - 6 + 1.
    // For example, 26 gives 20.
    int cellHeight = computeHeight() - 1 - 6 + 1;
    // The 1 px inset on each side matches the selected cap drawn in paintComponent.
    return new Rectangle(cellX + 1, 3, cellWidth - 2, cellHeight);
  }

  /**
   * @param labels the segment labels, left to right
   * @param isSelectedTest   whether the segment at an index is currently selected
   * @param onSelect the callback invoked with the activated index
   * @param labelFunction a supplier of the tooltip for a segment index
   * @param isHighlightedTest whether the segment at an index is rendered with the highlight ink
   */
  ToggleGroup(List<String> labels, IntPredicate isSelectedTest,
      IntConsumer onSelect, IntFunction<String> labelFunction,
      IntPredicate isHighlightedTest) {
    this.labels = labels;
    this.isSelectedTest = isSelectedTest;
    this.onSelect = onSelect;
    this.labelFunction = labelFunction;
    this.isHighlightedTest = isHighlightedTest;
    setOpaque(false);
    setFocusable(true);
    // Clicks do not take focus, but keyboard traversal still does.
    setRequestFocusEnabled(false);
    // A pill-shaped focus ring.
    putClientProperty("FocusRing.arc", 100);
    // The control handles the arrow keys itself.
    putClientProperty("FocusRing.ownsArrows", Boolean.TRUE);
    InputMap keys = getInputMap(JComponent.WHEN_FOCUSED);
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "seg.left");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "seg.right");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "seg.toggle");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "seg.toggle");
    getActionMap().put("seg.left", new AbstractAction() {
      @Override public void actionPerformed(ActionEvent event) {
        moveSelection(-1);
      }
    });
    getActionMap().put("seg.right", new AbstractAction() {
      @Override public void actionPerformed(ActionEvent event) {
        moveSelection(1);
      }
    });
    getActionMap().put("seg.toggle", new AbstractAction() {
      @Override public void actionPerformed(ActionEvent event) {
        // The guard is needed because the labels list may have changed since the cursor last
        // moved.
        if (selectedIndex >= 0 && selectedIndex < ToggleGroup.this.labels.size()) {
          ToggleGroup.this.onSelect.accept(selectedIndex);
          repaint();
        }
      }
    });
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Registers with the tooltip manager; the text per segment comes from getToolTipText(MouseEvent).
    setToolTipText("");
    addMouseListener(new MouseAdapter() {
      @Override public void mousePressed(MouseEvent e) {
        pressed = true;
      }

      @Override public void mouseReleased(MouseEvent e) {
        // A click fires only when the press started on the control and the release lands inside
        // it.
        boolean completed = pressed && contains(e.getPoint());
        pressed = false;
        // This is -1 in the 3 px inset or past the last segment, and then nothing fires.
        int index = segmentAt(e.getX());
        // Fire only on a release inside the control; a press dragged off cancels.
        if (!completed || index < 0) {
          return;
        }
        // A mouse activation also moves the keyboard cursor to the clicked segment.
        selectedIndex = index;
        onSelect.accept(index);
        repaint();
        FocusRing.clearOverlayFor(ToggleGroup.this);
      }

      @Override public void mouseExited(MouseEvent e) {
        hoverIndex = -1;
        // Clearing pressed here means a press dragged out and back in does not fire.
        pressed = false;
        repaint();
      }
    });
    addMouseMotionListener(new MouseAdapter() {
      @Override public void mouseMoved(MouseEvent e) {
        int index = segmentAt(e.getX());
        if (index != hoverIndex) {
          hoverIndex = index;
          repaint();
        }
      }
    });
  }

  @Override public String getToolTipText(MouseEvent e) {
    int index = segmentAt(e.getX());
    // Null hides the tooltip outside the segments.
    return index < 0 ? null : labelFunction.apply(index);
  }

  /**
   * Switches the control to a smaller type and padding; the colours, selection indicator and
   * behaviour are unchanged.
   *
   * @return this, for chaining
   */
  ToggleGroup useCompactSizing() {
    fontSize = 11;
    verticalPadding = 3;
    horizontalPadding = 9;
    // Revalidation is needed because the font and padding change the preferred size.
    revalidate();
    return this;
  }

  private FontMetrics currentFontMetrics() {
    // Widths are measured with the bold font, so a segment's width does not change when it becomes
    // selected. Plain labels are narrower and are centred in the spare space.
    return Theme.metricsOf(Theme.font(Font.BOLD, fontSize));
  }

  private int segmentWidth(int index) {
    return currentFontMetrics().stringWidth(labels.get(index))
        + arcSpace(index) + 2 * horizontalPadding;
  }

  /**
   * Marks individual segments with the shared corner arc (see {@link ListNumberer}): an entry of 1
   * marks the left of the label, 2 the right. The marks draw beside the label, widening those
   * segments. An empty array clears all marks.
   *
   * @param marks the per-segment mark kinds; missing trailing entries, or 0, mean unmarked
   * @return this, for chaining
   */
  ToggleGroup setSideMarks(int[] marks) {
    this.sideMarks = marks;
    revalidate();
    return this;
  }

  private int marks(int index) {
    // Missing trailing entries read as 0, meaning unmarked.
    return sideMarks != null && index < sideMarks.length ? sideMarks[index] : 0;
  }

  /** Radius of a segment's corner-arc mark. */
  private double arcRadius() {
    // For example, font size 12 gives radius 6.6 and arcExtent 4, so 8 px is reserved.
    return fontSize * 0.55;
  }

  /** Horizontal width reserved for a segment's mark (0 when unmarked). */
  private int arcSpace(int index) {
    // Any nonzero entry reserves space, even values other than 1 or 2, which drawCornerArc leaves
    // blank.
    return marks(index) == 0 ? 0 : ListNumberer.arcExtent(arcRadius()) + 4;
  }

  /**
   * Grows the control's height to at least a text field's preferred height, so it lines up with
   * adjacent fields.
   *
   * @return this, for chaining
   */
  ToggleGroup setMatchLargeHeight() {
    this.matchLargeHeight = true;
    revalidate();
    return this;
  }

  private int computeHeight() {
    int natural = currentFontMetrics().getHeight() + 2 * verticalPadding;
    // The preferred height is the larger of the text's own height and a freshly built text field's
    // preferred height.
    return matchLargeHeight
        ? Math.max(
            natural,
            InputFieldFactory.createTextField(2, null, null)
          .getPreferredSize().height)
        : natural;
  }

  @Override public Dimension getPreferredSize() {
    // The 6 px covers the 3 px inset on each side of the segments.
    int total = 6;
    for (int i = 0; i < labels.size(); i++) {
      total += segmentWidth(i);
    }
    return new Dimension(total, computeHeight());
  }

  @Override public Dimension getMinimumSize() {
    // Minimum and maximum equal the preferred size, so layouts never stretch or squeeze the
    // control.
    return getPreferredSize();
  }

  @Override public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  private int segmentAt(int x) {
    int cur = 3;
    // This walks the same widths and 3 px start as paintComponent, so hit-testing matches what is
    // drawn.
    for (int i = 0; i < labels.size(); i++) {
      int w = segmentWidth(i);
      if (x >= cur && x < cur + w) {
        return i;
      }
      cur += w;
    }
    return -1;
  }

  private static final Color BACKGROUND_COLOR = Theme.adaptiveColor(0xE7E9EE, 0x14181E);

  private static final Color SELECTED_COLOR = Theme.adaptiveColor(0xFFFFFF, 0x2E3642);

  private static final Color HOVER_COLOR = Theme.lazyColor(() ->
      ChartUtils.blendColor(BACKGROUND_COLOR, SELECTED_COLOR, 0.6));

  private static final Color SHADOW_COLOR = new Color(0, 0, 0, 40);

  @Override protected void paintComponent(Graphics graphics) {
    Graphics2D g2 = (Graphics2D) graphics.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      // Width and height are reduced by 1 so the 1 px border stroke stays inside the component.
      int width = getWidth() - 1;
      int height = getHeight() - 1;

      Color selectedInk = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);

      g2.setColor(BACKGROUND_COLOR);
      // An arc equal to the height gives semicircular, pill-shaped ends.
      g2.fillRoundRect(0, 0, width, height, height, height);
      g2.setColor(Colors.borderColor);
      g2.setStroke(new BasicStroke(1));
      g2.drawRoundRect(0, 0, width, height, height, height);

      int segmentHeight = height - 6 + 1;
      int cursorX = 3;
      for (int i = 0; i < labels.size(); i++) {
        int segmentWidth = segmentWidth(i);
        boolean selected = isSelectedTest.test(i);
        if (selected) {
          // In dark mode the shadow is fully transparent.
          g2.setColor(com.zalreren.cashure.Theme.isDark() ? UiTheme.withAlpha(
              BACKGROUND_COLOR, 0) : SHADOW_COLOR);
          // The shadow is drawn 1 px below the cap to give a raised look.
          g2.fillRoundRect(cursorX + 1, 4, segmentWidth - 2,
              segmentHeight, segmentHeight, segmentHeight);

          g2.setColor(SELECTED_COLOR);
          g2.fillRoundRect(cursorX + 1, 3, segmentWidth - 2,
              segmentHeight, segmentHeight, segmentHeight);
        } else if (i == hoverIndex) {
          // A faint hover cue, blended between the track and the selected colour.
          g2.setColor(HOVER_COLOR);
          g2.fillRoundRect(cursorX + 1, 3, segmentWidth - 2,
              segmentHeight, segmentHeight, segmentHeight);
        }
        // Quiet divider between adjacent unselected keys, inset from the key's top and bottom,
        // hidden beside the selected/hovered key.
        if (i > 0 && !selected && !isSelectedTest.test(i - 1) &&
                i != hoverIndex && i - 1 != hoverIndex) {
          g2.setColor(Colors.borderColor);
          g2.drawLine(cursorX, 3 + segmentHeight / 4,
              cursorX, 3 + segmentHeight - segmentHeight / 4);
        }
        g2.setFont(Theme.font(selected ? Font.BOLD : Font.PLAIN, fontSize));
        FontMetrics metrics = g2.getFontMetrics();
        g2.setColor(selected ? selectedInk :
          isHighlightedTest.test(i) ? Theme.highlightText : Theme.bodyText);
        int topPad = arcSpace(i);
        // Only mark 2 counts as a right mark; any other nonzero mark is placed left of the label.
        boolean hasMark = marks(i) == 2;
        int labelWidth = metrics.stringWidth(labels.get(i));
        // The label and its mark space are centred together. A left mark pushes the label right by
        // the reserved space. For example, a width of 60, label of 30 and reserve of 8 put the
        // label at 11, or at 19 with a left mark.
        int centerOffset = (segmentWidth - labelWidth - topPad) / 2
            + (hasMark ? 0 : topPad);
        int labelX = cursorX + centerOffset;
        int labelY = 3 + (segmentHeight - metrics.getHeight())
            / 2 + metrics.getAscent();
        g2.drawString(labels.get(i), labelX, labelY);
        if (topPad > 0) {
          double gap = 4;
          // The arc centre sits 4 px plus half an arc extent beyond the label's near edge.
          double cx = hasMark ? labelX + labelWidth + gap + ListNumberer.arcExtent(arcRadius()) / 2.0
              : labelX - gap - ListNumberer.arcExtent(arcRadius()) / 2.0;
          double cy = 3 + segmentHeight / 2.0;
          ListNumberer.drawCornerArc(g2, cx, cy, arcRadius(), marks(i), ListNumberer.arcColor());
        }
        cursorX += segmentWidth;
      }
    } finally {
      g2.dispose();
    }
  }
}
