/*
 * Checks EventsTracker, which keeps each tracking URL as a row of table events in
 * prinotix_events.db until it is sent or runs out of retries. The tests read and write that table
 * directly, count failed sends from the tracker's log lines, and advance the main-looper clock to
 * reach the retry delays. Sends run off the main thread and report back on it, which settle()
 * allows for.
 */
package ru.prinotix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import adserver.StandInAdServer;

/** Tracking URLs kept in SQLite: delivery, retries with back-off, and events left by an earlier run. */
@RunWith(RobolectricTestRunner.class)
public class EventsTrackerTest {

    private final StandInAdServer server = new StandInAdServer();
    private String deadUrl;

    @Before
    public void setUp() throws Exception {
        server.start();
        Sdk.initialize();
        // Port 0 gets a free port, and the socket closes at the end of the try. deadUrl therefore
        // points where nothing listens, and every send to it fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            deadUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/track/dead";
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SQLiteDatabase open() {
        // The same file the tracker writes, opened read-write so a test can insert rows as an
        // earlier run would have left them.
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("prinotix_events.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static long rows() {
        try (SQLiteDatabase db = open()) {
            return DatabaseUtils.queryNumEntries(db, "events");
        }
    }

    /** Failed sends of deadUrl so far, as the tracker logs them. */
    private long failures() {
        // One log line per failed send of deadUrl, matched by its message prefix.
        return ShadowLog.getLogsForTag("PrinoTixAds").stream()
                .filter(log -> log.msg.startsWith("Cannot request url " + deadUrl)).count();
    }

    /** Lets a send in progress finish and report on the main looper. */
    private static void settle() throws InterruptedException {
        // The sleep gives a send on another thread time to end; idle then runs what that send
        // posted to the main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pass(Duration time) throws InterruptedException {
        // Settling first lets any send in progress schedule its retry before the clock moves.
        // Settling again afterwards runs the send the clock triggered.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    @Test
    public void eventsAreSentAndTheirRowsDeleted() throws Exception {
        // More than the 2 sent at once: the third waits for a free place.
        for (String imp : new String[] {"1", "2", "3"}) {
            EventsTracker.getInstance().addEvent(new TrackingEvent(TrackingEvent.Event.MRAID_OPEN,
                    server.track("eventOpen", imp, "banner")));
        }

        // Rows reach 0 only after all three events were sent and deleted, including the one that
        // had to wait.
        Sdk.await(() -> rows() == 0);
        assertEquals(3, server.getHits().stream().filter(hit -> hit.startsWith("/track/eventOpen")).count());
    }

    @Test
    public void failedEventIsRetriedAfter30And60SecondsThenDropped() throws Exception {
        // Expected timeline: the send fails at once, is retried 30 s later and again 60 s after
        // that, and the row is dropped after the third failure.
        EventsTracker.getInstance().addEvent(new TrackingEvent(TrackingEvent.Event.MRAID_OPEN, deadUrl));
        Sdk.await(() -> failures() == 1);

        // At 29 s the first retry is not due yet.
        pass(Duration.ofSeconds(29));
        assertEquals(1, failures());
        pass(Duration.ofSeconds(1));
        Sdk.await(() -> failures() == 2);
        pass(Duration.ofSeconds(59));
        assertEquals(2, failures());
        // The row stays while a retry is still pending.
        assertEquals(1, rows());
        pass(Duration.ofSeconds(1));
        Sdk.await(() -> rows() == 0);
        assertEquals(3, failures());
    }

    @Test
    public void eventsStoredByAnEarlierRunAreSentOnRestart() throws Exception {
        try (SQLiteDatabase db = open()) {
            String insert = "INSERT INTO events (time, url, retries_left) VALUES (?, ?, ?)";
            // retries_left 3 for a URL that succeeds, so the row goes after one send.
            db.execSQL(insert, new Object[] {1L, server.track("nurl", "1", "banner"), 3});
            // retries_left 1: its first failure drops it, with no retry.
            db.execSQL(insert, new Object[] {1L, deadUrl, 1});
        }

        // A second initialize acts as an app restart: the tracker picks up the rows already in the
        // table.
        Sdk.initialize();

        Sdk.await(() -> rows() == 0);
        // Timeout 0, since the row is already gone once the hit has been recorded.
        assertNotNull(server.awaitHit("/track/nurl?imp=1", 0));
        // The dead URL fails once and is dropped.
        assertEquals(1, failures());
    }
}
