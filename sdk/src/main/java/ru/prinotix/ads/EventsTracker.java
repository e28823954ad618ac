/*
 * Keeps a persistent queue of tracking URLs in SQLite and sends each one as an HTTP GET with
 * retries. initialize opens the database once and queues every stored event, and addEvent and
 * forceSend need it first because database and sender are created there. addEvent writes the event
 * to disk before queueing it, so it survives a restart until it succeeds or runs out of retries.
 * EventSender runs at most two SendEventTasks at once; success deletes the row, and failure either
 * reposts the event after a doubling backoff or deletes it once no retries are left.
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public enum EventsTracker {
	
	INSTANCE;
	
	public static EventsTracker getInstance(){
		return INSTANCE;
	}
	
	private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	
	private final static class EventsTable {
		private static final String TABLE_NAME = "events";
		// columns
		private static final String COLUMN_ID = "id";
		private static final String COLUMN_TIME = "time";
		private static final String COLUMN_URL = "url";
		private static final String COLUMN_RETRIES_LEFT = "retries_left";
	}
	
	private interface DatabaseItem {
		public void restoreFromCursor(Cursor cursor);
		public void saveToDatabase(SQLiteDatabase database);
		public void deleteFromDatabase(SQLiteDatabase database);
	}
	
	/**
	 * id -1 means the event has no row yet; the constructor without arguments is needed by
	 * getItems, which uses newInstance.
	 */
	private static class Event implements DatabaseItem {
		
		long id = -1, time;
		int retriesLeft = MAX_RETRIES;
		String url;

		/**
		 * nextBackoff is not stored, so an event reloaded from disk starts again at 15000 ms.
		 */
		private long nextBackoff = BACKOFF_INITIAL;
		
		public Event() {
		}
		
		Event(String url) {
			this.time = new Date().getTime();
			this.url = url;
		}
		
		/**
		 * Sends a GET with no body; any 2xx is success, while other codes and any exception return
		 * false.
		 */
		boolean trySend() {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestProperty("User-Agent", "prinotix-android-sdk/" + AdsManager.getInstance().getVersion());
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(false);
				
				int code = connection.getResponseCode();
				connection.disconnect();
				if (code >= 200 && code < 300) {
					AdsLog.v("Tracking event executed " + url);
					return true;
				} else {
					AdsLog.w("Failed to request " + url + " " + code);
					return false;
				}
				
			} catch (Exception ex) {
				AdsLog.e("Cannot request url " + url, ex);
				return false;
			}
		}
		
		/**
		 * With MAX_RETRIES 3, the first failure leaves 2 and a 30 s wait and the second leaves 1
		 * and a 60 s wait. The third failure leaves 0, so onError deletes the event: three
		 * attempts in all.
		 */
		void onFail(){
			retriesLeft--;
			nextBackoff *= BACKOFF_INCREASE;
		}
		
		void onSuccess(){
		}

		@Override
		public void restoreFromCursor(Cursor cursor) {
			id = cursor.getLong(0);
			time = cursor.getLong(1);
			url = cursor.getString(2);
			retriesLeft = cursor.getInt(3);
		}

		@Override
		public void saveToDatabase(SQLiteDatabase database) {
			String sql = String.format(
					"INSERT OR REPLACE INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)",
					EventsTable.TABLE_NAME,
					EventsTable.COLUMN_ID,
					EventsTable.COLUMN_TIME,
					EventsTable.COLUMN_URL,
					EventsTable.COLUMN_RETRIES_LEFT
			);
			SQLiteStatement insertStatement = database.compileStatement(sql);
			insertStatement.clearBindings();
			
			// When id is -1, parameter 1 stays null, so SQLite assigns a new rowid to the INTEGER
			// PRIMARY KEY. executeInsert returns it, and it becomes id, so later saves replace
			// that same row.
			if (id != -1){
				insertStatement.bindLong(1, id);
			}
			
			insertStatement.bindLong(2, time);
			insertStatement.bindString(3, url);
			insertStatement.bindLong(4, retriesLeft);
			id = insertStatement.executeInsert();
			insertStatement.close();
		}

		@Override
		public void deleteFromDatabase(SQLiteDatabase database) {
			// An unsaved event with id -1 matches no row.
			database.delete(EventsTable.TABLE_NAME, EventsTable.COLUMN_ID + " = " + Long.toString(id), null);
		}
		
	}
	
	private class Database extends SQLiteOpenHelper {
		
		private static final int DATABASE_VERSION = 3;

		public Database(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(String.format("create table %s (%s integer PRIMARY KEY, %s integer, %s text, %s text)",
					EventsTable.TABLE_NAME,
					EventsTable.COLUMN_ID,
					EventsTable.COLUMN_TIME,
					EventsTable.COLUMN_URL,
					EventsTable.COLUMN_RETRIES_LEFT));
		}

		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to
		// the current version.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, so events stored under an older schema are
			// discarded.
			db.execSQL("drop table if exists " + EventsTable.TABLE_NAME);
			onCreate(db);
		}

		/**
		 * Returns an empty list on any failure, including a failed newInstance, and closes both
		 * the cursor and the database on every path.
		 */
		public synchronized <T extends DatabaseItem> List<T> getItems(Class<T> cl, String tableName) {
			SQLiteDatabase database = null;
			Cursor c = null;
			try {
				database = getReadableDatabase();
				ArrayList<T> items = new ArrayList<T>();
				c = database.query(tableName, null, null, null, null, null, null);

				while (c.moveToNext()) {
					T item;
					try {
						item = cl.newInstance();
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}

					item.restoreFromCursor(c);
					items.add(item);
				}

				return items;
			} catch (Exception ex) {
				AdsLog.e("Cannot restore database items, ignoring old items", ex);
				// no items if error
				return new ArrayList<T>();
			} finally {
				if (c != null) {
					c.close();
				}
				if (database != null) {
					database.close();
				}
			}
		}

		public synchronized <T extends DatabaseItem> void deleteItem(T item) {
			List<T> items = new ArrayList<T>();
			items.add(item);
			deleteItems(items);
		}

		/**
		 * All deletes share one transaction; if one throws, setTransactionSuccessful is skipped
		 * and endTransaction rolls the batch back.
		 */
		public synchronized <T extends DatabaseItem> void deleteItems(List<T> items) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();

				for (T item : items) {
					item.deleteFromDatabase(database);
				}

				database.setTransactionSuccessful();
			} finally {
				if (database != null) {
					database.endTransaction();
					database.close();
				}
			}
		}

		public synchronized <T extends DatabaseItem> void saveItem(T item) {
			List<T> items = new ArrayList<T>();
			items.add(item);
			saveItems(items);
		}

		/**
		 * Same transaction pattern as deleteItems: an exception from any saveToDatabase rolls back
		 * all rows and propagates to the caller.
		 */
		public synchronized <T extends DatabaseItem> void saveItems(List<T> items) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();

				for (T item : items) {
					item.saveToDatabase(database);
				}

				database.setTransactionSuccessful();
			} finally {
				if (database != null) {
					database.endTransaction();
					database.close();
				}
			}
		}
	}
	
	private static final long BACKOFF_INITIAL = 15000, BACKOFF_INCREASE = 2;
	
	private static final int MAX_RETRIES = 3;
	
	private Database database;
	
	private EventSender sender;
	
	private boolean initialized = false;
	
	/**
	 * Repeat calls return early, so stored events are loaded and queued only once per process.
	 */
	synchronized void initialize(Context context) {
		if (initialized) {
			return;
		}
		
		database = new Database(context, "prinotix_events.db");
		sender = new EventSender();
		
		for (Event event : database.getItems(Event.class, EventsTable.TABLE_NAME)){
			sender.enqueueEvent(event);
		}
		
		initialized = true;
	}
	
	public synchronized void addEvent(TrackingEvent trackingEvent) {
		addEvent(trackingEvent.getUrl());
	}
	
	public synchronized void addEvent(String url) {
		Event event = new Event(url);
		// Saved first, so the event has its row id before the sender can delete it.
		database.saveItem(event);
		sender.enqueueEvent(event);
	}
	
	/**
	 * Starts sending every queued event now, beyond DIRECT_EVENT_MAX_CONCURRENT.
	 */
	public synchronized void forceSend() {
		sender.sendAll();
	}
	
	public interface OnSendEventListener {
		void onEventSent(Event event);
		void onError(Event event);
	}
	
	/**
	 * trySend and onFail run on the background thread, while the listener is called from
	 * onPostExecute on the main thread.
	 */
	private static class SendEventTask extends AsyncTask<Void, Void, Boolean> {

		private Event event;
		private OnSendEventListener listener;
		
		public SendEventTask(Event event, OnSendEventListener listener) {
			this.event = event;
			this.listener = listener;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			if (event.trySend()) {
				event.onSuccess();
				return true;
			} else {
				event.onFail();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				listener.onEventSent(event);
			} else {
				listener.onError(event);
			}
		}
		
	}

	private static final int DIRECT_EVENT_MAX_CONCURRENT = 2;
	
	/**
	 * operationsInProgress counts tasks started and not yet reported back. If three events are
	 * enqueued quickly, two start, and the third starts when the first callback lowers the count
	 * to 1 and polls.
	 */
	private class EventSender implements OnSendEventListener {
		
		private LinkedList<Event> events = new LinkedList<Event>();
		
		private int operationsInProgress = 0;
		
		public EventSender() {
		}
		
		public synchronized void enqueueEvent(Event event){
			events.add(event);
			pollNextEvent();
		}
		
		/**
		 * Starts at most one event per call, and only when fewer than DIRECT_EVENT_MAX_CONCURRENT
		 * tasks are running.
		 */
		private synchronized void pollNextEvent(){
			
			if (operationsInProgress < DIRECT_EVENT_MAX_CONCURRENT) {
				Event event = events.poll();
				
				if (event != null){
					send(event);
				}
			}
			
		}
		
		/**
		 * Empties the queue without checking the limit, so the running count can exceed 2.
		 */
		private synchronized void sendAll() {
			for (Event event = events.poll(); event != null; event = events.poll()) {
				send(event);
			}
		}
		
		private void send(Event event) {
			operationsInProgress++;
			AdsLog.v("Sending event " + event.url);
			new SendEventTask(event, this).execute();
		}
		
		@Override
		public void onEventSent(Event event) {
			synchronized (this) {
				operationsInProgress--;
				database.deleteItem(event);
				pollNextEvent();
			}
		}
		
		@Override
		public void onError(final Event event) {
			synchronized (this) {
				operationsInProgress--;
				
				// A retry goes back through enqueueEvent after the delay, so it waits in the queue
				// and obeys the concurrency limit again.
				if (event.retriesLeft > 0){
					mainThreadHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							sender.enqueueEvent(event);
						}
					}, event.nextBackoff);
				} else {
					database.deleteItem(event);
				}
				
				// The failure frees a slot either way, so the next queued event can start.
				pollNextEvent();
			}
		}
	}
}
