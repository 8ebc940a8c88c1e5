/*
 * Key–value cache in an SQLite table stored in the app's cache directory; each row holds a text
 * value and the seconds-since-epoch time of its last write. getInstance hands out one helper built
 * on the application context. getItem can treat rows older than a given age as missing and deletes
 * them, setItem updates an existing key or inserts a new one, clearCache drops rows older than 90
 * days, and clear empties the table. Each operation that touches the table opens the database
 * through the helper and closes it again before returning.
 */
package com.payment.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class CacheStorage extends SQLiteOpenHelper {

    private static CacheStorage mInstance = null;

    private static final String 	DATABASE_NAME = "cache_storage.db";
    private static final int 		DATABASE_VERSION = 1;
    public static final String 		TABLE_NAME = "cache_table";

    // Column names...
    public static final String 		FIELD_ID = "_id";
    public static final String 		FIELD_VALUE = "value";
    public static final String 		FIELD_MODIFYON = "modifyon";

    public static CacheStorage getInstance(Context ctx) {

        if (mInstance == null) {
            // The application context keeps the singleton from holding on to an activity.
            mInstance = new CacheStorage(ctx.getApplicationContext());
        }

        return mInstance;
    }


    private CacheStorage(Context context) {
        // The file sits in the cache directory, which the system may empty; the table is then
        // recreated by onCreate on the next open.
        super(context, new File(context.getCacheDir(), DATABASE_NAME).getAbsolutePath(), null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DICTIONARY_TABLE_CREATE);
    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        Log.w(CacheStorage.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Any version change drops the table and every cached row, and onCreate then rebuilds it
        // empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        this.onCreate(database);
    }


    public String getItem(String key) {
        // An age limit of 0 skips the age check, so any stored value is returned however old it
        // is.
        return getItem(key, 0);
    }

    public String getItem(String key, int cacheSeconds) {
        String value = null;

        if (key != null) {
            SQLiteDatabase db  = this.getReadableDatabase();
            // Column 0 is the value and column 1 the write time, which matches the getString(0)
            // and getLong(1) reads below.
            Cursor cursor = db.query(CacheStorage.TABLE_NAME, new String[]{CacheStorage.FIELD_VALUE, CacheStorage.FIELD_MODIFYON}, CacheStorage.FIELD_ID + " = ?", new String[] {key}, null, null, null);
            if (cursor.moveToFirst()) {

                // check if data is too old
                if (cacheSeconds > 0) {
                    // Example: with cacheSeconds 60 and a stored time of 1000, a current time of
                    // 1061 gives 61 > 60, so the row is deleted and null returned; 1060 gives 60,
                    // which is kept. A stored time later than now is also treated as invalid.
                    long lTimestamp = cursor.getLong(1);
                    long lNow = new Date().getTime() / 1000;

                    // invalid timestamp or timeout
                    if (lTimestamp > lNow || lNow - lTimestamp > cacheSeconds) {
                        // removeItem closes the shared database handle, so the cursor is closed first.
                        cursor.close();
                        removeItem(key);
                        // The caller sees the same result as for a missing key.
                        return null;
                    }
                }

                value = cursor.getString(0);
            }
            cursor.close();
            db.close();
        }

        return value;
    }

    public void setItem(String key, String value) {
        if (key != null && value != null) {

            // Called only to learn whether the key exists; no age limit is applied.
            String oldValue = this.getItem(key);

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(CacheStorage.FIELD_VALUE, value);
            // Stored in seconds, the unit the age check in getItem compares against.
            values.put(CacheStorage.FIELD_MODIFYON, new Date().getTime() / 1000);

            if (oldValue != null) {
                // Updating keeps the key and refreshes both the value and the write time.
                db.update(CacheStorage.TABLE_NAME, values, CacheStorage.FIELD_ID + " = ?", new String[] {key});
            } else {
                values.put(CacheStorage.FIELD_ID, key);
                // Only a new row needs the key column, because it is the primary key.
                db.insert(CacheStorage.TABLE_NAME, null, values);
            }
            db.close();
        }
    }

    public void removeItem(String key) {
        if (key != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(CacheStorage.TABLE_NAME, CacheStorage.FIELD_ID + " = ?", new String[] {key});
            db.close();
        }
    }

    public void clearCache() {
        SQLiteDatabase db = this.getWritableDatabase();
        // The field is a seconds count since the epoch; the 90 is in days.
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + "julianday() - julianday(" + FIELD_MODIFYON + ", 'unixepoch') > 90");
        db.close();
    }

    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row, whatever its age.
        db.delete(CacheStorage.TABLE_NAME, null, null);
        db.close();
    }

    /**
     * The key is the primary key, so there is one row per key; value and time are NOT NULL, and
     * setItem skips null values to match.
     */
    private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    FIELD_ID + " TEXT PRIMARY KEY, " +
                    FIELD_VALUE + " TEXT NOT NULL, " +
                    FIELD_MODIFYON + " TIMESTAMP NOT NULL);";
}
