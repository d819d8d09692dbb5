/*
 * Maps how long the user has gone without walking, and then without any movement, to a polling
 * interval. Thresholds are counted in seconds, since MINUTE is 60, and a long inactivity gives
 * slower polling, from 31 up to 240.
 */
package com.dalralix.thewalk.service.accelerometer;

public class AccurateAccelerometerPollingProfile extends AccelerometerPollingProfile {

    private static final float FASTEST = 31.0F;
    private static final float FAST = 58.0F;
    private static final float FREQUENT = 90.0F;
    private static final float DECENT = 120.0F;
    private static final float MEDIUM = 150.0F;
    private static final float SLOW = 180.0F;
    private static final float SLEEPY = 240.0F;

    /**
     * The largest value calculateInterval can return.
     */
    public static final float SLOWEST_POLLING_INTERVAL = SLEEPY;
    private static final int MINUTE = 60;
    private static final int HOUR = 60 * MINUTE;

    @Override
    public double calculateInterval(double timeWithoutWalking, double timeWithoutMovement) {
        // Walking thresholds are checked first. timeWithoutMovement matters only after two hours
        // without walking. For example, 30 minutes without walking returns 58. Three hours without
        // walking and three hours without movement return 150.
        if (timeWithoutWalking < 10 * MINUTE) {
            return FASTEST;
        } else if (timeWithoutWalking < 1 * HOUR) {
            return FAST;
        } else if (timeWithoutWalking < 2 * HOUR) {
            return FREQUENT;
        } else if (timeWithoutMovement < 2 * HOUR) {
            return DECENT;
        } else if (timeWithoutMovement < 4 * HOUR) {
            return MEDIUM;
        } else if (timeWithoutMovement < 6 * HOUR) {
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
