/*
 * Persists one app user's profile and cumulative exercise statistics in an SQLite table, and
 * answers questions about that user's missions, collectibles and scans by counting rows in related
 * tables. getDefaultPlayer loads the lowest-id row through getAll, or inserts a new player with
 * the first story mission unlocked. Callers then change the public fields, for example through
 * updateStatistics or updateAdaptiveFitness, and the base class writes them back using getValues.
 * Mission progress lives in MissionCompletionRecord rows keyed by this player's id. unlockMission
 * must create that record before setMissionCompleted or unlockCollectibles is called for a
 * mission, because both throw when it is absent.
 */
package com.dalralix.thewalk.data.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.BaseContract;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.MissionSummary;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.helpers.WalkDate;
import com.dalralix.thewalk.math.JourneyOutline;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Tracking information about the app's user, consolidating scores and sensor data
 * TODO: Remember to add any subclass variables to getAll
 */
public class Player extends BaseContract {
    private static final String TAG = "Player";
    private static final boolean DLOG = false;

	// region SQLITE
	public static final String COLUMN_NAME_EMAIL_ADDRESS = "emailAddress";
    public static final String COLUMN_NAME_AUTHENTICATION_TOKEN = "authenticationToken";
    public static final String COLUMN_NAME_WALK_LINK_INSTALLATION_KEY = "walkLinkKey";

    public static final String COLUMN_NAME_CREATION_TIMESTAMP = "creationTimestamp";
    public static final String COLUMN_NAME_ADAPTIVE_FITNESS_RATING = "afr";

    public static final String COLUMN_NAME_CALCULATED_WALKING_SPEED = "cws";
    public static final String COLUMN_NAME_DATA_POINTS_IN_CALCULATED_WALKING_SPEED = "cws_dps";
    public static final String COLUMN_NAME_CALCULATED_RUNNING_SPEED = "crs";
    public static final String COLUMN_NAME_DATA_POINTS_IN_CALCULATED_RUNNING_SPEED = "crs_dps";

    public static final String COLUMN_NAME_DAILY_WALKING_RECORD = "dailyWalkingRecord";
    public static final String COLUMN_NAME_DAILY_RUNNING_RECORD = "dailyRunningRecord";

    public static final String COLUMN_NAME_DAILY_EXERCISE_RECORD = "dailyExerciseRecord";
    public static final String COLUMN_NAME_LONGEST_RUN = "longestRun";
    public static final String COLUMN_NAME_LONGEST_WALK = "longestWalk";
    public static final String COLUMN_NAME_TOTAL_RUN_TIME = "totalRunTime";
    public static final String COLUMN_NAME_TOTAL_WALK_TIME = "totalWalkTime";
    public static final String COLUMN_NAME_TOTAL_STEP_COUNT = "totalStepCount";
    public static final String COLUMN_NAME_AVERAGE_DAILY_EXERCISE = "averageDailyExercise";
    public static final String COLUMN_NAME_NO_DAILY_EXERCISE_VALUES = "noDailyExerciseValues";
    //endregion

    //region METHODS
    @Override
	protected String getCreateTableSQL() {
		// Appends this model's columns to the base preamble; getAll reads _ID, so the preamble
		// must supply that column. Each column added here must also appear in getValues and in
		// both the projection and the reader in getAll, or it will not be saved or loaded.
		return super.getCreateTableSQLPreamble() + ","
				+ COLUMN_NAME_EMAIL_ADDRESS + " TEXT,"
                + COLUMN_NAME_AUTHENTICATION_TOKEN + " TEXT,"
                + COLUMN_NAME_WALK_LINK_INSTALLATION_KEY + " TEXT,"
                + COLUMN_NAME_CREATION_TIMESTAMP + " REAL,"
                + COLUMN_NAME_ADAPTIVE_FITNESS_RATING + " REAL,"
                + COLUMN_NAME_CALCULATED_WALKING_SPEED + " REAL,"
                + COLUMN_NAME_DATA_POINTS_IN_CALCULATED_WALKING_SPEED + " INTEGER,"
                + COLUMN_NAME_CALCULATED_RUNNING_SPEED + " REAL,"
                + COLUMN_NAME_DATA_POINTS_IN_CALCULATED_RUNNING_SPEED + " INTEGER,"
                + COLUMN_NAME_DAILY_WALKING_RECORD + " REAL,"
                + COLUMN_NAME_DAILY_RUNNING_RECORD + " REAL,"
                + COLUMN_NAME_DAILY_EXERCISE_RECORD + " REAL,"
                + COLUMN_NAME_LONGEST_RUN + " REAL,"
                + COLUMN_NAME_LONGEST_WALK + " REAL,"
                + COLUMN_NAME_TOTAL_RUN_TIME + " REAL,"
                + COLUMN_NAME_TOTAL_WALK_TIME + " REAL,"
                + COLUMN_NAME_TOTAL_STEP_COUNT + " REAL,"
                + COLUMN_NAME_AVERAGE_DAILY_EXERCISE + " REAL,"
                + COLUMN_NAME_NO_DAILY_EXERCISE_VALUES + " INTEGER"
                + " )";
	}

