package com.dalralix.thewalk.debuggers;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalralix.thewalk.data.models.ActivityNarrative;

/**
 * Provides utility methods to log the state of the database
 *
 */
public class DatabaseDebugger {
    private static final String TAG = "DatabaseDebugger";

    /**
     * Dumps the endTime column of the activity narrative table to the log (uses Log.w)
     * @param db the database to read
     */
    public static void debugLog(SQLiteDatabase db) {
        Log.w(TAG, "debugLog()");

        Log.w(TAG, "project!");

        String[] projection = {
                "endTime"
        };

        Log.w(TAG, "query!");

        Cursor c = db.query(
                new ActivityNarrative().getTableName(),  // The table to query
                projection,                               // The columns to return
                null,                                     // The columns for the WHERE clause
                null,                                     // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null,                                     // The sort order
                null                                      // no row limit
        );

        Log.w(TAG, "print!");

        while (c.moveToNext()) {
            Log.w(TAG, "\t endTime: " + DatabaseUtils.dumpCursorToString(c));
        }
        c.close();

        Log.w(TAG, "done!");
    }
}
