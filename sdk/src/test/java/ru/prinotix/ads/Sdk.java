/*
 * Gives each test a fresh SDK by resetting the static state that outlives a Robolectric
 * application, then initializing again against the test application. Its await loop drives the
 * main looper while it polls a condition, so posted callbacks run and background threads get time
 * to finish.
 */
package ru.prinotix.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a fresh SDK for each test (its singletons outlive a Robolectric application), and
 * waiting for the SDK's background work.
 */
public class Sdk {

    /**
     * Must run before anything reads AdsManager.getInstance(), otherwise the previous test's
     * instance would be reused.
     */
    public static AdsManager initialize() {
        try {
            set(AdsManager.class, null, "instance", null);
            set(EventsTracker.class, EventsTracker.INSTANCE, "initialized", false);
            set(UDID.class, null, "sID", null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails setup at once instead of leaking state into the
            // test.
            throw new AssertionError(e);
        }
        // Error reports of broken responses stay on this machine (nothing listens on port 9).
        ErrorReporter.customUrl = "http://127.0.0.1:9/auth/log";
        Application application = RuntimeEnvironment.getApplication();
        // Called on the instance just recreated, after the resets; true and Log.VERBOSE are passed
        // as they stand.
        AdsManager.getInstance().initialize(application, true, Log.VERBOSE);
        return AdsManager.getInstance();
    }

    /**
     * A null target sets a static field; setAccessible lets private and final-less private fields
     * be written.
     */
    static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Counted, not timed: Robolectric's clock stands still while a test waits.
        for (int tries = 0; !condition.call(); tries++) {
            // Over 1000 failed checks, with at least 10 ms of sleep each, is at least about 10 s
            // of real time.
            if (tries > 1000) {
                throw new AssertionError("timed out");
            }
            // Runs everything already posted to the main looper, including results that background
            // tasks posted back.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads real time to move on between checks.
            Thread.sleep(10);
        }
    }
}
