package com.dalralix.thewalk.service.accelerometer;

import android.util.Pair;

import com.dalralix.thewalk.helpers.TestingHelper;
import com.dalralix.thewalk.math.NeuralNetwork;
import com.dalralix.thewalk.math.Point;
import com.dalralix.tools.profile.Profiler;

import java.util.LinkedList;

/**
 * AccelerometerDataClassifier class:
 *   Analyzes raw accelerometer data and determines the confidence that the data represents
 * certain activity types:  walking, running, bicycling, etc.
 *
 */
public class AccelerometerDataClassifier {

    private static final boolean PROFILING = false;

    private static final String TAG = "ADC";

    /**
     * The minimum cycle length to check for vertical acceleration oscillations.
     */
    private static final int MIN_CYCLE_LENGTH = 18;

    public AccelerometerDataClassifier() {
    }

    /**
     * Classifies activity based on the raw accelerometer data.
     * <p> Uses Artificial Neural Networks.
     *
     * @return
     * The classification result, including the classification, its confidence, the activity
     * rating and the stride period.
     */
    public ClassificationResult classify(LinkedList<Float> data) {
        Profiler prof = Profiler.NULL_PROFILER;

        double[] characteristicValues = calculateCharacteristicValues(data, prof);
        prof.lapTime("Characteristic values calculated");

        // A new network is built on each call, so classification keeps no state between calls.
        double[] networkOutput = new NeuralNetwork().apply(characteristicValues);
        prof.lapTime("Neural network applied");

        Pair<Classification, Double> outputClassification = ClassificationResult.classifyNetworkOutput(networkOutput);

        // Package into a ClassificationResult:
        ClassificationResult cr = new ClassificationResult();
        cr.classification = outputClassification.first;
        cr.confidence = outputClassification.second;
        // Indexes follow the order returned by calculateCharacteristicValues: 1 is the standard
        // deviation, 2 the single-cycle period in seconds.
        cr.activityRating = characteristicValues[1];
        cr.stridePeriod = characteristicValues[2];
        cr.debugCharacteristicValues = characteristicValues;
        cr.debugNetworkOutput = networkOutput;
        cr.debugSensorData = data;
        cr.debugOriginalClassification = outputClassification.first;
        cr.debugOriginalConfidence = outputClassification.second;
        // Runs after the debugOriginal fields are copied, so those keep the unfiltered result.
        ClassificationResult.filterOutliers(cr);

        if (TestingHelper.isEverythingWalking()) {
            cr.classification = Classification.WALKING;
            // 1.3333333333333333 seconds is 80 samples at 60 samples per second.
            cr.stridePeriod = 1.3333333333333333;
        }
        prof.lapTime("Classification complete");

        prof.finish();

        return cr;
    }

    /**
     * Determines whether the data set represents purely dormant data, i.e. stillness.
     * <p>For example, if the activity rating is less than 0.1, the data is certainly dormant.
     * <p>To err on the side of caution, if the data might not be dormant, it should be considered
     * to be non-dormant, even if the algorithm could not determine its exact activity type.
     */
    public boolean isDormant(float activity) {
        // Strict bound: an activity of exactly 0.1 counts as not dormant.
        return activity < 0.1;
    }

