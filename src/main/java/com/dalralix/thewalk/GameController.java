/*
 * Drives one walking mission: exercise reports move a "ghost" position along a route, and the
 * mission state is saved after each change. Collectibles, achievements and follow-on missions are
 * unlocked along the way. A controller is built either fresh from a mission and route, which saves
 * at once, or from saved state, which rebuilds the route from stored path IDs or custom route
 * points. update() moves only the ghost, and manualUpdate() later brings the real position up to
 * it. An ended mission is normally settled in manualUpdate(). Update callbacks fire after the
 * state has been saved.
 */
package com.dalralix.thewalk;

import android.database.sqlite.SQLiteDatabase;

import com.dalralix.thewalk.data.json.AnchoredCoordinate;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.MissionState;
import com.dalralix.thewalk.data.json.MissionSummary;
import com.dalralix.thewalk.data.json.PickupLocation;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.data.models.UpdateReport;
import com.dalralix.thewalk.helpers.WalkDate;
import com.dalralix.thewalk.math.ChallengeRoute;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.math.Route;

import java.util.ArrayList;
import java.util.List;

public class GameController {
	/**
	 * SETUP is reported only for challenge missions with no positive start time; isCompleted
	 * counts a timeout as completed too.
	 */
	public enum MissionStatus {
		IN_PROGRESS,
		COMPLETE,
		TIMED_OUT,
		SETUP;
		
		public boolean isCompleted() {
			return this == COMPLETE || this == TIMED_OUT;
		}
	}
	
	private static final boolean DLOG = false;
	
	private static final String TAG = GameController.class.getSimpleName();

	private static final boolean DLOG_AUTOPLAY = false;
	
	private final Mission mMission;
	/**
	 * Persisted record of progress, written out by save(), which also copies the route's path data
	 * into it.
	 */
	private final MissionState mState;

	/**
	 * Story missions use a Route over active path IDs and challenge missions a ChallengeRoute over
	 * custom points; startChallengeMission replaces it.
	 */
	private Route mRoute;
	private PickupLocation [] mPickupLocations;
	/**
	 * Audio collectibles unlocked since the last clear; the list itself is returned, so callers
	 * see later additions.
	 */
	private ArrayList<Collectible> mRecentlyUnlockedCollectibles;
	private boolean mHasNewUnlocks;
	private GameControllerListener mListener;	
	private final Player mPlayer;
	private final AchievementController mAchievementController;
	
	public GameController(Mission mission, Player player, Route route) {
		mMission = mission;
		mPlayer = player;
		// The route must be set before the positions below, which are read from its start point.
		setRoute(route);
		mAchievementController = new AchievementController(this);
		
		mState = new MissionState();
		mState.setMissionCode(mission.getMissionCode());
		mState.setRealPosition(mRoute.getStartPointAsAnchoredCoordinate());
		mState.setGhostPosition(mRoute.getStartPointAsAnchoredCoordinate());
		
		// Challenge missions get no start time here, so they stay in SETUP until
		// startChallengeMission sets one.
		if(mMission.isStoryMission()) {
			mState.setStartTime(WalkDate.doubleTime());
		}
		mState.setTimezoneOffset(WalkDate.timezoneOffset());
		mState.setDidKeepMoving(true); 
		mState.setLastExercise(WalkDate.doubleTime()); //Initialise to now.
		
		mPickupLocations = mission.getMapData().getPickupLocations();
		
		mRecentlyUnlockedCollectibles = new ArrayList<Collectible>();
		mHasNewUnlocks = false;
		
		// Saved at once so a new mission is stored before any report arrives.
		save();
	}

	/**
	 * Restores a saved mission; unlike the other constructor it does not save.
	 */
	public GameController(MissionState state, Player player) throws LoadMissionException {
		mState = state;
		mMission = WalkApplication.getInstance().getMission(state.getMissionCode());
		mPlayer = player;
		
		if(mMission.isStoryMission()) {
			mRoute = new Route(mMission, state.getActivePathIDs());
		} else {
			mRoute = new ChallengeRoute(mMission, state.getCustomRoutePoints());
		}
		
		mAchievementController = new AchievementController(this);
		
		mPickupLocations = mMission.getMapData().getPickupLocations();
		
		mRecentlyUnlockedCollectibles = new ArrayList<Collectible>();		
		mHasNewUnlocks = false;
	}

	//Mission progress
	private boolean isMissionFinished() {
		// Any nonzero end time, including one set by a timeout, counts as finished.
		return mState.getEndTime() != 0; 
	}
	
	private boolean isMissionStarted() {
		return mState.getStartTime() > 0;
	}
	
