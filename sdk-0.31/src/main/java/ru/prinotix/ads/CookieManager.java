/*
 * Keeps DSP cookies in a process-wide singleton that holds an in-memory list backed by an SQLite
 * table of domain and data rows. initialize loads the table into memory once. setCookies rewrites
 * the whole table in one transaction and then swaps in a copy of the list, and getCookies returns
 * a read-only view of it. initialize must run first, because database and cookies stay null until
 * then.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Отвечает за хранение и передачу cookies между различными сессиями
 */
enum CookieManager {

    INSTANCE;

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    /**
     * Реализует механизм хранения cookies в БД
     */
    private class Database extends SQLiteOpenHelper {
        /**
         * Raising this number sends existing databases through onUpgrade, which discards stored
         * cookies.
         */
        private static final int DATABASE_VERSION = 2;

        private final class CookiesTable {
            private static final String TABLE_NAME = "cookies";
            private static final String COLUMN_DOMAIN = "domain";
            private static final String COLUMN_DATA = "data";
        }

        public Database(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No key or unique constraint, so several rows may share a domain.
            db.execSQL("create table cookies(domain text, data text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades drop all stored cookies rather than migrating them.
            db.execSQL("drop table cookies");
            onCreate(db);
        }

        /**
         * Builds one DspCookie per row. The cursor and database are closed in finally even if
         * reading throws, and both methods lock the helper, so a read never interleaves with a
         * replace.
         */
        public synchronized List<DspCookie> getCookies() {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                ArrayList<DspCookie> cookies = new ArrayList<DspCookie>();

                c = db.query(CookiesTable.TABLE_NAME, null, null, null, null,
                        null, null);

                while (c.moveToNext()) {
                    DspCookie cookie = new DspCookie(c);
                    cookies.add(cookie);
                }

                return cookies;

            } finally {
                if (c != null)
                    c.close();
                if(db != null)
                    db.close();
            }
        }

        public synchronized void replaceCookies(List<DspCookie> newCookies) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // The delete and all inserts share one transaction; if any step throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back, leaving the
                // old rows.
                db.beginTransaction();
                db.delete(CookiesTable.TABLE_NAME,null, null);
                String insertSql = "INSERT INTO " + CookiesTable.TABLE_NAME + " VALUES (?, ?)";
                SQLiteStatement insertStatement = db.compileStatement(insertSql);
                for(DspCookie cookie : newCookies) {
                    insertStatement.clearBindings();
                    // A null domain or cookie value makes bindString throw, which rolls back the
                    // whole replacement.
                    insertStatement.bindString(1, cookie.getDomain());
                    insertStatement.bindString(2, cookie.getCookie());
                    insertStatement.executeInsert();
                }
                insertStatement.clearBindings();
                insertStatement.close();
                db.setTransactionSuccessful();
            } finally {
                if(db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    private boolean initialized;
    private Database database;
    private List<DspCookie> cookies;

    /**
     * Инициализация cookies-менеджера. Не забудте вызвать этот метод !!!
     * @param context текущий контекст приложения
     */
    synchronized void initialize (Context context) {
        // Later calls are ignored, whatever context they pass.
        if(initialized)
            return;

        database = new Database(context, "prinotix_cookies.db");
        cookies = database.getCookies();
        initialized = true;
    }

    /**
     * Получить список всех сохраненных cookies
     */
    List<DspCookie> getCookies() {
        // The view wraps the current list; setCookies swaps the reference, so a view taken earlier
        // keeps showing the old cookies.
        return Collections.unmodifiableList(cookies);
    }

    /**
     * Устанавливает новые cookies. Сохраняет их в БД и в памяти
     */
    void setCookies(List<DspCookie> newCookies) {
        // The database is written first; if it throws, the in-memory list stays as it was.
        database.replaceCookies(newCookies);
        // Copies the list, so later changes to the caller's list do not reach the stored cookies.
        cookies = new ArrayList<>(newCookies);
    }
}