	@Override
	protected ContentValues getValues() {
        // Maps each stored field to its column by name, so the order of puts does not matter; _ID
        // is not included, leaving the row id to the base class.
        ContentValues v = new ContentValues();
        v.put(COLUMN_NAME_EMAIL_ADDRESS, emailAddress);
        v.put(COLUMN_NAME_AUTHENTICATION_TOKEN, authenticationToken);
        v.put(COLUMN_NAME_WALK_LINK_INSTALLATION_KEY, walkLinkKey);
        v.put(COLUMN_NAME_CREATION_TIMESTAMP, creationTimestamp);
        v.put(COLUMN_NAME_ADAPTIVE_FITNESS_RATING, adaptiveFitnessRating);
        v.put(COLUMN_NAME_CALCULATED_WALKING_SPEED, calculatedWalkingSpeed);
        v.put(COLUMN_NAME_CALCULATED_RUNNING_SPEED, calculatedRunningSpeed);
        v.put(COLUMN_NAME_DATA_POINTS_IN_CALCULATED_WALKING_SPEED, dataPointsInCalculatedWalkingSpeed);
        v.put(COLUMN_NAME_DATA_POINTS_IN_CALCULATED_RUNNING_SPEED, dataPointsInCalculatedRunningSpeed);
        v.put(COLUMN_NAME_DAILY_WALKING_RECORD, dailyWalkingRecord);
        v.put(COLUMN_NAME_DAILY_RUNNING_RECORD, dailyRunningRecord);
        v.put(COLUMN_NAME_DAILY_EXERCISE_RECORD, dailyExerciseRecord);
        v.put(COLUMN_NAME_LONGEST_RUN, longestRun);
        v.put(COLUMN_NAME_LONGEST_WALK, longestWalk);
        v.put(COLUMN_NAME_TOTAL_RUN_TIME, totalRunTime);
        v.put(COLUMN_NAME_TOTAL_WALK_TIME, totalWalkTime);
        v.put(COLUMN_NAME_TOTAL_STEP_COUNT, totalStepCount);
        v.put(COLUMN_NAME_AVERAGE_DAILY_EXERCISE, averageDailyExercise);
        v.put(COLUMN_NAME_NO_DAILY_EXERCISE_VALUES, noDailyExerciseValues);

		return v;
	}
    //endregion

    //region PROPERTIES
    public double creationTimestamp = WalkDate.doubleTime();

	/**
	 * The player's e-mail address, stored locally.
	 */
	public String emailAddress;
	public String authenticationToken;
	public String walkLinkKey;

	/**
	 * [double] Adaptive Fitness Rating is a value from 1-1.5 derived from mission completion times.
	 * 1.00 = 86400 seconds (24hrs) or less and 1.50 = one and a half times that or more
	 */
	public double adaptiveFitnessRating = 1.0;

	/**
	 * An incrementally updated average of the estimated walking speed from each activity narrative
	 */
	public double calculatedWalkingSpeed;
	/**
	 * Running counterpart of calculatedWalkingSpeed, updated by the same incremental average in
	 * updateStatistics.
	 */
	public double calculatedRunningSpeed;

	/**
	 * Number of narratives folded into calculatedWalkingSpeed; calculateAverage uses it as the
	 * weight of the old average, so a value of zero makes the next estimate replace the average
	 * outright.
	 */
	public int dataPointsInCalculatedWalkingSpeed;
	/**
	 * Number of narratives folded into calculatedRunningSpeed, used as its weight in the same way.
	 */
	public int dataPointsInCalculatedRunningSpeed;

