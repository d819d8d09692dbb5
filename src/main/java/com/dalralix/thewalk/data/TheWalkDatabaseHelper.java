/*
 * Creates the app's tables and migrates older databases. onCreate has a fresh model instance emit
 * each CREATE TABLE. onUpgrade's version checks are independent rather than chained with else, so
 * a version-1 database runs every step in order up to version 5.
 */
package com.dalralix.thewalk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.data.models.AchievementUnlockEvent;
import com.dalralix.thewalk.data.models.ActivityNarrative;
import com.dalralix.thewalk.data.models.ContentUnlockEvent;
import com.dalralix.thewalk.data.models.DetailScanEvent;
import com.dalralix.thewalk.data.models.FitUpdateReport;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.data.models.MissionRecord;
import com.dalralix.thewalk.data.models.Player;

public class TheWalkDatabaseHelper extends SQLiteOpenHelper {


    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases. A matching
     * "oldVersion <=" step belongs at the end of onUpgrade.
     */
    public static final int DATABASE_VERSION = 5;

    protected TheWalkDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        (new AccelerometerReport()).createTable(db);
        (new FitUpdateReport()).createTable(db);
        (new AchievementUnlockEvent()).createTable(db);
        (new DetailScanEvent()).createTable(db);
        (new ContentUnlockEvent()).createTable(db);
        (new MissionRecord()).createTable(db);
        (new Player()).createTable(db);
        (new MissionCompletionRecord()).createTable(db);
        (new ActivityNarrative()).createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 1) {
            // Dropping and recreating the table discards its existing rows.
            db.execSQL("DROP TABLE IF EXISTS AccelerometerReport");
            (new AccelerometerReport()).createTable(db);
        }
        if (oldVersion <= 2) {
            db.execSQL("DROP TABLE IF EXISTS MissionCompletionRecord");
            db.execSQL("DROP TABLE IF EXISTS Player");
            (new MissionCompletionRecord()).createTable(db);
            (new Player()).createTable(db);
            // Databases at version 2 or older also lose the application's saved state, alongside
            // the two rebuilt tables.
            WalkApplication.getInstance().deleteState();
        }
        if (oldVersion <= 3) {
            // Removes narrative rows whose endTime is 0.
            db.execSQL("DELETE FROM ActivityNarrative WHERE endTime=0");
        }
        // Databases older than version 5 get this table here; new databases get it in onCreate.
        // createTable issues a plain CREATE TABLE, so the table must not already exist.
        if (oldVersion <= 4) {
            (new FitUpdateReport()).createTable(db);
        }
    }


}
