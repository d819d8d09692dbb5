/*
 * Describes a SQLite table of a player's mission records, each with start and end times, success,
 * a central latitude and longitude with a containing radius, adaptive fitness at start and end, a
 * timezone offset in seconds, side-mission walking seconds and score, and a sent-to-web flag.
 * getCreateTableSQL gives the schema and getValues the values to write. The table name and _ID
 * come from BaseContract, and no reader is defined here.
 */
package com.dalralix.thewalk.data.models;

import android.content.ContentValues;

import com.dalralix.thewalk.data.BaseContract;

public class MissionRecord extends BaseContract {

    public static final String COLUMN_NAME_PLAYER_ID = "playerId";
    public static final String COLUMN_NAME_MISSION_CODE = "missionCode";
    public static final String COLUMN_NAME_MISSION_START_TIME = "missionStartTime";
    public static final String COLUMN_NAME_MISSION_END_TIME = "missionEndTime";
    public static final String COLUMN_NAME_SUCCESSFUL = "successful";
    public static final String COLUMN_NAME_CENTRAL_LATITUDE = "centralLatitude";
    public static final String COLUMN_NAME_CENTRAL_LONGITUDE = "centralLongitude";
    public static final String COLUMN_NAME_ADAPTIVE_FITNESS_AT_START = "afitStart";
    public static final String COLUMN_NAME_ADAPTIVE_FITNESS_AT_END = "afitEnd";
    public static final String COLUMN_NAME_TIMEZONE_SECONDS = "tzSecs";
    public static final String COLUMN_NAME_CONTAINING_RADIUS = "radius";
    public static final String COLUMN_NAME_SIDE_MISSION_SECONDS_OF_WALKING = "smSecs";
    public static final String COLUMN_NAME_SIDE_MISSION_SCORE = "smScore";
    public static final String COLUMN_NAME_SENT_TO_WEB = "sentToWeb";

    /**
     * Held as an int here, while MissionCompletionRecord keeps playerId as a long; both are stored
     * in INTEGER columns.
     */
    public int playerId;
    public String missionCode;
    /**
     * Start and end are stored as INTEGER longs, and nothing in this class fixes their unit.
     */
    public long missionStartTime;
    public long missionEndTime;
    public boolean successful;
    public double centralLatitude;
    public double centralLongitude;
    /**
     * The float fitness values and radius are written into REAL columns.
     */
    public float adaptiveFitnessAtStart;
    public float adaptiveFitnessAtEnd;
    public int timezoneSeconds;
    public float containingRadius;
    public double sideMissionSecondsOfWalking;
    public int sideMissionScore;
    public boolean sentToWeb;

    @Override
    protected String getCreateTableSQL() {
        // Every key put in getValues must name a column created here, or writing those values
        // fails.
        return "CREATE TABLE " + getTableName() +
                " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_NAME_PLAYER_ID + " INTEGER," +
                COLUMN_NAME_MISSION_CODE + " TEXT," +
                COLUMN_NAME_MISSION_START_TIME + " INTEGER," +
                COLUMN_NAME_MISSION_END_TIME + " INTEGER," +
                COLUMN_NAME_SUCCESSFUL + " INTEGER," +
                COLUMN_NAME_CENTRAL_LATITUDE + " REAL," +
                COLUMN_NAME_CENTRAL_LONGITUDE + " REAL," +
                COLUMN_NAME_ADAPTIVE_FITNESS_AT_START + " REAL," +
                COLUMN_NAME_ADAPTIVE_FITNESS_AT_END + " REAL," +
                COLUMN_NAME_TIMEZONE_SECONDS + " INTEGER," +
                COLUMN_NAME_CONTAINING_RADIUS + " REAL," +
                COLUMN_NAME_SIDE_MISSION_SECONDS_OF_WALKING + " REAL," +
                COLUMN_NAME_SIDE_MISSION_SCORE + " INTEGER," +
                COLUMN_NAME_SENT_TO_WEB + " INTEGER" +
                " )";
    }

    @Override
    protected ContentValues getValues() {
        // _ID is left out, so the AUTOINCREMENT key is assigned on insert.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_PLAYER_ID, playerId);
        values.put(COLUMN_NAME_MISSION_CODE, missionCode);
        values.put(COLUMN_NAME_MISSION_START_TIME, missionStartTime);
        values.put(COLUMN_NAME_MISSION_END_TIME, missionEndTime);
        // Both booleans, successful and sentToWeb, are stored as 1 or 0 in INTEGER columns.
        values.put(COLUMN_NAME_SUCCESSFUL, successful);
        values.put(COLUMN_NAME_CENTRAL_LATITUDE, centralLatitude);
        values.put(COLUMN_NAME_CENTRAL_LONGITUDE, centralLongitude);
        values.put(COLUMN_NAME_ADAPTIVE_FITNESS_AT_START, adaptiveFitnessAtStart);
        values.put(COLUMN_NAME_ADAPTIVE_FITNESS_AT_END, adaptiveFitnessAtEnd);
        values.put(COLUMN_NAME_TIMEZONE_SECONDS, timezoneSeconds);
        values.put(COLUMN_NAME_CONTAINING_RADIUS, containingRadius);
        values.put(COLUMN_NAME_SIDE_MISSION_SECONDS_OF_WALKING, sideMissionSecondsOfWalking);
        values.put(COLUMN_NAME_SIDE_MISSION_SCORE, sideMissionScore);
        values.put(COLUMN_NAME_SENT_TO_WEB, sentToWeb);
        return values;
    }
}
