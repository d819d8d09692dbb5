/*
 * Builds one scrollable menu entry from an inflated layout and leaves its texts, preview bitmap,
 * buttons and playlist to subclasses through abstract hooks. Each call to onVisibility sets the
 * action button and map preview alpha from a visibility value. Crossing -0.5 upward fills the
 * texts, resets to summary mode and starts a BitmapLoaderTask. Crossing it downward cancels the
 * task and drops the image, and mCulled records which side the item is on. setMode swaps between
 * the summary and an audio playlist, and dismissing the playlist brings the summary back.
 */
package com.dalralix.thewalk.ui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.data.json.MissionSummary;
import com.dalralix.thewalk.ui.MainActivity;
import com.dalralix.thewalk.ui.OnDismissListener;
import com.dalralix.thewalk.ui.OverlayListener;

import java.util.Locale;

/**
 * Contains all the common stuff about a WalkMenuItem (i.e. episode list entry).
 */
public abstract class WalkMenuItem extends RelativeLayout implements View.OnClickListener, OverlayListener, OnDismissListener {
    private static final String TAG = "WalkMenuItem";
    private static final boolean DLOG = false;

    /**
     * SUMMARY shows the description and action button, while PLAYLIST hides them and shows the
     * subclass's AudioPlaylistView in the playlist container.
     */
    protected enum Mode {
        SUMMARY, PLAYLIST
    };
    
    protected MainActivity mMainActivity;
    protected TextView mActionButton;
    protected TextView mAbortActionButton;
    protected ImageButton mPlayAllButton;
    private int mWidth;
    private int mHeight;
    private final ImageView mMapPreview;
    /**
     * Starts true, so the first onVisibility call above -0.5 runs onAppeared and loads the
     * content.
     */
    private boolean mCulled = true;
    private ObjectAnimator mMapAnim;
    /**
     * Target alpha for the map preview, taken from visibility and clamped at 0, which both fadeMap
     * and the direct set in onVisibility use.
     */
    private float mMapPreviewAlpha = 0;
    private View mOverlayView;
    private TextView mMissionTitle;
    private TextView mMissionSubtitle;
    private TextView mMissionDescription;
    private FrameLayout mPlaylistContainer;
    private AudioPlaylistView mPlaylistView;

    /**
     * The load in flight, or null when none is running or the last one has delivered its bitmap.
     */
    private BitmapLoaderTask mBitmapLoaderTask;
    
    /**
     * Inflates nothing and leaves every view field unset, so only the other constructor gives an
     * item that can be shown.
     */
    public WalkMenuItem(Context context) {
        super(context);
        mMapPreview = null;
    }
    
    public WalkMenuItem(MainActivity context, MissionSummary mission, LayoutInflater inflater, int width, int height) {
        super(context);
        mWidth = width;
        mHeight = height;
        mMainActivity = context;
        // Inflated without attaching and then added, so the layout gets this RelativeLayout's
        // params, whose width is then forced to the item width; width and height are also the size
        // later asked of getBitmap.
        View layout = inflater.inflate(R.layout.mission_selector_item, this, false);
        addView(layout);
        layout.getLayoutParams().width = mWidth;
        mMapPreview = (ImageView) layout.findViewById(R.id.map_preview);

        mOverlayView = layout.findViewById(R.id.overlay);
        mMissionTitle = (TextView) layout.findViewById(R.id.mission_title);
        mMissionSubtitle = (TextView) layout.findViewById(R.id.mission_subtitle);
        mMissionDescription = (TextView) layout.findViewById(R.id.mission_description);
        mPlaylistContainer = (FrameLayout) findViewById(R.id.playlist_container);
        mPlayAllButton = (ImageButton) layout.findViewById(R.id.mission_action_play_all);
        mActionButton = (TextView) layout.findViewById(R.id.mission_action_button);
        mAbortActionButton = (TextView) layout.findViewById(R.id.mission_abort_button);
        
        mActionButton.setOnClickListener(this);
        mAbortActionButton.setOnClickListener(this);
        
        // Setup achievement images
        mAchievementContainer = findViewById(R.id.achievements_layout);
        mAchievementBronze = (ImageView) findViewById(R.id.achievements_bronze);
        mAchievementSilver = (ImageView) findViewById(R.id.achievements_silver);
        mAchievementGold = (ImageView) findViewById(R.id.achievements_gold);
        // A null mission, as the to-be-continued item passes, skips the icon setup and keeps the
        // layout's own images.
        if (mission != null) {
            if (mission.isStoryMission()) {
                mAchievementBronze.setImageDrawable(getResources().getDrawable(R.drawable.achievement_diiad));
                mAchievementSilver.setImageDrawable(getResources().getDrawable(R.drawable.achievement_keep_moving));
                mAchievementGold.setImageDrawable(getResources().getDrawable(R.drawable.achievement_hundred_percent));
            } else {
                // The code must contain a hyphen, and the part after the first one, lower-cased,
                // is the prefix; for a code "AB-X1" the drawables looked up are x1_b, x1_s and
                // x1_g, and each must exist.
                String missionCode = mission.getMissionCode().split("-", 2)[1].toLowerCase(Locale.US);
                missionCode += "_";
                int id_b = getResources().getIdentifier(missionCode + "b", "drawable",
                        context.getPackageName());
                int id_s = getResources().getIdentifier(missionCode + "s", "drawable",
                        context.getPackageName());
                int id_g = getResources().getIdentifier(missionCode + "g", "drawable",
                        context.getPackageName());
                mAchievementBronze.setImageDrawable(getResources().getDrawable(id_b));
                mAchievementSilver.setImageDrawable(getResources().getDrawable(id_s));
                mAchievementGold.setImageDrawable(getResources().getDrawable(id_g));
            }
        }
    }
    
