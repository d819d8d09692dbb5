/*
 * Moves a value at a fixed rate per second from a zero time, clamped to min..max.
 */
package com.dalralix.thewalk.math;

public class LinearDynamic extends Dynamic {

    private float min_value;
    private float max_value;
    private float gradient;

    private double time;

    public LinearDynamic(float value, float min, float max, float gradient) {
        this(value, min, max, gradient, getTimeNow());
    }

    public LinearDynamic(float value, float min, float max, float gradient, double zeroTime) {
        super(value);

        min_value = min;
        max_value = max;
        this.gradient = gradient;
        this.time = zeroTime;
    }

    @Override
    public float getValue() {
        // Passes elapsed seconds; for example, value 0 and gradient 2 give 6 after 3 s, unless max
        // is lower.
        return getValue(getTimeNow() - time);
    }

    @Override
    public float getValue(double time) {
        return clamp(value + (float) (gradient * time));
    }

    public float clamp(float val) {
        return Math.max(min_value, Math.min(max_value, val));
    }

    public float getNormalisedValue() {
        // Divides by max only, so the result is min / max, not 0, at the minimum.
        return getValue() / max_value;
    }

}
