/*
 * Listeners go in through addWeakListener and come out through getListeners. Both are synchronized
 * on the observer, so registering and notifying may happen on different threads.
 */
package ru.prinotix.ads;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds listeners weakly, so registering never keeps a listener alive: its owner keeps it in a
 * field for as long as it should be called.
 */
public class Observer<T> {

    private final List<WeakReference<T>> listeners = new ArrayList<>();

    public synchronized void addWeakListener(T listener) {
        // Duplicates are not checked: a listener added twice is returned, and so called, twice.
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * A snapshot of the live listeners, so a listener may add others while it is called.
     * Collected ones are dropped.
     */
    public synchronized List<T> getListeners() {
        List<T> live = new ArrayList<>();
        for (Iterator<WeakReference<T>> it = listeners.iterator(); it.hasNext(); ) {
            T listener = it.next().get();
            if (listener == null) {
                // Removed through the iterator, which avoids a ConcurrentModificationException
                // while the list is being walked.
                it.remove();
            } else {
                live.add(listener);
            }
        }
        return live;
    }
}
