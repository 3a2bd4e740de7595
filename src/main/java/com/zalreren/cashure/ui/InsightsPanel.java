/*
 * Moves one stats component between an inline anchor panel and a single popup dialog that every
 * InsightsPanel shares through static state. show() records the slot and shown flag and hides the
 * anchor while shown. attachTo moves the content into the popup, and switching panels or hiding
 * the popup hands content back through ensureAttached. fitToContent sizes the popup to its content
 * within 95% of the usable screen. It keeps doing so until the user resizes the popup by hand,
 * which clears autoFit until the next attachTo.
 */
package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

final class InsightsPanel {
      /** Content that tells the popup its current width and the width it needs. */
      interface SizedContent { int contentWidth(); int extraWidth(); }

      /** Anchor that holds the stats content whenever the shared popup is
       * not showing it. */
      private final JPanel panel;
      /**
       * A Swing component has one parent at a time, so adding it to the popup removes it from the
       * anchor; ensureAttached puts it back.
       */
      private final JComponent content;
      /**
       * The slot this panel shows; the popup swaps to this panel only while it already holds a
       * panel of the same slot.
       */
      private PlanSlot state;
      private boolean shown;
      private Runnable onChange;

      InsightsPanel(JComponent content) {
            this.panel = new JPanel(new BorderLayout());
            this.state = PlanSlot.DEFAULT;
            this.content = content;
            panel.setOpaque(false);
            panel.add(content, BorderLayout.CENTER);
      }

      JComponent getComponent() { return panel; }

      void setOnChange(Runnable onChange) { this.onChange = onChange; }

      /**
       * Does not open the popup; only attachTo does.
       */
      void show(PlanSlot state, boolean shown) {
            this.state = state;
            this.shown = shown;
            // The anchor is hidden while the content is shown in the popup.
            panel.setVisible(!shown);
            // onChange runs before the popup is switched or hidden.
            if (onChange != null) { onChange.run(); }
            if (shown) { SharedPopup.refreshIfCurrent(this); }
            else       { SharedPopup.hide(); }
      }

      boolean isShown() { return shown; }

      /** Shows this panel's content in the shared stats popup owned by {@code window}. */
      void attachTo(Window window) { SharedPopup.showPanel(window, this); }

      /**
       * The popup may have removed the content, leaving it with no parent, so it is re-added only
       * when the anchor is not already its parent.
       */
      private void ensureAttached() {
            if (content.getParent() == panel) { return; }
            panel.add(content, BorderLayout.CENTER);
            panel.revalidate();
      }

      /**
       * The popup is created on the first showPanel and reused afterwards, so later owner windows
       * are ignored. The resizing flag marks this class's own size changes so they are not taken
       * for manual resizes, and lastSize is the size fitToContent left.
       */
      private static final class SharedPopup {
            private static JDialog dialog;
            private static JPanel panel;
            private static InsightsPanel current;
            private static boolean initialized;
            private static boolean resizing;
            private static boolean autoFit;
            private static Dimension lastSize;
            private static JScrollPane scroll;

            /**
             * autoFit is re-enabled on each explicit show, undoing an earlier manual resize; the
             * popup is positioned only when it was not yet visible.
             */
            static void showPanel(Window owner, InsightsPanel insightsPanel) {
                  if (dialog == null) { createDialog(owner); }
                  display(insightsPanel);
                  boolean firstShow = !dialog.isVisible();
                  autoFit = true;
                  fitToContent();
                  if (firstShow) {
                        dialog.setLocationRelativeTo(owner);
                        dialog.setVisible(true);
                  }
                  dialog.toFront();
            }

            /** The first {@link SizedContent} within {@code component}, or null. */
            private static SizedContent findInsightsPanel(Component component) {
                  // Searches depth-first and includes component itself.
                  if (component instanceof SizedContent panel) { return panel; }
                  if (!(component instanceof Container container)) { return null; }
                  for (Component child : container.getComponents()) {
                        SizedContent found = findInsightsPanel(child);
                        if (found != null) { return found; }
                  }
                  return null;
            }

            /** Sizes the popup to its content, within 95% of the usable screen. */
            static void fitToContent() {
                  if (dialog == null || current == null || scroll == null) { return; }
                  // The saved flag is restored in finally, so a nested or failing call leaves it
                  // as it was; lastSize records the final size so componentResized does not treat
                  // it as manual.
                  boolean oldResizing = resizing;
                  resizing = true;
                  try {
                        // Pack once so the metrics below are valid.
                        if (!dialog.isDisplayable()) { dialog.pack(); }
                        // Without a display a fixed 4000 by 3000 area is assumed.
                        Rectangle bounds = GraphicsEnvironment.isHeadless()
                              ? new Rectangle(0, 0, 4000, 3000)
                              : GraphicsEnvironment.getLocalGraphicsEnvironment()
                                    .getMaximumWindowBounds();
                        // A usable area of 1920 by 1040 gives limits of 1824 by 988.
                        int maximumWidth  = (int) (bounds.width  * 0.95);
                        int maximumHeight = (int) (bounds.height * 0.95);
                        JViewport viewport = scroll.getViewport();
                        JScrollBar verticalBar = scroll.getVerticalScrollBar();

                        // Widen to the content plus the scroll pane's chrome and
                        // room for a vertical scroll bar.
                        dialog.validate();
                        SizedContent stats = findInsightsPanel(current.content);
                        if (stats != null && stats.contentWidth() > 0
                              && viewport.getWidth() > 0) {
                              // Needed width is the content's requested width plus the viewport
                              // and dialog padding, with room for a scroll bar whether or not one
                              // shows. Dialog 620, viewport 588, content 560, extra 700 and a
                              // visible 12-pixel bar give 700+28+32-12+12 = 760.
                              int viewportSlack
                                    = viewport.getWidth() - stats.contentWidth();
                              int scrollPaneSlack
                                    = dialog.getWidth() - viewport.getWidth();
                              int reservedBar = verticalBar.isVisible()
                                    ? verticalBar.getWidth() : 0;
                              int naturalWidth = stats.extraWidth() + viewportSlack
                                    + scrollPaneSlack - reservedBar
                                    + verticalBar.getPreferredSize().width;
                              dialog.setSize(Math.min(maximumWidth, naturalWidth),
                                    dialog.getHeight());
                              dialog.validate();
                        }

                        // Fit the height to the content; a few passes let the layout settle.
                        for (int i = 0; i < 4; i++) {
                              int requiredHeight = Math.min(maximumHeight,
                                    panel.getPreferredSize().height
                                          + (dialog.getHeight()
                                                - viewport.getHeight()));
                              if (requiredHeight == dialog.getHeight()) { break; }
                              dialog.setSize(dialog.getWidth(), requiredHeight);
                              dialog.validate();
                        }

                        // A bottom edge below the usable area moves the popup up, but not above
                        // the top edge: y 600, height 700 and area 0 to 1040 give y 340.
                        Rectangle dialogBounds = dialog.getBounds();
                        if (dialog.isVisible()
                              && dialogBounds.y + dialogBounds.height
                                    > bounds.y + bounds.height) {
                              dialog.setLocation(dialogBounds.x,
                                    Math.max(bounds.y, bounds.y + bounds.height
                                          - dialogBounds.height));
                        }
                  }
                  finally {
                        lastSize = dialog.getSize();
                        resizing = oldResizing;
                  }
            }

