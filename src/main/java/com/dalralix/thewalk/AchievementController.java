package com.dalralix.thewalk;

import android.database.sqlite.SQLiteDatabase;

import com.dalralix.thewalk.data.json.MapData;
import com.dalralix.thewalk.data.json.MissionState;
import com.dalralix.thewalk.data.models.AchievementUnlockEvent;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.data.models.UpdateReport;
import com.dalralix.thewalk.helpers.WalkDate;

/**
 * Gives the three awards of a mission and stores them on its MissionCompletionRecord.
 * Story missions: bronze for finishing within a day of the start, silver for never resting more
 * than a day between exercise, gold for unlocking every collectible and scannable detail.
 * Challenge missions: bronze for finishing, silver for at least half the pickups on the path,
 * gold for all of them.
 */
public class AchievementController {

	private static final double ONE_DAY = 86400.0;

	// The controller builds this before its mission state exists, so the state is read only later.
	private final GameController mGameController;

	public AchievementController(GameController gameController) {
		mGameController = gameController;
	}

	/**
	 * A gap of more than a day since the last exercise loses the keep moving award.
	 */
	public void recordExercise(UpdateReport report) {
		MissionState state = mGameController.getMissionState();
		double reportTime = WalkDate.doubleTime(report.getDate());
		if (reportTime - state.getLastExercise() > ONE_DAY) {
			state.setDidKeepMoving(false);
		}
		state.setLastExercise(reportTime);
	}

	public void updateAchievements() {
		if (!mGameController.getMission().isStoryMission()) {
			return;
		}
		SQLiteDatabase db = getDatabase();
		MissionCompletionRecord mcr = getRecord(db);
		boolean changed = false;

		if (isFinishedInTime()) {
			if (mcr.bronzeAward == 0 && getDuration() <= ONE_DAY) {
				mcr.bronzeAward = award(mcr, "-B", db);
				changed = true;
			}
			if (mcr.silverAward == 0 && mGameController.getMissionState().didKeepMoving()) {
				mcr.silverAward = award(mcr, "-S", db);
				changed = true;
			}
		}
		if (mcr.goldAward == 0 && getUnlockedShare(mcr, db) == 1) {
			mcr.goldAward = award(mcr, "-G", db);
			changed = true;
		}

		if (changed) {
			mcr.update(db);
		}
	}

	/**
	 * Called once a challenge is finished in time.
	 */
	public void updateChallengeAchievements(int pickupsOnPath) {
		SQLiteDatabase db = getDatabase();
		MissionCompletionRecord mcr = getRecord(db);
		int pickupCount = mGameController.getPickupLocations().length;

		if (mcr.bronzeAward == 0) {
			mcr.bronzeAward = award(mcr, "-B", db);
		}
		if (mcr.silverAward == 0 && pickupsOnPath * 2 >= pickupCount) {
			mcr.silverAward = award(mcr, "-S", db);
		}
		if (mcr.goldAward == 0 && pickupsOnPath >= pickupCount) {
			mcr.goldAward = award(mcr, "-G", db);
		}
		mcr.update(db);
	}

	/**
	 * 1 once the bronze award is given, else 0.
	 */
	public float getDidItInADayProgress() {
		return getRecord(getDatabase()).bronzeAward > 0 ? 1 : 0;
	}

	/**
	 * 1 once the silver award is given, else 0.
	 */
	public float getKeepMovingProgress() {
		return getRecord(getDatabase()).silverAward > 0 ? 1 : 0;
	}

	/**
	 * 1 once the gold award is given, else 0.
	 */
	public float getHundredPercentProgress() {
		return getRecord(getDatabase()).goldAward > 0 ? 1 : 0;
	}

	private boolean isFinishedInTime() {
		MissionState state = mGameController.getMissionState();
		return state.getEndTime() != 0 && !state.isMissionTimedOut();
	}

	private double getDuration() {
		MissionState state = mGameController.getMissionState();
		return state.getEndTime() - state.getStartTime();
	}

	private float getUnlockedShare(MissionCompletionRecord mcr, SQLiteDatabase db) {
		MapData mapData = mGameController.getMission().getMapData();
		int total = mapData.getCollectibles().length + mapData.getScannableDetails().length;
		int unlocked = mGameController.getPlayer().getUnlockedCollectiblesCount(mcr, db)
				+ mGameController.getPlayer().getScannedDetailsCount(mcr, db);
		return Math.min(1f, (float) unlocked / total);
	}

	/**
	 * Records the award as an event with the code "<missionCode><suffix>" and returns its time,
	 * the value stored on the record.
	 */
	private double award(MissionCompletionRecord mcr, String suffix, SQLiteDatabase db) {
		AchievementUnlockEvent event = new AchievementUnlockEvent();
		event.contentCode = mcr.missionCode + suffix;
		event.timestamp = WalkDate.doubleTime();
		event.missionCompletionRecordId = mcr.id;
		event.insert(db);
		return event.timestamp;
	}

	private MissionCompletionRecord getRecord(SQLiteDatabase db) {
		return MissionCompletionRecord.getForMission(mGameController.getPlayer(), mGameController.getMission(), db);
	}

	private SQLiteDatabase getDatabase() {
		return WalkApplication.getInstance().getDatabaseHelper().getWritableDatabase();
	}
}
