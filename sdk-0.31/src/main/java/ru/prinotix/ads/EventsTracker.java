/*
 * Keeps a persistent queue of tracked URLs and uploads it in batches to an ad server, retrying
 * with a growing delay after failures. Each added event is written to a SQLite table with an MD5
 * hash tying its URL and time to the device id, kept in an in-memory list, and a delayed send is
 * scheduled on the main thread. The send runnable copies the list into an AsyncTask that POSTs
 * JSON, and on success the sent events are deleted from both the table and the list. The pending
 * flag, running task and backoff are shared between these steps and guarded by the enum instance's
 * monitor, and initialize must run before events are added.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum EventsTracker {
    INSTANCE;

    private static final String SERVER_URL_TEST = "http://tst.adnet.example/auth/put/";
    private static final String SERVER_URL_PROD = "https://rtb.adnet.example/auth/put/";

    /**
     * Static handler on the main looper, so the resend runnable, and the AsyncTask it starts, run
     * on the UI thread.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public static EventsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Read on each send, so it follows the ads manager's current test-device setting.
     */
    private static String getServerUrl() {
        if (AdsManager.getInstance().isTestDevice())
            return SERVER_URL_TEST;
        else
            return SERVER_URL_PROD;
    }

    private static class Event {
        /**
         * -1 marks an event not yet stored; saveEvent replaces it with the SQLite row id that
         * deleteEvents later uses.
         */
        long id = -1;
        long time;
        String url;
        String hash;

        /**
         * Held only in memory because it is not a table column, so events reloaded by initialize
         * have it null and hasPendingEvents only sees events added since start.
         */
        String placementId;

        Event() {
        }

        Event(long time, String url, String deviceId) {
            this.time = time;
            this.url = url;
            this.hash = MD5.md5(url + time + deviceId);
        }

        /**
         * Recomputes the hash with the given device id; a row whose url or time was changed, or
         * one written under another device id, fails and is left out of getAllEvents.
         */
        boolean isValid(String deviceId) {
            String calculatedHash = MD5.md5(url + time + deviceId);
            if (calculatedHash.equals(hash)) {
                AdsLog.d("Event is valid");
                return true;
            }
            else {
                AdsLog.w("Event is invalid");
                return false;
            }
        }

        /**
         * Only the timestamp and URL go to the server; id and hash stay local.
         */
        JSONObject toJson() throws JSONException {

            JSONObject json = new JSONObject();
            json.put("ts", time);
            json.put("url", url);
            return json;
        }
    }

    private final class EventsTable {
        private static final String TABLE_NAME="events";
        private static final String COLUMN_ID="id";
        private static final String COLUMN_TIME="time";
        private static final String COLUMN_URL="url";
        private static final String COLUMN_HASH="hash";
    }

    private class Database extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 1;

        public Database(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = String.format(
                    "create table %s (%s integer PRIMARY KEY, %s integer, %s text, %s text)",
                    EventsTable.TABLE_NAME,
                    EventsTable.COLUMN_ID,
                    EventsTable.COLUMN_TIME,
                    EventsTable.COLUMN_URL,
                    EventsTable.COLUMN_HASH);
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Indexes 0 to 3 follow the column order of onCreate, which getAllEvents' query returns
         * because it asks for all columns.
         */
        private Event readFromCursor(Cursor c) {
            Event e = new Event();
            e.id = c.getLong(0);
            e.time = c.getLong(1);
            e.url = c.getString(2);
            e.hash = c.getString(3);

            return e;
        }

        public synchronized List<Event> getAllEvents() {

            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;

            try {

                ArrayList<Event> events = new ArrayList<Event>();

                c = db.query(EventsTable.TABLE_NAME, null, null, null, null, null, null);
                while (c.moveToNext()) {
                    Event e = readFromCursor(c);
                    // deviceId is the enclosing tracker's field, so initialize must have set it
                    // before this runs; rows that fail the check are skipped but stay in the
                    // table.
                    if (e.isValid(deviceId))
                        events.add(e);
                }
                return events;

            } finally {

                if (c != null) {
                    c.close();
                }

                // Each method closes the database it opened, so every call reopens it through the
                // helper.
                if (db != null) {
                    db.close();
                }
            }
        }

        public synchronized void deleteEvents(List<Event> events) {
            SQLiteDatabase db = getWritableDatabase();

            try {
                db.beginTransaction();
                for (Event e : events) {
                    // Deletes by the id saveEvent assigned; an event still at -1 matches no row.
                    db.delete(EventsTable.TABLE_NAME, EventsTable.COLUMN_ID + " = " + Long.toString(e.id), null);
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            } finally {

                if (db != null) {
                    db.close();
                }
            }
        }

        public synchronized void saveEvent(Event e) {

            SQLiteDatabase db = getWritableDatabase();

            try {
                db.beginTransaction();

                String sql = String.format(
                        "INSERT OR REPLACE INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)",
                        EventsTable.TABLE_NAME,
                        EventsTable.COLUMN_ID, EventsTable.COLUMN_TIME, EventsTable.COLUMN_URL, EventsTable.COLUMN_HASH);
                SQLiteStatement insertStatement = db.compileStatement(sql);
                insertStatement.clearBindings();
                // When id is -1 the first parameter stays null and SQLite assigns a new key,
                // because an integer primary key aliases the rowid; a known id replaces that row.
                if (e.id != -1)
                    insertStatement.bindLong(1, e.id);
                insertStatement.bindLong(2, e.time);
                insertStatement.bindString(3, e.url);
                insertStatement.bindString(4, e.hash);

                // The row id is written back into the same Event object so deleteEvents can later
                // remove exactly this row.
                e.id = insertStatement.executeInsert();
                insertStatement.close();
                db.setTransactionSuccessful();
                db.endTransaction();
            } finally {

                if (db != null) {
                    db.close();
                }
            }
        }
    }

    private class SendEventsTask extends AsyncTask<Void, Void, Boolean> {

        private List<Event> eventsToSend;

        public SendEventsTask(List<Event> eventsToSend) {
            this.eventsToSend = eventsToSend;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            AdsLog.d("Attempting to send " + eventsToSend.size() + " events to server");

            JSONObject json;
            String data = null;
            InputStream input = null;
            OutputStream ostream = null;
            HttpURLConnection conn = null;

            try {
                json = new JSONObject();
                // The body carries the send time, a device id from UDID, every DSP cookie keyed by
                // its domain, and the events' ts and url pairs in list order.
                json.put("ts", new Date().getTime());
                json.put("dev_id", UDID.id());
                JSONObject cookiesObj = new JSONObject();
                for (DspCookie cookie : CookieManager.getInstance().getCookies()) {
                    cookiesObj.put(cookie.getDomain(), cookie.getCookieAsJson());
                }
                json.put("cookies", cookiesObj);

                JSONArray array = new JSONArray();
                for (Event e : eventsToSend) {
                    array.put(e.toJson());
                }

                json.put("urls", array);

                data = json.toString();
            } catch (JSONException e) {
                AdsLog.e("Cannot form events data", e);
                // A JSON failure counts as a failed send, so onPostExecute keeps the events and
                // raises the backoff.
                return false;
            }

            try {

                URL url = new URL(getServerUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "prinotix-android-sdk/" + AdsManager.getInstance().getVersion());
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Basic " + AdsManager.getInstance().getAuthorizationString());
                conn.setUseCaches(false);
                conn.setDoInput(true);
                // Enabling output makes HttpURLConnection send the body as a POST.
                conn.setDoOutput(true);

                ostream = new DataOutputStream(conn.getOutputStream());
                ostream.write(data.getBytes("UTF-8"));

                int responseCode = conn.getResponseCode();
                // Only 200 counts as delivered; any other code, even 204, keeps the events for the
                // next attempt.
                if (responseCode == 200) {
                    AdsLog.d("Sent " + eventsToSend.size() + " events");
                    return true;
                }
                else
                {
                    AdsLog.w("Failed to send " + eventsToSend.size() + " events to server, status code = " + responseCode);
                    return false;
                }

            } catch (Exception ex) {
                AdsLog.w("Failed to send " + eventsToSend.size() + " events to server", ex);
                return false;
            } finally {
                try {
                    if (ostream != null) {
                        ostream.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                }
                catch (Exception ig) {
                }
                if (conn != null)
                    conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on the main thread; locking INSTANCE takes the same monitor as the tracker's
            // synchronized methods, so these fields change atomically with respect to addEvent and
            // forceSend.
            synchronized (EventsTracker.INSTANCE) {
                if (result) {
                    // removeAll matches by object identity, since Event does not override equals,
                    // so events added during the upload stay queued.
                    removeEvents(eventsToSend);
                    backoff = 0;
                }
                else {
                    // Successive failures give a backoff of 5, 10, then 15 minutes, so with
                    // scheduleResend's one-minute base the next tries come after 6, 11 and 16
                    // minutes, and stay at 16 until a success resets it.
                    backoff += 5 * 60 * 1000;  //add 5 minutes
                    if (backoff > 15 * 60 * 1000)
                        backoff = 15 * 60 * 1000;  //15 minutes max
                }
                // Cleared first because forceSend and scheduleResend both return early while a
                // task is set.
                currentSendTask = null;
                if (restartSendOnCompletion) {
                    restartSendOnCompletion = false;
                    forceSend();
                }
                else {
                    scheduleResend();
                }
            }
        }
    }

    private boolean initialized = false;
    private String deviceId;
    private Database database;
    private List<Event> events = new ArrayList<Event>();
    private long backoff;
    private boolean resendScheduled;
    private SendEventsTask currentSendTask;
    private boolean restartSendOnCompletion;

    /**
     * Only the first call does work. ANDROID_ID falls back to "0" if the lookup throws or returns
     * null, so a hash can still be computed. Stored rows are then loaded and a send is scheduled
     * if any exist.
     */
    synchronized void initialize(Context context) {
        if (initialized)
            return;

        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex) {
            deviceId = "0";
        }

        if (deviceId == null)
            deviceId = "0";

        database = new Database(context, "prinotix_events.db");
        events.addAll(database.getAllEvents());
        scheduleResend();

        initialized = true;
    }

    /**
     * Requires initialize first, since database and deviceId are set there. The event is stored
     * before it joins the list, so it survives a restart even if it is never sent.
     */
    public synchronized void addEvent(String url) {
        Event e = new Event(new Date().getTime(), url, deviceId);
        database.saveEvent(e);
        this.events.add(e);
        scheduleResend();
    }

    synchronized void addEvent(String url, String placementId) {
        Event e = new Event(new Date().getTime(), url, deviceId);
        e.placementId = placementId;
        database.saveEvent(e);
        this.events.add(e);
        scheduleResend();
    }

    /**
     * Matches only events still waiting; once a send succeeds they are removed and this returns
     * false.
     */
    synchronized boolean hasPendingEvents(String placementId) {
        for (Event e : events) {
            if (e.placementId != null && e.placementId.equals(placementId))
                return true;
        }
        return false;
    }

    /**
     * While a task runs, this only sets a flag so onPostExecute starts a new send right after it;
     * otherwise it replaces any delayed resend with an immediate post.
     */
    public synchronized void forceSend() {
        if (currentSendTask != null) {
            restartSendOnCompletion = true;
            return;
        }

        if (events.size() == 0)
            return;

        mainThreadHandler.removeCallbacks(resend);
        mainThreadHandler.post(resend);
        // Set so scheduleResend does not post a second delayed run before this one executes.
        resendScheduled = true;
    }

    private synchronized void removeEvents(List<Event> events) {
        database.deleteEvents(events);
        this.events.removeAll(events);
    }

    /**
     * Posts at most one delayed send, and skips it if one is already posted, a task is running, or
     * nothing is queued. The delay is one minute plus the current backoff.
     */
    private synchronized void scheduleResend() {
        if (resendScheduled)
            return;

        if (currentSendTask != null)
            return;

        if (events.size() == 0)
            return;

        resendScheduled = true;
        mainThreadHandler.postDelayed(resend, 60 * 1000 + backoff);
    }

    private Runnable resend = new Runnable() {
        @Override
        public void run() {
            synchronized (EventsTracker.INSTANCE) {
                resendScheduled = false;
                // Sends a copy, so events added during the upload do not change the batch being
                // sent and later removed.
                currentSendTask = new SendEventsTask(new ArrayList<Event>(events));
                currentSendTask.execute();
            }
        }
    };
}