    /**
     * Returns the values for the default activity classifier.
     *   Values (in order):
     * 0. average value
     * 1. activity rating, i.e. standard deviation
     * 2. best single-cycle correlation period (in seconds)
     * 3. minimum correlation disparity, for single cycle
     * 4. best cyclic correlation period (in seconds)
     * 5. minimum correlation disparity, for any cycle
     * 6. number of trend oscillations
     * 7. ratio of the cyclic correlation period to the single-cycle correlation period
     *
     */
    public static double[] calculateCharacteristicValues(LinkedList<Float> data, Profiler prof) {
        // Copied into an array so the correlation loops index in constant time instead of walking
        // the LinkedList.
        float[] samples = new float[data.size()];
        int i = 0;
        for (float s : data) {
            samples[i] = s;
            i++;
        }

        // Calculate the average value and store in chars[0]:
        double sum = 0;
        for (float datum : data) sum += datum;
        // An empty list gives NaN here, and getFirst below throws NoSuchElementException.
        double average = sum / data.size();
        prof.lapTime("Computed average");

        // Step 1: find the standard deviation and the number of trends
        double dispersion = 0;        // Dispersion from the mean
        int numTransitions = 0;        // Number of up <-> down transitions (for coarse analysis)

        {
            // Initialize status as either in a positive or negative trend:
            boolean isTrendPositive = data.getFirst() > average;

            // Dispersion calculations:
            //   Performance note: Calculate the standard deviation and the number of trends in
            // one loop to save the time it takes to pass through the list again later.
            for (float s : samples) {
                double deviation = s - average;
                dispersion += deviation * deviation;

                // A deviation of exactly zero counts as the negative side, so hovering at the mean
                // does not add transitions.
                if (isTrendPositive && deviation <= 0) {
                    numTransitions++;
                    isTrendPositive = false;
                } else if (!isTrendPositive && deviation > 0) {
                    numTransitions++;
                    isTrendPositive = true;
                }
            }
        }

        // Population standard deviation (divides by n, not n - 1).
        double standardDeviation = Math.sqrt(dispersion / data.size());
        prof.lapTime("Computed SD and transitions");

        // Step 2a: Find the most correlatable distance:
        double smallestCorrelationDisparity = Double.MAX_VALUE;
        int bestCorrelatedDistance = Integer.MAX_VALUE;

        // Find the distance/cycle length which leads the most repetitious 1-cycle gap between the
        // two sections:
        for (int t = MIN_CYCLE_LENGTH; t < data.size() / 2; t++) {
            double disparityForThisDistance = 0;
            // Stops one short of the end because distance2 reads samples[x + 1].
            for (int x = t; x < data.size() - 1; x++) {
                /** Visualization guide:
                 * Line (x-t - 1, x-t) to (x - 1, x):        r1
                 * Line (x-t, x) to (x + 1, x + 1):          r2
                 *
                 * Note: The interval of t is determined by the current distance under test; the
                 * first point (x-t, x) is the point under test. The second point (x, x+1) should
                 * be the next measurement.
                 */

                // Now, find the distance of (x, x + 1) from line r1 and the distance of
                // (x - t, x) from line r2:
                float distance1 = distanceFromSampleToLine(samples[x - t], -1, samples[x - 1],
                        0, samples[x]);
                float distance2 = distanceFromSampleToLine(samples[x - t], 0, samples[x],
                        1, samples[x + 1]);

                // Choose the least of the two to represent the gap:
                disparityForThisDistance += Math.min(distance1, distance2);
            }

            // Average the complete distances for this distance:
            double averageDisparityForThisDistance = disparityForThisDistance / (data.size() - 1 - t);

            // If this distance is the least disparate, use it:
            if (averageDisparityForThisDistance < smallestCorrelationDisparity) {
                smallestCorrelationDisparity = averageDisparityForThisDistance;
                bestCorrelatedDistance = t;
            }
        }
        prof.lapTime("Computed cycle correlation");


        // Step 2b: Find the best distance for a single cycle:
        double leastSingleCorrelationDisparity = Double.MAX_VALUE;
        int bestSingleCorrelatedDistance = Integer.MAX_VALUE;

        // Find the distance/cycle length with the least disparity between the cycle beginning at x - t, and the most recent cycle beginning at x.
        for (int t = MIN_CYCLE_LENGTH; t < data.size() / 2; t++) {
            // Every start s reuses the same t; only the best t is kept, not the s that produced
            // it.
            for (int s = t; s < data.size() / 2 - 1; s++) {
                double disparitySum = 0;

                for (int x = s; x < s + t - 1; x++) {
                    /** Visualization guide:
                     * Line (x-t-1, x-t) to (x-t, x-t+1):      r1
                     * Line (x-t, x-t+1) to (x, x+1):          r2
                     *
                     * Note: The interval of t is determined by the current distance under test; the
                     * first point (x, x+1) should be the point under test. The next measurement
                     * is (x+1, x+2).
                     */

                    // Now, find the distance of (x, x + 1) from line r1 and the distance of
                    // (x - t, x - t - 1) from line r2:

                    float distance1 = distanceFromSampleToLine(samples[x - t], -1, samples[x - 1],
                            0, samples[x]);
                    float distance2 = distanceFromSampleToLine(samples[x - t], 0, samples[x],
                            1, samples[x + 1]);

                    disparitySum += Math.min(distance1, distance2);
                }

                // Matches the t - 1 inner iterations; t is at least 18, so never zero.
                double averageDisparity = disparitySum / (t - 1);

                // If this distance is the least disparate, use it:
                if (averageDisparity < leastSingleCorrelationDisparity) {
                    leastSingleCorrelationDisparity = averageDisparity;
                    bestSingleCorrelatedDistance = t;
                }

            }

        }

        // Converts samples to seconds assuming 60 samples per second, e.g. 80 / 60 = 1.333 s.
        double bestSingleCorrelatedPeriod = bestSingleCorrelatedDistance / 60d; //TODO fix for Samples per second

        double bestCorrelatedPeriod = bestCorrelatedDistance / 60d; //TODO fix for Samples per second
        prof.lapTime("Computed optimal single cycle correlation");


        // Construct the char array:
        return new double[]{average, standardDeviation, bestSingleCorrelatedPeriod,
                leastSingleCorrelationDisparity, bestCorrelatedPeriod,
                smallestCorrelationDisparity, numTransitions,
                (bestCorrelatedPeriod / bestSingleCorrelatedPeriod)};
    }


