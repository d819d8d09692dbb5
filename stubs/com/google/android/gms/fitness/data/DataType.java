// Stands in for Google Fit's DataType (com.google.android.gms.fitness.data), which no registry here
// serves: the kind of data a source gives. Only the step-count delta is on offer.
package com.google.android.gms.fitness.data;

public final class DataType {

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType();

    private DataType() {
    }
}
