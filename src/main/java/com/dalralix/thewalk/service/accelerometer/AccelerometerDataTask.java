package com.dalralix.thewalk.service.accelerometer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.helpers.TestingHelper;
import com.dalralix.thewalk.service.WalkServiceManager;

import java.util.LinkedList;
import java.util.Locale;

/**
 * An AsyncTask for performing classification on impulses received from the accelerometer.
 *
 */
public class AccelerometerDataTask extends AsyncTask<LinkedList<Float>, Void, AccelerometerReport> {
    private static final String TAG = "AccelerometerDataTask";

    private static final boolean DLOG = false;

    private double mNow;
    private double mThisReportTime;
    private double mLastReportTime;
    private AccelerometerEngine mAccelerometerEngine;

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

    public AccelerometerDataTask(AccelerometerEngine accEngine, double now, double thisReportTime, double lastReportTime) {
        mAccelerometerEngine = accEngine;
        mNow = now;
        mThisReportTime = thisReportTime;
        mLastReportTime = lastReportTime;

        grabWakeLock();
    }

    @Override
    protected AccelerometerReport doInBackground(LinkedList<Float>... params) {

        // Classify passed-in data:
        ClassificationResult cr = mAccelerometerEngine.getClassifier().classify(params[0]);

        // Half the gap since the last report, capped at half the slowest polling interval.
        double timePeriodBefore = Math.min((mNow - mLastReportTime) / 2, mAccelerometerEngine.getPollingProfile().getSlowestPollingInterval() / 2);
        // Only changes this task's own copy; the engine keeps its own mLastReportTime.
        mLastReportTime = mNow;

        if (!cr.isDormant()) {
            // Update the time of last non-passive activity:
            mAccelerometerEngine.updateNotDormantTime(mNow);
        }

        if (cr.classification.isExercise()) {
            mAccelerometerEngine.updateExerciseTime(mNow);
        }

        double timeWithoutWalking = mNow - mAccelerometerEngine.getLastExerciseTime();
        double timeWithoutMovement = mNow - mAccelerometerEngine.getLastNotDormantTime();

        double reportInterval = mAccelerometerEngine.getPollingProfile().calculateInterval(timeWithoutWalking, timeWithoutMovement);

        // TODO: store last report time and ensure that next report time is in the future, recalculate if it is not

        // Set up AccelerometerReport object
        AccelerometerReport report = new AccelerometerReport();
        report.setTimestamp(mThisReportTime);
        report.classification = cr.classification;
        report.activityRating = (float) cr.activityRating;
        report.classificationConfidence = (float) cr.confidence;
        report.setLocationAllowed(true);
        report.timePeriodBefore = timePeriodBefore;
        // The next report's timePeriodBefore covers the other half of the gap.
        report.timePeriodAfter = reportInterval / 2; //split measurement dead zone evenly to before and after
        report.stepLength = (float) cr.stridePeriod;

        if (TestingHelper.isTestingModeEnabled()) {
            // Store info in report sensorData for data analysis:
            StringBuilder sensorData = new StringBuilder();
            for (float f : cr.debugSensorData) {
                // A fixed locale keeps the decimal separator a point inside the comma-separated list.
                sensorData.append(String.format(Locale.US, "%.4f,", f));
            }
            sensorData.append(String.format(Locale.US, "BSCP,%.4f,BCP,%.4f,OC,%s (%d%%)",
                    cr.debugCharacteristicValues[2], cr.debugCharacteristicValues[4],
                    cr.debugOriginalClassification, (int) (100 * cr.debugOriginalConfidence)));
            report.sensorData = sensorData.toString();
        }

        return report;
    }

    @Override
    protected void onPostExecute(AccelerometerReport report) {

        // The report is dropped and no new alarm is set, which ends the polling cycle.
        if (!mAccelerometerEngine.isRunning()) {
            // stop() was called while the task was running; only release the wake lock
            releaseWakeLock();
            return;
        }

        // The next report is due at this report's start plus the full interval.
        double timeToNextReport = (mThisReportTime + 2 * report.timePeriodAfter) - mNow;
        Log.i(TAG, "Next activity detection in " + timeToNextReport + " seconds");

        WalkApplication walkApplication = WalkApplication.getInstance();
        WalkServiceManager serviceManager = walkApplication.getWalkServiceManager();

        if (serviceManager != null) {
            // When no manager exists, no alarm is set and polling stops after this report.
            serviceManager.setEngineAlarm((long) (1000 * timeToNextReport)); // set alarm to next polling time, convert seconds to milliseconds
        }

        // send report to application for processing and release wake lock
        walkApplication.onNewReport(report);
        releaseWakeLock();
    }

    @Override
    protected void onCancelled() { // without result parameter
        releaseWakeLock();
        super.onCancelled();
    }

    @Override
    protected void onCancelled(AccelerometerReport result) { // with result parameter
        releaseWakeLock();
        super.onCancelled(result);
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
