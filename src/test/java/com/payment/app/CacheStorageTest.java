/*
 * Checks CacheStorage expiry by rewriting rows' modification stamps directly in SQLite. getItem
 * without an age limit returns a past-stamped row. With a limit in seconds, a row older than the
 * limit, or stamped in the future, reads as absent. Starting MainActivity prunes rows older than
 * ninety days.
 */
package com.payment.app;

import static org.junit.Assert.*;

import android.content.ContentValues;

import org.junit.Test;

public class CacheStorageTest extends AppCase {
    /**
     * Sets FIELD_MODIFYON to now plus the offset, in epoch seconds, for the row whose id is key.
     */
    private void stamp(CacheStorage cache, String key, long secondsFromNow) {
        ContentValues values = new ContentValues();
        values.put(CacheStorage.FIELD_MODIFYON, System.currentTimeMillis() / 1000 + secondsFromNow);
        cache.getWritableDatabase().update(CacheStorage.TABLE_NAME, values, CacheStorage.FIELD_ID + " = ?", new String[] {key});
    }

    @Test
    public void rowsExpireAfterTheirTimeButServeOfflineUse() {
        CacheStorage cache = app.getCacheStorage(app);
        cache.setItem("fresh", "1");
        cache.setItem("old", "2");
        cache.setItem("future", "3");
        stamp(cache, "old", -120);
        stamp(cache, "future", 120);

        assertEquals("2", cache.getItem("old"));
        assertEquals("1", cache.getItem("fresh", 60));
        // Stamped 120 s ago, beyond the 60 s limit. After this read, even the unlimited read on
        // the next line finds nothing.
        assertNull(cache.getItem("old", 60));
        assertNull(cache.getItem("old"));
        // A stamp 120 s ahead fails the 60 s check too.
        assertNull(cache.getItem("future", 60));
    }

    @Test
    public void startClearsRowsOlderThanNinetyDays() {
        CacheStorage cache = app.getCacheStorage(app);
        cache.setItem("old", "1");
        cache.setItem("recent", "2");
        // 100 days is past the ninety-day cutoff and 80 days is within it.
        stamp(cache, "old", -100 * 86400);
        stamp(cache, "recent", -80 * 86400);
        startMain();
        assertNull(cache.getItem("old"));
        assertEquals("2", cache.getItem("recent"));
    }
}
