package com.zalreren.cashure.ui;

/**
 * Stack of handlers for the Escape key. The most recently registered handler
 * receives Escape and is removed before it runs; the returned Runnable
 * deregisters a handler early.
 */
final class EscapeStack {
    private static final java.util.List<Runnable> handlers = new java.util.ArrayList<>();
    private static java.awt.KeyEventDispatcher dispatcher;
    private static java.awt.KeyboardFocusManager focusManager;

    /** Register an Escape handler. Returns a Runnable to deregister it. */
    static Runnable push(Runnable handler) {
        // A fresh wrapper per push, so pushing one handler twice gives two entries and each
        // deregister removes only its own.
        Runnable entry = () -> handler.run();
        handlers.add(entry);
        // The dispatcher is installed on the first push and removed again when the stack empties.
        if (dispatcher == null) {
            focusManager = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
            dispatcher = EscapeStack::handleEscape;
            focusManager.addKeyEventDispatcher(dispatcher);
        }
        return () -> remove(entry);
    }

    private static void remove(Runnable entry) {
        // Makes deregistering idempotent, including after Escape has already popped the entry.
        if (!handlers.remove(entry)) return;   // already removed
        if (handlers.isEmpty() && dispatcher != null) {
            focusManager.removeKeyEventDispatcher(dispatcher);
            dispatcher = null;
            focusManager = null;
        }
    }

    private static boolean handleEscape(java.awt.event.KeyEvent e) {
        if (e.getID() != java.awt.event.KeyEvent.KEY_PRESSED
                || e.getKeyCode() != java.awt.event.KeyEvent.VK_ESCAPE
                || handlers.isEmpty()) return false;
        Runnable top = handlers.get(handlers.size() - 1);
        // Remove first, then run it.
        remove(top);
        top.run();
        // Returning true stops further dispatch of this Escape.
        return true;
    }
}
