/*
 * Stores one row per player and mission code in a SQLite table, holding completion state, best
 * times, side-mission results and three award values. BaseContract supplies the table name, _ID
 * and id. getCreateTableSQL defines the schema and getValues gives the values to write. getQuery
 * runs a raw selection and rebuilds an object from each cursor row, and getForMission narrows that
 * to one player and code before calling onlyOne. getUnlockedMissionCodes reads only the code
 * column for a player. The writer and both readers share the column constants, so a renamed
 * constant no longer matches tables already created under the old name.
 */
package com.dalralix.thewalk.data.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalralix.thewalk.data.BaseContract;
import com.dalralix.thewalk.data.json.Mission;

import java.util.ArrayList;
import java.util.List;

public class MissionCompletionRecord  extends BaseContract{

    public static final String COLUMN_NAME_PLAYER_ID = "playerId";
    public static final String COLUMN_NAME_MISSION_CODE = "missionCode";
    public static final String COLUMN_NAME_COMPLETED = "completed";
    public static final String COLUMN_NAME_BEST_COMPLETION_TIME = "bestCompletionTime";
    public static final String COLUMN_NAME_BEST_COMPLETION_TIME_ON_HARD = "bestCompletionTimeOnHard";
    public static final String COLUMN_NAME_LATEST_TRANSCRIPT = "latestTranscript";
    public static final String COLUMN_NAME_BEST_SCORE_IF_SIDE_MISSION = "bestScoreIfSideMission";
    public static final String COLUMN_NAME_MOST_WALKING_IF_SIDE_MISSION = "mostWalkingIfSideMission";
    public static final String COLUMN_NAME_AWARDED_BRONZE = "awardedDidItInADay";
    public static final String COLUMN_NAME_AWARDED_SILVER = "awardedKeepMoving";
    public static final String COLUMN_NAME_AWARDED_GOLD = "awardedHundredPercent";
    /**
     * getTableName is an instance method, so a throwaway instance is built when the class loads to
     * capture the name as a constant.
     */
    static final String TABLE_NAME = (new MissionCompletionRecord()).getTableName();

    public long playerId;
    public String missionCode;
    /**
     * Written as 1 or 0 in an INTEGER column, and getQuery treats only 1 as true.
     */
    public boolean completed;
    /**
     * The schema declares both time columns REAL, but the fields are held as ints and read back
     * with getInt.
     */
    public int bestCompletionTime;
    public int bestCompletionTimeOnHard;
    public String latestTranscript;
    public int bestScoreIfSideMission;
    public double mostWalkingIfSideMission;
    /**
     * These three fields pair with the BRONZE, SILVER and GOLD constants, whose stored column
     * names differ from the field names.
     */
    public double bronzeAward;
    public double silverAward;
    public double goldAward;

    @Override
    protected String getCreateTableSQL() {
        return "CREATE TABLE " + getTableName() +
                " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_NAME_PLAYER_ID + " INTEGER," +
                COLUMN_NAME_MISSION_CODE + " TEXT," +
                COLUMN_NAME_COMPLETED+ " INTEGER," +
                COLUMN_NAME_BEST_COMPLETION_TIME + " REAL," +
                COLUMN_NAME_BEST_COMPLETION_TIME_ON_HARD + " REAL," +
                COLUMN_NAME_LATEST_TRANSCRIPT + " TEXT," +
                COLUMN_NAME_BEST_SCORE_IF_SIDE_MISSION + " INTEGER," +
                COLUMN_NAME_MOST_WALKING_IF_SIDE_MISSION + " REAL," +
                COLUMN_NAME_AWARDED_BRONZE + " REAL," +
                COLUMN_NAME_AWARDED_SILVER + " REAL," +
                COLUMN_NAME_AWARDED_GOLD + " REAL" +
                " )";
    }

