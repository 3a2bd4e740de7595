/*
 * Stacks a chart panel with two age handles, each with an editable percentage field, a "%" label
 * and an income label, plus a drag tooltip; the handles adjust an age range and two percentages
 * held in a shared AgeRateSchedule. Mouse events on the panel pick a handle, move its age while
 * dragging, then refresh the fields, lay the controls out again, repaint and notify the listeners.
 * When the state is also a RangeSlider, every move and edit goes through its methods and the
 * result is pushed to the panel with onOverlay; otherwise the state's fields are written directly.
 * Typed percentages are committed on Enter or focus loss, and Escape restores the committed text.
 * The overlay's own layout keeps the panel filling it and places each control group at its
 * handle's x position.
 */
package com.zalreren.cashure.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * P must be both a JPanel, so it can sit in the layered pane and take listeners, and a
 * ChartDisplay, which supplies the margins, step and callbacks used for layout.
 */
class PhaseSliderOverlay<P extends JPanel & ChartDisplay> extends JLayeredPane {
  private final java.util.List<com.zalreren.cashure.YearProjection> phases;
  private final P panel;
  private final com.zalreren.cashure.AgeRateSchedule state;
  private final Runnable changeListener;
  private final Runnable dragListener;
  private final Runnable releaseListener;
  /**
   * The range last seen at a press or last reported to releaseListener; mouseDragged compares
   * against these so the listener runs only on a real change.
   */
  private int lastStartIndex = -1, lastEndIndex = -1;
  /**
   * Non-null only when the state object is also a RangeSlider; each branch on it routes moves and
   * edits through that model instead of the plain fields.
   */
  private final RangeSlider planModel;
  private javax.swing.JTextField firstField, secondField;
  private javax.swing.JLabel firstPercentLabel, secondPercentLabel;
  private javax.swing.JLabel firstIncomeLabel, secondIncomeLabel;
  private javax.swing.JLabel tooltipLabel;
  /**
   * Which handle is held: -1 for none, 0 for the lower age, 1 for the upper age.
   */
  private int activeHandle = -1;