    /**
     * Finds the distance from the point p to the line segment from l1 to l2.
     *
     * TODO: put into a Math class
     */

    private static float distanceFromSampleToLine(Point p, Point l1, Point l2) {

        float A = p.x - l1.x;
        float B = p.y - l1.y;
        float C = l2.x - l1.x;
        float D = l2.y - l1.y;

        float dot = A * C + B * D;
        float len_sq = C * C + D * D;
        float param = dot / len_sq;

        float xx, yy;

        // A zero-length segment makes len_sq zero and param NaN or infinite, so it is caught here
        // and measured to l1.
        if (param < 0 || (l1.x == l2.x && l1.y == l2.y)) {
            xx = l1.x;
            yy = l1.y;
        } else if (param > 1) {
            xx = l2.x;
            yy = l2.y;
        } else {
            xx = l1.x + param * C;
            yy = l1.y + param * D;
        }

        float dx = p.x - xx;
        float dy = p.y - yy;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Finds the distance from the sample to the line segment from (l1x, l1y) to (l2x, l2y).
     * Optimized to only take the Y value of the sample as input (minimize array access and reading)
     */
    private static float distanceFromSampleToLine(float py, float l1x, float l1y, float l2x, float l2y) {

        float B = py - l1y;
        float D = l2y - l1y;

        // Same as the general form with p.x = 0: A = -l1x and C = 1, since the endpoints' x values
        // are always one apart.
        float dot = B * D - l1x;
        float len_sq = 1 + D * D;
        float param = dot / len_sq;

        float xx, yy;

        if (param < 0) {
            xx = l1x;
            yy = l1y;
        } else if (param > 1) {
            xx = l2x;
            yy = l2y;
        } else {
            xx = l1x + param;
            yy = l1y + param * D;
        }

        float dy = py - yy;
        // The sample's x is 0, so dx is just -xx.
        return (float) Math.sqrt(xx * xx + dy * dy);

    }

}