    @Override
    protected ContentValues getValues() {
        // _ID is left out, so inserting these values lets the AUTOINCREMENT key pick it.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_PLAYER_ID, playerId);
        values.put(COLUMN_NAME_MISSION_CODE, missionCode);
        // ContentValues stores the boolean as 1 or 0, matching the == 1 test in getQuery.
        values.put(COLUMN_NAME_COMPLETED, completed);
        values.put(COLUMN_NAME_BEST_COMPLETION_TIME, bestCompletionTime);
        values.put(COLUMN_NAME_BEST_COMPLETION_TIME_ON_HARD, bestCompletionTimeOnHard);
        values.put(COLUMN_NAME_LATEST_TRANSCRIPT, latestTranscript);
        values.put(COLUMN_NAME_BEST_SCORE_IF_SIDE_MISSION, bestScoreIfSideMission);
        values.put(COLUMN_NAME_MOST_WALKING_IF_SIDE_MISSION, mostWalkingIfSideMission);
        values.put(COLUMN_NAME_AWARDED_BRONZE, bronzeAward);
        values.put(COLUMN_NAME_AWARDED_SILVER, silverAward);
        values.put(COLUMN_NAME_AWARDED_GOLD, goldAward);
        return values;
    }

    public static MissionCompletionRecord getForMission (Player player,
                                                          Mission mission,
                                                          SQLiteDatabase db) {
        // Delegates with the mission's code, so both overloads build the same filter.
        return getForMission(player, mission.getMissionCode(), db);
    }

    /**
     * Builds a raw selection because getQuery takes no bind arguments. For player 7 and code
     * O'Hare the filter reads playerId = 7 AND missionCode = 'O''Hare'. A null code becomes the
     * quoted text 'null' through String.valueOf.
     */
    public static MissionCompletionRecord getForMission (Player player,
                                                          String missionCode,
                                                          SQLiteDatabase db) {
        // quotes inside the code are doubled so it stays a single SQL string literal
        String whereClause = COLUMN_NAME_PLAYER_ID + " = " + player.id + " AND " +
                COLUMN_NAME_MISSION_CODE + " = '" + String.valueOf(missionCode).replace("'", "''") + "'";
        // Every matching row is fetched in _ID order, and the list, which may be empty or hold
        // several rows, goes to onlyOne, whose result is returned unchanged.
        return onlyOne(
                MissionCompletionRecord.getQuery(whereClause, db));
    }

