/*
 * Registers itself at construction for five broadcasts from the audio service and turns each one
 * into callbacks on the registered listeners. It also caches the last known content code,
 * position, duration and playlist. The play methods either start the service with a playlist or
 * give the running service a new or extended one. The replay methods restart from the cached
 * playlist at the cached code. The paused flag changes only when PAUSED, RESUME_PLAYING or
 * STARTED_PLAYING broadcasts arrive, not when pause or resume are called.
 */
package com.dalralix.thewalk.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.service.AudioService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Controls the AudioService and relays its broadcasts to registered listeners
 *
 */
public class AudioHelper extends BroadcastReceiver {
    private static final String TAG = "AudioHelper";
    private static final boolean DLOG = false;
    private static final boolean DLOG_TIME_UPATE = false;
    private static final boolean DLOG_PLAYLIST = false;

    private WalkApplication mApplication;
    /**
     * A set, so adding a listener twice registers it once, and callbacks run in no defined order.
     */
    private Set<AudioHelperListener> mListeners;

    /**
     * The position and duration come only from TIME_UPDATE broadcasts and are zeroed whenever a
     * playlist is replaced.
     */
    private int mLastKnownAudioTime;
    private int mLastKnownAudioDuration;
    private String mLastKnownAudioContentCode;
    private ArrayList<String> mLastKnownPlaylist;

    /**
     * Mirrors the service state as reported by broadcasts; pause() and resume() never set it
     * directly.
     */
    private boolean mIsPaused = false;

    public AudioHelper(WalkApplication walkApplication) {
        mApplication = walkApplication;
        mListeners = new HashSet<AudioHelperListener>();
        mIsPaused = false;

        // One receiver is registered once per action, and onReceive tells them apart by the action
        // string.
        mApplication.registerReceiver(this, new IntentFilter("com.dalralix.thewalk.broadcast.FINISHED"));
        mApplication.registerReceiver(this, new IntentFilter("com.dalralix.thewalk.broadcast.STARTED_PLAYING"));
        mApplication.registerReceiver(this, new IntentFilter("com.dalralix.thewalk.broadcast.PAUSED"));
        mApplication.registerReceiver(this, new IntentFilter("com.dalralix.thewalk.broadcast.RESUME_PLAYING"));
        mApplication.registerReceiver(this, new IntentFilter("com.dalralix.thewalk.broadcast.TIME_UPDATE"));

        resetLastKnownAudio();
        resetLastKnownPlaylist();
    }

    public void play(ScannableDetail detail) {
        mLastKnownAudioContentCode = detail.getCode();
        // Passes false, so the detail's playlist always replaces any current one instead of being
        // appended.
        play(MissionPlaylistHelper.getPlaylist(detail), false);
    }

    public void play(Collectible collectible) {
        mLastKnownAudioContentCode = collectible.getContentCode();
        play(MissionPlaylistHelper.getPlaylist(collectible), false);
    }

    /**
     * Codes are sorted as strings, so ["b2", "a10", "a9"] becomes ["a10", "a9", "b2"], and they
     * may be appended to a running playlist.
     */
    public void queue(ArrayList<Collectible> collectibles) {
        ArrayList<String> playlist = new ArrayList<String>();
        for (Collectible collectible : collectibles) {
            playlist.add(collectible.getContentCode());
        }
        Collections.sort(playlist);
        play(playlist, true);
    }

    /**
     * Copies into a new list, so later changes to the caller's list do not alter the cached
     * playlist.
     */
    private void setLastKnownPlaylist(ArrayList<String> newContentToSet) {
        mLastKnownPlaylist = new ArrayList<>();
        mLastKnownPlaylist.addAll(newContentToSet);
    }

    private void resetLastKnownPlaylist() {
        mLastKnownPlaylist = null;
    }

    private void resetLastKnownAudio() {
        mLastKnownAudioTime = 0;
        mLastKnownAudioDuration = 0;
        mLastKnownAudioContentCode = null;
    }

    /**
     * There are three paths: start the service when none exists, append when queueing is allowed
     * and the service already has a playlist, or replace the playlist. Only the first and third
     * paths reset the cached position, duration and code.
     */
    public void play(ArrayList<String> playlist, boolean allowQueue) {
        if (mApplication.getAudioService() == null) {
            resetLastKnownAudio();
            setLastKnownPlaylist(playlist);
            mApplication.startAudioService(playlist);

        } else {
            AudioService audioService = mApplication.getAudioService();

            if (allowQueue && audioService.hasPlaylist()) {
                audioService.addToPlaylist(playlist);
                // Caches the service's full combined playlist, not just the appended codes.
                setLastKnownPlaylist(audioService.getPlaylistCopy());

            } else {
                resetLastKnownAudio();
                setLastKnownPlaylist(playlist);
                mApplication.getAudioService().newPlaylist(playlist);
            }
        }
    }

    public void play(ArrayList<String> playlist, String audioContentCode) {
        // Stores the caller's list itself rather than a copy, then replays from audioContentCode.
        mLastKnownPlaylist = playlist;
        mLastKnownAudioContentCode = audioContentCode;
        replay();
    }


