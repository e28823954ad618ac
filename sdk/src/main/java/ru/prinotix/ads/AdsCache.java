/*
 * Caches ad server responses in one SQLite table, keyed either by a URL or by the decimal hashCode
 * of a BidRequest, and returns them only while they are at most 24 hours old. initialize must run
 * before any lookup or write, because those calls use the database field it creates. It also
 * starts a background thread that deletes expired rows. The four lookup and write methods of
 * Database are synchronized, open the database and close it before returning, and the writes run
 * inside a transaction.
 */
package ru.prinotix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import ru.prinotix.ads.openrtb.BidRequest;

enum AdsCache {

	INSTANCE;

	public static AdsCache getInstance() {
		return INSTANCE;
	}

	private class Database extends SQLiteOpenHelper {

		/**
		 * Raising this number makes onUpgrade drop and recreate the table, which discards every
		 * cached response.
		 */
		private static final int DATABASE_VERSION = 2;

		private final class AdsTable {
			private static final String TABLE_NAME = "ads";
			private static final String COLUMN_KEY = "key";
			private static final String COLUMN_RESPONSE_STRING = "response";
			private static final String COLUMN_DATE_RECEIVED = "date";
		}

		public Database(Context context, String databaseName) {
			super(context, databaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Because key is the primary key, the CONFLICT_REPLACE insert in cacheResponse
			// overwrites the row for a repeated key. The date column holds epoch milliseconds from
			// Date.getTime.
			db.execSQL("create table " + AdsTable.TABLE_NAME + "("
					+ AdsTable.COLUMN_KEY + " text PRIMARY KEY, "
					+ AdsTable.COLUMN_RESPONSE_STRING + " text, "
					+ AdsTable.COLUMN_DATE_RECEIVED + " integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE " + AdsTable.TABLE_NAME);
			onCreate(db);
		}

		public synchronized String getCachedResponse(String key) {

			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = null;

			try {

				cursor = db.query(AdsTable.TABLE_NAME, null, AdsTable.COLUMN_KEY
						+ " == ?", new String[] { key }, null, null, null);

				if (cursor.moveToNext()) {
					// Indexes 1 and 2 depend on the column order key, response, date set in
					// onCreate, since the query passes null and so selects all columns.
					long dateCreated = cursor.getLong(2);
					long now = new Date().getTime();
					// A row saved at 1,000 ms is returned until now reaches 86,401,000. Expired
					// rows are only skipped here; clearOutdatedCache deletes them.
					if (now - dateCreated <= CACHE_VALIDITY_MS) {
						AdsLog.d("Returning cached response for request " + key);
						return cursor.getString(1);
					} else {
						AdsLog.d("Cached response for request " + key + " is outdated, returning null");
					}
				} else {
					AdsLog.d("No cached response for request " + key);
				}

				return null;

			} finally {
				if (cursor != null) cursor.close();
				if (db != null) db.close();
			}
		}

		public synchronized void cacheResponse(String key, String response) {

			SQLiteDatabase db = getWritableDatabase();

			try {

				db.beginTransaction();

				ContentValues values = new ContentValues();
				values.put(AdsTable.COLUMN_KEY, key);
				values.put(AdsTable.COLUMN_RESPONSE_STRING, response);
				values.put(AdsTable.COLUMN_DATE_RECEIVED, new Date().getTime());

				db.insertWithOnConflict(AdsTable.TABLE_NAME, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

				db.setTransactionSuccessful();

				AdsLog.d("Saved cached response for request " + key);

			} finally {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			}
		}

		public synchronized void deleteCache(String key) {

			SQLiteDatabase db = getWritableDatabase();

			try {

				db.beginTransaction();

				int count = db.delete(AdsTable.TABLE_NAME, AdsTable.COLUMN_KEY
						+ " == ?", new String[] { key });

				db.setTransactionSuccessful();

				if (count > 0) {
					AdsLog.d("Removed cached response for request " + key);
				} else {
					AdsLog.w("No cached response for request " + key);
				}

			}
			finally {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			}

		}

		public synchronized void clearOutdatedCache() {

			SQLiteDatabase db = getWritableDatabase();

			try {

				// With now at 100,000,000 ms, minDate is 13,600,000 and only rows strictly older
				// are removed. A row exactly at the limit stays, which matches the <= test in
				// getCachedResponse.
				long minDate = new Date().getTime() - CACHE_VALIDITY_MS;

				db.beginTransaction();

				int count = db.delete(AdsTable.TABLE_NAME, AdsTable.COLUMN_DATE_RECEIVED
						+ " < " + minDate, null);

				db.setTransactionSuccessful();

				AdsLog.v("Cleared " + count + " outdated cache records");

			}
			finally {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			}
		}

	}

	private Database database;
	private boolean initialized;

	synchronized void initialize(Context context) {
		if (initialized) return;

		database = new Database(context, "prinotix_ads_cache.db");

		// The database field is assigned before the thread starts, so the thread sees it, and
		// initialized is set even while the cleanup may still be running.
		clearOutdatedCache(); // clean up thread

		initialized = true;
	}

	private void clearOutdatedCache() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				database.clearOutdatedCache();
			}
		}).start();
	}

	/**
	 * 24 hours
	 */
	private final long CACHE_VALIDITY_MS = 24 * 60 * 60 * 1000;

	/**
	 * The key is the decimal hashCode, so a hash of -5 becomes "-5". Requests with equal hashCodes
	 * share one entry, and deleteCache(int) builds the same string to remove it.
	 */
	String getCachedResponse(BidRequest request) {
		return database.getCachedResponse(Integer.toString(request.hashCode()));
	}

	String getCachedResponse(String url) {
		return database.getCachedResponse(url);
	}

	void cacheResponse(BidRequest request, String response) {
		database.cacheResponse(Integer.toString(request.hashCode()), response);
	}

	void cacheResponse(String url, String response) {
		database.cacheResponse(url, response);
	}

	void deleteCache(int requestHash) {
		database.deleteCache(Integer.toString(requestHash));
	}
}