	//UI
	public boolean isManualUpdateAvailable() {		
		// Strictly more than 30 accrued units is needed; exactly 30 does not offer a manual
		// update.
		return mState.getExerciseTimeAccruedSinceLastUpdate() > 30.0;
	}
	
	private boolean missionFinishedWithTimeOut() {
		return mState.isMissionTimedOut();
	}

	public void clearRecentlyUnlockedCollectibles() {
		mRecentlyUnlockedCollectibles.clear();
		setNewUnlocks(false);
	}

	public ArrayList<Collectible> getRecentlyUnlockedCollectibles() {
		return mRecentlyUnlockedCollectibles;
	}

	public boolean hasNewUnlocks() {
		return mHasNewUnlocks;
	}

	public void setNewUnlocks(boolean value) {
		mHasNewUnlocks = value;
	}

	//Updates
	public void update(UpdateReport report) {
		// Once an end time is set, further reports are ignored, so no more exercise accrues.
		if(!isMissionFinished()) {
			// The timeout check comes first, so the report that crosses the limit ends the mission
			// and its exercise is not counted.
			if(missionJustTimedOut(report)) {
				mState.setMissionTimedOut(true);
				mState.setEndTime(WalkDate.doubleTime(report.getDate()));
				save();
				if(mListener != null) { 
					mListener.onUpdate(); 
				}
			} else if(report.isExercise()) {
				mAchievementController.recordExercise(report);
				
				// The accrued time is reset by manualUpdate; the totals are not.
				mState.setExerciseTimeAccruedSinceLastUpdate(mState.getExerciseTimeAccruedSinceLastUpdate() + report.getDuration());
				mState.setTotalExerciseTime(mState.getTotalExerciseTime() + report.getDuration());
				mState.setTotalSteps(mState.getTotalSteps() + report.getStepCount());
				
				// Example: a duration of 60 gives 12, a fitness rating of 1.5 makes it 18, and a
				// length multiplier of 2 makes it 36 world units.
				float progressEarned = calculateProgress(report);
				progressEarned *= (float) WalkApplication.getInstance().getPlayer().getAdaptiveFitnessRatingIfEnabled();
				progressEarned *= mMission.getMapData().getMissionLengthMultiplier();
				
				AnchoredCoordinate newPosition = mRoute.moveAlongRouteByDistanceInWorldUnits(mState.getGhostPosition(), progressEarned, 100);				
				// Read before setGhostPosition, so it still holds the ghost position from before
				// this move.
				AnchoredCoordinate lastGhostPosition = mState.getGhostPosition();
				mState.setGhostPosition(newPosition);
				
				// Only the end time is set here; completion handling waits for manualUpdate.
				if(isEndOfRoute(newPosition)) {
					mState.setEndTime(WalkDate.doubleTime(report.getDate()));
				}
				
				// Saved before unlocking, so the stored state already holds the new ghost position
				// and any end time.
				save();

				setNewUnlocks(false);
				// The span runs from the real position, which was last set by a manual update, to
				// the ghost. Items passed in earlier reports are offered again, and
				// unlockCollectibles decides which ones are new.
				List<Collectible> newCollectibles = getCollectiblesBetweenCoordinates(mState.getRealPosition(), mState.getGhostPosition());
				ArrayList<Collectible> unlockedCollectibles = mPlayer.unlockCollectibles(newCollectibles, mMission, WalkApplication.getInstance().getDatabaseHelper().getWritableDatabase());
				for (Collectible unlockedCollectible : unlockedCollectibles) {
					if(unlockedCollectible.getFlavour() == Collectible.Flavour.AUDIO) {
						mRecentlyUnlockedCollectibles.add(unlockedCollectible);
					    setNewUnlocks(true);
					}
				}
				
				getAchievementController().updateAchievements();
				
				// Only the span from the previous ghost to the new one is used, so each audio
				// collectible is queued on the report that crosses it.
				List<Collectible> newAudioCollectiblesToPlay = getCollectiblesBetweenCoordinates(lastGhostPosition, mState.getGhostPosition(), Collectible.Flavour.AUDIO);
				if(WalkApplication.autoplayAudioEnabled && !newAudioCollectiblesToPlay.isEmpty()) {
					WalkApplication.getInstance().getAudioHelper().queue(new ArrayList<Collectible>(newAudioCollectiblesToPlay));
				}
									
				if(mListener != null) { mListener.onUpdate();}			
			}
		}
	}
	
	public void manualUpdate() {
		mState.setExerciseTimeAccruedSinceLastUpdate(0);			
		// A new AnchoredCoordinate is built from the ghost rather than sharing the ghost object.
		mState.setRealPosition(new AnchoredCoordinate(mState.getGhostPosition())); 						
		save();
		
		if(mListener != null) {
			mListener.onManualUpdate();
		}

		// Mission end handling happens only here, after the player acknowledges the update, not
		// when the end time is set in update; it runs once, as it marks the end acknowledged.
		if(isMissionFinished() && !mState.hasPlayerAcknowledgedMissionFinished()) {
			onMissionEnd();
		}
	}
	