            /**
             * Acts only when the popup is visible and holds a different panel of the same slot;
             * otherwise it returns without changing anything.
             */
            static void refreshIfCurrent(InsightsPanel refreshed) {
                  if (dialog == null || !dialog.isVisible()
                              || current == refreshed || current == null
                              || current.state != refreshed.state) { return; }
                  display(refreshed);
                  if (autoFit) { fitToContent(); }
            }

            static void hide() {
                  if (dialog == null || !dialog.isVisible()) { return; }
                  // Hiding fires componentHidden, which hands the content back through clearAll.
                  dialog.setVisible(false);
            }

            private static void createDialog(Window owner) {
                  dialog = new JDialog(owner, "", Dialog.ModalityType.MODELESS);
                  // Closing hides rather than disposes, so the dialog and its listeners are
                  // reused.
                  dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                  panel = new ResultsPanelBuilder.ScrollableContent(new BorderLayout());
                  panel.setBackground(Theme.PANEL_BACKGROUND);
                  panel.setOpaque(true);
                  panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                  // With horizontal scrolling off, width comes from fitToContent and the scroll
                  // pane only scrolls vertically.
                  scroll = new JScrollPane(panel,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                  scroll.setBorder(BorderFactory.createEmptyBorder());
                  scroll.getVerticalScrollBar().setUnitIncrement(16);
                  // Remember the popup's scroll position under its own key.
                  ResultsPanelBuilder.trackScrollPosition(scroll, new HashMap<>(), "popup");
                  dialog.setContentPane(scroll);
                  // Starting size before the first fit.
                  dialog.setSize(Theme.scaledDimension(620, 760));
                  // Refit when the vertical scroll bar appears.
                  scroll.getVerticalScrollBar().addComponentListener(new ComponentAdapter() {
                        @Override public void componentShown(ComponentEvent event) {
                              // Skipped during this class's own resizing and deferred so the
                              // layout settles before refitting.
                              if (autoFit && !resizing) {
                                    SwingUtilities.invokeLater(() -> {
                                          if (autoFit && dialog.isVisible())
                                                fitToContent();
                                    });
                              }
                        }
                  });
                  dialog.setLocationRelativeTo(owner);
                  // Hiding hands the content back; a manual resize stops auto-fitting.
                  dialog.addComponentListener(new ComponentAdapter() {
                        @Override public void componentHidden(ComponentEvent e) {
                              clearAll();
                        }

                        @Override public void componentResized(ComponentEvent e) {
                              // Any size change that is neither in progress here nor equal to
                              // lastSize counts as manual and stops auto-fitting.
                              if (!resizing && !dialog.getSize().equals(lastSize)) {
                                    autoFit = false;
                              }
                        }
                  });

                  // Once, keep the title in step with every slot's plan.
                  if (!initialized) {
                        initialized = true;
                        for (PlanSlot plan : PlanSlot.values()) {
                              ScenarioBar.planFor(plan).setOnChange(SharedPopup::updateTitle);
                        }
                  }
            }

            private static void clearAll() {
                  // The content goes back to its anchor first, which also detaches it from the
                  // popup panel before that panel is emptied.
                  if (current != null) { current.ensureAttached(); }
                  if (panel != null) { panel.removeAll(); }
                  current = null;
            }

            private static void display(InsightsPanel insightsPanel) {
                  // The previous panel's content returns to its own anchor; when the same panel is
                  // shown again this step is skipped.
                  if (current != null && current != insightsPanel) { current.ensureAttached(); }
                  current = insightsPanel;
                  panel.removeAll();
                  // Adding here removes the content from this panel's anchor.
                  panel.add(insightsPanel.content, BorderLayout.CENTER);
                  updateTitle();
                  panel.revalidate();
                  panel.repaint();
            }

            private static void updateTitle() {
                  if (dialog == null || current == null) { return; }
                  PlanSlot plan = current.state;
                  // The title combines the current panel's slot code with that slot's plan name,
                  // so it changes when either changes.
                  dialog.setTitle("Stats and Insights – Scenario " + plan.code
                        + ": " + ScenarioBar.planFor(plan).getName());
            }
      }
}
