/*
 * Times one named task against a target in microseconds and writes the results to the Android log.
 * The constructor records the start time, each lapTime call logs the time since the previous lap
 * or the start, and finish logs the total against the target. NULL_PROFILER overrides both methods
 * to do nothing.
 */
package com.dalralix.tools.profile;

import android.annotation.SuppressLint;
import android.util.Log;

public class Profiler {

    private static final String TAG = "profiler";

    //1000, for converting between nanoseconds, microseconds and milliseconds
    public static final int MILLIS = 1000;

    //the constructor is protected to prevent creation, but we need
    //a NULL_PROFILER for release apps
    protected Profiler() {

    }

    public Profiler(String taskDescription, long targetMicros) {

        Log.i(TAG, "   vvv Profiling task [" + taskDescription + "]");

        this.mTaskDescription = taskDescription;
        this.mTargetMicros = targetMicros;
        this.mStartNanos = System.nanoTime();
        this.mLapNanos = mStartNanos;
    }

    private String mTaskDescription;
    private long mTargetMicros;
    private long mStartNanos;
    private long mLapNanos;

    public final static Profiler NULL_PROFILER = new Profiler() {
        public void lapTime(String workDone) {}
        public void finish() {}
    };

    public void lapTime(String workDone) {

        long now = System.nanoTime();
        // Dividing nanoseconds by MILLIS gives microseconds, the same unit as the target.
        long laptime = (now - mLapNanos) / MILLIS;
        // The log level rises with lap size: with a 50000us target, a lap over 5000us warns, one
        // over 500us is info, and anything smaller is debug.
        if (laptime > mTargetMicros / 10) Log.w(TAG, String.format("   --- %,10dus | %s", laptime, workDone));
        else if (laptime > mTargetMicros / 100) Log.i(TAG, String.format("   --- %,10dus | %s", laptime, workDone));
        else Log.d(TAG, String.format("   --- %,10dus | %s", laptime, workDone));
        // Moving the lap mark means the next lap measures only the work done after this call.
        this.mLapNanos = now;
    }

    @SuppressLint("DefaultLocale")
    public void finish() {
        long time = (System.nanoTime() - mStartNanos) / MILLIS;
        // The percentage uses integer math, so 75000us against a 50000us target gives 150%. A zero
        // target throws ArithmeticException here.
        String compare = String.format("%d/%dus (%d%%)", time, mTargetMicros, 100 * time / mTargetMicros);
        // A total exactly equal to the target counts as late.
        if (time < mTargetMicros) {
            Log.i(TAG, "   ^^^ Profiled task [" + mTaskDescription + "] COMPLETED ON TIME: " + compare);
        } else {
            Log.e(TAG, "   ^^^ Profiled task [" + mTaskDescription + "] COMPLETED LATE: " + compare);
        }
    }

}
