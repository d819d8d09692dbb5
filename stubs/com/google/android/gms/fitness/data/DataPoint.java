// Stands in for Google Fit's DataPoint (com.google.android.gms.fitness.data), which no registry
// here serves: the steps counted over one interval, with its start and end (the point's timestamp
// is its end).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class DataPoint {

    private final long mStartMillis;
    private final long mEndMillis;
    private final Value mSteps;

    public DataPoint(long startMillis, long endMillis, int steps) {
        mStartMillis = startMillis;
        mEndMillis = endMillis;
        mSteps = new Value(steps);
    }

    public long getTimestamp(TimeUnit unit) {
        return getEndTime(unit);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    /** A step-count delta has the one field, FIELD_STEPS. */
    public Value getValue(Field field) {
        return mSteps;
    }
}
