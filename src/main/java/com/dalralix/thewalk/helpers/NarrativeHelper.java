/*
 * Turns stored AccelerometerReport and FitUpdateReport rows into per-day ActivityNarrative
 * summaries: start and end time, step count, seconds walking or running, and average speeds.
 * buildNarratives works through whole past days that follow the last saved narrative, building
 * each one through buildNarrativeForTime and buildNarrative. It then saves the day and deletes
 * that day's accelerometer reports. When outlines are requested, makeJourneyOutlines splits the
 * reports into sections at long time gaps, parseMicrojourneys cuts each section into
 * microjourneys, and combineFragmentedJourneys merges short fragments. Each result with two or
 * more reports becomes a JourneyOutline. The only instance state is the database handle.
 */
package com.dalralix.thewalk.helpers;

import android.database.sqlite.SQLiteDatabase;

import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.data.models.ActivityNarrative;
import com.dalralix.thewalk.data.models.FitUpdateReport;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.data.models.UpdateReport;
import com.dalralix.thewalk.math.JourneyOutline;
import com.dalralix.thewalk.service.accelerometer.Classification;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * Builds narratives for the player.
 *
 */
public class NarrativeHelper {

    private static final String TAG = NarrativeHelper.class.getSimpleName();
    private static final boolean DLOG = false;

    /**
     * Read by the instance methods to load reports and to write narratives; the static
     * buildNarrative path never uses it.
     */
    private SQLiteDatabase db;

    /**
     * Gap in seconds between consecutive report timestamps above which makeJourneyOutlines starts
     * a new section; 2400 s is 40 minutes.
     */
    private static final double TIME_ALLOWED_BETWEEN_POINTS = 2400; // seconds
    /**
     * Distance in meters from a reference report beyond which parseMicrojourneys treats a report
     * as a far point and compares travel speeds.
     */
    private static final float DISTANCE_FOR_JOURNEY_SPLITTING = 3000; // meters
    /**
     * Span in seconds, from first to last timestamp, below which combineFragmentedJourneys treats
     * a microjourney as short enough to merge.
     */
    private static final double MINIMUM_MICROJOURNEY_TIME = 200;

