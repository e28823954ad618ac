/*
 * Asks the server for a broken bid response twice and advances Robolectric's main-looper clock to
 * see when ErrorReporter sends. The reporter's wait restarts with each new error. So nothing has
 * gone out 4 s after the first error, nor 4 s after the second. One more second sends a single
 * report holding both errors, each with the request and response that caused it.
 */
package ru.prinotix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.StandInAdServer;

/** Parse errors of bid responses go to the error endpoint in one batch, 5 s after the last. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    private final StandInAdServer server = new StandInAdServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        Sdk.initialize();
        AdRequest.customUrl = server.getBidUrl();
        ErrorReporter.customUrl = server.getBaseUrl() + "/auth/log";
        // Errors left by other tests' broken responses would join this batch.
        Field errors = ErrorReporter.class.getDeclaredField("errors");
        // The list is private on the INSTANCE singleton, so it is reached by reflection.
        errors.setAccessible(true);
        ((List<?>) errors.get(ErrorReporter.INSTANCE)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void requestBrokenResponse() throws Exception {
        AdRequest request = new AdRequest();
        request.addSlot(AdRequest.AdType.BANNER, 320, 50, StandInAdServer.BROKEN_PLACEMENT);
        request.start();
        Sdk.await(request::isFinished);
        // A response that cannot be parsed ends the request as INTERNAL_ERROR.
        assertEquals(ErrorType.INTERNAL_ERROR, request.getErrorType());
    }

    @Test
    public void parseErrorsWithin5SecondsGoOutInOneBatch5SecondsAfterTheLast() throws Exception {
        requestBrokenResponse();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        requestBrokenResponse();
        // The clock is now 8 s past the first error. If the wait ran from the first error, the
        // report would have gone at 5 s; the null below shows it runs from the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(server.awaitHit("/auth/log", 300));

        // Brings the clock to 5 s after the second error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNotNull(server.awaitHit("/auth/log", 5000));
        assertEquals(1, server.getHits().stream().filter(hit -> hit.equals("/auth/log")).count());
        List<String> bodies = server.getRequests();
        // Index 2, because bodies 0 and 1 are the two bid requests sent before the report.
        JSONArray errors = new JSONObject(bodies.get(2)).getJSONArray("errors");
        assertEquals(2, errors.length());
        for (int i = 0; i < 2; i++) {
            JSONObject error = errors.getJSONObject(i);
            assertEquals("android", error.getString("platform"));
            assertEquals("2.8", error.getString("sdk_version"));
            // Each error carries the body of the bid request it answered, in the same order.
            assertEquals(bodies.get(i), error.getString("request"));
            assertEquals("{\"broken\":", error.getString("response"));
            // desc joins the message and the exception class with a "|".
            assertTrue(error.getString("desc").startsWith("Failed to parse openRTB response|org.json.JSONException"));
        }
    }
}
