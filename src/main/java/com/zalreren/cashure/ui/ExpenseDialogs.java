/*
 * Keeps a single modeless Expenses and gifts window in the static field current and rebuilds its
 * content for the year being shown. showAll takes the one-shot request left by setPending and
 * reuses the open window when it shows the same plans; otherwise it closes that window and opens a
 * new one where the old one stood. Each rebuild asks createPanel for one panel per plan. Those
 * calls fill two lists: layout actions, which the caller runs with invokeLater once the dialog is
 * on screen, and cleanup actions, which run before the next rebuild or on close. A DragLock year
 * listener rebuilds the window when the year changes.
 */
package com.zalreren.cashure.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/** Shows the single Expenses and gifts dialog, which lists one or more
 * plans' expense and received rows together in one window. */
final class ExpenseDialogs {

      /**
       * One dialog bound to a fixed, ordered set of plans; names[i] labels models[i], and closed
       * makes close() run at most once and stops listener-driven rebuilds.
       */
      private static final class DialogWindow {
            final JDialog dialog;
            final JPanel panel;
            final String[] names;
            final ExpenseTableModel[] models;
            final IntConsumer onRowCountChange;
            /**
             * Holds the cleanup actions queued by the latest rebuild; runPendingActions swaps in a
             * new list rather than clearing this one.
             */
            private List<Runnable> pendingActions;
            /**
             * The value last passed to rebuild, matched by the helpers against each row's Year
             * column; onRowCountChanged compares against it to skip redundant rebuilds.
             */
            private int count;
            private boolean closed;

            DialogWindow(Component owner, String[] names, ExpenseTableModel[] models) {
                  this.panel = new JPanel();
                  // Kept in a field so the same listener object is passed to addYearListener and
                  // removeYearListener. A fresh method reference would be a different object and would
                  // not match on removal.
                  this.onRowCountChange = this::onRowCountChanged;
                  this.pendingActions = new ArrayList<>();
                  this.names = names;
                  this.models = models;
                  // Owned by the window that contains owner, and modeless so that window stays
                  // usable; the empty title is replaced by rebuild.
                  dialog = new JDialog(SwingUtilities.getWindowAncestor(owner),
                        "", Dialog.ModalityType.MODELESS);
                  // Closing is routed through close() so the listener is removed and cleanup runs
                  // before dispose.
                  dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                  dialog.addWindowListener(new WindowAdapter() {
                        @Override public void windowClosing(WindowEvent e) {
                              close();
                        }
                  });
                  panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                  panel.setBorder(new EmptyBorder(14, 16, 14, 16));
                  dialog.setContentPane(panel);
                  FocusRing.bindEscape(dialog, this::close);
                  // Paired with removeYearListener in close(), which needs the same object held in
                  // onRowCountChange.
                  DragLock.addYearListener(onRowCountChange);
            }

            /**
             * Order matters and models are compared by identity: {A, B} against {B, A} gives
             * false, as does a copied model with equal rows.
             */
            boolean matches(String[] otherNames, ExpenseTableModel[] otherModels) {
                  if (otherNames.length != names.length
                        || otherModels.length != models.length) {
                        return false;
                  }
                  for (int i = 0; i < models.length; i++) {
                        if (models[i] != otherModels[i]
                              || !Objects.equals(names[i], otherNames[i])) {
                              return false;
                        }
                  }
                  return true;
            }

            /**
             * Steps are ordered: the listener goes first so no rebuild starts during cleanup,
             * cleanup runs while the cards still exist, and current is cleared only if it still
             * points at this window.
             */
            void close() {
                  if (closed) {
                        return;
                  }
                  closed = true;
                  DragLock.removeYearListener(onRowCountChange);
                  runPendingActions();
                  if (current == this) {
                        current = null;
                  }
                  dialog.dispose();
            }

