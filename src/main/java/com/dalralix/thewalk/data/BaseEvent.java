/*
 * Column schema and values shared by event rows: content code, flavour, timestamp and ids of a
 * mission record and a mission completion record. Each concrete subclass gets its own table,
 * because BaseContract names tables after the runtime class. getCreateTableSQL and getValues must
 * list the same columns.
 */
package com.dalralix.thewalk.data;

import android.content.ContentValues;

public abstract class BaseEvent extends BaseContract {

    public String contentCode;
    public static final String COLUMN_NAME_CONTENT_CODE = "contentCode";

    public int flavour;
    public static final String COLUMN_NAME_FLAVOUR = "flavour";

    public double timestamp;
    public static final String COLUMN_NAME_TIMESTAMP = "timestamp";

    public long missionRecordId;
    public static final String COLUMN_NAME_MISSION_RECORD_ID = "missionRecordId";

    public long missionCompletionRecordId;
    public static final String COLUMN_NAME_MISSION_COMPLETION_RECORD_ID = "missionCompletionRecordId";

    @Override
    protected String getCreateTableSQL() {
        // Writes out the same opening as getCreateTableSQLPreamble directly. The two record-id
        // columns are plain INTEGER columns with no constraint declared.
        return "CREATE TABLE " + getTableName() + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_NAME_CONTENT_CODE + TYPE_TEXT + COMMA_SEP +
                COLUMN_NAME_FLAVOUR + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_TIMESTAMP + TYPE_REAL + COMMA_SEP +
                COLUMN_NAME_MISSION_RECORD_ID + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_MISSION_COMPLETION_RECORD_ID + TYPE_INTEGER +

                " )";
    }

    @Override
    protected ContentValues getValues() {
        // _ID is left out of the values, so SQLite assigns it on insert and update never changes
        // it.
        ContentValues c = new ContentValues();
        c.put(COLUMN_NAME_CONTENT_CODE, contentCode);
        c.put(COLUMN_NAME_FLAVOUR, flavour);
        c.put(COLUMN_NAME_TIMESTAMP, timestamp);
        c.put(COLUMN_NAME_MISSION_RECORD_ID, missionRecordId);
        c.put(COLUMN_NAME_MISSION_COMPLETION_RECORD_ID, missionCompletionRecordId);
        return c;
    }

}
