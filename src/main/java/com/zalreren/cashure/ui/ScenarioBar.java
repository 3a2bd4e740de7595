/*
 * Shows and edits the open scenario's name and offers the scenario operations in a popup menu,
 * passing them to a single static host that may be absent. Names live in one static ScenarioModel
 * per plan slot, so every bar and every rename path share them. A name change runs the model's
 * callback and then its listeners, and each bar listens weakly, so it refreshes its field without
 * being kept alive. Renames of slot A need the host's approval and are then reported to it; slot B
 * is renamed in the model alone. With no host, menu items are disabled and renames skip the
 * approval.
 */
package com.zalreren.cashure.ui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * The scenario bar: the open scenario's name, edited in place to rename it, and a menu that opens
 * another saved scenario, saves now, saves a copy, closes or deletes the open one. The operations
 * go to the {@link ScenarioHost} (the autosaver, once started); the names of the two scenarios are
 * kept here, one {@link ScenarioModel} per slot.
 */
final class ScenarioBar extends JPanel {

    /** The scenario operations the bar asks for. */
    interface ScenarioHost {
        /** The saved scenarios other than the open one. */
        List<String> listSavedScenarios();

        void openScenario(String name);

        void closeCurrent();

        void deleteCurrent();

        /** Whether the open scenario may take this name (asking the user when it would replace a file). */
        boolean isNameUsable(String name);

        /** Runs after the open scenario has been renamed. */
        void renameScenario(String oldName, String newName);

        String suggestCopyName(String sourceName);

        boolean isCopyNameUsable(String name);

        void saveCurrent();

        /** Runs after the open scenario took a copy's name: the file under the old name stays as it is. */
        void releaseScenario(String oldName);
    }

    /** A scenario's name, and what follows its changes. */
    static final class ScenarioModel {
        private final String defaultName;
        private String name;
        private Runnable onChange = () -> {};
        /**
         * Copy-on-write so that a listener can remove itself while setName is iterating, as
         * attachPanel's listeners do.
         */
        private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

        private ScenarioModel(String defaultName) {
            this.defaultName = defaultName;
            this.name = defaultName;
        }

        String getName() {
            return name;
        }

        void setName(String name) {
            // Setting the same name again does nothing, so neither the callback nor the listeners
            // run.
            if (name.equals(this.name)) return;
            this.name = name;
            // The single callback runs before the attached listeners.
            onChange.run();
            for (Runnable listener : listeners) listener.run();
        }

        /** Goes back to the slot's default name. */
        void resetName() {
            setName(defaultName);
        }

        /** Sets the one callback run after each name change. */
        void setOnChange(Runnable onChange) {
            this.onChange = onChange == null ? () -> {} : onChange;
        }

        /** Runs {@code refresh} on {@code owner} after each name change; holds the owner weakly. */
        <T> void attachPanel(T owner, Consumer<T> refresh) {
            WeakReference<T> ref = new WeakReference<>(owner);
            // The one-element array lets the lambda refer to itself, so it can take itself off the
            // list.
            Runnable[] self = new Runnable[1];
            self[0] = () -> {
                T o = ref.get();
                // Once the owner has been collected, the listener drops itself on the next name
                // change; until then it stays listed.
                if (o == null) listeners.remove(self[0]);
                else refresh.accept(o);
            };
            listeners.add(self[0]);
        }
    }

    /**
     * Static, so every bar and dialog reads and renames the same two names; A starts as "Plan" and
     * B as "Plan B".
     */
    private static final Map<PlanSlot, ScenarioModel> models = new EnumMap<>(Map.of(
            PlanSlot.A, new ScenarioModel("Plan"), PlanSlot.B, new ScenarioModel("Plan B")));
    /** The running autosaver, or null, when the operations do nothing. */
    private static ScenarioHost host;

    static ScenarioModel planFor(PlanSlot slot) {
        return models.get(slot);
    }

    static void setHost(ScenarioHost newHost) {
        host = newHost;
    }

    private final JTextField nameField = new JTextField(18);
    private final JButton menuButton = new JButton("Scenarios \u25BE");
    /** Set while a rename asks the user, whose dialog takes the focus from the name field. */
    private boolean renaming;

