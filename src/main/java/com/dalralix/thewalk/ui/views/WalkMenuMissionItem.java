/*
 * Fills the menu entry for one mission from its MissionSummary. The preview is the bottom of the
 * mission's start-screen image, cropped to the item's aspect ratio. Buttons and achievement icons
 * follow either the live game, when this mission is in play, or the player's stored completion
 * record. Clicks open the mission, switch to the playlist of unlocked audio, or, for the mission
 * in play, ask whether to abort it; confirming forces the mission completed, stops the walk
 * service and cleans up the game controller.
 */
package com.dalralix.thewalk.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.dalralix.thewalk.AchievementController;
import com.dalralix.thewalk.LoadMissionException;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.MissionSummary;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.helpers.BitmapHelper;
import com.dalralix.thewalk.service.WalkServiceManager;
import com.dalralix.thewalk.ui.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

public class WalkMenuMissionItem extends WalkMenuItem {
    private static final String TAG = "WalkMenuMissionItem";
    private MissionSummary mMission = null;

    public WalkMenuMissionItem(Context context) {
        super(context);
    }
    
    public WalkMenuMissionItem(MainActivity context, LayoutInflater inflater, MissionSummary mission, int width, int height) {
        super(context, mission, inflater, width, height);
        // The base constructor calls none of the hooks, so setting the mission after it is enough;
        // the hooks first run from onAppeared.
        mMission = mission;
    }

    @Override
    protected Bitmap getBitmap(int displayWidth, int displayHeight) {
        // Runs on the loader's background thread; a missing decoder gives no preview.
        final BitmapRegionDecoder dec =
                BitmapHelper.getDecoderForExpansionAssetPath(mMission.getMissionCode() + "-startscreen.jpg");
        if (dec == null) {
            Log.w(TAG, "Couldn't get a BitmapRegionDecoder for " + getTitle());
            return null;
        }

        final int fullWidth = dec.getWidth();
        final int fullHeight = dec.getHeight();

        // Crop the bottom of the image to the display's aspect ratio
        final int cropHeight = (int)Math.round((double)fullWidth / displayWidth * displayHeight);
        final int cropBottomY = fullHeight - cropHeight;
        final Rect region = new Rect(0, cropBottomY, fullWidth, cropBottomY + cropHeight);

        // Do not scale the bitmap for the device density
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        Bitmap bmp = null;

        try {
            // An IllegalArgumentException from the decoder is logged and the method returns null.
            bmp = dec.decodeRegion(region, options);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "BitmapRegionDecoder failed: " + e);
        } finally {
            // Recycled in finally, so the decoder is released whether decoding worked or not.
            dec.recycle();
        }

