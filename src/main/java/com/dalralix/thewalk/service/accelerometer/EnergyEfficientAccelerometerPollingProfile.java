/*
 * Same mapping as the accurate profile, with longer intervals from 60 to 900 and shorter
 * inactivity thresholds, so the sensor is polled less often.
 */
package com.dalralix.thewalk.service.accelerometer;

public class EnergyEfficientAccelerometerPollingProfile extends AccelerometerPollingProfile {

    private static final float FASTEST = 60.0F;
    private static final float FAST = 120.0F;
    private static final float FREQUENT = 180.0F;
    private static final float DECENT = 300.0F;
    private static final float MEDIUM = 420.0F;
    private static final float SLOW = 600.0F;
    private static final float SLEEPY = 900.0F;

    /**
     * The largest value calculateInterval can return, reached after four hours without movement.
     */
    public static final float SLOWEST_POLLING_INTERVAL = SLEEPY;
    private static final int MINUTE = 60;
    private static final int HOUR = 60 * MINUTE;

    @Override
    public double calculateInterval(double timeWithoutWalking, double timeWithoutMovement) {
        // timeWithoutMovement is consulted only after 20 minutes without walking. For example, 10
        // minutes without walking returns 180. Thirty minutes without walking and 90 minutes
        // without movement return 420.
        if (timeWithoutWalking < 4 * MINUTE) {
            return FASTEST;
        } else if (timeWithoutWalking < 7 * MINUTE) {
            return FAST;
        } else if (timeWithoutWalking < 20 * MINUTE) {
            return FREQUENT;
        } else if (timeWithoutMovement < 1 * HOUR) {
            return DECENT;
        } else if (timeWithoutMovement < 2 * HOUR) {
            return MEDIUM;
        } else if (timeWithoutMovement < 4 * HOUR) {
            return SLOW;
        } else {
            return SLEEPY;
        }
    }

    @Override
    public float getSlowestPollingInterval() {
        return SLOWEST_POLLING_INTERVAL;
    }
}
