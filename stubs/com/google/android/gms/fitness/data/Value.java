// Stands in for Google Fit's Value (com.google.android.gms.fitness.data), which no registry here
// serves: one field's value in a DataPoint.
package com.google.android.gms.fitness.data;

public final class Value {

    private final int mValue;

    Value(int value) {
        mValue = value;
    }

    public int asInt() {
        return mValue;
    }
}
