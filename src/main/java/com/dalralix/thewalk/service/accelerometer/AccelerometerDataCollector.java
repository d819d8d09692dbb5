package com.dalralix.thewalk.service.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

import com.dalralix.thewalk.WalkApplication;

import java.util.LinkedList;

/**
 * Collects and preprocesses accelerometer data from Android accelerometer sensors.
 *
 * <ol>
 * <li>Calculates the magnitude of the acceleration from x, y, and z for each sensor event and
 *   stores it as samples at a fixed sample rate.</li>
 * <li>After collecting the required number of samples (five seconds of data), notifies the
 *   AccelerometerEngine of the collected data.</li>
 * </ol>
 *
 */
public class AccelerometerDataCollector implements SensorEventListener {

    private static final boolean DLOG = false;

    private static final boolean DLOG_WAKE = false;

    private static final boolean DLOG_VERBOSE = false;

    private static final boolean DLOG_LIFE = false;
    private static final String TAG = "ADC";
    private static final boolean LOGGING_SUMMARIES = true;


    /**
     * The value of g in meters per second squared.
     */
    private static final float GRAVITY = 9.80665f;


    // Number of samples per second which we're aiming for:
    public static final int TARGET_SAMPLES_PER_SECOND = 60;

    // The duration of recording, in seconds:
    private static final int RECORDING_DURATION = 5;

    /**
     * An int of 1e9 fits; the time product is done in long because nanosPassed is long.
     */
    private static final int NANOS_PER_SECOND = 1000000000;

    private static final int TOTAL_SAMPLES = TARGET_SAMPLES_PER_SECOND * RECORDING_DURATION;

    // To allow easy pausing and collecting activity:
    private boolean mRunning;

    // Sequence of preprocessed data from the accelerometer sensor.  This is the final storage
    // for data.
    private LinkedList<Float> mSamples;

    // The time at which the collection started, measured in (elapsed) nanoseconds since the last
    // boot.
    private long mStartTime;
    /**
     * Events merged into the current last slot; reset to 1 whenever new slots are appended.
     */
    private int mEventsThisSample = 0;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private AccelerometerEngine mEngine;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;


    // Number of accelerometer data updates (onSensorChanged)
    private int mSamplesCollected = 0;

    private int mSamplesMerged = 0;
    private int mSamplesSynthesized = 0;

    public AccelerometerDataCollector(AccelerometerEngine engine) {
        mEngine = engine;
        mSensorManager = (SensorManager) engine.getContext().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mSamples = new LinkedList<>();
    }


    public void start() {
        mRunning = true;

        grabWakeLock();
        // FASTEST delivers events at uneven intervals, which is why events are bucketed by
        // timestamp rather than counted.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);

    }

    /**
     * Pauses data collection.
     */
    private void stop() {
        mRunning = false;

        // Unregister the listener.
        mSensorManager.unregisterListener(this, mAccelerometer);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore:
    }

    /**
     * Places each sensor event into the sample slot matching its timestamp (relative to the
     * first event), merging events that fall into an existing slot and interpolating samples
     * for skipped slots.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mRunning) {
            mSamplesCollected++;

            // The start of this event's measurement time:
            if (mStartTime == 0) {
                // A timestamp of exactly 0 would be taken as unset and restart the clock.
                mStartTime = event.timestamp;
            }
            long nanosPassed = event.timestamp - mStartTime;

            // The sample ID corresponding to that time point:
            int sampleNumber = (int)
                    (TARGET_SAMPLES_PER_SECOND
                            * nanosPassed
                            / NANOS_PER_SECOND);
            if (sampleNumber < 0) {
                sampleNumber = 0;
            }

            // Split the event into the right spots:

            // Calculate magnitude:
            float magnitude = getMagnitudeGs(event.values);


            // Runs at most once; merges a late event into an existing slot as a running mean
            // weighted by mEventsThisSample.
            while (sampleNumber < mSamples.size()) {
                // Merge events into the same sampleID:

                // TODO: base the weight off of the duration of the event itself

                float currentSample = mSamples.get(sampleNumber);

                // mEventsThisSample belongs to the newest slot, so an event landing in an older
                // slot is weighted with the wrong count.
                float mergedSample = (mEventsThisSample * currentSample + magnitude) / (mEventsThisSample + 1);
                mSamples.set(sampleNumber, mergedSample);

                mEventsThisSample++;

                mSamplesMerged++;
                break;
            }

            if (sampleNumber >= mSamples.size()) {
                // Fill in gaps:
                float lastSample;

                if (mSamples.size() > 0) {
                    lastSample = mSamples.getLast();
                } else {
                    // The first event interpolates up from 0 when it lands past slot 0.
                    lastSample = 0;
                }

                // Count includes the target slot itself, so a jump from size 5 to slot 7 makes 3
                // samples, 2 of them synthesized.
                int samplesToMake = sampleNumber - mSamples.size() + 1;
                mSamplesSynthesized += samplesToMake - 1;
                for (int i = 1; i <= samplesToMake; i++) {

                    // Linear interpolation from the previous sample to the current magnitude
                    // for any sample IDs that received no event.

                    float weightOfCurrent = (float) i / (float) samplesToMake;
                    float weightOfLast = 1 - weightOfCurrent;


                    // The last slot made (i == samplesToMake) equals the current magnitude
                    // exactly.
                    float newSample = weightOfCurrent * magnitude + weightOfLast * lastSample;

                    mSamples.add(newSample);
                }

                mEventsThisSample = 1;
            }



            // A large gap can overshoot 300, so the surplus is trimmed after stopping.
            if (mSamples.size() >= TOTAL_SAMPLES) {

                if (LOGGING_SUMMARIES) {
                    Log.i(TAG, "ADC collected " + mSamplesCollected + " samples, merged "
                            + mSamplesMerged + " samples and synthesized "
                            + mSamplesSynthesized + " samples.");
                }
                // Unregistering first ensures no further event alters mSamples after it is handed
                // to the engine.
                stop();
                trimSamples();
                onFinished();
            }

        }
    }

    /**
     * Notifies AccelerometerEngine that data from the requested time period has been collected.
     */
    private void onFinished() {
        // Engine is notified before the wake lock is released; the data task takes its own wake
        // lock in its constructor, so the device stays awake across the handoff.
        mEngine.onDataCollected(this);

        releaseWakeLock();
    }

    private void trimSamples() {
        while(mSamples.size() > TOTAL_SAMPLES) {
            mSamples.removeLast();
        }
    }

    public LinkedList<Float> getData() {
        return mSamples;
    }


    /**
     * Returns the magnitude of the accelerometer offset from 0, in Gs.
     */
    private static float getMagnitudeGs(float[] values) {
        // Convert to Gs:
        float xG = values[0] / GRAVITY;
        float yG = values[1] / GRAVITY;
        float zG = values[2] / GRAVITY;

        // At rest the magnitude is about 1 g, not 0, because gravity is included.
        return (float) Math.sqrt(xG * xG + yG * yG + zG * zG);
    }



    private void grabWakeLock() {
        mPowerManager = (PowerManager) WalkApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
        mPowerManager = null;
    }


}