    ScenarioBar() {
        super(new FlowLayout(FlowLayout.LEFT, 6, 0));
        setOpaque(false);
        nameField.setName("scenarioName");
        nameField.setToolTipText("The open scenario's name, which it is saved under. Type another to rename it");
        // Both Enter and leaving the field commit the name; typing alone changes nothing.
        nameField.addActionListener(e -> commitRename());
        nameField.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commitRename(); }
        });
        menuButton.setName("scenarioMenu");
        menuButton.addActionListener(e -> showMenu());
        add(new JLabel("Scenario:"));
        add(nameField);
        add(menuButton);
        // Refreshes the field whenever A's name changes from anywhere, such as the header's rename
        // dialog, without keeping this bar alive.
        planFor(PlanSlot.A).attachPanel(this, ScenarioBar::showName);
        showName();
    }

    private void showName() {
        nameField.setText(planFor(PlanSlot.A).getName());
    }

    /** Renames the open scenario to the typed name once the host agrees; otherwise shows the name back. */
    private void commitRename() {
        // The host's approval may open a dialog that takes the focus, firing focusLost and a
        // second commit; this guard makes that call return at once.
        if (renaming) return;
        renaming = true;
        try {
            // A refused or empty name puts the model's name back in the field; an accepted one
            // reaches the field through the listener.
            if (!rename(PlanSlot.A, nameField.getText())) showName();
        } finally {
            renaming = false;
        }
    }

    /** The results header's "Rename...": asks for a new name for a slot's scenario and gives it. */
    static void askRename(Component parent, PlanSlot slot) {
        Object typed = JOptionPane.showInputDialog(parent, "New name for scenario " + slot.code + ":",
                "Rename scenario", JOptionPane.PLAIN_MESSAGE, null, null, planFor(slot).getName());
        // A cancelled dialog leaves the name alone, and a refused name is dropped without a
        // message.
        if (typed != null) rename(slot, typed.toString());
    }

    /**
     * Gives a slot's scenario the typed name; the open scenario's (A's) once the host agrees, its
     * file following. Whether the name was taken.
     */
    private static boolean rename(PlanSlot slot, String typed) {
        ScenarioModel model = planFor(slot);
        String oldName = model.getName();
        // Surrounding spaces are trimmed before any check, so "  Plan  " counts as "Plan".
        String newName = typed.trim();
        // Only slot A asks the host, and only while a host exists; B, and A without a host, are
        // renamed in the model alone.
        boolean open = slot == PlanSlot.A && host != null;
        if (newName.isEmpty() || newName.equals(oldName) || (open && !host.isNameUsable(newName))) return false;
        // The model changes before the host is told, so listeners already show the new name when
        // renameScenario runs with the old and new names.
        model.setName(newName);
        if (open) host.renameScenario(oldName, newName);
        return true;
    }

    private void showMenu() {
        // Built anew each time, so the list of saved scenarios and the name in the delete item are
        // current when it opens.
        JPopupMenu menu = new JPopupMenu();
        // With no host the list is empty and only the disabled placeholder shows.
        List<String> saved = host == null ? List.of() : host.listSavedScenarios();
        for (String name : saved) {
            addItem(menu, name, () -> host.openScenario(name));
        }
        if (saved.isEmpty()) {
            menu.add(new JMenuItem("No other saved scenarios")).setEnabled(false);
        }
        menu.addSeparator();
        addItem(menu, "Save now", () -> host.saveCurrent());
        addItem(menu, "Save a copy...", this::saveCopy);
        addItem(menu, "Close", () -> host.closeCurrent());
        // The name is captured when the menu is built and is used for both the delete title and
        // the confirmation.
        String name = planFor(PlanSlot.A).getName();
        addItem(menu, DeleteConfirmation.deleteTitle(name), () -> {
            if (DeleteConfirmation.confirmDeletion(this, name)) host.deleteCurrent();
        });
        menu.show(menuButton, 0, menuButton.getHeight());
    }

    private static void addItem(JPopupMenu menu, String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        // Enabled only if a host was set when the menu was built.
        item.setEnabled(host != null);
        item.addActionListener(e -> action.run());
        menu.add(item);
    }

    /** Carries on under a copy's name; the file under the old name stays. */
    private void saveCopy() {
        ScenarioModel model = planFor(PlanSlot.A);
        String oldName = model.getName();
        Object typed = JOptionPane.showInputDialog(this, "Name of the copy:", "Save a copy",
                JOptionPane.PLAIN_MESSAGE, null, null, host.suggestCopyName(oldName));
        // A cancelled dialog becomes an empty name and ends here.
        String copyName = typed == null ? "" : typed.toString().trim();
        // A copy may not take the open scenario's own name under ScenarioStorage's comparison, nor
        // a name the host refuses.
        if (copyName.isEmpty() || ScenarioStorage.sameScenarioName(copyName, oldName)
                || !host.isCopyNameUsable(copyName)) {
            return;
        }
        // The open scenario takes the copy's name and the host is then told to let go of the old
        // one, so "Plan" saved as "Plan copy" carries on as "Plan copy".
        model.setName(copyName);
        host.releaseScenario(oldName);
    }
}