    /**
     * SUMMARY lets the subclass set button state before showing the description, and it discards
     * any playlist view, so a later PLAYLIST switch asks for a fresh one.
     */
    protected void setMode(Mode newMode) {
        switch (newMode) {
        case SUMMARY:
            updateButtons();
            mMissionDescription.setVisibility(View.VISIBLE);
            mActionButton.setVisibility(View.VISIBLE);
            mPlaylistContainer.setVisibility(View.GONE);
            mPlaylistContainer.removeView(mPlaylistView);
            mPlaylistView = null;
            break;
        case PLAYLIST:
            mAbortActionButton.setVisibility(View.GONE);
            mPlayAllButton.setVisibility(View.GONE);
            mMissionDescription.setVisibility(View.GONE);
            mActionButton.setVisibility(View.GONE);
            mPlaylistContainer.setVisibility(View.VISIBLE);
            mPlaylistView = getAudioPlaylistView();
            // A subclass that has no playlist to show returns null, and the summary comes back.
            if (mPlaylistView == null) {
                setMode(Mode.SUMMARY);
                break;
            }
            // Registering here lets onDismiss bring the summary back when this playlist closes.
            mPlaylistView.setOnDismissListener(this);
            mPlaylistContainer.addView(mPlaylistView);
            break;
        default:
            break;
        }
    }

    /**
     * Action button alpha is (visibility - 0.5) * 2, so 1 gives 1, 0.75 gives 0.5 and 0.5 gives 0;
     * map alpha is visibility clamped at 0, so -0.3 gives 0.
     */
    public void onVisibility(float visibility, boolean animate) {
        float actionButtonAlpha = (visibility - 0.5f) * 2;
        mMapPreviewAlpha = Math.max(visibility, 0);

        // appearing
        if (visibility > -0.5 && mCulled) {
            onAppeared();
        }

        // Started disappearing
        if (visibility < -0.5 && !mCulled) {
            onDisappeared();
        }

        mActionButton.setAlpha(actionButtonAlpha);

        if (animate) {
            fadeMap(200);
        } else if (mMapAnim != null) {
            // A fade still running would overwrite the alpha set here.
            mMapAnim.cancel();
            mMapPreview.setAlpha(mMapPreviewAlpha);
        }
    }

    /**
     * The fade starts from the preview's current alpha, so a fade that is cut off continues from
     * where it stopped rather than jumping.
     */
    private void fadeMap(int duration) {
        // cancel existing animation, if any
        if (mMapAnim != null) {
            mMapAnim.cancel();
        }

        mMapAnim = ObjectAnimator.ofFloat(mMapPreview, "alpha", mMapPreview.getAlpha(), mMapPreviewAlpha);
        mMapAnim.setDuration(duration);
        mMapAnim.start();
    }

    private void onDisappeared() {
        if (mBitmapLoaderTask != null) {
            // Cancelling with interruption stops a load whose image would arrive after the item
            // has left the screen.
            mBitmapLoaderTask.cancel(true);
            mBitmapLoaderTask = null;
        }

        mMapPreview.setImageDrawable(null);
        mCulled = true;
    }

    /**
     * Runs on each reappearance, so texts and buttons are refreshed and the bitmap is loaded again
     * after being dropped on disappearing.
     */
    private void onAppeared() {
        mMissionTitle.setText(getTitle());
        mMissionSubtitle.setText(getSubtitle());
        mMissionDescription.setText(getDescription());
        setMode(Mode.SUMMARY);

        mBitmapLoaderTask = new BitmapLoaderTask();
        mBitmapLoaderTask.execute();

        mCulled = false;
    }

    /**
     * While an overlay is applied, the overlay view and achievement icons are hidden, and the
     * removal callback shows them again.
     */
    @Override
    public void onOverlayWillBeApplied() {
        mOverlayView.setVisibility(View.INVISIBLE);
        mAchievementContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onOverlayWillBeRemoved() {
        mOverlayView.setVisibility(View.VISIBLE);
        mAchievementContainer.setVisibility(View.VISIBLE);
    }
    
    protected abstract String getTitle();
    protected abstract String getSubtitle();
    protected abstract String getDescription();
    protected abstract AudioPlaylistView getAudioPlaylistView();
    /**
     * Called on the loader's background thread with the width and height given to the constructor.
     */
    protected abstract Bitmap getBitmap(int width, int height);
    protected abstract void updateButtons();

    @Override
    public abstract void onClick(View view);
    
    private class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Skips the decode if the task was cancelled before it began.
            return isCancelled() ? null : getBitmap(mWidth, mHeight);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // AsyncTask runs this on the UI thread only for a task that was not cancelled; the
            // preview is set to alpha 0 and then fades over 600 ms to mMapPreviewAlpha, and a null
            // result leaves it empty.
            mMapPreview.setAlpha(0f);
            mMapPreview.setImageBitmap(result);
            mBitmapLoaderTask = null;
            fadeMap(600);
        }
    }

    public ImageView getMapPreview() {
        return mMapPreview;
    }
    
    protected View mAchievementContainer;
    protected ImageView mAchievementBronze;
    protected ImageView mAchievementSilver;
    protected ImageView mAchievementGold;

    @Override
    public void onDismiss(View view) {
        // Only the current playlist view's dismissal switches back, and other views are ignored.
        if (view == mPlaylistView) {
            setMode(Mode.SUMMARY);
        }
    }
}