	private List<Collectible> getCollectiblesBetweenCoordinates(AnchoredCoordinate start, AnchoredCoordinate end) {
		List<Collectible> collected = new ArrayList<Collectible>();
		for (Collectible c : mMission.getMapData().getCollectibles()) {
			if(mRoute.isCoordinateStrictlyBetweenTestCoordinates(c.getTriggeringPoint(), start, end)) {
				collected.add(c);
			}
		}
		return collected;
	}
	
	/**
	 * Same as above but keeps only collectibles of the given flavour.
	 */
	private List<Collectible> getCollectiblesBetweenCoordinates(AnchoredCoordinate start, AnchoredCoordinate end, Collectible.Flavour flavour) {
		List<Collectible> collected = new ArrayList<Collectible>();
		for (Collectible c : mMission.getMapData().getCollectibles()) {
			if(c.getFlavour() == flavour && mRoute.isCoordinateStrictlyBetweenTestCoordinates(c.getTriggeringPoint(), start, end)) {
				collected.add(c);
			}
		}
		return collected;
	}
	
	public void save() {
		if(!mMission.isStoryMission()) {
			// Challenge routes also store their custom points so the restoring constructor can
			// rebuild a ChallengeRoute.
			mState.setCustomRoutePoints(mRoute);
			mState.setActivePathIDs(mRoute.getPathIDs());
		} else {
			mState.setActivePathIDs(mRoute.getPathIDs());
		}
		
		WalkApplication.getInstance().writeState(mState);
	}
	
	private boolean isEndOfRoute(AnchoredCoordinate newPosition) {
		// Reaching the end of an earlier path does not count; it must be the end of the route's
		// last path.
		return newPosition.getPathName().equals(mRoute.getLastPath().getPathID()) &&
			   newPosition.isEndOfPath();
	}
	
	private float calculateProgress(UpdateReport report) {
		// Example: a duration of 30 gives 6 world units before the multipliers in update.
		return report.isExercise() ? (float)(0.2 * report.getDuration()) : 0;
	}

	private boolean missionJustTimedOut(UpdateReport report) {
		double startTime = mState.getStartTime();
		double reportTime = WalkDate.doubleTime(report.getDate());
		// Story missions count from construction; challenge missions count from
		// startChallengeMission and never time out during setup. Example: a challenge started at t
		// and reported at t+90000 is past 86400, so it has timed out.
		if(mMission.isStoryMission()) {
			// one week, in seconds
			return reportTime - startTime > 604800.0;
		} else {
			// one day, in seconds
			return (getMissionStatus() == MissionStatus.SETUP) ? 
					false : reportTime - startTime > 86400.0;
		}
	}

	public boolean playerHasCompletedPath(MapPath path) {
		String currentPositionPath = mState.getGhostPosition().getPathName();
		return mRoute.pathPrecedesPath(path.getPathID(), currentPositionPath);
	}
	
	private void onMissionEnd() {
		SQLiteDatabase db = WalkApplication.getInstance().getDatabaseHelper().getWritableDatabase();
		// The same duration feeds both the completion record and the adaptive fitness update.
		mPlayer.setMissionCompleted(mMission, getMissionDuration(), mState.isMissionTimedOut(), db);
		mPlayer.updateAdaptiveFitness(getMissionDuration(), db);
		// Timed-out missions skip every unlock.
		if(!mState.isMissionTimedOut()) {
			MissionSummary nextMission = mPlayer.unlockNextMission(mMission, db);			
			
			if(!mMission.isStoryMission()) {
				int unlockCount = 0;
				for (PickupLocation loc : getPickupLocations()) {
					if(loc.isOnPath()) {
						unlockCount++;
					}
				}
				getAchievementController().updateChallengeAchievements(unlockCount);
			}
			
			// If the unlocked next mission is a challenge, its successor is unlocked as well.
			if(nextMission != null && !nextMission.isStoryMission()) {
				mPlayer.unlockNextMission(nextMission, db);
			}
		}
		// Setting this flag stops manualUpdate from running end handling again.
		mState.setPlayerAcknowledgedMissionFinished(true);
		save();
	}

	
	//Map and path interactions	
	public Mission getMission() {
		return mMission;
	}
	
	public Route getRoute() {
		return mRoute;
	}

	public void setRoute(Route route) {
		mRoute = route;
	}

