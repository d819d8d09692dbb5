/*
 * Condenses a time-ordered list of update reports into a summary. Start and end times and
 * coordinates come from the first and last reports, the dominant activity from the most frequent
 * classification, plus total seconds walked and run, and a flag for whether positions mostly
 * stayed near the start. The constructor's order matters, because transit detection reads the
 * dominant activity, times and coordinates set before it. Distances come from
 * Location.distanceBetween, in metres.
 */
package com.dalralix.thewalk.math;

import android.location.Location;

import com.dalralix.thewalk.data.models.UpdateReport;
import com.dalralix.thewalk.service.accelerometer.Classification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains a synopsis of a journey from the context of when the game and player data was updated.
 */
public class JourneyOutline {
    public enum Activity {
        RUNNING, WALKING, NO_ACTIVITY, TRANSIT, SWITCHED_OFF
    }

    /**
     * Transit needs more than 3500 metres between the endpoints and more than 600 time units
     * between them, which the existing comment treats as seconds.
     */
    private static final float MIN_TRANSIT_DISTANCE = 3500f;
    private static final double MIN_TRANSIT_TIME = 600d; // 10 minutes

    /**
     * Only walking and running map to an activity; any other winning classification, GOOGLE_FIT
     * included, yields NO_ACTIVITY.
     */
    private static final HashMap<Classification, Activity> activityMap = new HashMap<Classification, Activity>();
    static {
        activityMap.put(Classification.WALKING, Activity.WALKING);
        activityMap.put(Classification.RUNNING, Activity.RUNNING);
    }

    private double startTime;
    private double endTime;
    private double startLatitude;
    private double startLongitude;
    private double endLatitude;
    private double endLongitude;
    private boolean stationaryCoherence;
    private Activity dominantActivity;
    private float secondsWalked;
    private float secondsRan;

    /**
     * Reads the first and last entries directly, so an empty list throws
     * IndexOutOfBoundsException. A single report gives equal start and end values.
     */
    public JourneyOutline(List<UpdateReport> journey) {
        UpdateReport firstReport = journey.get(0);
        UpdateReport lastReport = journey.get(journey.size() - 1);

        startTime = firstReport.getTimestamp();
        endTime = lastReport.getTimestamp();
        startLatitude = firstReport.getLocationLatitude();
        startLongitude = firstReport.getLocationLongitude();
        endLatitude = lastReport.getLocationLatitude();
        endLongitude = lastReport.getLocationLongitude();

        stationaryCoherence = determineCoherence(journey);

        dominantActivity = determineDominantActivity(journey);

        for(UpdateReport report : journey) {
            // GOOGLE_FIT reports add to walking time even though they never make WALKING the
            // dominant activity.
            secondsWalked += report.getClassification() == Classification.WALKING || report.getClassification() == Classification.GOOGLE_FIT ? report.getDuration() : 0F;
            secondsRan += report.getClassification() == Classification.RUNNING ? report.getDuration() : 0F;
        }

        // Runs last because it needs the dominant activity, times and coordinates already set.
        if (detectTransit()) {
            dominantActivity = Activity.TRANSIT;
        }
    }

    private boolean detectTransit() {
        // Only spans whose dominant activity came out as NO_ACTIVITY can become transit. For
        // example, 1200 s with endpoints 5000 m apart qualifies.
        if (dominantActivity == Activity.NO_ACTIVITY && endTime - startTime > MIN_TRANSIT_TIME) {
            float result[] = new float[1];
            Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, result);
            if (result[0] > MIN_TRANSIT_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inspects a list of UpdateReport objects and organises how many of each Classification exists. Returns the Activity
     * matching the Classification with the highest occurrence.
     * @param journey A list of UpdateReport objects.
     * @return The Activity for the Classification with the highest count in the journey list, or NO_ACTIVITY if it has none.
     */
    public static Activity determineDominantActivity(List<UpdateReport> journey) {

        // Counts reports per classification, starting each new key at 1.
        HashMap<Classification, Integer> bins = new HashMap<Classification, Integer>();
        for(UpdateReport report : journey) {
            if (!bins.containsKey(report.getClassification())) {
                bins.put(report.getClassification(), 1);
            } else {
                bins.put(report.getClassification(), bins.get(report.getClassification()) + 1);
            }

        }

        // Because the test is strict, a tie goes to whichever entry HashMap iteration reaches
        // first, not list order. For example, WALKING, WALKING, RUNNING picks WALKING with 2; an
        // empty list keeps NO_ACTIVITY.
        int largestValue = 0;
        Classification bestClassification = Classification.NO_ACTIVITY;
        for(Map.Entry<Classification, Integer> bin : bins.entrySet()) {
            if(bin.getValue() > largestValue) {
                largestValue = bin.getValue();
                bestClassification = bin.getKey();
            }

        }

        // The single winner decides. If it is outside the map, the result is NO_ACTIVITY even when
        // walking reports came second.
        if (activityMap.containsKey(bestClassification)) {
            return activityMap.get(bestClassification);
        }

        return Activity.NO_ACTIVITY;
    }

    /**
     * Determine whether the player started and ended roughly in the same position between updates. Also useful to determine if the
     * start latitude/longitude and end latitude/longitude are reliable since the location sources aren't always detected entirely
     * sequentially.
     */
    private static boolean determineCoherence(List<UpdateReport> journey) {

        float largestDistanceFromStart = 0;
        // Starts at 1 to count the first report, which sets the origin.
        int expanderCount = 1;
        float result[] = new float[1];
        UpdateReport first = journey.get(0);
        boolean skip = true;

        for (UpdateReport report : journey) {
            // Skips the first report, whose distance to itself is zero.
            if (skip) { skip = false; continue; }
            Location.distanceBetween(first.getLocationLatitude(), first.getLocationLongitude(), report.getLocationLatitude(), report.getLocationLongitude(), result);
            // A report counts as an expander only if it sets a new farthest distance from the
            // start; equal or nearer reports do not.
            if(result[0] > largestDistanceFromStart) {
                largestDistanceFromStart = result[0];
                expanderCount++;
            }
        }

        // Coherent when non-expanding reports are at least as many as expanding ones. For example,
        // distances 10, 5, 5, 5 m give 2 expanders against 3 others, so true; distances 10, 20,
        // 30, 5 give 4 against 1, so false.
        return (journey.size() - expanderCount) >= expanderCount;
    }

    public boolean hasStationaryCoherence() { return stationaryCoherence; }

    public Activity getDominantActivity() {
        return dominantActivity;
    }

    public float getSecondsWalked() { return secondsWalked; }

    public float getSecondsRan() { return secondsRan; }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public double getStartLatitude() {
        return startLatitude;
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    @Override
    public String toString() {
        // %f uses the default locale, so the decimal separator can vary.
        return String.format(
                "<JourneyOutline\n" +
                "      %f startTime\n" +
                "      %f endTime\n" +
                "      %f,%f startPosition\n" +
                "      %f,%f endPosition\n" +
                "      %f secondsRan\n" +
                "      %f secondsWalked\n" +
                "      Activity: %s\n" +
                "      Stationary coherence: %s\n" +
                "      >",
                startTime,
                endTime,
                startLatitude,
                startLongitude,
                endLatitude,
                endLongitude,
                secondsRan,
                secondsWalked,
                dominantActivity.toString(),
                hasStationaryCoherence() ? "YES" : "NO"
        );
    }
}
