package com.dalralix.thewalk.service.accelerometer;

import android.util.Pair;

import java.util.LinkedList;

/**
 * Simple struct for returning classification, confidence, and activity rating
 */
public class ClassificationResult {

    /**
     * Picks the classification with the largest network output and returns it
     * together with that output value as confidence.
     */
    static public Pair<Classification, Double> classifyNetworkOutput(double[] outputValues) {
        Classification classification;
        // Starting below zero means the first output always wins, and ties keep the earlier index.
        double bestConfidence = -1.0;
        int bestIndex = 0;
        for (int i=0; i<outputValues.length; ++i) {
            if (outputValues[i] > bestConfidence) {
                bestConfidence = outputValues[i];
                bestIndex = i;
            }
        }
        switch (bestIndex) {
            case 0:
                classification = Classification.NO_ACTIVITY;
                break;
            case 1:
                classification = Classification.WALKING;
                break;
            case 2:
                classification = Classification.RUNNING;
                break;
            default:
                // An empty array yields index 0 and so NO_ACTIVITY with confidence -1.
                throw new RuntimeException("Output array has more than three values");
        }
        return new Pair<Classification, Double>(classification, bestConfidence);
    }

    double stridePeriod;
    Classification classification;
    double confidence;
    double activityRating;

    // Debug-only fields
    public Classification debugOriginalClassification;
    public Double debugOriginalConfidence;
    public LinkedList<Float> debugSensorData;
    public double[] debugCharacteristicValues;
    public double[] debugNetworkOutput;

    @Override
    public String toString() {
        // Only confidence passes through the format specifier; the other fields are joined into
        // the format string itself.
        return String.format("Classification " + classification + " confidence %.2f%%" +
                " activityRating " + activityRating + " stridePeriod " + stridePeriod, confidence);
    }

    boolean isDormant() {
        // Stricter than the 0.1 activity cutoff used in filterOutliers.
        return (activityRating < 0.05);
    }

    static public void filterOutliers(ClassificationResult result) {
        // Filters out strides that are outliers and reclassifies them as a NO_ACTIVITY
        // with confidence 1.  Also filters out strides that have very low
        // activity rating and reclassifies them as a NO_ACTIVITY with confidence 1.
        if (result.stridePeriod < 0.4f && result.classification.isExercise()) {
            result.classification = Classification.NO_ACTIVITY;
            result.confidence = 1;
        }

        if (result.activityRating < 0.1 && result.classification.isExercise()) {
            result.classification = Classification.NO_ACTIVITY;
            result.confidence = 1;
        }
    }
}
