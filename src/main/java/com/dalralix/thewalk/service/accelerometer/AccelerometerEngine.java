package com.dalralix.thewalk.service.accelerometer;

import android.content.Context;
import android.util.Log;

/**
 * Class which implements the core functionality for the AccelerometerService.
 *
 * The AccelerometerEngine coordinates the collection and preprocessing of accelerometer data
 * and the classification of that data.  The results of the classification are communicated
 * back to the client as AccelerometerReports.
 *
 */

public class AccelerometerEngine implements Runnable {

    // Debug
    private static final String TAG = "AccelerometerEngine";
    private static final boolean DLOG = false;  // Don't submit with true

    private final Context mContext;

    // Handles processing the raw data from the sensors:
    private final AccelerometerDataClassifier mClassifier = new AccelerometerDataClassifier();

    private final AccelerometerPollingProfile mProfile = new AccurateAccelerometerPollingProfile();

    // Keep track of the last time that there was exercise (walking):
    private double mLastExerciseTime;

    // Keep track of the last time that there was non-passive activity, i.e. not stationary:
    private double mLastNotDormantTime;

    private double mNow = 0;  // used for determining time intervals
    private double mThisReportTime;
    private double mLastReportTime;

    private volatile boolean mRunning;
    private boolean mCollecting;


    /**
     * Constructor for AccelerometerEngine
     */
    public AccelerometerEngine(Context context) {
        mContext = context;
        // Times are kept in seconds as doubles throughout the engine and its tasks.
        mThisReportTime = System.currentTimeMillis() / 1000.0;
        mLastNotDormantTime = System.currentTimeMillis() / 1000.0;
        mLastExerciseTime = System.currentTimeMillis() / 1000.0;
    }

    public void start() {
        Log.i(TAG, "start()");

        // Asserts are normally off on Android, so a second start is not stopped here.
        assert !mRunning;
        mRunning = true;
        run();
    }


    /**
     * Does not stop a collector or task already in flight; the data task checks isRunning before
     * scheduling again.
     */
    public void stop() {
        if (mRunning) {
            mRunning = false;
            Log.i(TAG, "stop()");
        }
    }

    public AccelerometerDataClassifier getClassifier() {
        return mClassifier;
    }

    public AccelerometerPollingProfile getPollingProfile() {
        return mProfile;
    }

    public void updateNotDormantTime(double time) {
        if (time > mLastNotDormantTime){
            mLastNotDormantTime = time;
        }
    }

    public double getLastNotDormantTime() {
        return mLastNotDormantTime;
    }

    public void updateExerciseTime(double time) {
        if (time > mLastExerciseTime) {
            mLastExerciseTime = time;
        }
    }

    public double getLastExerciseTime() {
        return mLastExerciseTime;
    }

    void onDataCollected(AccelerometerDataCollector dataCollector) {
        assert mCollecting;
        mCollecting = false;

        // mNow starts at 0, so the first task's last-report time is 0 and its timePeriodBefore is
        // the capped value.
        mLastReportTime = mNow;
        mNow = System.currentTimeMillis() / 1000.0;

        AccelerometerDataTask dataTask = new AccelerometerDataTask(this, mNow, mThisReportTime, mLastReportTime); //send data to asynctask for processing
        //noinspection unchecked
        dataTask.execute(dataCollector.getData());
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Runnable implementation to collect data at timed intervals.
     */
    @Override
    public void run() {
        // Called directly by start and also as a Runnable; skipped after stop so a late call
        // starts no collector.
        if (mRunning) {  // only collect while the engine is running
            assert !mCollecting;
            mCollecting = true;
            mThisReportTime = System.currentTimeMillis() / 1000.0;
            // The collector is not kept; it reaches the engine only through onDataCollected.
            new AccelerometerDataCollector(this).start();
        }

    }


}
