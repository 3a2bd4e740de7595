/*
 * Keeps one instance per class per scope. A thread outside runScoped shares a global scope, while
 * runScoped gives its action a private copy of the current scope with a fixed date, then merges
 * the changes back. Only ScopeAware instances cross scope boundaries, through copy and merge.
 */
package com.zalreren.cashure;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class RequestScope {

    /** Scoped instances that are copied into a new scope and merged back when it ends. */
    public interface ScopeAware {
        ScopeAware copy();
        void merge(ScopeAware other);
    }

    private static final RequestScope INSTANCE = new RequestScope();
    private static final ThreadLocal<RequestScope> CURRENT = new ThreadLocal<>();

    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private LocalDate date;

    private RequestScope() {}

    static LocalDate currentDate() {
        var s = CURRENT.get();
        return s != null ? s.date : null;
    }

    public static RequestScope current() {
        var s = CURRENT.get();
        return s != null ? s : INSTANCE;
    }

    @SuppressWarnings("unchecked")
    <T> T getOrCreate(Class<?> key, Supplier<T> factory) {
        var existing = instances.get(key);
        if (existing != null) return (T) existing;
        var created = factory.get();
        var prev = instances.putIfAbsent(key, created);
        return prev != null ? (T) prev : created;
    }

    public static <T> T runScoped(Callable<T> action) throws Exception {
        RequestScope prev = CURRENT.get();
        RequestScope clone = current().copy();
        // TodayProvider.today() still sees the outer scope here, so a nested scope inherits its
        // parent's date rather than rereading the clock.
        clone.date = TodayProvider.today();
        CURRENT.set(clone);
        try {
            return action.call();
        } finally {
            if (prev != null) {
                CURRENT.set(prev);
            } else {
                CURRENT.remove();
            }
            // Changes are merged into the enclosing scope, or the global instance when not nested.
            (prev != null ? prev : INSTANCE).mergeFrom(clone);
        }
    }

    private RequestScope copy() {
        RequestScope copy = new RequestScope();
        // Copies and merges all lock INSTANCE, so copying a scope never overlaps a merge into it
        // from another thread.
        synchronized (INSTANCE) {
            for (var entry : instances.entrySet()) {
                if (entry.getValue() instanceof ScopeAware sa) {
                    copy.instances.put(entry.getKey(), sa.copy());
                }
            }
        }
        return copy;
    }

    private void mergeFrom(RequestScope other) {
        synchronized (INSTANCE) {
            for (var entry : other.instances.entrySet()) {
                if (entry.getValue() instanceof ScopeAware incoming) {
                    var existing = instances.get(entry.getKey());
                    if (existing instanceof ScopeAware sa) {
                        sa.merge(incoming);
                    } else {
                        // A key that is missing here, or that holds a non-ScopeAware value, gets a
                        // copy of the incoming instance.
                        instances.put(entry.getKey(), incoming.copy());
                    }
                }
            }
        }
    }
}