    /**
     * whereString goes into the query unchanged with no selection arguments, so callers must quote
     * and escape any text in it. A null whereString selects every row, and no match yields an
     * empty list.
     */
    public static List<MissionCompletionRecord> getQuery(String whereString, SQLiteDatabase db) {
        List<MissionCompletionRecord> records = new ArrayList();

        // Gold is listed before silver here, which does not matter because columns are looked up
        // by name below, not by position.
        String[] projection = {
                _ID,
                COLUMN_NAME_PLAYER_ID,
                COLUMN_NAME_MISSION_CODE,
                COLUMN_NAME_COMPLETED,
                COLUMN_NAME_BEST_COMPLETION_TIME,
                COLUMN_NAME_BEST_COMPLETION_TIME_ON_HARD,
                COLUMN_NAME_LATEST_TRANSCRIPT,
                COLUMN_NAME_BEST_SCORE_IF_SIDE_MISSION,
                COLUMN_NAME_MOST_WALKING_IF_SIDE_MISSION,
                COLUMN_NAME_AWARDED_BRONZE,
                COLUMN_NAME_AWARDED_GOLD,
                COLUMN_NAME_AWARDED_SILVER
        };

        // AUTOINCREMENT keys only grow, so ascending _ID returns rows in insertion order.
        String sortOrder = _ID + " ASC";

        Cursor c = db.query((new MissionCompletionRecord()).getTableName(), projection, whereString, null, null, null, sortOrder);

        // On an empty result moveToFirst returns false and the column lookups are skipped.
        // getColumnIndexOrThrow throws if a projected name is absent from the cursor.
        if (c.moveToFirst()) {
            int _idCol = c.getColumnIndexOrThrow(_ID);
            int playerIdCol = c.getColumnIndexOrThrow(COLUMN_NAME_PLAYER_ID);
            int missionCodeCol = c.getColumnIndexOrThrow(COLUMN_NAME_MISSION_CODE);
            int completedCol = c.getColumnIndexOrThrow(COLUMN_NAME_COMPLETED);
            int bestCompletionTimeCol = c.getColumnIndexOrThrow(COLUMN_NAME_BEST_COMPLETION_TIME);
            int bestCompletionTimeOnHardCol = c.getColumnIndexOrThrow(COLUMN_NAME_BEST_COMPLETION_TIME_ON_HARD);
            int latestTranscriptCol = c.getColumnIndexOrThrow(COLUMN_NAME_LATEST_TRANSCRIPT);
            int bestScoreIfSideMissionCol = c.getColumnIndexOrThrow(COLUMN_NAME_BEST_SCORE_IF_SIDE_MISSION);
            int mostWalkingIfSideMissionCol = c.getColumnIndexOrThrow(COLUMN_NAME_MOST_WALKING_IF_SIDE_MISSION);
            int awardedBronzeCol = c.getColumnIndexOrThrow(COLUMN_NAME_AWARDED_BRONZE);
            int awardedSilverCol = c.getColumnIndexOrThrow(COLUMN_NAME_AWARDED_SILVER);
            int awardedGoldCol = c.getColumnIndexOrThrow(COLUMN_NAME_AWARDED_GOLD);

            while (!c.isAfterLast()) {
                MissionCompletionRecord mcr = new MissionCompletionRecord();
                mcr.id = c.getLong(_idCol);
                mcr.playerId = c.getLong(playerIdCol);
                mcr.missionCode = c.getString(missionCodeCol);
                mcr.completed = c.getInt(completedCol) == 1;
                mcr.bestCompletionTime = c.getInt(bestCompletionTimeCol);
                mcr.bestCompletionTimeOnHard = c.getInt(bestCompletionTimeOnHardCol);
                mcr.latestTranscript = c.getString(latestTranscriptCol);
                mcr.bestScoreIfSideMission = c.getInt(bestScoreIfSideMissionCol);
                mcr.mostWalkingIfSideMission = c.getDouble(mostWalkingIfSideMissionCol);
                mcr.bronzeAward = c.getDouble(awardedBronzeCol);
                mcr.goldAward = c.getDouble(awardedGoldCol);
                mcr.silverAward = c.getDouble(awardedSilverCol);
                records.add(mcr);
                c.moveToNext();
            }
        }
        // Reached on both the empty and non-empty paths, so the cursor is closed before the list
        // is returned.
        if (c != null && c.isClosed() == false) {
            c.close();
        }
        return records;
    }

    /**
     * Returns the code of every row for the player in _ID order. It does not check the completed
     * flag or drop repeated codes, and it returns an empty list when the player has no rows.
     */
    public static List<String> getUnlockedMissionCodes(Player player, SQLiteDatabase db) {
        List<String> unlockedMissions = new ArrayList();
        String whereString = COLUMN_NAME_PLAYER_ID + " = " + player.id;
        String[] projection = {
                MissionCompletionRecord.COLUMN_NAME_MISSION_CODE
        };
        String sortOrder = _ID + " ASC";
        Cursor c = db.query((new MissionCompletionRecord()).getTableName(), projection, whereString, null, null, null, sortOrder);

        if (c.moveToFirst()) {
            int missionCodeCol = c.getColumnIndexOrThrow(COLUMN_NAME_MISSION_CODE);
            while (!c.isAfterLast()) {
                unlockedMissions.add(c.getString(missionCodeCol));
                c.moveToNext();
            }
        }
        if (c.isClosed() == false) {
            c.close();
        }
        return unlockedMissions;

    }

}
