package com.dalralix.thewalk.service.accelerometer;

/**
 * The order here does not match network output indices; ClassificationResult maps them explicitly.
 */
public enum Classification {
    WALKING,
    RUNNING,
    NO_ACTIVITY,
    GOOGLE_FIT;

    /**
     * Does this classification imply that exercise is underway or not?
     */
    public boolean isExercise() {
        // GOOGLE_FIT also counts as exercise.
        return this != NO_ACTIVITY;
    }
}