	/**
	 * [seconds] The most amount of time spent exercising in a single day.
	 */
	public float dailyExerciseRecord;

	/**
	 * [seconds] The most amount of time spent walking in a single day.
	 */
	public float dailyWalkingRecord;

	/**
	 * [seconds] The most amount of time spent running in a single day.
	 */
	public float dailyRunningRecord;

	/**
	 * [seconds] The most amount of time spent walking in a single session
	 */
	public float longestWalk;

	/**
	 * [seconds] The most amount of time spent running in a single session
	 */
	public float longestRun;

	/**
	 * The total number of seconds the user has spent walking
	 */
	public float totalWalkTime;

	/**
	 * The total number of seconds the user has spent running
	 */
	public float totalRunTime;

	/**
	 * The total number of steps the user has walked
	 */
	public float totalStepCount;

	/**
	 * The average amount of exercise done by the user per day.
	 */
	public float averageDailyExercise;

	/**
	 * The number of days used to calculate the averageDailyExercise value
	 */
	public int noDailyExerciseValues;
    //endregion

    //region ACCESSORS
	public DateTime getCreationDate() {
		// creationTimestamp holds seconds, so multiplying by 1000 gives epoch milliseconds; the
		// long cast drops any fraction of a millisecond.
		return new DateTime((long) (this.creationTimestamp * 1000));
	}
    //endregion

