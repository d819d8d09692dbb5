package com.dalralix.thewalk.service;

import android.os.Handler;
import android.os.Looper;

import com.dalralix.thewalk.GameController;

/**
 * Ticks a challenge's countdown about once a minute on the main looper, so the map can show the
 * hours and minutes left of its 24 hours.
 */
public class ChallengeManager {

    private static final long TICK_INTERVAL_MS = 60 * 1000;

    private final GameController mGameController;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mGameController.onCountdownTimerTick();
            mHandler.postDelayed(this, TICK_INTERVAL_MS);
        }
    };

    public ChallengeManager(GameController gameController) {
        mGameController = gameController;
    }

    public void onStartCountdownTimer() {
        mHandler.postDelayed(mTick, TICK_INTERVAL_MS);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }
}