	public boolean isScannableDetailCloseToPlayer(ScannableDetail detail) {
		// Distance is measured from the ghost position, not the real one.
		return detail.distanceFrom(getMissionState().getGhostPosition()) < 200.0F;
	}

	private double getMissionDuration() {
		// Example: start 1000 and end 4600 give 3600. With no end time set, the duration runs up
		// to now.
		return (mState.getEndTime() > 0) ? 
				mState.getEndTime() - mState.getStartTime() : 
				WalkDate.doubleTime() - mState.getStartTime();
	}
	
	public MissionState getMissionState() {
		return mState;
	}

	public void setListener(GameControllerListener listener) {
		mListener = listener;
	}

	public void forceMissionCompleted(Boolean timedOut) {
		mState.setMissionTimedOut(timedOut);
		// The end time is set to now and end handling runs directly, bypassing manualUpdate.
		mState.setEndTime(WalkDate.doubleTime());
		onMissionEnd();
	}
	
	public MissionStatus getMissionStatus() {
		// The order matters: a story mission never reports SETUP, even with no start time.
		if(!isMissionStarted() && !mMission.isStoryMission()) {
			return GameController.MissionStatus.SETUP;			
		} else if(!isMissionFinished()) {
			return MissionStatus.IN_PROGRESS;
		} else if(missionFinishedWithTimeOut()) {
			return MissionStatus.TIMED_OUT;
		} else { //is complete
			return MissionStatus.COMPLETE;
		}
	}

	public AchievementController getAchievementController() {
		return mAchievementController;
	}

	protected Player getPlayer() {
		return mPlayer;
	}

	public float getProgressAlongRoute() {
		float progress = 0;		
		if(mState.getEndTime() > 0) {
			progress = 1;
		} else if(mRoute != null) {
			// Progress is total exercise time over the route's walking time scaled by fitness.
			// Example: 1800 of 3600 gives 0.5. The value is not clamped, so it can exceed 1 before
			// the end time is set.
			double routeLength = mRoute.walkingTimeWithMultiplier((float) mPlayer.getAdaptiveFitnessRatingIfEnabled());
			double playerDistance = mState.getTotalExerciseTime();
			progress = (float) (playerDistance / routeLength);
		}
		return progress;
	}	
	
	public void startChallengeMission(Route route) {
		mRoute = route;
		// Setting the start time moves the status out of SETUP.
		mState.setStartTime(WalkDate.doubleTime());
		mState.setRealPosition(mRoute.getStartPointAsAnchoredCoordinate());
		mState.setGhostPosition(mRoute.getStartPointAsAnchoredCoordinate());
		// Clears pickup tags on the map data so a new attempt starts untagged.
		mMission.getMapData().clearPickupLocationTaggedStatus();
		save();
	}
	
	public PickupLocation[] getPickupLocations() {
		return mPickupLocations;
	}

	// Walks from start towards end in small steps so that no pickup location in between is skipped.
	public void checkPickupLocationCollision(Point start, Point end) {
		Point current = new Point(start);
		float x = end.x - start.x;
		float y = end.y - start.y;
		// The step count is the larger axis distance divided by 6.5, truncated. Example: dx=26 and
		// dy=6.5 give 4 steps of (6.5, 1.625). With fewer than 6.5 units on both axes it is 0, the
		// loop does not run, and only end is checked.
		int steps = (int)Math.max(Math.abs(x / 6.5F), 
								  Math.abs(y / 6.5F));
		x /= steps;
		y /= steps;
		
		for(int i = 0; i < steps; i++) {
			current.reposition(current.x + x, current.y + y);
			checkPickupLocationCollision(current);
		}
		checkPickupLocationCollision(end);
	}

	public void checkPickupLocationCollision(Point realPosition) {
		for (PickupLocation loc : getPickupLocations()) { //check if PU is tagged here	
			// Already tagged locations are skipped, so checkTagged(true) runs once per location
			// until its tag is cleared.
			if(!loc.isTagged() && isPickupLocationCloseToPlayer(loc, realPosition)) {
				loc.checkTagged(true);
			}
		}
	}

	private boolean isPickupLocationCloseToPlayer(PickupLocation location, Point position) {
		// The location's point is placed using the map height, and the distance must be strictly
		// under 13.
		return location.getPoint(mMission.getMapData().getHeight()).distanceFrom(position) < 13.0F;
	}

	public void onCountdownTimerTick() {
		if(mListener != null) { 
			mListener.onCountdownTimerTick(); 
		}
	}

	public int getPickupLocationsOnPathCount() {
		int count = 0;
		// Counts the same on-path pickups as the loop in onMissionEnd.
		for (PickupLocation loc : getPickupLocations()) {
			if(loc.isOnPath()) { 
				count++; 
			}
		}
		return count;
	}	
}
