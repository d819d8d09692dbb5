/*
 * Holds a constant float that getValue(time) returns unchanged; subclasses override it to vary
 * with time.
 */
package com.dalralix.thewalk.math;

public class Dynamic {

    public static final Dynamic ZERO = new Dynamic(0);
    public static final Dynamic ONE = new Dynamic(1);

    protected float value;

    public Dynamic(float value) {
        this.value = value;
    }

    public float getValue() {
        return this.value;
    }

    public float getValue(double time) {
        return value;
    }

    /**
     * Wall-clock seconds, the time base used by subclasses.
     */
    protected static double getTimeNow() {
        return System.currentTimeMillis() / 1000.0;
    }

}
