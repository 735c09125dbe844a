package org.telegram.startcoin.listeners;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * A listener and the executor its callbacks run on.
 */
public class ListenerRegistration<T> {
    public final T listener;
    public final Executor executor;

    public ListenerRegistration(T listener, Executor executor) {
        this.listener = Preconditions.checkNotNull(listener);
        this.executor = Preconditions.checkNotNull(executor);
    }

    /**
     * Removes the first registration of this very listener; true if one was removed.
     */
    public static <T> boolean removeFromList(T listener, List<? extends ListenerRegistration<T>> list) {
        for (ListenerRegistration<T> registration : list) {
            if (registration.listener == listener) {
                return list.remove(registration);
            }
        }
        return false;
    }
}
