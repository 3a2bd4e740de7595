package com.zalreren.cashure.ui;

import java.awt.GraphicsEnvironment;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Document-wide concerns: the title bar, quitting, applying restored view settings and reporting restore warnings.
 */
final class PlanController {
  /**
   * What the controller needs from its owner.
   */
  interface PlanHost {
    /**
     * The window settings to store with the view; empty by default.
     */
    default Map<String, Object> getWindow() {
      // A fresh empty map each call; viewToMap leaves empty window settings out of the view.
      return new LinkedHashMap<>();
    }

    /**
     * The frame to parent dialogs on; its title is what {@link PlanController#updateTitle} sets.
     */
    JFrame frame();

    PlanInputsPanel plan();

    ScenarioSlots scenarioAState();

    ScenarioSlots scenarioBState();

    /**
     * Whether monetary results are shown in today's money.
     */
    boolean isTodaysMoney();

    /**
     * Switches monetary results to or from today's money.
     */
    void setTodaysMoney(boolean todaysMoney);

    /**
     * Refreshes the view.
     */
    void refreshView();

    /**
     * The percentile of a scenario, or null; defaults to null.
     */
    default Integer getPercentile(PlanSlot scenario) {
      return null;
    }

    /**
     * By default the window settings are ignored, including the null passed when none are stored.
     */
    default void setWindow(Map<String, Object> window) {
    }
  }

  private final PlanHost host;

  PlanController(PlanHost host) {
    this.host = host;
  }

  PlanHost getHost() {
    return host;
  }

  /**
   * Shows the open scenarios' labels in the title bar.
   */
  void updateTitle() {
    if (host.frame() == null) {
      return; // no frame to title
    }
    String title = ScenarioBar.planFor(PlanSlot.A).getName();
    if (host.plan().slotsB != null) {
      title += " vs " + ScenarioBar.planFor(PlanSlot.B).getName();
    }
    host.frame().setTitle("Cashure - " + title);
  }

  /**
   * With no check set, quitting is always allowed.
   */
  private BooleanSupplier canQuit = () -> true;

  /**
   * Sets the check that must pass before quitting.
   */
  void setCanQuit(BooleanSupplier canQuit) {
    this.canQuit = canQuit;
  }

  void quit() {
    if (!canQuit.getAsBoolean()) {
      return;
    }
    // The frame is disposed before the JVM exits.
    host.frame().dispose();
    System.exit(0);
  }

  /**
   * Applies a stored view map: the result state, the today's-money flag when present, and the window settings (null when
   * absent).
   */
  void applyPlanMap(Map<String, Object> planMap) {
    host.plan().restoreResultState(planMap);
    // Only a Boolean changes the today's-money setting; otherwise the current setting stays.
    if (planMap != null && planMap.get("todaysMoney") instanceof Boolean todaysMoney) {
      host.setTodaysMoney(todaysMoney.booleanValue());
    }
    host.setWindow(planMap != null && planMap.get("window") instanceof Map window ? window : null);
  }

  /**
   * Shows (or, in a headless run, prints) what could not be restored exactly; the dialog lists at most 12 notes.
   */
  void showRestoreWarnings(String what, List<String> warnings) {
    // JOptionPane throws HeadlessException without a display, so the warnings go to standard error
    // instead.
    if (GraphicsEnvironment.isHeadless()) { // no dialog without a display
      System.err.println(what + ": " + warnings);
      return;
    }
    StringBuilder message = new StringBuilder(
        what + " was opened, but not everything could be restored exactly:\n");
    // Example: 15 warnings show 12 lines, then "... and 3 more".
    int shown = Math.min(warnings.size(), 12);
    for (int i = 0; i < shown; i++) {
      message.append("\n  - ").append(warnings.get(i));
    }
    if (warnings.size() > shown) {
      message.append("\n  ... and ").append(warnings.size() - shown).append(" more");
    }
    JOptionPane.showMessageDialog(host.frame(), message.toString(), "Cashure",
        JOptionPane.WARNING_MESSAGE);
  }
}
