package com.dalralix.thewalk.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.helpers.AudioHelper;
import com.dalralix.thewalk.helpers.ContentDataHelper;
import com.dalralix.thewalk.helpers.FormatHelper;
import com.dalralix.thewalk.service.AudioService;
import com.dalralix.thewalk.ui.MainActivity;

/**
 * A simple fragment to control the audio.
 *
 * Interfaces with AudioHelper.
 */
public class AudioPlayerFragment extends Fragment implements View.OnClickListener
{
    private static final boolean debugLog = false;
    private static final String TAG = "AudioPlayerFragment";

    private ImageButton  mPauseResumeButton;
    private TextView     mCurrentTimeLabel;
    private TextView     mDurationTimeLabel;
    private TextView     mAudioTitleLabel;
    private ProgressBar  mPlaybackProgressBar;
    private MainActivity mOnDismissedListener;
    private boolean      mIsAudioFinished;
    /**
     * Stored so the finished display can show the full length without asking the helper again; it
     * stays 0 until a refresh has been received.
     */
    private int          mCurrentAudioDuration;   // Duration as reported by the last display refresh


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The buttons are looked up by ID below, so a layout without one of these IDs fails at
        // setOnClickListener.
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.audio_player, container, false);

        linearLayout.findViewById(R.id.action_dismiss).setOnClickListener(this);
        linearLayout.findViewById(R.id.action_pause_resume).setOnClickListener(this);
        linearLayout.findViewById(R.id.action_replay).setOnClickListener(this);

        mPauseResumeButton    = (ImageButton)linearLayout.findViewById(R.id.action_pause_resume);
        mCurrentTimeLabel     = (TextView)linearLayout.findViewById(R.id.display_current_time);
        mDurationTimeLabel    = (TextView)linearLayout.findViewById(R.id.display_duration);
        mAudioTitleLabel      = (TextView)linearLayout.findViewById(R.id.display_audio_title);
        mPlaybackProgressBar  = (ProgressBar)linearLayout.findViewById(R.id.display_audio_progressbar);

        // Check for last known state
        AudioHelper helper = WalkApplication.getInstance().getAudioHelper();
        // Only restores the display when audio is playing; otherwise the labels keep their layout
        // defaults until the first refresh arrives.
        if( helper.isAudioPlaying() )
        {
            refreshAudioDisplay(
                helper.getLastKnownCurrentTime(),
                helper.getLastKnownDuration(),
                helper.getLastKnownAudioContentCode() );
        }

        return linearLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the icon based on the current pause state
        AudioService service = WalkApplication.getInstance().getAudioService();
        // The service may not be bound yet, in which case the icon keeps its layout default until
        // the next pause or resume refresh.
        if( service != null ) {
            refreshPauseResumeIcon( service.isPaused() );
        }
    }

    /** Set the owner of the DismissedListener. May be null to clear. */
    public void setOnDismissedListener(MainActivity owner) {
        // Only one listener is kept; setting a new owner replaces the old one.
        mOnDismissedListener = owner;
    }

    /** Called when a view has been clicked. */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.action_replay:
                replayAudio();
                break;

            case R.id.action_pause_resume:
                // Once the audio has finished, the same button restarts from the beginning,
                // because there is nothing left to resume.
                if( mIsAudioFinished ) {
                    // Restart the audio from the beginning
                    replayAudio();
                } else {
                    // Do toggle pause/resume
                    pauseResumeAudio();
                }
                break;

            case R.id.action_dismiss:
                dismiss();
                break;

            default:
                Log.w(TAG, "onClick did not handle click on view with ID " + v.getId());
                break;
        }
    }

    /**
     * Dismiss the audio player.
     * The audio is stopped only if it is paused.
     *
     * The request is always delegated to our activity to let it
     * reconfigure the screen.
     */
    private void dismiss() {
        AudioHelper audioHelper = WalkApplication.getInstance().getAudioHelper();
        // Playing audio carries on after the player is dismissed; only paused audio is stopped, so
        // a paused track does not linger.
        if( audioHelper.isPaused() ) {
            audioHelper.stop();
        }
        // The activity is told even when nothing was stopped, so that it can remove or hide this
        // fragment.
        if( mOnDismissedListener != null ) {
            mOnDismissedListener.onAudioPlayerFragmentDismissed();
        }
    }

    /**
     * Replays the last playlist if possible.
     */
    private void replayAudio() {

        AudioHelper audioHelper = WalkApplication.getInstance().getAudioHelper();
        if( audioHelper.canReplay() ) {
            // The finished flag and the time display are reset only when replay() reports success,
            // so a failed replay leaves the finished state shown.
            if( audioHelper.replay() ) {
                // Reset our end-of-audio finished indicator
                mIsAudioFinished = false;
                // Reset the time
                resetAudioTimeDisplay();
            }
        } else {
            // This probably indicates an app error.
            Log.e(TAG, "Cannot replay! No last known playlist!" );
        }
    }

    /**
     * Request a pause or resume of the audio if it is playing.
     */
    private void pauseResumeAudio() {
        AudioHelper audioHelper = WalkApplication.getInstance().getAudioHelper();
        audioHelper.doPauseResume();
    }

    /**
     * Refresh the pause/resume icon.
     * Shows the 'Play' icon when paused, otherwise the 'Pause' icon.
     */
    public void refreshPauseResumeIcon(boolean isPaused)
    {
        // The icon shows the action the button will take next: 'Play' while paused and 'Pause'
        // while playing.
        if( isPaused )
        {
            // Show the 'Play' button
            mPauseResumeButton.setImageResource(R.drawable.ic_action_play);
        }
        else
        {
            // Show the 'Pause' button
            mPauseResumeButton.setImageResource(R.drawable.ic_action_pause);
        }
    }

    /**
     * Resets the display time to 0:00.
     * Also sets the progress bar to 0.
     */
    private void resetAudioTimeDisplay()
    {
        // Reset to show 0:00
        String formattedTime = FormatHelper.milliSecondsToTimer(0L);
        // The labels are null until onCreateView has run, so refreshes that arrive before then are
        // ignored.
        if (mCurrentTimeLabel != null)
        {
            mCurrentTimeLabel.setText(formattedTime);
        }

        if (mPlaybackProgressBar != null)
        {
            mPlaybackProgressBar.setProgress(0);
        }
    }

    /**
     * A method to refresh the playing audio display.
     */
    public void refreshAudioDisplay(int currentPosition, int duration, String audioContentCode) {

        // When no details exist for the code, the previous title stays in place.
        if( mAudioTitleLabel != null) {
            String details = ContentDataHelper.getContentDetails(audioContentCode);
            if( details != null ) {
                mAudioTitleLabel.setText(details);
            }
        }

        mCurrentAudioDuration = duration;

        // Use the values passed to us
        String currentTimeFormatted = FormatHelper.milliSecondsToTimer( currentPosition );
        String durationTimeFormatted = FormatHelper.milliSecondsToTimer( duration );

        // Set text to 'current time' & 'duration'
        if (mCurrentTimeLabel != null) {
            mCurrentTimeLabel.setText( currentTimeFormatted );
        }

        if( mDurationTimeLabel != null ) {
            mDurationTimeLabel.setText( durationTimeFormatted );
        }

        if( mPlaybackProgressBar != null ) {
            // The max is set before the progress, so a position past the old max is not clamped
            // against a stale range.
            mPlaybackProgressBar.setMax( duration );
            mPlaybackProgressBar.setProgress( currentPosition );
        }
    }

    /**
     * Forces the current time label to show the full audio duration.
     */
    private void forceTimeLabelFinalRefresh() {
        // Use the last known duration
        String currentTimeFormatted = FormatHelper.milliSecondsToTimer( mCurrentAudioDuration );

        // Set the text to 'total audio duration'
        if (mCurrentTimeLabel != null) {
            mCurrentTimeLabel.setText( currentTimeFormatted );
        }
    }

    /**
     * Marks the audio as finished and shows the 'Play' icon, which then replays.
     */
    public void onAudioFinished(boolean isLastInPlaylist) {
        // Set first, so the next pause/resume click replays the audio. isLastInPlaylist is not
        // read here.
        mIsAudioFinished = true;
        // Force the time to show the last value
        forceTimeLabelFinalRefresh();
        // Show the 'Play' button
        refreshPauseResumeIcon(true);
    }
}