    public NarrativeHelper(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Builds any new narratives for the player.
     * @param player The player to build the narrative for.
     */
    public void buildNarratives(Player player) {
        // Build narratives for whole days ending no later than one day ago
        DateTime upperLimit = new DateTime().minusDays(1);
        DateTime lastNarrativeEndTime = player.getLastActivityNarrativeTime(db);

        // Adding 23 hours before truncating to midnight moves to the next day when the last
        // narrative ended late in a day. An end at Monday 23:59:59 becomes Tuesday 22:59:59, then
        // Tuesday 00:00. An end early in a day, such as Monday 00:30, stays on Monday's midnight.
        MutableDateTime lowerLimit = new MutableDateTime(lastNarrativeEndTime);
        lowerLimit.addHours(23);
        lowerLimit.setTime(0, 0, 0, 0);

        // The day starting at lowerLimit ends one day later, so this condition admits only days
        // that ended before now.
        while (lowerLimit.isBefore(upperLimit)) {
            ActivityNarrative newNarrative = buildNarrativeForTime(new DateTime(lowerLimit), true);

            // If we have actual reports in there, bother saving ; otherwise there's no point.
            if (!newNarrative.getAccelerometerReports().isEmpty()) {
                player.updateStatistics(newNarrative);
                newNarrative.insert(db);

                // Deleting the day's accelerometer reports after the insert keeps them from being
                // counted again. Days with only FitUpdateReports are neither saved nor cleared,
                // and fit reports are never deleted here.
                for (AccelerometerReport ar : newNarrative.getAccelerometerReports()) {
                    ar.delete(db);
                }
            }

            lowerLimit.addDays(1);
        }
    }

    /**
     * Builds today's narrative, from local midnight to the next midnight, from whatever reports
     * exist so far; nothing is saved or deleted.
     */
    public ActivityNarrative buildOngoingNarrative() {
        MutableDateTime lowerLimit = new MutableDateTime();
        lowerLimit.setTime(0, 0, 0, 0);

        return buildNarrativeForTime(new DateTime(lowerLimit), true);
    }

    /**
     * Returns an ActivityNarrative for the day starting at "startTime".
     * @param startTime Start of the day to build a narrative for.
     * @param includeJourneyOutlines Determines whether the narrative will have JourneyOutlines built.
     */
    private ActivityNarrative buildNarrativeForTime(DateTime startTime, boolean includeJourneyOutlines) {
        // Both report types are read for the same one-day range starting at startTime.
        DateTime endTime = startTime.plusDays(1);

        List<AccelerometerReport> accelReports = AccelerometerReport.getInTimeRange(startTime, endTime, db);
        List<FitUpdateReport> fitReports = FitUpdateReport.getInTimeRange(startTime, endTime, db);

        return buildNarrative(accelReports, fitReports, includeJourneyOutlines);
    }

    /**
     * Aggregates the given reports into a new ActivityNarrative without touching the database.
     * Times are in seconds since the epoch, and a start time of 0 means it is not yet set.
     * Accelerometer reports are read before fit reports, so when any exist the start time comes
     * from the first accelerometer report.
     */
    public static ActivityNarrative buildNarrative(List<AccelerometerReport> accelReports, List<FitUpdateReport> fitReports, boolean includeJourneyOutlines) {
        ActivityNarrative an = new ActivityNarrative();
        an.setAccelerometerReports(accelReports);
        an.setFitReports(fitReports);

        double accumulatedWalkingSpeed = 0;
        double accumulatedRunningSpeed = 0;

        int walkingCount = 0;
        int runningCount = 0;

        AccelerometerReport last_ar = null;

        for (AccelerometerReport ar : accelReports) {
            if (an.getStartTime() == 0) {
                // The first report's window begins timePeriodBefore seconds before its timestamp;
                // for example, timestamp 1000 with 60 before gives a start of 940.
                an.setStartTime(ar.getTimestamp() - ar.timePeriodBefore);
            }

            // Overwritten for every report, so the end time comes from the last report in list
            // order: its timestamp plus timePeriodAfter.
            an.setEndTime(ar.getTimestamp() + ar.timePeriodAfter);

            if (ar.classification == Classification.WALKING || ar.classification == Classification.RUNNING) {
                an.setEstStepCount(an.getStepCount() + ar.getStepCount());

                double estimatedSpeed = Double.NaN;

                // A speed is estimated only between consecutive walking-or-running reports of the
                // same class. Reports of other classes don't reset last_ar, so a walking, sitting,
                // walking sequence still pairs the two walking reports.
                if (last_ar != null && last_ar.classification == ar.classification) {
                    estimatedSpeed = last_ar.estimateSpeed(ar);
                }

                last_ar = ar;

                if (ar.classification == Classification.WALKING) {
                    an.setSecondsWalking(an.getSecondsWalking() + ar.getDuration());
                    if (!Double.isNaN(estimatedSpeed)) {
                        accumulatedWalkingSpeed += estimatedSpeed;
                        walkingCount++;
                    }
                }
                else if (ar.classification == Classification.RUNNING) {
                    an.setSecondsRunning(an.getSecondsRunning() + ar.getDuration());
                    if (!Double.isNaN(estimatedSpeed)) {
                        accumulatedRunningSpeed += estimatedSpeed;
                        runningCount++;
                    }
                }
            }
        }

        FitUpdateReport last_fr = null;

        for (FitUpdateReport fr : fitReports) {
            // Fit report dates are in milliseconds and mark the end of the reported period, so the
            // start is that end minus the duration.
            double endSeconds = (fr.getDate().getTime() / 1000.0);

            if (an.getStartTime() == 0) {
                an.setStartTime(endSeconds - fr.getDuration());
            }

            // Unlike accelerometer reports, a fit report can only push the end time later, never
            // earlier.
            if (an.getEndTime() < endSeconds) {
                an.setEndTime(endSeconds);
            }

            double estimatedSpeed = Double.NaN;

            // Every pair of consecutive fit reports yields a walking speed sample, with no class
            // check.
            if (last_fr != null) {
                estimatedSpeed = last_fr.estimateSpeed(fr);
            }

            last_fr = fr;

            // Fit reports are all counted as walking
            an.setSecondsWalking(an.getSecondsWalking() + fr.getDuration());

            if (!Double.isNaN(estimatedSpeed)) {
                accumulatedWalkingSpeed += estimatedSpeed;
                walkingCount++;
            }

            an.setEstStepCount(an.getStepCount() + fr.getStepCount());
        }

        // With no samples the sum is 0 and the count becomes 1, so the average is 0 rather than
        // NaN. Walking samples of 1.2 and 1.4 give 2.6 / 2 = 1.3.
        walkingCount = Math.max(walkingCount, 1); // Prevent divide-by-zero
        runningCount = Math.max(runningCount, 1); // Prevent divide-by-zero
        an.setEstWalkingSpeed(accumulatedWalkingSpeed / walkingCount);
        an.setEstRunningSpeed(accumulatedRunningSpeed / runningCount);

        if (includeJourneyOutlines) {
            // Outlines use the narrative's own report lists, the same reports that produced the
            // totals above.
            an.setJourneyOutlines(makeJourneyOutlines(an));
        }

        return an;
    }

    /**
     * Sections are built from the accelerometer reports followed by the fit reports, in that order
     * and without sorting. lastReportTime starts at 0, so the first report opens the first section
     * whenever its timestamp is above 2400. Until a section exists, the null check drops reports.
     */
    private static List<JourneyOutline> makeJourneyOutlines(ActivityNarrative an) {

        List<JourneyOutline> outlines = new ArrayList<>();

        List<UpdateReport> reports = new ArrayList<>();
        reports.addAll(an.getAccelerometerReports());
        reports.addAll(an.getFitReports());

        List<List<UpdateReport>> sections = new ArrayList<>();

        double lastReportTime = 0;
        List<UpdateReport> currentSection = null;

        for (UpdateReport report : reports) {
            // A report opens a new section only when its timestamp is more than 2400 s after the
            // previous report's. A smaller or negative step, such as going from the last
            // accelerometer report to an earlier fit report, stays in the current section.
            if (report.getTimestamp() - lastReportTime > TIME_ALLOWED_BETWEEN_POINTS) {
                currentSection = new ArrayList<>();
                sections.add(currentSection);
            }

            if (currentSection != null) {
                currentSection.add(report);
            }

            lastReportTime = report.getTimestamp();
        }

        for (List<UpdateReport> section : sections) {
            List<List<UpdateReport>> microjourneys = parseMicrojourneys(section);
            List<List<UpdateReport>> journeys = combineFragmentedJourneys(microjourneys);

            for (List<UpdateReport> journey : journeys) {
                // A journey of a single report has no span to outline and is dropped.
                if (journey.size() > 1) {
                    outlines.add(new JourneyOutline(journey));
                }
            }
        }

        return outlines;
    }

    /**
     * Merges fragments in one pass, so each microjourney ends up in exactly one output, in order.
     * Two adjacent short microjourneys (under 200 s each) are joined. Otherwise a long-short-long
     * run is joined when both long parts have the same dominant activity, and anything else passes
     * through alone. For spans 50, 80, 500, 30, 600 with matching long parts, 50+80 join and then
     * 500+30+600 join, giving two journeys.
     */
    private static List<List<UpdateReport>> combineFragmentedJourneys(List<List<UpdateReport>> microjourneys) {
        List<List<UpdateReport>> macrojourneys = new ArrayList<>();

        for (int i = 0; i < microjourneys.size(); i++) {
            if (i < microjourneys.size() - 1 && lengthOfMicroJourney(microjourneys.get(i)) < MINIMUM_MICROJOURNEY_TIME && lengthOfMicroJourney(microjourneys.get(i + 1)) < MINIMUM_MICROJOURNEY_TIME) {
                List<UpdateReport> newMacroJourney = joinMicroJourneys(microjourneys.get(i), microjourneys.get(i+1));
                macrojourneys.add(newMacroJourney);

                // Skips the second microjourney, which is already in the merged journey.
                i++;
            }
            else {
                // The long-short-long check needs two more microjourneys after i.
                if (i < microjourneys.size() - 2) {
                    List<UpdateReport> mj1 = microjourneys.get(i);
                    List<UpdateReport> mj2 = microjourneys.get(i+1);
                    List<UpdateReport> mj3 = microjourneys.get(i+2);

                    if (lengthOfMicroJourney(mj1) >= MINIMUM_MICROJOURNEY_TIME && lengthOfMicroJourney(mj2) < MINIMUM_MICROJOURNEY_TIME && lengthOfMicroJourney(mj3) >= MINIMUM_MICROJOURNEY_TIME) {
                        if (JourneyOutline.determineDominantActivity(mj1) == JourneyOutline.determineDominantActivity(mj3)) {
                            List<UpdateReport> newMacroJourney = joinMicroJourneys(joinMicroJourneys(mj1, mj2), mj3);
                            macrojourneys.add(newMacroJourney);

                            // Together with the loop's own increment, this moves past all three
                            // joined microjourneys.
                            i += 2;
                            continue;
                        }
                    }
                }

                macrojourneys.add(microjourneys.get(i));
            }
        }

        return macrojourneys;
    }

    /**
     * Returns a new list holding j1's reports followed by j2's; neither input list is modified.
     */
    private static List<UpdateReport> joinMicroJourneys(List<UpdateReport> j1, List<UpdateReport> j2) {
        List<UpdateReport> newJourney = new ArrayList<>();
        addReportsToJourney(newJourney, j1);
        addReportsToJourney(newJourney, j2);
        return newJourney;
    }

    private static void addReportsToJourney(List<UpdateReport> journey, List<UpdateReport> pointsToAdd) {
        for (int i = 0; i < pointsToAdd.size(); i++) {
            journey.add(pointsToAdd.get(i));
        }
    }

    /**
     * A list of zero or one reports counts as 0 seconds, so it always counts as short.
     */
    private static double lengthOfMicroJourney(List<UpdateReport> microJourney) {
        if (microJourney.size() < 2) {
            return 0;
        }

        return microJourney.get(microJourney.size() - 1).getTimestamp() - microJourney.get(0).getTimestamp();
    }


    /**
     * Splits the given section into microjourneys, cutting where the location
     * allowance changes, where the travel speed between far-apart points changes
     * sharply, or where the classification changes.
     *
     * @param reports The reports of one section, in time order.
     * @return The microjourneys, in order.
     */
    private static List<List<UpdateReport>> parseMicrojourneys (List<UpdateReport> reports) {
        // Each pass fixes one cutPoint after endOfPreviousPartition and emits the reports before
        // it as a microjourney. Every cut rule puts cutPoint at least one past the partition
        // start, so the loop always advances and each report lands in exactly one microjourney.
        List<List<UpdateReport>> microJourneys = new ArrayList<>();

        int endOfPreviousPartition = 0;
        int count = reports.size();

        while (endOfPreviousPartition < count) {
            // If the partition is too small to split, stop the loop
            int partitionSize = count - endOfPreviousPartition;
            // A remainder of one or two reports is emitted whole, since the rules below need at
            // least three.
            if (partitionSize < 3) {
                List<UpdateReport> microJourney = new ArrayList<>();
                for (int i = endOfPreviousPartition; i < count; i++) {
                    microJourney.add(reports.get(i));
                }
                microJourneys.add(microJourney);
                break;
            }

            // cutPoint starts at the end of the section, and each rule below can only keep it or
            // move it earlier.
            int cutPoint = count;
            UpdateReport firstReport = reports.get(endOfPreviousPartition);

            // Cut after the first report whose location allowance differs from the first report
            for (int i = endOfPreviousPartition + 1; i < cutPoint; i++) {
                // On the first mismatch the loop bound shrinks to i + 1, which ends the loop at
                // once, so the differing report is the last one kept.
                if (reports.get(i).isLocationAllowed() == firstReport.isLocationAllowed()) continue;
                else cutPoint = i + 1;
            }

            // If it is allowed, determine split point by distance and speed
            UpdateReport firstFarPoint = null;

            // Far points are searched for only when the first report allows location, and only
            // before the current cutPoint.
            if (firstReport.isLocationAllowed()) {
                int firstFarPointIndex = cutPoint;
                double distanceFound = 0;
                for (int i = endOfPreviousPartition + 1; i < cutPoint; i++) {
                    UpdateReport testPoint = reports.get(i);
                    float testDistance = firstReport.calculateDistanceTo(testPoint);
                    if (testDistance > DISTANCE_FOR_JOURNEY_SPLITTING) {
                        firstFarPoint = testPoint;
                        firstFarPointIndex = i;
                        distanceFound = testDistance;
                        break;
                    }
                }

                if (firstFarPoint != null && firstFarPointIndex < cutPoint) {

                    double timeBetweenPoints = firstFarPoint.getTimestamp() - firstReport.getTimestamp();

                    // If we have a zero time, let's just assume there isn't really a sensible value
                    // so let's average it out by pretending it took 0.1 seconds to get there
                    // Otherwise, divide distance by seconds to get speed in m/s
                    double speedToFirstFarPoint;
                    if (timeBetweenPoints == 0) {
                        speedToFirstFarPoint = distanceFound / 0.1;
                    }
                    else {
                        speedToFirstFarPoint = distanceFound / timeBetweenPoints;
                    }

                    // Each hop finds the next report more than 3000 m from the current far point
                    // and compares that hop's speed with the first speed. For a first speed of 1.5
                    // m/s, a hop faster than 4.5 or slower than 0.5 m/s cuts after the current far
                    // point. Any other hop moves on to the new report.
                    int currentFarPointIndex = firstFarPointIndex;
                    UpdateReport currentFarPoint = firstFarPoint;

                    // Keep hopping to the next far point until the speed changes or the partition ends
                    boolean repeatFarPointSearch = true;

                    while (repeatFarPointSearch) {
                        repeatFarPointSearch = false;

                        // This scan runs to the end of the whole list, not to cutPoint; a hop that
                        // lands at or past cutPoint - 1 ends the search without moving cutPoint.
                        for (int j = currentFarPointIndex + 1; j < reports.size(); j++) {
                            UpdateReport newTestPoint = reports.get(j);
                            double newDistance = currentFarPoint.calculateDistanceTo(newTestPoint);

                            if (newDistance > DISTANCE_FOR_JOURNEY_SPLITTING) {
                                double newTimeBetweenPoints = newTestPoint.getTimestamp() - currentFarPoint.getTimestamp();

                                // See previous handling of this absurdity above
                                if (newTimeBetweenPoints < 0.1) {
                                    newTimeBetweenPoints = 0.1;
                                }

                                // divide distance by seconds to get speed in m/s
                                double newTestSpeed = newDistance / newTimeBetweenPoints;

                                if (newTestSpeed > speedToFirstFarPoint * 3
                                        || newTestSpeed < speedToFirstFarPoint / 3) {

                                    // the point separates existing parts
                                    cutPoint = currentFarPointIndex + 1;
                                } else {
                                    // continue from this far point
                                    currentFarPoint = newTestPoint;
                                    currentFarPointIndex = j;

                                    if (j < (cutPoint - 1)) repeatFarPointSearch = true;
                                }

                                break; // another cut might have happened
                            }
                        }
                    }
                }
            }

            // Cut where two consecutive reports differ in classification from the first report
            if (cutPoint - endOfPreviousPartition >= 3) {
                // A cut needs two reports in a row that both differ in class from the first, so a
                // single odd report does not split a journey; both start the next one.
                for (int i = endOfPreviousPartition + 1; i < cutPoint - 1; i++) {
                    if (firstReport.getClassification() != reports.get(i).getClassification()
                            && firstReport.getClassification() != reports.get(i + 1).getClassification()) {
                        // When the differing pair starts right after the first report, the current
                        // microjourney is that single report.
                        cutPoint = i;
                        break;
                    }
                }
            }

            // compile microjourney
            List<UpdateReport> microJourney = new ArrayList<>();
            for (int i = endOfPreviousPartition; i < cutPoint; i++) {
                microJourney.add(reports.get(i));
            }

            microJourneys.add(microJourney);
            endOfPreviousPartition = cutPoint;
        }

        return microJourneys;
    }
}