            /**
             * Swapping the list first means each queued action runs once, even if close and a
             * rebuild both ask for cleanup.
             */
            private void runPendingActions() {
                  List<Runnable> actions = pendingActions;
                  pendingActions = new ArrayList<>();
                  for (Runnable action : actions) {
                        action.run();
                  }
            }

            /**
             * Ignores events after close, non-positive values and the year already shown; cleanup
             * for the old year runs before its panels are replaced.
             */
            private void onRowCountChanged(int count) {
                  if (closed || count <= 0 || count == this.count) {
                        return;
                  }
                  runPendingActions();
                  rebuild(count, false, null);
            }

            /**
             * Replaces the whole content and returns layout actions that must run after the dialog
             * is shown. When keepRows is true the request is ignored and panels treat their rows
             * as prepared. Otherwise a blank row is asked for only when no plan has a row for the
             * year.
             */
            List<Runnable> rebuild(int count, boolean keepRows, ShowRequest request) {
                  this.count = count;
                  boolean multiple = names.length > 1;
                  // The single-plan title reads names[0], so names must not be empty.
                  dialog.setTitle(multiple
                        ? "Expenses and gifts — " + count
                        : "Expenses and gifts — " + names[0] + ", " + count);
                  // Old panels are discarded here, so callers run their cleanup actions first.
                  panel.removeAll();

                  List<Runnable> layoutActions = new ArrayList<>();
                  Runnable closeAction = this::close;
                  boolean anyRowInView = false;
                  for (ExpenseTableModel model : models) {
                        anyRowInView |= ExpenseDialogs.hasRowFor(model, count);
                  }

                  // Find which plan's panel holds the requested row and its index there.
                  int targetSlot = -1;
                  int targetIndex = -1;
                  // request.amount() is an index counted across plans in order, among this year's
                  // rows whose Received flag equals request.received(). With 2 and 3 matching rows
                  // and amount 3, slot 0 fails (3 ≥ 2, skip becomes 1), and slot 1 takes it at
                  // index 1. If amount is past the total, targetSlot stays -1.
                  if (request != null && !keepRows) {
                        int skip = request.amount();
                        for (int slot = 0; slot < models.length && targetSlot < 0; slot++) {
                              int matches = ExpenseDialogs.countRows(
                                    models[slot], count, request.received());
                              if (skip < matches) {
                                    targetSlot = slot;
                                    targetIndex = skip;
                              } else {
                                    skip -= matches;
                              }
                        }
                  }

                  for (int slot = 0; slot < models.length; slot++) {
                        String tag = multiple ? names[slot] : null;
                        boolean slotHasTarget = slot == targetSlot;
                        // null tells a panel no target was found, so it applies its own default;
                        // -1 tells the other plans to select nothing, so only one row is selected.
                        Integer row = targetSlot < 0 ? null
                              : slotHasTarget ? Integer.valueOf(targetIndex)
                              : Integer.valueOf(-1);
                        // Both action lists are shared by every slot, so each panel appends its
                        // own actions to them.
                        JPanel plan = ExpenseDialogs.createPanel(dialog, tag, count,
                              models[slot], keepRows || !anyRowInView, keepRows,
                              layoutActions, pendingActions, closeAction,
                              row, request != null && request.received());
                        plan.setAlignmentX(JComponent.LEFT_ALIGNMENT);
                        // The strut goes only between plans, not above the first.
                        if (slot > 0) {
                              panel.add(Box.createVerticalStrut(16));
                        }
                        panel.add(plan);
                  }

                  // The button uses close(), the same path as the window's close box and Escape.
                  JButton close = new JButton("Close");
                  close.addActionListener(e -> close());
                  JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                  buttonRow.setAlignmentX(JComponent.LEFT_ALIGNMENT);
                  buttonRow.add(close);
                  panel.add(Box.createVerticalStrut(12));
                  panel.add(buttonRow);

                  // Packing resizes the window to the new set of panels.
                  dialog.pack();
                  panel.revalidate();
                  panel.repaint();
                  return layoutActions;
            }
      }

