// Stands in for Google Fit's OnDataPointListener (com.google.android.gms.fitness.request), which no
// registry here serves: receives the live points of a sensor registration.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;

public interface OnDataPointListener {

    void onDataPoint(DataPoint dataPoint);
}
