/*
 * Subclasses implement the two-argument handleMessage. The final one-argument override fetches the
 * target and silently drops messages whose target has been collected, so queued messages never
 * keep the target alive.
 */
package ru.prinotix.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-looper Handler that holds its target weakly and stops handling once it is collected.
 */
abstract class WeakReferenceHandler<T> extends Handler {

    private final WeakReference<T> reference;

    WeakReferenceHandler(T target) {
        // Bound to the main looper, so handling always runs on the main thread, whichever thread
        // constructs the handler.
        super(Looper.getMainLooper());
        this.reference = new WeakReference<>(target);
    }

    @Override
    public final void handleMessage(Message msg) {
        T target = reference.get();
        if (target != null) {
            handleMessage(target, msg);
        }
    }

    protected abstract void handleMessage(T target, Message msg);
}