    /**
     * Returns false only when canReplay() fails. Otherwise a bound service that can replay gets
     * the playlist starting at the cached code; if not, the service is started with it.
     */
    public boolean replay() {
        AudioService audioService = mApplication.getAudioService();

        boolean replayed = false;
        if (canReplay()) {
            if (audioService != null && mApplication.isAudioServiceBound() && audioService.canReplay()) {
                audioService.newPlaylist(mLastKnownPlaylist, mLastKnownAudioContentCode);
                replayed = true;

            } else {
                mApplication.startAudioService(mLastKnownPlaylist, mLastKnownAudioContentCode);
                replayed = true;
            }

        } else {
            Log.e(TAG, "Hey, you have no last known playlist! You can't replay...");
        }

        return replayed;
    }

    /**
     * Does nothing when already paused or when the service is missing or unbound; mIsPaused flips
     * later, when the PAUSED broadcast arrives.
     */
    private void pause() {
        AudioService audioService = mApplication.getAudioService();
        if (!mIsPaused && audioService != null && mApplication.isAudioServiceBound()) {
            audioService.pause();
        }
    }

    private void resume() {
        AudioService audioService = mApplication.getAudioService();
        if (mIsPaused && audioService != null && mApplication.isAudioServiceBound()) {
            audioService.resume();
        }
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Picks the action from the last broadcast state, so two quick calls before a broadcast
     * arrives both pause or both resume.
     */
    public void doPauseResume() {
        if (mIsPaused) resume(); else pause();
    }

    public void stop() {
        mApplication.stopAudioService();
    }


    /**
     * With playlist [A, B], code B gives true and code C gives false; a null playlist or code
     * gives false.
     */
    public boolean canReplay() {
        return  mLastKnownPlaylist != null &&
                mLastKnownAudioContentCode != null &&
                mLastKnownPlaylist.contains(mLastKnownAudioContentCode);

    }

    /**
     * True whenever a service object exists, including while it is paused.
     */
    public boolean isAudioPlaying() {
        return mApplication.getAudioService() != null;
    }

    public int getLastKnownCurrentTime() {
        return mLastKnownAudioTime;
    }

    public int getLastKnownDuration() {
        return mLastKnownAudioDuration;
    }

    public String getLastKnownAudioContentCode() {
        return mLastKnownAudioContentCode;
    }

    public void addListener(final AudioHelperListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(final AudioHelperListener listener) {
        mListeners.remove(listener);
    }

    public void onAudioServiceConnected() {

    }

    public void onAudioServiceDisconnected() {

    }

    /**
     * Each action is tested separately; an intent matches at most one branch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.dalralix.thewalk.broadcast.FINISHED")) {
            // The extra defaults to true, so a FINISHED broadcast without it stops the service.
            boolean isLastAudio = intent.getBooleanExtra("is_last_audio", true);

            if (isLastAudio) {
                WalkApplication.getInstance().stopAudioService();
            }

            for (AudioHelperListener listener : mListeners) {
                listener.onAudioFinished(isLastAudio);
            }
        }

        if (intent.getAction().equals("com.dalralix.thewalk.broadcast.STARTED_PLAYING")) {
            mIsPaused = false;
            // The code reported by the service replaces the cached one, and later TIME_UPDATE
            // callbacks pass it on to listeners.
            mLastKnownAudioContentCode = intent.getStringExtra("content_code_playing");

            for (AudioHelperListener listener : mListeners) {
                listener.onAudioStarted();
            }
        }

        if (intent.getAction().equals("com.dalralix.thewalk.broadcast.RESUME_PLAYING")) {
            mIsPaused = false;

            for (AudioHelperListener listener : mListeners) {
                listener.onAudioResumed();
            }
        }

        if (intent.getAction().equals("com.dalralix.thewalk.broadcast.PAUSED")) {
            mIsPaused = true;

            for (AudioHelperListener listener : mListeners) {
                listener.onAudioPaused();
            }
        }

        if (intent.getAction().equals("com.dalralix.thewalk.broadcast.TIME_UPDATE")) {
            // Missing extras are read as 0.
            mLastKnownAudioTime = intent.getIntExtra("audio_current_time_position", 0);
            mLastKnownAudioDuration = intent.getIntExtra("audio_duration", 0);
            for (AudioHelperListener listener : mListeners) {
                listener.onAudioTimeUpdate(mLastKnownAudioTime, mLastKnownAudioDuration, mLastKnownAudioContentCode);

            }
        }
    }

    /**
     * Code "A12" opens "A12.mp3" from the expansion files and returns its duration in
     * milliseconds. A missing duration makes Long.parseLong throw NumberFormatException. The
     * finally block still releases the retriever and closes the descriptor when that happens.
     */
    public static long getAudioDuration(String audioContentCode) {
        String audioContentFileName = audioContentCode + ".mp3";
        AssetFileDescriptor afd = WalkApplication.getInstance().getExpansionAssetDescriptor(audioContentFileName);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            long durationMs = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            return durationMs;
        } finally {
            try {
                metaRetriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the user's default notification sound once and does not wait for it to finish.
     */
    public static void playNotificationSound(Context context) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, notification);
        r.play();
    }
}
