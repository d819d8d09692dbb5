package com.dalralix.thewalk.service.accelerometer;

/**
 * Decides how often the accelerometer is polled, based on how long ago the user last
 * walked and last moved.
 */

public abstract class AccelerometerPollingProfile {

    /**
     * Returns the duration of the maximum polling interval in seconds
     * @return the duration of the maximum polling interval in seconds
     */
    public abstract float getSlowestPollingInterval();

    /**
     * Calculates the next polling time duration in seconds
     * @param secondsWalking number of seconds since the user last walked
     * @param secondsMoving number of seconds since the user last moved
     * @return the next polling time duration in seconds
     */
    public abstract double calculateInterval(double secondsWalking, double secondsMoving);
}
