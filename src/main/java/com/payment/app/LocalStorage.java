/*
 * Persistent key–value store of strings in an SQLite table. getInstance creates one helper per
 * process, and the public operations synchronize on that instance, so calls from different threads
 * run one at a time. setItem uses replace, so writing an existing key overwrites its row. Each
 * operation opens and closes the database.
 */
package com.payment.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalStorage extends SQLiteOpenHelper {

    private static LocalStorage mInstance = null;

    private static final String 	DATABASE_NAME = "local_storage.db";
    /**
     * A database created at version 1 passes through onUpgrade when opened, and all of its stored
     * pairs are dropped.
     */
    private static final int 		DATABASE_VERSION = 2;
    public static final String 		LOCALSTORAGE_TABLE_NAME = "local_storage_table";

    // Column names...
    public static final String 		LOCALSTORAGE_ID = "_id";
    public static final String 		LOCALSTORAGE_VALUE = "value";

    /**
     * Only the value column is queried, so getItem reads it at index 0.
     */
    public final String[] readColumns = {LocalStorage.LOCALSTORAGE_VALUE};


    public static synchronized LocalStorage getInstance(Context ctx) {

        // Synchronized, so that concurrent first calls build one helper.
        if (mInstance == null) {
            mInstance = new LocalStorage(ctx.getApplicationContext());
        }

        return mInstance;
    }

    private LocalStorage(Context context) {
        // A bare file name, which the helper resolves in the app's databases directory rather than
        // in the cache.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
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
        Log.w(LocalStorage.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Any version change discards all stored pairs before onCreate recreates the table.
        database.execSQL("DROP TABLE IF EXISTS " + LOCALSTORAGE_TABLE_NAME);

        this.onCreate(database);
    }


    /**
     * Returns null when the key is null or not stored.
     */
    public synchronized String getItem(String key) {
        String value = null;

        if (key != null) {
            SQLiteDatabase db  = this.getReadableDatabase();
            Cursor cursor = db.query(LocalStorage.LOCALSTORAGE_TABLE_NAME, readColumns, LocalStorage.LOCALSTORAGE_ID + " = ?", new String[] {key}, null, null, null);
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
            db.close();
        }

        return value;
    }

    public synchronized void setItem(String key, String value) {
        // A null key or value is ignored without error; the value column is NOT NULL.
        if (key != null && value != null) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(LocalStorage.LOCALSTORAGE_ID, key);
            values.put(LocalStorage.LOCALSTORAGE_VALUE, value);

            // replace inserts the row, or overwrites the row with the same primary key, so one
            // call covers both new and existing keys.
            db.replace(LocalStorage.LOCALSTORAGE_TABLE_NAME, null, values);

            db.close();
        }
    }

    public synchronized void removeItem(String key) {
        if (key != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(LocalStorage.LOCALSTORAGE_TABLE_NAME, LocalStorage.LOCALSTORAGE_ID + " = ?", new String[] {key});
            db.close();
        }
    }

    public synchronized void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row; the table itself stays.
        db.delete(LocalStorage.LOCALSTORAGE_TABLE_NAME, null, null);
        db.close();
    }

    /**
     * The key is the primary key, so each key has at most one value.
     */
    private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE " + LOCALSTORAGE_TABLE_NAME + " (" +
                    LOCALSTORAGE_ID + " TEXT PRIMARY KEY, " +
                    LOCALSTORAGE_VALUE + " TEXT NOT NULL);";
}
