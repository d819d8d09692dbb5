// Stands in for Google Fit's sensors API (com.google.android.gms.fitness.SensorsApi), which no
// registry here serves. It does the real work on this device: the step-count-delta source is the
// device's step detector sensor, and a listener added for it gets, through SensorManager, one
// DataPoint per sampling period holding the steps counted in that period.
package com.google.android.gms.fitness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SensorsApi {

    private final Map<GoogleApiClient, List<StepSampler>> mSamplers = new HashMap<>();

    SensorsApi() {
    }

    /**
     * The one source on offer is the device's step detector, as a derived step-count-delta
     * source; the result is empty when the device has no step detector or the request asks for
     * neither that data type nor derived sources.
     */
    public PendingResult<DataSourcesResult> findDataSources(GoogleApiClient client, DataSourcesRequest request) {
        List<DataSource> sources = new ArrayList<>();
        Sensor stepDetector = getSensorManager(client).getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (stepDetector != null
                && request.getDataTypes().contains(DataType.TYPE_STEP_COUNT_DELTA)
                && request.getDataSourceTypes().contains(DataSource.TYPE_DERIVED)) {
            sources.add(new DataSource(DataType.TYPE_STEP_COUNT_DELTA, stepDetector));
        }
        return new PendingResult<>(new DataSourcesResult(sources));
    }

    /**
     * Listens to the request's source until the client disconnects.
     */
    public void add(GoogleApiClient client, SensorRequest request, OnDataPointListener listener) {
        StepSampler sampler = new StepSampler(getSensorManager(client),
                request.getSamplingRate(TimeUnit.MILLISECONDS), listener);
        sampler.start(request.getDataSource().getSensor());

        List<StepSampler> samplers = mSamplers.get(client);
        if (samplers == null) {
            samplers = new ArrayList<>();
            mSamplers.put(client, samplers);
        }
        samplers.add(sampler);
    }

    void removeAll(GoogleApiClient client) {
        List<StepSampler> samplers = mSamplers.remove(client);
        if (samplers != null) {
            for (StepSampler sampler : samplers) {
                sampler.stop();
            }
        }
    }

    private static SensorManager getSensorManager(GoogleApiClient client) {
        return (SensorManager) client.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Counts the step detector's events (each one is a step) on the main thread and, at the end of
     * every sampling period in which steps were counted, hands the listener a point with the
     * period's start and end and its steps. Periods without steps give no point: a point means
     * the player was walking.
     */
    private static class StepSampler implements SensorEventListener, Runnable {

        private final SensorManager mSensorManager;
        private final long mPeriodMillis;
        private final OnDataPointListener mListener;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        // Wall-clock time at boot: times are read from elapsedRealtime, which keeps counting while
        // the device sleeps.
        private final long mBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        private long mPeriodStart;
        private int mSteps;

        StepSampler(SensorManager sensorManager, long periodMillis, OnDataPointListener listener) {
            mSensorManager = sensorManager;
            mPeriodMillis = periodMillis;
            mListener = listener;
        }

        void start(Sensor sensor) {
            mPeriodStart = now();
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            mHandler.postDelayed(this, mPeriodMillis);
        }

        void stop() {
            mSensorManager.unregisterListener(this);
            mHandler.removeCallbacks(this);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            mSteps++;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void run() {
            long periodEnd = now();
            if (mSteps > 0) {
                mListener.onDataPoint(new DataPoint(mPeriodStart, periodEnd, mSteps));
            }
            mSteps = 0;
            mPeriodStart = periodEnd;
            mHandler.postDelayed(this, mPeriodMillis);
        }

        private long now() {
            return mBootTime + SystemClock.elapsedRealtime();
        }
    }
}
