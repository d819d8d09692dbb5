/*
 * Holds the saved progress of one mission: its code, the active path IDs, custom route points,
 * tagged pickup locations, the real and ghost positions as anchored coordinates, start and end
 * times, timezone offset, exercise totals, step count and three flags. Each setter stores its
 * value as given, with no checks, and nothing in this class derives one field from another, so
 * callers must keep the related values consistent.
 */
package com.dalralix.thewalk.data.json;

import android.util.Log;

import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.math.Route;

public class MissionState {

    private final String TAG = "MissionState";
    private Point[] customRoutePoints;
    private String missionCode;
    private String[] activePathIDs;
    private Point[] taggedPickupLocations;

    private AnchoredCoordinate realPosition;
    private AnchoredCoordinate ghostPosition;
    private double startTime;
    private double endTime;
    private int timezoneOffset;
    /**
     * Kept apart from totalExerciseTime; this class never adds one to the other, so callers must
     * update both.
     */
    private double exerciseTimeAccruedSinceLastUpdate;
    private double totalExerciseTime;
    private int totalSteps;
    private double lastExercise;
    private boolean didKeepMoving;
    /**
     * These flags start false and change only through their setters.
     */
    private boolean missionTimedOut;
    private boolean playerAcknowledgedMissionFinished;

    /**
     * Never returns null: when no custom points are stored it logs a warning and returns a new
     * empty array each time.
     */
    public Point[] getCustomRoutePoints() {

        Point[] returnValue;
        if (this.customRoutePoints != null) {
            returnValue = this.customRoutePoints;
        } else {
            Log.w(TAG, "no custom points found");
            returnValue = new Point[0];
        }
        return returnValue;
    }

    public void setCustomRoutePoints(Route route) {

        // only the points of the route's first MapPath are stored
        customRoutePoints = route.getMapPaths().get(0).getBezierPoints();
    }

    public String getMissionCode() {

        return missionCode;
    }

    public void setMissionCode(String missionCode) {

        this.missionCode = missionCode;
    }

    public String[] getActivePathIDs() {

        return activePathIDs;
    }

    public void setActivePathIDs(String[] activePathIDs) {

        this.activePathIDs = activePathIDs;
    }

    public AnchoredCoordinate getRealPosition() {

        return realPosition;
    }

    public void setRealPosition(AnchoredCoordinate currentRealPosition) {

        this.realPosition = currentRealPosition;
    }

    public AnchoredCoordinate getGhostPosition() {

        return ghostPosition;
    }

    public void setGhostPosition(AnchoredCoordinate currentGhostPosition) {

        this.ghostPosition = currentGhostPosition;
    }

    public double getStartTime() {

        return startTime;
    }

    public void setStartTime(double startTime) {

        this.startTime = startTime;
    }

    public double getEndTime() {

        return endTime;
    }

    public void setEndTime(double endTime) {

        this.endTime = endTime;
    }

    public int getTimezoneOffset() {

        return timezoneOffset;
    }

    public void setTimezoneOffset(int timezoneOffset) {

        this.timezoneOffset = timezoneOffset;
    }

    public double getExerciseTimeAccruedSinceLastUpdate() {

        return exerciseTimeAccruedSinceLastUpdate;
    }

    public void setExerciseTimeAccruedSinceLastUpdate(double exerciseTimeAccruedSinceLastUpdate) {

        this.exerciseTimeAccruedSinceLastUpdate = exerciseTimeAccruedSinceLastUpdate;
    }

    public double getTotalExerciseTime() {

        return totalExerciseTime;
    }

    public void setTotalExerciseTime(double totalExerciseTime) {

        this.totalExerciseTime = totalExerciseTime;
    }

    public int getTotalSteps() {

        return totalSteps;
    }

    public void setTotalSteps(int totalSteps) {

        this.totalSteps = totalSteps;
    }

    public boolean isMissionTimedOut() {

        return missionTimedOut;
    }

    public void setMissionTimedOut(boolean missionTimedOut) {

        this.missionTimedOut = missionTimedOut;
    }

    public boolean hasPlayerAcknowledgedMissionFinished() {

        return playerAcknowledgedMissionFinished;
    }

    public void setPlayerAcknowledgedMissionFinished(boolean playerAcknowledgedMissionFinished) {

        this.playerAcknowledgedMissionFinished = playerAcknowledgedMissionFinished;
    }

    public double getLastExercise() {

        return this.lastExercise;
    }

    public void setLastExercise(double lastExercise) {

        this.lastExercise = lastExercise;
    }

    public boolean didKeepMoving() {

        return didKeepMoving;
    }

    public void setDidKeepMoving(boolean didKeepMoving) {

        this.didKeepMoving = didKeepMoving;
    }

    public Point[] getTaggedPickupLocations() {

        return taggedPickupLocations;
    }

    public void setTaggedPickupLocations(Point[] taggedPickupLocations) {

        this.taggedPickupLocations = taggedPickupLocations;
    }

}
