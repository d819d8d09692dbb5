// Stands in for Google Fit's DataSource (com.google.android.gms.fitness.data), which no registry
// here serves. Every source here is derived: step-count deltas counted from a device sensor's
// events (see SensorsApi).
package com.google.android.gms.fitness.data;

import android.hardware.Sensor;

public class DataSource {

    public static final int TYPE_DERIVED = 1;

    private final DataType mDataType;
    private final Sensor mSensor;

    public DataSource(DataType dataType, Sensor sensor) {
        mDataType = dataType;
        mSensor = sensor;
    }

    public DataType getDataType() {
        return mDataType;
    }

    /** The device sensor whose events the source counts. */
    public Sensor getSensor() {
        return mSensor;
    }
}