      /**
       * received picks the expense or received card; amount is the ordinal of the row to select,
       * as counted in rebuild.
       */
      private record ShowRequest(boolean received, int amount) {}

      /**
       * One-shot: the next showAll consumes and clears it.
       */
      private static ShowRequest pending;

      private static DialogWindow current;

      /**
       * Takes effect only for the next showAll; a second call before then replaces the first.
       */
      static void setPending(boolean received, int amount) {
            pending = new ShowRequest(received, amount);
      }

      static void showSingle(Component owner, String name, int initialCount,
                             ExpenseTableModel model,
                             boolean ensureBlankRow) {
            showAll(owner, initialCount, new String[]{name},
                  new ExpenseTableModel[]{model}, ensureBlankRow);
      }

      static void showPair(Component owner,
                           String firstName, ExpenseTableModel first,
                           String secondName, ExpenseTableModel second,
                           int initialCount, boolean ensureBlankRow) {
            showAll(owner, initialCount, new String[]{firstName, secondName},
                  new ExpenseTableModel[]{first, second}, ensureBlankRow);
      }

      /**
       * ensureBlankRow is passed to rebuild as keepRows.
       */
      static void showAll(Component owner, int initialCount,
                          String[] names, ExpenseTableModel[] models,
                          boolean ensureBlankRow) {
            // Cleared at once so a request applies to this show only, even if the window is
            // reused.
            ShowRequest request = pending;
            pending = null;

            Point location = null;
            if (current != null && !current.closed) {
                  // The same plans are already showing: clean up, rebuild in place and leave the
                  // window where it is.
                  if (current.matches(names, models)) {
                        current.runPendingActions();
                        List<Runnable> layoutActions = current.rebuild(
                              initialCount, ensureBlankRow, request);
                        for (Runnable action : layoutActions) {
                              SwingUtilities.invokeLater(action);
                        }
                        return;
                  }
                  // Different plans: the replacement opens at the old window's position.
                  location = current.dialog.getLocation();
            }
            if (current != null) {
                  current.close();
            }

            // current is set before rebuild so close() from any action can find and clear it.
            DialogWindow window = new DialogWindow(owner, names, models);
            current = window;
            List<Runnable> layoutActions = window.rebuild(
                  initialCount, ensureBlankRow, request);
            if (location != null) {
                  window.dialog.setLocation(location);
            } else {
                  window.dialog.setLocationRelativeTo(owner);
            }

            // Layout actions are deferred until after showing so row selection happens on a
            // realized dialog.
            window.dialog.setVisible(true);
            for (Runnable action : layoutActions) {
                  SwingUtilities.invokeLater(action);
            }
      }

      /**
       * A row counts when its Year cell is an Integer equal to year and its Received flag equals
       * gift; rows with a non-Integer year never count, and an empty model gives 0.
       */
      static int countRows(ExpenseTableModel model, int year,
                           boolean gift) {
            int total = 0;
            for (int i = 0; i < model.getRowCount(); i++) {
                  if (model.getValueAt(i, 2) instanceof Integer
                        && ((Integer) model.getValueAt(i, 2)).intValue() == year
                        && model.isReceived(i) == gift) {
                        total++;
                  }
            }
            return total;
      }

      /**
       * Ignores the Received flag and stops at the first row whose year matches.
       */
      static boolean hasRowFor(ExpenseTableModel model, int year) {
            for (int i = 0; i < model.getRowCount(); i++) {
                  Object v = model.getValueAt(i, 2);
                  if (v instanceof Integer && ((Integer) v).intValue() == year) {
                        return true;
                  }
            }
            return false;
      }

      // Minimum unscaled width of each plan's panel.
      private static final int DIALOG_MIN_WIDTH = 440;