        return bmp;
    }

    @Override
    protected String getTitle() {
        return mMission.getMissionName();
    }

    @Override
    protected String getSubtitle() {
        return mMission.getEpisodeString().toUpperCase(Locale.getDefault());
    }

    @Override
    protected String getDescription() {
        return mMission.getMissionDescription();
    }

    @Override
    protected AudioPlaylistView getAudioPlaylistView() {
        try {
            // Replaces the summary with the mission loaded by its code, which the cast requires to
            // be a Mission; later hooks then read the loaded object.
            mMission = WalkApplication.getInstance().getMission(mMission.getMissionCode());
            return new AudioPlaylistView(mMainActivity, (Mission) mMission);
        } catch (LoadMissionException e) {
            e.printStackTrace();
            // With null, setMode(PLAYLIST) goes back to the summary.
            return null;
        }
    }

    @Override
    protected void updateButtons() {
        // Called from setMode(SUMMARY) and after an abort, so every label, button visibility and
        // icon alpha is set here.
        WalkApplication walkApp = WalkApplication.getInstance();

        refreshPlayAllButtonState();

        mAchievementContainer.setVisibility(View.VISIBLE);
        // For the mission in play, icons come from the live achievement controller and are fully
        // opaque only when progress is exactly 1, otherwise at 0.4.
        if (walkApp.isPlayingMission(mMission)) {
            mActionButton.setText(getResources().getString(R.string.walk_menu_label_continue));
            mAbortActionButton.setText(getResources().getString(R.string.walk_menu_label_abort));
            mAbortActionButton.setVisibility(View.VISIBLE);
            // Set achievement icons
            AchievementController ac = walkApp.getGameController().getAchievementController();
            mAchievementBronze.setAlpha(ac.getDidItInADayProgress() == 1 ? 1 : .4f);
            mAchievementGold.setAlpha(ac.getHundredPercentProgress() == 1 ? 1 : .4f);
            mAchievementSilver.setAlpha(ac.getKeepMovingProgress() == 1 ? 1 : .4f);
        } else {
            // Otherwise the stored record decides: any award above 0 lights its icon, and a
            // completed mission offers View instead of Play, with abort hidden in both cases.
            MissionCompletionRecord mcr = MissionCompletionRecord
                    .getForMission(walkApp.getPlayer(), mMission.getMissionCode(), walkApp.getDatabaseHelper().getReadableDatabase());
            // Set achievement icons
            mAchievementBronze.setAlpha(mcr.bronzeAward > 0 ? 1 : .4f);
            mAchievementGold.setAlpha(mcr.goldAward > 0 ? 1 : .4f);
            mAchievementSilver.setAlpha(mcr.silverAward > 0 ? 1 : .4f);

            if (mcr.completed) {
                mActionButton.setText(getResources().getString(R.string.walk_menu_label_view));
                mAbortActionButton.setVisibility(View.GONE);
            } else {
                mActionButton.setText(getResources().getString(R.string.walk_menu_label_play));
                mAbortActionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when at least one audio item of this mission is unlocked.
     */
    private boolean canPlayAll() {
        ArrayList<String> unlockedAudio = MainActivity.getUnlockedAudioContentCodes(mMission.getMissionCode());
        return !unlockedAudio.isEmpty();
    }

    private void refreshPlayAllButtonState() {
        // The listener is set or cleared along with visibility, so the hidden button takes no
        // clicks.
        if (canPlayAll()) {
            mPlayAllButton.setVisibility(View.VISIBLE);
            mPlayAllButton.setOnClickListener(this);
        } else {
            mPlayAllButton.setVisibility(View.GONE);
            mPlayAllButton.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mActionButton) {
            // The action button opens the mission whether its label is Play, Continue or View.
            mMainActivity.goToMission(mMission);
        } else if (view == mPlayAllButton) {
            setMode(Mode.PLAYLIST);
        } else if (view == mAbortActionButton) {
            showAbortDialog();
        }
    }
    
    /**
     * Only the positive button acts, and the neutral button and cancelling just close the dialog.
     */
    private void showAbortDialog() {
        new AlertDialog.Builder(mMainActivity)
            .setTitle(getResources().getString(R.string.abort_ep_dialog_title))
            .setMessage(getResources().getString(R.string.abort_ep_dialog_message))
            .setCancelable(true)
            .setPositiveButton(
                    getResources().getString(R.string.abort_ep_dialog_button_pos),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iface, int which) {
                            // Abort the current game
                            WalkApplication walkApp = mMainActivity.getWalkApplication();
                            WalkServiceManager serviceManager = walkApp.getWalkServiceManager();
                            // force the mission to completed
                            walkApp.getGameController().forceMissionCompleted(true);
                            // Without a service manager the walk service step is skipped and the
                            // rest of the abort still runs.
                            if (serviceManager != null)
                                serviceManager.manageWalkService(null);
                            walkApp.cleanUpGameController();
                            // Refreshes labels and icons from the state left after the cleanup.
                            updateButtons();
                        }
                    })
            .setNeutralButton(
                    getResources().getString(R.string.abort_ep_dialog_button_neut),
                    null)
            .create().show();
    }
}