  PhaseSliderOverlay(java.util.List<com.zalreren.cashure.YearProjection> phases, P panel,
      com.zalreren.cashure.AgeRateSchedule state, Runnable changeListener, Runnable dragListener,
      Runnable releaseListener) {
    this.phases = phases;
    this.panel = panel;
    this.state = state;
    this.changeListener = changeListener;
    this.dragListener = dragListener;
    this.releaseListener = releaseListener;
    planModel = state instanceof RangeSlider m ? m : null;
    setOpaque(false);
    // Primes the panel with the current data before anything is laid out.
    if (planModel != null) planModel.syncFromViews(); else ((ChartDisplay) panel).setSource(state);
    add(panel, JLayeredPane.DEFAULT_LAYER);
    // With no phases only the panel is added, so the fields and labels stay null; refresh,
    // layoutControls and updateTooltip check for that, and no listeners are attached.
    if (phases.isEmpty()) return;
    firstField = createPercentField();
    secondField = createPercentField();
    firstPercentLabel = createPercentLabel();
    secondPercentLabel = createPercentLabel();
    firstIncomeLabel = createIncomeLabel();
    secondIncomeLabel = createIncomeLabel();
    tooltipLabel = createTooltipLabel();
    add(firstField, JLayeredPane.PALETTE_LAYER);
    add(secondField, JLayeredPane.PALETTE_LAYER);
    add(firstPercentLabel, JLayeredPane.PALETTE_LAYER);
    add(secondPercentLabel, JLayeredPane.PALETTE_LAYER);
    add(firstIncomeLabel, JLayeredPane.PALETTE_LAYER);
    add(secondIncomeLabel, JLayeredPane.PALETTE_LAYER);
    add(tooltipLabel, JLayeredPane.PALETTE_LAYER);
    // Raising the upper handle's controls makes them draw above the lower ones where they overlap,
    // matching hitTestHandle, which prefers the upper handle.
    moveToFront(secondField);
    moveToFront(secondPercentLabel);
    moveToFront(secondIncomeLabel);
    // Fills the fields before the focus and action listeners are attached.
    refreshFields();
    // the value fields: Enter commits and leaves the field, losing focus commits too,
    // and Escape puts back what was committed.
    firstField.addActionListener(e -> { commitFirstValue(); firstField.transferFocus(); });
    firstField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) { commitFirstValue(); }
    });
    secondField.addActionListener(e -> { commitSecondValue(); secondField.transferFocus(); });
    secondField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) { commitSecondValue(); }
    });
    bindEscapeRevert(firstField);
    bindEscapeRevert(secondField);
    // One adapter serves as both the mouse listener and the motion listener, so the press, drag
    // and release share the fields below.
    MouseAdapter drag = new MouseAdapter() {
      private boolean dragging;
      private int startLower, startUpper;
      // Holds whatever EscapeStack.push returned for the current drag; it is run before the next
      // push and on release, and does nothing until the first press.
      private Runnable escapeHandler = () -> {};

      // Registered with EscapeStack during a drag, it puts the range back to the ages captured at
      // press rather than keeping the dragged position; with the model only the held handle is
      // moved back, otherwise both ages are restored.
      private void commitDrag() {
        // Nothing to undo once a release has already cleared the handle.
        if (activeHandle < 0) return;
        int handle = activeHandle;
        // Cleared before the refresh so updateTooltip hides the tooltip.
        activeHandle = -1;
        // put the handles back where the drag started
        if (planModel != null) {
          if (handle == 0) planModel.moveX(startLower); else planModel.moveY(startUpper);
          syncPanel();
        } else {
          state.lowerAge = startLower;
          state.upperAge = startUpper;
        }
        // The dragging flag keeps every ModalSuppressor.suppress paired with one release.
        if (dragging) {
          dragging = false;
          ModalSuppressor.release();
        }
        refreshFields();
        layoutControls();
        updateTooltip();
        panel.repaint();
        changeListener.run();
      }

      public void mousePressed(MouseEvent e) {
        // a slider click ends any field editing; the field's focus listener commits a
        // typed value first.
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
        // A press away from both handles gives -1, so only the last-range fields below change.
        activeHandle = hitTestHandle(e.getX());
        if (activeHandle >= 0 && !dragging) {
          dragging = true;
          ModalSuppressor.suppress(panel);
        }
        if (activeHandle >= 0) {
          // Captured so commitDrag can restore the range as it was at press.
          startLower = state.lowerAge;
          startUpper = state.upperAge;
          escapeHandler.run();
          escapeHandler = EscapeStack.push(this::commitDrag);
        }
        if (activeHandle >= 0 && dragListener != null) dragListener.run();
        if (activeHandle >= 0) updateTooltip();
        // Resetting these means the first drag notification waits until the range differs from the
        // one at press.
        lastStartIndex = state.lowerAge;
        lastEndIndex = state.upperAge;
      }

      public void mouseDragged(MouseEvent e) {
        if (activeHandle < 0) return;
        // The pointer is mapped to an age in whole phase slots and kept inside the phase range.
        int index = ageAtX(e.getX());
        if (planModel != null) {
          if (activeHandle == 0) planModel.moveX(index);
          else planModel.moveY(index);
          syncPanel();
        } else if (activeHandle == 0) {
          // Keeps the lower handle from passing the upper one; with ages 55 to 70, dragging the
          // lower handle to 75 stops it at 70.
          state.lowerAge = clamp(index, firstAge(), state.upperAge);
        } else {
          state.upperAge = clamp(index, state.lowerAge, lastAge());
        }
        refreshFields();
        layoutControls();
        updateTooltip();
        panel.repaint();
        // notify the listener only when the range actually changed during the drag
        if (releaseListener != null
            && (state.lowerAge != lastStartIndex || state.upperAge != lastEndIndex)) {
          lastStartIndex = state.lowerAge;
          lastEndIndex = state.upperAge;
          // A failing listener is ignored so the drag carries on.
          try { releaseListener.run(); } catch (RuntimeException ignored) {}
          panel.repaint();
        }
      }

      public void mouseReleased(MouseEvent e) {
        // Runs the handler saved at press, ending the Escape binding of this drag.
        escapeHandler.run();
        if (dragging) {
          dragging = false;
          ModalSuppressor.release();
        }
        // The change listener fires only when a handle was actually held.
        if (activeHandle >= 0) {
          activeHandle = -1;
          updateTooltip();
          changeListener.run();
        }
        // Runs after the handle is cleared, so the cursor reflects what is under the pointer.
        updateCursor(e.getX());
      }

      public void mouseMoved(MouseEvent e) { updateCursor(e.getX()); }

      public void mouseExited(MouseEvent e) { panel.setCursor(java.awt.Cursor.getDefaultCursor()); }
    };
    panel.addMouseListener(drag);
    panel.addMouseMotionListener(drag);
    // SliderGrabs gets a test that is true within 6 pixels of an enabled handle.
    SliderGrabs.addSliderGrab(panel, x -> hitTestHandle(x) >= 0);
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent event) {
        panel.setBounds(0, 0, getWidth(), getHeight());
        layoutControls();
      }
    });
  }

  /**
   * If low exceeds high the result is low, since max is applied last.
   */
  private static int clamp(int value, int low, int high) {
    return Math.max(low, Math.min(value, high));
  }

  /**
   * A handle is hit within 6 pixels either side; with the upper handle at x 200, a press at 195
   * returns 1.
   */
  int hitTestHandle(int x) {
    int lowerX = xForAge(state.lowerAge), upperX = xForAge(state.upperAge);
    // the upper handle is checked first, so it wins where the two overlap.
    if (isHandleEnabled(1) && Math.abs(x - upperX) <= 6) return 1;
    if (isHandleEnabled(0) && Math.abs(x - lowerX) <= 6) return 0;
    return -1;
  }

  /**
   * Without the model both handles are always usable; with it, each depends on the model's
   * alignment check.
   */
  private boolean isHandleEnabled(int handle) {
    if (planModel == null) return true;
    return handle == 0 ? planModel.isXAligned() : planModel.isYAligned();
  }

  /**
   * Only reached when the model is present; hands its current data to the panel.
   */
  private void syncPanel() {
    ((ChartDisplay) panel).onOverlay(planModel.dataSupplier.get());
  }

  private void updateCursor(int x) {
    // While a handle is held the resize cursor stays even if the pointer leaves the 6-pixel band.
    int handle = activeHandle >= 0 ? activeHandle : hitTestHandle(x);
    panel.setCursor(handle >= 0
        ? java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.E_RESIZE_CURSOR)
        : java.awt.Cursor.getDefaultCursor());
  }

  void paintFirstHandle(Graphics2D g) {
    // A disabled handle draws nothing, like its hidden controls.
    if (!isHandleEnabled(0)) return;
    paintHandle(g, 0, state.lowerAge, firstField, firstPercentLabel, firstIncomeLabel);
  }

  void paintSecondHandle(Graphics2D g) {
    if (!isHandleEnabled(1)) return;
    paintHandle(g, 1, state.upperAge, secondField, secondPercentLabel, secondIncomeLabel);
  }

  private void paintHandle(Graphics2D g, int handle, int index, javax.swing.JTextField field,
      javax.swing.JLabel percentLabel, javax.swing.JLabel incomeLabel) {
    if (phases.isEmpty()) return;
    int x = xForAge(index);
    // The line stops 2 pixels above the panel's step measured from the bottom, and starts just
    // below the field.
    int bottom = getHeight() - ((ChartDisplay) panel).getStep() - 2;
    paintStripes(g, x, field.getY() + field.getHeight(), bottom);
  }

  /**
   * Draws the slider's handle line pixel by pixel in alternating colours, always starting
   * from white, so it stays visible over any chart colour.
   */
  static void paintStripes(Graphics2D g, int x, int top, int bottom) {
    // The stroke and antialiasing hint are saved so the caller's graphics state is restored
    // afterwards.
    java.awt.Stroke stroke = g.getStroke();
    Object aa = g.getRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING);
    g.setStroke(new java.awt.BasicStroke(1f));
    // Antialiasing off keeps each one-pixel dot on a single pixel, so the alternation stays crisp.
    g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
        java.awt.RenderingHints.VALUE_ANTIALIAS_OFF);
    Color dark = com.zalreren.cashure.Theme.isDark() ? Color.BLACK : Theme.textColor;
    for (int y = top; y <= bottom; y++) {
      // Parity is taken from the offset to top, so with top 10, row 10 is white and row 11 dark.
      g.setColor(((y - top) & 1) == 0 ? Color.WHITE : dark);
      g.drawLine(x, y, x, y);
    }
    g.setStroke(stroke);
    // A null saved hint is replaced with the default value.
    g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
        aa != null ? aa : java.awt.RenderingHints.VALUE_ANTIALIAS_DEFAULT);
  }

  /**
   * Both borders give the same insets, 1+1 vertically and 1+2 horizontally against 2+0 and 2+1, so
   * the text does not shift when focus thickens the line.
   */
  private javax.swing.JTextField createPercentField() {
    javax.swing.JTextField field = new javax.swing.JTextField();
    field.setHorizontalAlignment(JTextField.CENTER);
    field.setFont(Theme.font(java.awt.Font.PLAIN, 11));
    field.setBorder(new javax.swing.border.CompoundBorder(
        new javax.swing.border.LineBorder(Theme.BORDER, 1),
        new javax.swing.border.EmptyBorder(1, 2, 1, 2)));
    field.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent event) {
        field.setBorder(new javax.swing.border.CompoundBorder(
            new javax.swing.border.LineBorder(Theme.FOCUS_BORDER, 2),
            new javax.swing.border.EmptyBorder(0, 1, 0, 1)));
        // Deferred so the selection is made after the current focus event has been handled.
        SwingUtilities.invokeLater(field::selectAll);
      }
      public void focusLost(FocusEvent event) {
        field.setBorder(new javax.swing.border.CompoundBorder(
            new javax.swing.border.LineBorder(Theme.BORDER, 1),
            new javax.swing.border.EmptyBorder(1, 2, 1, 2)));
      }
    });
    return field;
  }

  /**
   * Escape while editing a handle's value puts the committed values back and clears the
   * focus from the field.
   */
  private void bindEscapeRevert(javax.swing.JTextField field) {
    field.getInputMap(javax.swing.JComponent.WHEN_FOCUSED)
        .put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
            "revertPhaseField");
    field.getActionMap().put("revertPhaseField", new javax.swing.AbstractAction() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // Rewriting the text from state first means the focus loss that follows commits the same
        // value, so no change is reported.
        refreshFields();
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
      }
    });
  }

  private javax.swing.JLabel createTooltipLabel() {
    javax.swing.JLabel label = new javax.swing.JLabel();
    label.setFont(Theme.font(java.awt.Font.PLAIN, 10));
    label.setHorizontalAlignment(JLabel.CENTER);
    label.setForeground(Theme.textColor);
    label.setOpaque(true);
    label.setBackground(Theme.background);
    label.setBorder(new javax.swing.border.CompoundBorder(
        new javax.swing.border.LineBorder(Theme.BORDER, 1),
        new javax.swing.border.EmptyBorder(0, 3, 0, 3)));
    // Stays hidden until a handle is held.
    label.setVisible(false);
    return label;
  }

  /** The year tooltip shown below an active handle while it's dragged. */
  private String tooltipText(int index) {
    // With the model the text is the index then each side's name with the index plus that side's
    // offset, so index 65 with an offset of 2 shows 67.
    if (planModel != null) {
      StringBuilder tip = new StringBuilder().append(index);
      tip.append(" · ").append(planModel.getLeftName()).append(' ').append(index + planModel.leftOffset);
      tip.append(" · ").append(planModel.getRightName()).append(' ').append(index + planModel.rightOffset);
      return tip.toString();
    }
    com.zalreren.cashure.YearProjection phase = phases.get(phaseIndex(index));
    return "Age " + phase.age + " · " + phase.year;
  }

  /** Shows/hides/positions the drag tooltip to track the active handle. */
  private void updateTooltip() {
    // Null when there are no phases.
    if (tooltipLabel == null) return;
    if (activeHandle < 0) {
      tooltipLabel.setVisible(false);
      panel.repaint();
      return;
    }
    int index = activeHandle == 0 ? state.lowerAge : state.upperAge;
    javax.swing.JLabel incomeLabel = activeHandle == 0 ? firstIncomeLabel : secondIncomeLabel;
    tooltipLabel.setText(tooltipText(index));
    java.awt.Dimension size = tooltipLabel.getPreferredSize();
    // Centred under the held handle's income label, then clamped inside the overlay; in a
    // 300-pixel overlay a 60-pixel tooltip centred at 290 starts at 240.
    int x = incomeLabel.getX() + incomeLabel.getWidth() / 2 - size.width / 2;
    x = Math.max(0, Math.min(x, getWidth() - size.width));
    tooltipLabel.setBounds(x, incomeLabel.getY() + incomeLabel.getHeight() + 2, size.width, size.height);
    tooltipLabel.setVisible(true);
  }

  private javax.swing.JLabel createPercentLabel() {
    javax.swing.JLabel label = new javax.swing.JLabel("%");
    label.setFont(Theme.font(java.awt.Font.PLAIN, 11));
    label.setHorizontalAlignment(JLabel.LEFT);
    return label;
  }

  private javax.swing.JLabel createIncomeLabel() {
    javax.swing.JLabel label = new javax.swing.JLabel();
    label.setFont(Theme.font(java.awt.Font.PLAIN, 9));
    label.setHorizontalAlignment(JLabel.CENTER);
    label.setForeground(UiTheme.borderColor);
    label.setOpaque(true);
    label.setBackground(Theme.background);
    return label;
  }

  private int firstAge() {
    // These bounds read the first and last phase, so they need at least one phase when no model is
    // present.
    return planModel != null ? planModel.minIndex : phases.get(0).age;
  }

  private int lastAge() {
    return planModel != null ? planModel.maxIndex : phases.get(phases.size() - 1).age;
  }

  /**
   * Turns an age into a list position; with a first age of 55 and three phases, age 60 gives 5,
   * clamped to 2.
   */
  private int phaseIndex(int index) {
    return clamp(index - firstAge(), 0, Math.max(0, phases.size() - 1));
  }

  private String formatIncome(double percent, int index) {
    // A target of 30000 at 80 percent gives "£24,000/yr", rounded and grouped in UK style.
    double target = planModel != null
        ? planModel.getValueAt(index)
        : phases.get(phaseIndex(index)).targetIncome;
    return "£" + java.text.NumberFormat.getIntegerInstance(java.util.Locale.UK)
        .format(java.lang.Math.round(target * percent / 100d)) + "/yr";
  }

  /**
   * The tooltip on an editable target percentage, naming the share of target income below
   * which the cut reaches past the flexible spending.
   */
  private String targetPercentTooltip(int index) {
    String base = "The percentage of target income for this phase";
    com.zalreren.cashure.YearProjection phase = phases.get(phaseIndex(index));
    // A zero or negative target gives only the base text, which avoids dividing by it.
    if (phase.targetIncome <= 0) return base;
    // The share is the essential part of the target; a 30000 target with 6000 flexible gives 80%.
    return base + " (flexible spending is the part above "
        + formatNumber(java.lang.Math.round(100d
            * (phase.targetIncome - phase.flexibleIncomeAmountThisYear)
            / phase.targetIncome)) + "%).";
  }

  private int xForAge(int index) {
    // The panel's getMinValue and getMaxValue are taken off the width on the left and right, and
    // the rest is split into one slot per phase.
    int dataWidth = getWidth() - ((ChartDisplay) panel).getMinValue() - ((ChartDisplay) panel).getMaxValue();
    double slotWidth = (double) dataWidth / Math.max(1, phases.size());
    return com.zalreren.cashure.ui.ChartUtils.gapMidpointX(((ChartDisplay) panel).getMinValue(), slotWidth, phaseIndex(index));
  }

  private int ageAtX(int x) {
    int dataWidth = getWidth() - ((ChartDisplay) panel).getMinValue() - ((ChartDisplay) panel).getMaxValue();
    int count = Math.max(1, phases.size());
    // The inverse of xForAge at slot granularity; with a left offset of 40, a data width of 400
    // and 10 phases, x 145 gives 2.625, truncated to slot 2.
    int index = (int) (((double) (x - ((ChartDisplay) panel).getMinValue()) / dataWidth) * count);
    return firstAge() + clamp(index, 0, phases.size() - 1);
  }

  /**
   * Rebuilds each field's text, editability, tooltips and colours, then lays out again because the
   * income label widths follow their text.
   */
  private void refreshFields() {
    firstField.setText(formatNumber(state.lowerPercent));
    secondField.setText(formatNumber(state.upperPercent));
    // a pooled range shows a combined percentage, which can't be typed here; the handle
    // still moves, and editing lives on each person's own tab.
    boolean firstEditable = planModel == null || planModel.hasSameWidth();
    boolean secondEditable = planModel == null || planModel.hasSameHeight();
    firstField.setEditable(firstEditable);
    secondField.setEditable(secondEditable);
    firstField.setToolTipText(firstEditable
        ? targetPercentTooltip(state.lowerAge)
        : "This is net of both people's different percentages. Change them on each person's own tab.");
    secondField.setToolTipText(secondEditable
        ? targetPercentTooltip(state.upperAge)
        : "This is net of both people's different percentages. Change them on each person's own tab.");
    firstIncomeLabel.setText(formatIncome(state.lowerPercent, state.lowerAge));
    secondIncomeLabel.setText(formatIncome(state.upperPercent, state.upperAge));
    firstIncomeLabel.setToolTipText(incomeTooltip(state.lowerPercent, state.lowerAge));
    secondIncomeLabel.setToolTipText(incomeTooltip(state.upperPercent, state.upperAge));
    updateColors(state.lowerPercent, state.lowerAge, firstField, firstPercentLabel, firstIncomeLabel);
    updateColors(state.upperPercent, state.upperAge, secondField, secondPercentLabel, secondIncomeLabel);
    layoutControls();
  }

  /** Colours a handle's field and labels when its percentage cuts into the phase's target income. */
  private void updateColors(double percent, int index, javax.swing.JTextField field, javax.swing.JLabel percentLabel, javax.swing.JLabel incomeLabel) {
    // Controls return to these defaults at 100 percent or more, or when the phase has no target.
    java.awt.Color fieldNormal = javax.swing.UIManager.getColor("TextField.foreground");
    java.awt.Color labelNormal = javax.swing.UIManager.getColor("Label.foreground");
    java.awt.Color neutral = UiTheme.borderColor;
    com.zalreren.cashure.YearProjection phase = phases.get(phaseIndex(index));
    java.awt.Color field2 = fieldNormal, percentLabel2 = labelNormal, incomeLabel2 = neutral;
    // Below the essential share the colour is the error colour, between it and 100 it is
    // Theme.GOOD; with a 30000 target and 6000 flexible, 75 shows the error colour and 90 the good
    // one.
    if (phase.targetIncome > 0 && percent < 100d) {
      // The small epsilon keeps a percentage sitting exactly on the share from showing the error
      // colour through rounding.
      java.awt.Color red = percent < 100d * (phase.targetIncome - phase.flexibleIncomeAmountThisYear) / phase.targetIncome - 1e-9
          ? UiTheme.errorColor
          : Theme.GOOD;
      field2 = red;
      percentLabel2 = red;
      incomeLabel2 = red;
    }
    field.setForeground(field2);
    percentLabel.setForeground(percentLabel2);
    incomeLabel.setForeground(incomeLabel2);
  }

  /** Call this when external state changes (e.g. chart recalculated) */
  void refresh() {
    // A no-op when there are no phases, since the fields were never created.
    if (firstField == null) return;
    if (planModel != null) planModel.syncFromViews();
    refreshFields();
    layoutControls();
    panel.repaint();
    repaint();
  }

  /** Tooltip explaining the percentage and income amount label. */
  private String incomeTooltip(double percent, int index) {
    // With a 30000 target, 6000 flexible and 70 percent: income 21000, essential 24000, flexible
    // reduced by 6000 of 6000, and below essential needs by 3000.
    String base = formatNumber(percent) + "% of target income, in today's money";
    com.zalreren.cashure.YearProjection phase = phases.get(phaseIndex(index));
    double target = planModel != null ? planModel.getValueAt(index) : phase.targetIncome;
    // At 100 percent or over, or with no target, only the base line is shown.
    if (target <= 0 || phase.targetIncome <= 0 || percent >= 100) return base;
    // scale the phase's flexible amount to this range's target
    double flexible = phase.flexibleIncomeAmountThisYear * target / phase.targetIncome;
    double income = target * percent / 100d;
    double byFlexible = target - income; // how far this percentage falls below the target
    double byEssential = target - flexible; // the essential part of the target
    java.text.NumberFormat f = java.text.NumberFormat.getIntegerInstance(java.util.Locale.UK);
    StringBuilder tip = new StringBuilder("<html>").append(base);
    // A flexible amount that would round to zero leaves out this line.
    if (flexible > 0.5)
      tip.append("<br>Flexible income reduced by £")
          .append(f.format(java.lang.Math.round(java.lang.Math.min(byFlexible, flexible))))
          .append(" of £").append(f.format(java.lang.Math.round(flexible)));
    // The half-pound margin matches the rounding of the displayed amounts.
    if (income < byEssential - 0.5)
      tip.append("<br><b>Below essential income needs (£")
          .append(f.format(java.lang.Math.round(byEssential))).append(") by £")
          .append(f.format(java.lang.Math.round(byEssential - income))).append("</b>");
    else
      tip.append("<br>Essential income needs (£")
          .append(f.format(java.lang.Math.round(byEssential))).append(") still met");
    return tip.append("</html>").toString();
  }

  private static String formatNumber(double value) {
    // Whole values drop the decimal, so 80.0 shows "80" and 82.5 stays "82.5".
    return value == java.lang.Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
  }

  private void commitFirstValue() {
    // A pooled value cannot be typed here, so the field is reset to the model's value.
    if (planModel != null && !planModel.hasSameWidth()) { refreshFields(); return; }
    Double value = parsePercent(firstField.getText());
    // Unparseable text is replaced by the current value instead of being committed.
    if (value == null) { refreshFields(); return; }
    // The boxed value is unboxed for this comparison; an unchanged value repaints nothing and
    // notifies no one.
    if (value != state.lowerPercent) {
      if (planModel != null) { planModel.setWidth(value); syncPanel(); } else state.lowerPercent = value;
      panel.repaint();
      changeListener.run();
    }
  }

  private void commitSecondValue() {
    if (planModel != null && !planModel.hasSameHeight()) { refreshFields(); return; }
    Double value = parsePercent(secondField.getText());
    if (value == null) { refreshFields(); return; }
    if (value != state.upperPercent) {
      if (planModel != null) { planModel.setHeight(value); syncPanel(); } else state.upperPercent = value;
      panel.repaint();
      changeListener.run();
    }
  }

  /**
   * Spaces and "%" are stripped and the result held to 0 through 500; " 120% " gives 120, "600"
   * gives 500, and any parse failure gives null.
   */
  private static Double parsePercent(String text) {
    try {
      return java.lang.Math.max(0d, java.lang.Math.min(500d, java.lang.Double.parseDouble(text.trim().replace("%", ""))));
    } catch (Exception ignored) {
      return null;
    }
  }

  @Override
  public Dimension getPreferredSize() { return panel.getPreferredSize(); }

  @Override
  public Dimension getMinimumSize() { return panel.getMinimumSize(); }

  private int topOffset = 0;

  /** Where the handle field row starts, measured down from the top of the panel. */
  void setTopOffset(int topOffset) {
    // Nothing is laid out again when the offset is unchanged.
    if (topOffset == this.topOffset) return;
    this.topOffset = topOffset;
    layoutControls();
  }

  /**
   * Hides the controls of disabled handles, sizes the field to fit "100" plus 8 pixels from the
   * font, places each group at its handle, then passes the bottom of the first field to the
   * panel's onIndexChange.
   */
  private void layoutControls() {
    if (firstField == null) return;
    boolean firstEnabled = isHandleEnabled(0), secondEnabled = isHandleEnabled(1);
    firstField.setVisible(firstEnabled);
    firstPercentLabel.setVisible(firstEnabled);
    firstIncomeLabel.setVisible(firstEnabled);
    secondField.setVisible(secondEnabled);
    secondPercentLabel.setVisible(secondEnabled);
    secondIncomeLabel.setVisible(secondEnabled);
    java.awt.FontMetrics fieldMetrics = firstField.getFontMetrics(firstField.getFont());
    Insets fieldInsets = firstField.getInsets();
    java.awt.FontMetrics incomeMetrics = firstIncomeLabel.getFontMetrics(firstIncomeLabel.getFont());
    int fieldWidth = fieldMetrics.stringWidth("100") + 8;
    int fieldHeight = fieldMetrics.getHeight() + fieldInsets.top + fieldInsets.bottom + 1;
    int percentWidth = fieldMetrics.stringWidth("%") + 6;
    int incomeHeight = incomeMetrics.getHeight();
    int firstIncomeWidth = incomeMetrics.stringWidth(firstIncomeLabel.getText()) + 4;
    int secondIncomeWidth = incomeMetrics.stringWidth(secondIncomeLabel.getText()) + 4;
    placeField(xForAge(state.lowerAge), firstField, firstPercentLabel, firstIncomeLabel,
        fieldWidth, fieldHeight, percentWidth, firstIncomeWidth, incomeHeight, topOffset);
    placeField(xForAge(state.upperAge), secondField, secondPercentLabel, secondIncomeLabel,
        fieldWidth, fieldHeight, percentWidth, secondIncomeWidth, incomeHeight, topOffset);
    ((ChartDisplay) panel).onIndexChange(firstField.getY() + firstField.getHeight());
  }

  private static void placeField(int x, javax.swing.JTextField field, javax.swing.JLabel percentLabel, javax.swing.JLabel incomeLabel, int fieldWidth, int fieldHeight, int percentWidth, int incomeWidth, int incomeHeight, int top) {
    int groupWidth = fieldWidth + percentWidth;
    // The field and "%" label are centred on x and shifted 4 pixels right; with x 200, a 30-pixel
    // field and 12-pixel label, the field starts at 183 and the label at 213.
    int left = x - groupWidth / 2 + 4;
    int fieldY = 2 + top;
    field.setBounds(left, fieldY, fieldWidth, fieldHeight);
    percentLabel.setBounds(field.getX() + fieldWidth, fieldY, percentWidth, fieldHeight);
    // The income label is centred under the group, 2 pixels below the field.
    incomeLabel.setBounds(left + groupWidth / 2 - incomeWidth / 2, fieldY + fieldHeight + 2, incomeWidth, incomeHeight);
  }

  @Override
  public void doLayout() {
    // Mirrors the resize listener so the panel and controls also track layouts that are not
    // triggered by a resize.
    panel.setBounds(0, 0, getWidth(), getHeight());
    layoutControls();
  }

}