      /** Builds one panel showing an expense card and a received card for the
       * given year, and queues the actions that select or add rows once shown
       * and that tidy up empty rows when the dialog is rebuilt or closed. */
      static JPanel createPanel(JDialog dialog, String planName,
                                int initialCount,
                                ExpenseTableModel model,
                                boolean ensureBlankRow,
                                boolean alreadyPrepared,
                                List<Runnable> layoutActions,
                                List<Runnable> pendingActions,
                                Runnable closeFromState,
                                Integer targetRow,
                                boolean targetIsReceived) {
            // Both cards share the model and year; the final false or true picks the expense or
            // received card, the same choice targetIsReceived makes below.
            CardListPanel expenses = CardSpecs.expenseCard(
                  model, initialCount,
                  planName == null ? "Expenses in " + initialCount
                                   : planName + " — expenses", closeFromState, false);
            expenses.asExpanded();
            expenses.setBorder(new EmptyBorder(0, 0, 0, 0));
            // Each card repacks the dialog after it updates, so the window follows the number of
            // rows.
            expenses.setAfterUpdate(dialog::pack);

            CardListPanel gifts = CardSpecs.expenseCard(
                  model, initialCount,
                  planName == null ? "Received in " + initialCount
                                   : planName + " — received", closeFromState, true);
            gifts.asExpanded();
            gifts.setBorder(new EmptyBorder(0, 0, 0, 0));
            gifts.setAfterUpdate(dialog::pack);

            // Keeps each plan's panel at least a minimum scaled width.
            JPanel root = new JPanel() {
                  // A natural width of 300 with a scaled minimum of 440 reports 440; height is
                  // left as computed.
                  @Override public Dimension getPreferredSize() {
                        Dimension pref = super.getPreferredSize();
                        return new Dimension(Math.max(pref.width, Theme.scaled(DIALOG_MIN_WIDTH)),
                              pref.height);
                  }
            };
            root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
            expenses.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            gifts.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            root.add(expenses);
            root.add(Box.createVerticalStrut(10));
            root.add(gifts);

            layoutActions.add(() -> {
                  // Any non-null target overrides the defaults, including -1, which leaves this
                  // plan unselected.
                  if (targetRow != null) {
                        if (targetRow.intValue() >= 0) {
                              (targetIsReceived ? gifts : expenses)
                                    .selectRow(targetRow.intValue());
                        }
                  } else if (!alreadyPrepared && hasRowFor(model, initialCount)) {
                        // Rows for this year exist: select the first one.
                        if (countRows(model, initialCount, false) > 0) {
                              expenses.selectRow(0);
                        } else {
                              // Rows exist but none is an expense row, so they are all received
                              // rows.
                              gifts.selectRow(0);
                        }
                  } else if (ensureBlankRow) {
                        // Add a blank expense row for this year and select it.
                        model.addRow("", 0, initialCount);
                        // The blank row is appended last, so its index among this year's expense
                        // rows is the count minus one: with 2 existing rows it is 2.
                        int row = countRows(model, initialCount, false) - 1;
                        expenses.selectRow(row);
                  }
            });
            // Commits edits, then drops this year's rows that have no positive amount.
            pendingActions.add(() -> {
                  // Uncommitted edits are saved first so a value still in an editor is seen by the
                  // amount check below.
                  expenses.commitEditors();
                  gifts.commitEditors();
                  // Walking backwards keeps the indices of unvisited rows valid as rows are
                  // removed.
                  for (int i = model.getRowCount() - 1; i >= 0; i--) {
                        Object y = model.getValueAt(i, 2);
                        // Rows of other years are left alone.
                        if (!(y instanceof Integer)
                              || ((Integer) y).intValue() != initialCount) {
                              continue;
                        }
                        Object value = model.getValueAt(i, 1);
                        // A non-numeric amount counts as 0, so a row with a blank or 0 amount is
                        // removed and one with 12 is kept.
                        double amount = value instanceof Number ? ((Number) value).doubleValue() : 0.0;
                        if (amount <= 0.0) {
                              model.removeRow(i);
                        }
                  }
            });
            return root;
      }
}