    //region PLAYER LOADING
    /**
	 * Get a list of all players currently installed on the phone
	 */
	public static List<Player> getAll(SQLiteDatabase db) {
		ArrayList<Player> players = new ArrayList<>();

		String[] projection = {
				_ID,
				COLUMN_NAME_EMAIL_ADDRESS,
				COLUMN_NAME_AUTHENTICATION_TOKEN,
				COLUMN_NAME_WALK_LINK_INSTALLATION_KEY,
				COLUMN_NAME_CREATION_TIMESTAMP,
				COLUMN_NAME_ADAPTIVE_FITNESS_RATING,
                COLUMN_NAME_CALCULATED_WALKING_SPEED,
                COLUMN_NAME_DATA_POINTS_IN_CALCULATED_WALKING_SPEED,
                COLUMN_NAME_CALCULATED_RUNNING_SPEED,
                COLUMN_NAME_DATA_POINTS_IN_CALCULATED_RUNNING_SPEED,

				COLUMN_NAME_DAILY_WALKING_RECORD,
				COLUMN_NAME_DAILY_RUNNING_RECORD,
				COLUMN_NAME_DAILY_EXERCISE_RECORD,
				COLUMN_NAME_LONGEST_RUN,
				COLUMN_NAME_LONGEST_WALK,
				COLUMN_NAME_TOTAL_RUN_TIME,
				COLUMN_NAME_TOTAL_WALK_TIME,
				COLUMN_NAME_TOTAL_STEP_COUNT,
				COLUMN_NAME_AVERAGE_DAILY_EXERCISE,
				COLUMN_NAME_NO_DAILY_EXERCISE_VALUES
		};

		// Ascending _ID puts the oldest row first, and getDefaultPlayer takes that first element.
		String sortOrder = _ID + " ASC";

		Player p;
		Cursor c = db.query(
				new Player().getTableName(),
				projection,
				null, // The columns for the WHERE clause
				null, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				sortOrder // The sort order
		);

		// moveToFirst returns false for an empty table, so no Player is built and an empty list is
		// returned.
		if (c.moveToFirst()) {
			// Indexes are resolved once before the loop; getColumnIndexOrThrow throws if the
			// result lacks a column named in the projection.
			int indexID = c.getColumnIndexOrThrow(_ID);
			int indexEmailAddress = c.getColumnIndexOrThrow(COLUMN_NAME_EMAIL_ADDRESS);
			int indexAuthenticationToken = c.getColumnIndexOrThrow(COLUMN_NAME_AUTHENTICATION_TOKEN);
			int indexWalkLinkKey = c.getColumnIndexOrThrow(COLUMN_NAME_WALK_LINK_INSTALLATION_KEY);
			int indexCreationTimestamp = c.getColumnIndexOrThrow(COLUMN_NAME_CREATION_TIMESTAMP);
			int indexAfr = c.getColumnIndexOrThrow(COLUMN_NAME_ADAPTIVE_FITNESS_RATING);

            int indexCws = c.getColumnIndexOrThrow(COLUMN_NAME_CALCULATED_WALKING_SPEED);
            int indexCws_dps = c.getColumnIndexOrThrow(COLUMN_NAME_DATA_POINTS_IN_CALCULATED_WALKING_SPEED);
            int indexCrs = c.getColumnIndexOrThrow(COLUMN_NAME_CALCULATED_RUNNING_SPEED);
            int indexCrs_dps = c.getColumnIndexOrThrow(COLUMN_NAME_DATA_POINTS_IN_CALCULATED_RUNNING_SPEED);

			int indexDailyWalkingRecord = c.getColumnIndexOrThrow(COLUMN_NAME_DAILY_WALKING_RECORD);
			int indexDailyRunningRecord = c.getColumnIndexOrThrow(COLUMN_NAME_DAILY_RUNNING_RECORD);
			int indexDailyExerciseRecord = c.getColumnIndexOrThrow(COLUMN_NAME_DAILY_EXERCISE_RECORD);
			int indexLongestRun = c.getColumnIndexOrThrow(COLUMN_NAME_LONGEST_RUN);
			int indexLongestWalk = c.getColumnIndexOrThrow(COLUMN_NAME_LONGEST_WALK);
			int indexTotalRunTime = c.getColumnIndexOrThrow(COLUMN_NAME_TOTAL_RUN_TIME);
			int indexTotalWalkTime = c.getColumnIndexOrThrow(COLUMN_NAME_TOTAL_WALK_TIME);
			int indexTotalStepCount = c.getColumnIndexOrThrow(COLUMN_NAME_TOTAL_STEP_COUNT);
			int indexAverageDailyExercise = c.getColumnIndexOrThrow(COLUMN_NAME_AVERAGE_DAILY_EXERCISE);
			int indexNoDailyExerciseValues = c.getColumnIndexOrThrow(COLUMN_NAME_NO_DAILY_EXERCISE_VALUES);


			// Each row becomes a new Player whose stored fields are all overwritten from the
			// cursor, including creationTimestamp, which would otherwise hold the current time.
			while (!c.isAfterLast()) {
				p = new Player();
				p.id = c.getLong(indexID);
				p.emailAddress = c.getString(indexEmailAddress);
				p.authenticationToken = c.getString(indexAuthenticationToken);
				p.walkLinkKey = c.getString(indexWalkLinkKey);
				p.creationTimestamp = c.getDouble(indexCreationTimestamp);
				p.adaptiveFitnessRating = c.getDouble(indexAfr);

                p.calculatedWalkingSpeed = c.getDouble(indexCws);
                p.dataPointsInCalculatedWalkingSpeed = c.getInt(indexCws_dps);
                p.calculatedRunningSpeed = c.getDouble(indexCrs);
                p.dataPointsInCalculatedRunningSpeed = c.getInt(indexCrs_dps);

				p.dailyWalkingRecord = c.getFloat(indexDailyWalkingRecord);
				p.dailyRunningRecord = c.getFloat(indexDailyRunningRecord);
				p.dailyExerciseRecord = c.getFloat(indexDailyExerciseRecord);
				p.longestRun = c.getFloat(indexLongestRun);
				p.longestWalk = c.getFloat(indexLongestWalk);
				p.totalRunTime = c.getFloat(indexTotalRunTime);
				p.totalWalkTime = c.getFloat(indexTotalWalkTime);
				p.totalStepCount = c.getFloat(indexTotalStepCount);
				p.averageDailyExercise = c.getFloat(indexAverageDailyExercise);
				p.noDailyExerciseValues = c.getInt(indexNoDailyExerciseValues);
				players.add(p);
				c.moveToNext();
			}
		}
        // The list holds separate objects filled from the cursor, so closing it here does not
        // affect the returned players.
        if (c != null && !c.isClosed()) {
            c.close();
        }

		return players;
	}

    /**
     * Only one player is supported. So whenever you need a player object, use getDefaultPlayer
     */
    public static Player getDefaultPlayer(SQLiteDatabase db) {
        Player player;
        List<Player> players = getAll(db);
        // With several rows, the one with the lowest _ID is returned.
        if (players.size() > 0) {
            player = players.get(0);
        } else {
            // insert runs before unlockMission, which copies this player's id into the new
            // completion record's playerId.
            player = new Player();
            player.insert(db);

            // A new player starts with the first story mission unlocked
            player.unlockMission("TW-E01", db);
        }
        return player;
    }
    //endregion

