/*
 * Eases a value from its initial setting toward initial + velocity / 2 over duration seconds, fast
 * at first and slowing to a stop, clamped to minValue..maxValue. Timing starts when the object is
 * constructed.
 */
package com.dalralix.thewalk.math;

public class FrictionDynamic extends Dynamic {

    private float mInitialValue;
    private float mMinValue;
    private float mMaxValue;
    private float mVelocity;

    private boolean mComplete;
    private float mFinalValue;

    private double mDuration;
    private double mStartTime = getTimeNow();

    public FrictionDynamic(float value, float minValue, float maxValue, float velocity, double duration) {
        super(value);

        mInitialValue = value;
        mMinValue = minValue;
        mMaxValue = maxValue;
        mVelocity = velocity;
        mDuration = duration;
    }

    @Override
    public float getValue() {
        return getValue(getTimeNow());
    }

    @Override
    public float getValue(double time) {
        float value;
        if(mComplete) {
            value = mFinalValue;
        } else {

            double normTime = Math.min(1, Math.max(0, (getTimeNow() - mStartTime) / mDuration));
            // The factor 1 - (n - 1)² rises from 0 to 1 and flattens at the end. For example,
            // velocity 10 and duration 2 s, at 1 s: n=0.5, factor 0.75, result initial + 3.75.
            float unclampedValue = mInitialValue + mVelocity * 0.5f * (float) (1 - (normTime - 1) * (normTime - 1));
            value = Math.min(mMaxValue, Math.max(mMinValue, unclampedValue));

            // After the duration has passed, the value is frozen and later calls return it without
            // reading the clock.
            if(normTime >= 1) {
                mFinalValue = value;
                mComplete = true;
            }

        }
        return value;
    }

}
