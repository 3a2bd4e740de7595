package com.zalreren.cashure.ui;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Whether deleting a plan asks first. Backed by {@link Preferences}, so the choice survives restarts.
 */
final class DeleteConfirmation {
    private DeleteConfirmation() {}

    /**
     * This is read once at class initialisation. volatile lets other threads see later changes.
     */
    private static volatile boolean confirmDelete = loadConfirmSetting();
    /** see {@link #addWeakListener}. */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    static boolean isConfirmDelete() { return confirmDelete; }

    /** changes the preference, stores it and runs every registered listener. */
    static void setConfirmDelete(boolean value) {
        // An unchanged value writes nothing and notifies nobody.
        if (value == confirmDelete) return;
        confirmDelete = value;
        // If storing fails, the in-memory value still changes, but only for this run.
        try { Preferences.userNodeForPackage(DeleteConfirmation.class).putBoolean("confirmDeleteScenario", value); }
        catch (RuntimeException ignored) {}
        // Listeners run on the caller's thread. The copy-on-write list lets a listener remove
        // itself during this loop.
        for (Runnable r : listeners) r.run();
    }

    /** registers {@code refresh} to see the preference change. holds {@code owner} weakly; the
     * listener removes itself once {@code owner} has been collected. */
    static <T> void addWeakListener(T owner, Consumer<T> refresh) {
        WeakReference<T> ref = new WeakReference<>(owner);
        // The array lets the lambda refer to itself, which its own initialiser cannot do.
        Runnable[] self = new Runnable[1]; // lets the runnable remove itself
        self[0] = () -> {
            T o = ref.get();
            // A collected owner's entry is removed only when the preference next changes, and it
            // stays in the list until then.
            if (o == null) listeners.remove(self[0]);
            else refresh.accept(o);
        };
        listeners.add(self[0]);
    }

    /** the deleting entry's label — the ellipsis signals that a dialog will follow. */
    static String deleteTitle(String planName) {
        // This reflects the setting at call time. A label built earlier stays as it was unless a
        // listener rebuilds it.
        return "Delete " + planName + (confirmDelete ? "…" : "");
    }

    /** true when the plan may be deleted: asks first unless confirmation is off, and a ticked
     * "Don't ask me again" turns confirmation off. */
    static boolean confirmDeletion(Component parent, String planName) {
        if (!confirmDelete) return true;
        JCheckBox dontAskAgain = new JCheckBox("Don't ask me again");
        dontAskAgain.setName("confirmDeleteDontAsk");
        dontAskAgain.setToolTipText("Delete plans straight away in future. You can turn"
                + " the question back on in Settings.");
        Object[] message = {
                "Delete \"" + planName + "\"?\n\n" +
                        "The plan is closed and taken off the saved list.\n" +
                        "Its file is kept, renamed with .del on the end, so it can still be recovered by hand.",
                dontAskAgain
        };
        String[] options = {"Delete", "Cancel"};
        // Cancel (options[1]) is the default button.
        int choice = JOptionPane.showOptionDialog(parent, message,
                "Delete " + planName + "?",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[1]);
        // Closing the dialog returns CLOSED_OPTION, which is not 0, so nothing is deleted.
        if (choice != 0) return false;
        // A ticked box counts only after Delete. Cancelling with it ticked keeps asking next time.
        if (dontAskAgain.isSelected()) setConfirmDelete(false);          // turns confirmation off for future deletions
        return true;
    }

    private static boolean loadConfirmSetting() {
        // A missing key or a failing preference store both mean asking.
        try { return Preferences.userNodeForPackage(DeleteConfirmation.class).getBoolean("confirmDeleteScenario", true); }
        catch (RuntimeException e) { return true; }
    }
}