    //region UTILITY
    public DateTime getLastActivityNarrativeTime(SQLiteDatabase db) {
        Log.i(TAG, "getLastActivityNarrativeTime()");

        String[] projection = {
                "endTime"
        };

        String sortOrder = "endTime" + " DESC";

        // Selects the single latest endTime across all narratives; the limit of one keeps SQLite
        // from returning every row.
        Cursor c = db.query(
                new ActivityNarrative().getTableName(),
                projection,
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder, // The sort order
                "1" // A limit for the query
        );
        try {
            // With no narratives, the result is one day before the player's creation date.
            if (c.getCount() == 0) {
                Log.i(TAG, "GETTING CREATION DATE - no activity narratives found:");
                Log.i(TAG, this.getCreationDate().minusDays(1).toString());
                return this.getCreationDate().minusDays(1);

            } else {
                c.moveToFirst();
                // endTime is treated as seconds and converted to milliseconds in the same way as
                // getCreationDate.
                double endTime = c.getDouble(0);
                Log.i(TAG, "GETTING DATE FROM DB:");
                Log.i(TAG, new DateTime((long) (endTime * 1000)).toString());
                Log.i(TAG, "endTime: " + endTime);

                return new DateTime((long) (endTime * 1000));
            }
        } finally {
            // The finally block closes the cursor on both return paths.
            if (c != null && !c.isClosed()) c.close();
        }
    }

    /**
     * Folds one narrative into the lifetime statistics in memory only; nothing is written, so the
     * caller must persist the player afterwards. A narrative with null journey outlines is
     * rejected before any field changes, so that failure leaves the player untouched.
     */
    public void updateStatistics(ActivityNarrative narrative) {
        if (narrative.getJourneyOutlines() == null) throw new RuntimeException("Cannot call updateStatistics with a narrative that doesn't have a journey outline.");

        // The record fields keep the larger of the stored value and this narrative's seconds,
        // while the totals simply accumulate.
        dailyExerciseRecord = (float) Math.max(this.dailyExerciseRecord, narrative.getSecondsExercising());
        dailyWalkingRecord = (float) Math.max(this.dailyWalkingRecord, narrative.getSecondsWalking());
        dailyRunningRecord = (float) Math.max(this.dailyRunningRecord, narrative.getSecondsRunning());
        totalWalkTime += narrative.getSecondsWalking();
        totalRunTime += narrative.getSecondsRunning();
        totalStepCount += narrative.getStepCount();

        // Each outline counts toward longestRun or longestWalk according to its dominant activity;
        // an outline with any other dominant activity changes neither field.
        for (JourneyOutline jo : narrative.getJourneyOutlines()) {
            switch (jo.getDominantActivity()) {
                case RUNNING:
                    this.longestRun = Math.max(this.longestRun, jo.getSecondsRan());
                    break;
                case WALKING:
                    this.longestWalk = Math.max(this.longestWalk, jo.getSecondsWalked());
                    break;
            }
        }

        // Adjust the estimated speeds
        if (narrative.getEstWalkingSpeed() > 0.1) {
            // Estimates of 0.1 or less are skipped and do not raise the data-point count, so
            // narratives without a usable speed do not pull the average toward zero.
            this.calculatedWalkingSpeed = calculateAverage(
                    this.calculatedWalkingSpeed,
                    this.dataPointsInCalculatedWalkingSpeed,
                    narrative.getEstWalkingSpeed());

            // The count is raised only after the average is computed, because calculateAverage
            // needs the number of points already in the old average.
            this.dataPointsInCalculatedWalkingSpeed++;
        }
        if (narrative.getEstRunningSpeed() > 0.1) {
            this.calculatedRunningSpeed = calculateAverage(
                    this.calculatedRunningSpeed,
                    this.dataPointsInCalculatedRunningSpeed,
                    narrative.getEstRunningSpeed());

            this.dataPointsInCalculatedRunningSpeed++;
        }

        // Unlike the speeds, every narrative counts here, including one with zero exercise, and
        // noDailyExerciseValues advances once per call.
        this.averageDailyExercise = (float) calculateAverage(
                this.averageDailyExercise,
                this.noDailyExerciseValues,
                narrative.getSecondsExercising());
        this.noDailyExerciseValues++;
    }

