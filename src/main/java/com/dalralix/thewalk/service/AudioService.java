package com.dalralix.thewalk.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.helpers.MissionPlaylistHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays a playlist of audio content codes, each "<contentCode>.mp3" from the expansion file, and
 * tells AudioHelper what it does through the app's own broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    private static final String TAG = "AudioService";

    private static final String BROADCAST_STARTED_PLAYING = "com.dalralix.thewalk.broadcast.STARTED_PLAYING";
    private static final String BROADCAST_PAUSED = "com.dalralix.thewalk.broadcast.PAUSED";
    private static final String BROADCAST_RESUME_PLAYING = "com.dalralix.thewalk.broadcast.RESUME_PLAYING";
    private static final String BROADCAST_TIME_UPDATE = "com.dalralix.thewalk.broadcast.TIME_UPDATE";
    private static final String BROADCAST_FINISHED = "com.dalralix.thewalk.broadcast.FINISHED";

    private static final long TIME_UPDATE_INTERVAL_MS = 1000;

    private final IBinder mBinder = new AudioServiceBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer mMediaPlayer;
    private ArrayList<String> mPlaylist = new ArrayList<>();
    // Index of the item playing; equal to the playlist's size once everything has played.
    private int mPlaylistIndex;
    private boolean mIsPaused;

    public class AudioServiceBinder extends Binder {
        AudioService getService() {
            return AudioService.this;
        }
    }

    private final Runnable mTimeUpdate = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_TIME_UPDATE);
            intent.putExtra("audio_current_time_position", mMediaPlayer.getCurrentPosition());
            intent.putExtra("audio_duration", mMediaPlayer.getDuration());
            sendAppBroadcast(intent);
            mHandler.postDelayed(this, TIME_UPDATE_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String[] playlist = intent.getStringArrayExtra(MissionPlaylistHelper.KEY_PLAYLIST);
        newPlaylist(new ArrayList<>(Arrays.asList(playlist)),
                intent.getStringExtra(MissionPlaylistHelper.KEY_LAST_AUDIO));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stopMediaPlayer();
        super.onDestroy();
    }

    /**
     * True while an item is playing or still to come.
     */
    public boolean hasPlaylist() {
        return mPlaylistIndex < mPlaylist.size();
    }

    public void addToPlaylist(ArrayList<String> playlist) {
        mPlaylist.addAll(playlist);
    }

    public ArrayList<String> getPlaylistCopy() {
        return new ArrayList<>(mPlaylist);
    }

    public void newPlaylist(ArrayList<String> playlist) {
        newPlaylist(playlist, null);
    }

    /**
     * Replaces the playlist and plays it from startCode, or from its first item when startCode is
     * null or not in it.
     */
    public void newPlaylist(ArrayList<String> playlist, String startCode) {
        stopMediaPlayer();
        mPlaylist = new ArrayList<>(playlist);
        mPlaylistIndex = Math.max(0, mPlaylist.indexOf(startCode));
        playCurrent();
    }

    public boolean canReplay() {
        return !mPlaylist.isEmpty();
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mIsPaused = true;
            mHandler.removeCallbacks(mTimeUpdate);
            sendAppBroadcast(new Intent(BROADCAST_PAUSED));
        }
    }

    public void resume() {
        if (mMediaPlayer != null && mIsPaused) {
            mMediaPlayer.start();
            mIsPaused = false;
            mHandler.post(mTimeUpdate);
            sendAppBroadcast(new Intent(BROADCAST_RESUME_PLAYING));
        }
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public void stopMediaPlayer() {
        mHandler.removeCallbacks(mTimeUpdate);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mIsPaused = false;
    }

    private void playCurrent() {
        String contentCode = mPlaylist.get(mPlaylistIndex);
        AssetFileDescriptor afd = WalkApplication.getInstance().getExpansionAssetDescriptor(contentCode + ".mp3");
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(this);
        try {
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Can't play " + contentCode, e);
            onCompletion(mMediaPlayer);
            return;
        }
        mMediaPlayer.start();

        Intent intent = new Intent(BROADCAST_STARTED_PLAYING);
        intent.putExtra("content_code_playing", contentCode);
        sendAppBroadcast(intent);
        mHandler.post(mTimeUpdate);
    }

    /**
     * Tells whether this was the playlist's last item, then moves on to the next one.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopMediaPlayer();
        mPlaylistIndex++;

        Intent intent = new Intent(BROADCAST_FINISHED);
        intent.putExtra("is_last_audio", !hasPlaylist());
        sendAppBroadcast(intent);

        if (hasPlaylist()) {
            playCurrent();
        }
    }

    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