    private double calculateAverage(double currentAverage, int dataPointsInAverage, double newValue) {
        // Incremental mean: the old average is weighted by its point count and one value is added.
        // For example, an average of 1.2 over 3 points with a new value of 2.0 gives (3.6 + 2.0) /
        // 4 = 1.4; with zero points the result is just the new value.
        return (currentAverage * dataPointsInAverage + newValue) / (dataPointsInAverage + 1);
    }

    /**
     * Unlock a collectible for the player's specific Mission Completion Record, unless they already have one.
     * @return the collectibles that were newly unlocked
     */
    public ArrayList<Collectible> unlockCollectibles(List<Collectible> newCollectibles, Mission mission, SQLiteDatabase db) {
        // The mission's completion record must already exist, normally created by unlockMission;
        // without it the method throws before inserting anything.
        MissionCompletionRecord mcr = MissionCompletionRecord.getForMission(this, mission, db);
        if (mcr == null) throw new RuntimeException("Trying to unlock collectibles for a mission that has no mission completion record. It should not be possible to play a mission before the MCR for the mission exists.");

        // Skip any collectibles they already have
        ArrayList<Collectible> unlockedCollectibles = new ArrayList<>();
        for(Collectible collectible : newCollectibles) {
            // Collectibles for which testExists reports an event under this record are skipped,
            // and the returned list holds only those inserted here.
            if (!ContentUnlockEvent.testExists(collectible, mcr, db)) {
                ContentUnlockEvent cue = new ContentUnlockEvent();
                cue.contentCode = collectible.getContentCode();
                // The flavour is stored as the enum ordinal, so reordering the Collectible.Flavour
                // constants would change the meaning of rows already saved; the count queries
                // below filter on the same ordinals.
                cue.flavour = collectible.getFlavour().ordinal();
                cue.timestamp = WalkDate.doubleTime();
                cue.missionCompletionRecordId = mcr.id;
                cue.insert(db);

                unlockedCollectibles.add(collectible);
            }
        }

        return unlockedCollectibles;
    }

    /**
     * Unlock a record that the player scanned this particular detail on the given mission.
     */
    public void unlockScannableDetail(ScannableDetail detail, MissionCompletionRecord missionCompletionRecord, SQLiteDatabase db) {
        // Unlike unlockCollectibles, no existence check is made, so each call inserts a new scan
        // event, even for a detail scanned before.
        DetailScanEvent dse = new DetailScanEvent();
        dse.contentCode = detail.getCode();
        // Special details are stored with the SPECIAL_AUDIO ordinal and all others with NORMAL.
        dse.flavour = detail.isSpecial() ? Collectible.Flavour.SPECIAL_AUDIO.ordinal() : Collectible.Flavour.NORMAL.ordinal();
        dse.timestamp = WalkDate.doubleTime();
        dse.missionCompletionRecordId = missionCompletionRecord.id;
        dse.insert(db);
    }

    /**
     * Updates the MCR for the mission. A timed out mission is not marked as completed.
     */
    public void setMissionCompleted(Mission mission, double missionCompletionTime, boolean timedOut, SQLiteDatabase db) {
        MissionCompletionRecord mcr = MissionCompletionRecord.getForMission(this, mission, db);
        if (mcr == null) throw new RuntimeException("Trying to complete a mission that has no mission completion record. It should not be possible to play a mission before the MCR for the mission exists.");

        // bestCompletionTime starts at Integer.MAX_VALUE, so the first completion replaces it; for
        // example, 5000.7 seconds against that start gives a min of 5000.7, truncated to 5000 by
        // the int cast. The best time is kept whether or not the attempt timed out.
        mcr.bestCompletionTime = (int)Math.min(missionCompletionTime, mcr.bestCompletionTime);
        // completed reflects only the latest call: a timed-out attempt sets it to false even after
        // an earlier success.
        mcr.completed = !timedOut;
        mcr.update(db);
    }

    public boolean isMissionCompleted(MissionSummary mission, SQLiteDatabase db) {
        return this.isMissionCompleted(mission.getMissionCode(), db);
    }
    public boolean isMissionCompleted(String missionCode, SQLiteDatabase db) {
        // A null code returns false without querying.
        if (missionCode == null) return false;
        // The mission code is bound as a query argument, while the numeric player id and completed
        // flag are formatted in with Locale.US so the digits stay ASCII.
        String where = String.format(Locale.US, "%s = ? AND %s = %d AND %s = %d",
                "missionCode",
                "playerId", id,
                "completed", 1
        );
        // Any row matching this player, this mission and completed = 1 makes the result true.
        return DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where, new String[]{missionCode}) > 0;
    }

    /**
     * Updates the player's Adaptive Fitness from the time taken to complete a mission
     */
    public void updateAdaptiveFitness(double completionSeconds, SQLiteDatabase db) {
        // The target is the completion time in days, clamped to the range 1.00 to 1.50. For
        // example, 108000 seconds is 1.25 days; from a rating of 1.0 the step is (1.25 - 1.0) *
        // 0.1 = 0.025, giving 1.025.
        double desiredValue = completionSeconds / (60 * 60 * 24); // seconds to days
        desiredValue = Math.max(1.00, Math.min(1.50, desiredValue));

        // Each call closes only a tenth of the gap, so one unusual time shifts the rating little;
        // a rating that starts within the clamp range stays within it.
        double weightedDelta = (desiredValue - adaptiveFitnessRating) * 0.1;
        adaptiveFitnessRating = adaptiveFitnessRating + weightedDelta;
        // Unlike updateStatistics, this writes the player row immediately.
        update(db);
    }

    /**
     * Sets the next mission for the player, unlocking that MCR.
     * @return the next mission, or null if the current mission is the last one
     */
    @Nullable
    public MissionSummary unlockNextMission(MissionSummary currentMission, SQLiteDatabase db) {
        WalkApplication app = WalkApplication.getInstance();
        boolean foundCurrentMission = false;
        // Missions are walked in the order getAllMissions returns them. The mission immediately
        // after the current code is unlocked and returned; if the current code is last or absent,
        // the loop ends with null and nothing is unlocked.
        for(MissionSummary summary : app.getAllMissions()) {
            if (foundCurrentMission) {
                unlockMission(summary, db);
                return summary;
            }
            // The flag is set after the check above, so the matching mission itself is never
            // unlocked; only the next iteration acts on the flag.
            if (summary.getMissionCode().equals(currentMission.getMissionCode())) foundCurrentMission = true;
        }
        return null;
    }

    public void unlockMission(MissionSummary mission, SQLiteDatabase db) {
        unlockMission(mission.getMissionCode(), db);
    }
    public void unlockMission(String missionCode, SQLiteDatabase db) {
        // Repeated calls are harmless: an existing record for this player and code is left as it
        // is, including its completion state and best times.
        MissionCompletionRecord existing = MissionCompletionRecord.getForMission(this, missionCode, db);
        if (existing == null) {
            MissionCompletionRecord mcr = new MissionCompletionRecord();
            mcr.playerId = id;
            mcr.missionCode = missionCode;
            mcr.completed = false;
            // Best times start at Integer.MAX_VALUE so that the first recorded completion wins the
            // min in setMissionCompleted.
            mcr.bestCompletionTime = Integer.MAX_VALUE;
            mcr.bestCompletionTimeOnHard = Integer.MAX_VALUE;

            mcr.insert(db);
        }
    }

    /**
     * The number of missions unlocked for this player
     */
    public long getUnlockedMissionCount(SQLiteDatabase db) {
        // unlockMission creates one completion record per mission for this player, so counting
        // those rows counts unlocked missions.
        String where = "playerId" + " = " + id;
        return DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where);
    }

    /**
     * The adaptive fitness rating, or 1.0 when adaptive fitness is disabled
     */
    public double getAdaptiveFitnessRatingIfEnabled() {
        // The stored rating is still updated either way; only this read is overridden by the
        // global flag.
        return WalkApplication.adaptiveFitnessEnabled ? adaptiveFitnessRating : 1.0;
    }
    //endregion

    //region UTILITY - ACHIEVEMENTS
    /**
     * Returns the number of story missions completed.
     */
    public int getStoryMissionsUnlocked(SQLiteDatabase db) {
        // LIKE 'TW-E%' matches codes with that prefix, and only rows with completed = 1 are
        // counted; the filter has no playerId term, so every matching row in the table counts.
        String where =
                String.format("%s LIKE %s AND %s = %d",
                        "missionCode", "'TW-E%'",
                        "completed", 1);

        return (int) DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where);
    }

    public int getTotalAchievementsStoryBronze(SQLiteDatabase db) {
        // A story record counts here when its awardedDidItInADay value is above zero; the silver
        // and gold tallies below differ only in the award column.
        String where =
                String.format("%s LIKE %s AND %s > %d",
                        "missionCode", "'TW-E%'",
                        "awardedDidItInADay", 0);

        return (int) DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where);
    }

    public int getTotalAchievementsStorySilver(SQLiteDatabase db) {
        String where =
                String.format("%s LIKE %s AND %s > %d",
                        "missionCode", "'TW-E%'",
                        "awardedKeepMoving", 0);

        return (int) DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where);
    }

    public int getTotalAchievementsStoryGold(SQLiteDatabase db) {
        String where =
                String.format("%s LIKE %s AND %s > %d",
                        "missionCode", "'TW-E%'",
                        "awardedHundredPercent", 0);

        return (int) DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where);
    }

    public int getChallengeMissionsUnlocked(SQLiteDatabase db) {
        // Same as the story count, using the challenge prefix 'TW-C%'.
        String where =
                String.format("%s LIKE %s AND %s = %d",
                        "missionCode", "'TW-C%'",
                        "completed", 1);

        return (int) DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where);
    }

    /**
     * Challenge counterparts of the three story award tallies above, using the same award columns.
     */
    public int getTotalAchievementsChallengeBronze(SQLiteDatabase db) {
        String where =
                String.format("%s LIKE %s AND %s > %d",
                        "missionCode", "'TW-C%'",
                        "awardedDidItInADay", 0);

        return (int) DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where);
    }

    public int getTotalAchievementsChallengeSilver(SQLiteDatabase db) {
        String where =
                String.format("%s LIKE %s AND %s > %d",
                        "missionCode", "'TW-C%'",
                        "awardedKeepMoving", 0);

        return (int) DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where);
    }

    public int getTotalAchievementsChallengeGold(SQLiteDatabase db) {
        String where =
                String.format("%s LIKE %s AND %s > %d",
                        "missionCode", "'TW-C%'",
                        "awardedHundredPercent", 0);

        return (int) DatabaseUtils.queryNumEntries(db, MissionCompletionRecord.TABLE_NAME, where);
    }

    public int getUnlockedCollectiblesCount(MissionCompletionRecord mcr, SQLiteDatabase db) {
        // Counts every unlock event under this completion record, whatever its flavour.
        String where = String.format("%s = %d",
                "missionCompletionRecordId", mcr.id);
        return (int) DatabaseUtils.queryNumEntries(db, ContentUnlockEvent.TABLE_NAME, where);
    }

    public int getUnlockedBonusCollectiblesCount(MissionCompletionRecord mcr, SQLiteDatabase db) {
        // Only events with the INVENTORY flavour ordinal count as bonus collectibles.
        String where = String.format("%s = %d AND %s = %d",
                "missionCompletionRecordId", mcr.id,
                "flavour", Collectible.Flavour.INVENTORY.ordinal()
        );
        return (int)DatabaseUtils.queryNumEntries(db, ContentUnlockEvent.TABLE_NAME, where);
    }

    public int getTotalScannedDetailsCount(SQLiteDatabase db) {
        // With no filter, this counts every scan event row in the table.
        return (int) DatabaseUtils.queryNumEntries(db, DetailScanEvent.TABLE_NAME);
    }

    public int getScannedDetailsCount(MissionCompletionRecord mcr, SQLiteDatabase db) {
        // Counts scan events under one record, including repeats, since unlockScannableDetail
        // inserts a row on each call.
        String where = String.format("%s = %d",
                "missionCompletionRecordId", mcr.id);
        return (int) DatabaseUtils.queryNumEntries(db, DetailScanEvent.TABLE_NAME, where);
    }
    public int getTotalUnlockedBonusCollectiblesCount(SQLiteDatabase db) {
        // Only count unlocked "bonus" content - the inventory flavour
        String where = String.format("%s = %d",
                "flavour", Collectible.Flavour.INVENTORY.ordinal()
        );
        // Same flavour filter as getUnlockedBonusCollectiblesCount, but across all completion
        // records.
        return (int)DatabaseUtils.queryNumEntries(db, ContentUnlockEvent.TABLE_NAME, where);
    }
    //endregion
}
