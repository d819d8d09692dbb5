/*
 * Drives the overlay on one mission's map, taking the user from a setup screen (title,
 * description, medal and pickup icons) through route planning to an in-progress readout and
 * finally an end screen. Taps handled in onClick start planning, start the mission, reset the
 * drawn path or dismiss pickup text. The SideMissionView built in onCreateView calls back through
 * setLength, setTimeRemaining, onDrawingPath and onPickupLocationTapped, and most of these re-run
 * updateOverlay. updateOverlay picks the visible views from the mission status together with the
 * local mPlanRoute and mIsDrawing flags, and the game controller is read from the application and
 * cached in mGameController.
 */
package com.dalralix.thewalk.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.GameController.MissionStatus;
import com.dalralix.thewalk.LoadMissionException;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.PickupLocation;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.ui.views.SideMissionView;

import java.util.Locale;

public class ChallengeMapFragment extends MapFragment {

    public static final String TAG = "ChallengeMapFragment";
    private static final boolean DEBUG = false;

    /**
     * True while the map view reports that a path is being drawn; while it is set, updateOverlay
     * hides both the Reset and Start buttons.
     */
    private boolean mIsDrawing = false;
    /**
     * Set when planning begins or when the application reports this mission as being played;
     * nothing in this class clears it, so once set the setup screen is not chosen again.
     */
    private boolean mPlanRoute = false;
    /**
     * Makes sure the end-of-challenge screen is shown only once per fragment instance, even though
     * updateOverlay keeps running after completion or timeout.
     */
    private boolean mCompleteScreenShown = false;

    /**
     * Status cached by the last updateOverlay call; getOverlay, getOverlayHolder and
     * onPickupLocationTapped read this value instead of recomputing it, and it is null before the
     * first updateOverlay.
     */
    private MissionStatus mStatus;
    private TextView mMissionReadoutView;

    private TextView mMissionTitleView;
    private TextView mMissionDescription;

    private TextView mMissionSpecialTextView;

    private TextView mInitialActionButtonView;
    private TextView mMissionStartActionButtonView;
    private TextView mMissionResetButtonView;

    private ImageView mBronzeIcon;
    private ImageView mSilverIcon;
    private ImageView mGoldIcon;
    private ImageView mPickupIcon;

    private View mInitialHolderView;

    private View mPlanningHolderView;
    private View mPlanningView;

    private View mSpecialTextViewHolder;

    /**
     * Filled by planningPhase or lazily by getGameController; once non-null it is not re-read from
     * the application.
     */
    private GameController mGameController;

    @Override
    public void onClick(View v) {
        // With no controller, planning starts at once; otherwise a mission is already active, so
        // the user must confirm before its progress is given up.
        if( v.getId() == R.id.view_action_button){
            GameController gc = WalkApplication.getInstance().getGameController();
            if (gc == null) {
                planningPhase();
            } else {
                // Warn user about the fact that they are currently in a mission
                final Mission currentMission = gc.getMission();
                String currentEpisodeString = currentMission.getEpisodeString();

                // The neutral button has no listener, so choosing it only dismisses the dialog and
                // leaves the current mission running.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Already playing "+ currentEpisodeString)
                        .setMessage("Are you sure you want to start this episode? You will lose your progress on " + currentEpisodeString)
                        .setCancelable(true)
                        .setPositiveButton("Start " + mMission.getEpisodeString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                planningPhase();
                            }
                        })
                        .setNeutralButton("Continue " + currentEpisodeString, null)
                    .create()
                    .show();
            }
        } else if ( v.getId() == R.id.start_action_button){
            // Start is ignored once this mission is already complete.
            if (getMissionStatus() != MissionStatus.COMPLETE)
                startMission();
        } else if ( v.getId() == R.id.reset_action_button){
            resetPath();
        } else if ( v.getId() == R.id.special_text_overlay_holder){
            // The listener is removed as the holder is hidden; onPickupLocationTapped adds it back
            // when the text is shown again.
            mSpecialTextViewHolder.setOnClickListener(null);
            mSpecialTextViewHolder.setVisibility(View.GONE);
        }
    }

    /**
     * mPlanRoute is set before updateOverlay so the planning layout is chosen; the controller from
     * startMissionPlanning is then cached and the map view is told to pick it up.
     */
    private void planningPhase() {
        mPlanRoute = true;
        updateOverlay();
        Route route = mMapView.getRoute();
        mGameController = WalkApplication.getInstance().startMissionPlanning(this.mMission, route);
        mMapView.updateGameController();
    }

    /**
     * Does not call the base implementation: it tells the map view to start, ends planning in the
     * application, then refreshes the overlay.
     */
    protected void startMission() {
        ((SideMissionView)mMapView).onStartMission();
        WalkApplication.getInstance().onEndMissionPlanning();
        updateOverlay();
    }

    private void resetPath() {
        ((SideMissionView)mMapView).resetPath();
        updateOverlay();
    }

    private GameController getGameController() {
        if (mGameController == null) {
            mGameController = WalkApplication.getInstance().getGameController();
        }
        return mGameController;
    }

    /**
     * Reports SETUP when there is no controller or when the controller holds a different Mission
     * object (compared by reference). For example, if mission A is being played while this
     * fragment shows mission B, B's screen stays in SETUP.
     */
    private GameController.MissionStatus getMissionStatus() {
        getGameController();

        return mGameController == null ? GameController.MissionStatus.SETUP
                : mGameController.getMission() != mMission ? GameController.MissionStatus.SETUP
                : mGameController.getMissionStatus() ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // A mission that fails to load is rethrown unchecked, so creating the fragment fails
            // instead of showing an empty map.
            mMission = WalkApplication.getInstance().getMission( getArguments().getString(MISSION_CODE) );
        } catch(LoadMissionException ex) {
            throw new RuntimeException(ex);
        }

        // Inflate the layout for this fragment
        RelativeLayout base = (RelativeLayout) inflater.inflate(
                R.layout.challenge_game_fragment, container, false);

        // The map view is sized from the container's measured width and height, so the container
        // must be non-null here.
        Point sizePx = new Point(container.getMeasuredWidth(),container.getMeasuredHeight());
        mMapView = new SideMissionView(getActivity(), mMission, sizePx, getWalkActivity());
        ((SideMissionView)mMapView).setFragment(this);

        RelativeLayout mapcontainer = (RelativeLayout)base.findViewById(R.id.map_container);
        mapcontainer.addView(mMapView);

        mMapPreview = (ImageView) base.findViewById(R.id.map_preview);

        // Initial overlay
        mInitialHolderView = base.findViewById(R.id.initial_overlay_holder);
        mMissionTitleView = (TextView) base.findViewById(R.id.mission_title);
        mMissionDescription = (TextView) base.findViewById(R.id.mission_description);
        mBronzeIcon = (ImageView) base.findViewById(R.id.achievements_bronze);
        mSilverIcon = (ImageView) base.findViewById(R.id.achievements_silver);
        mGoldIcon = (ImageView) base.findViewById(R.id.achievements_gold);
        mPickupIcon = (ImageView) base.findViewById(R.id.pickup_icon);
        mInitialActionButtonView = (TextView) base.findViewById(R.id.view_action_button);

        // Planning overlay
        mPlanningHolderView = base.findViewById(R.id.planning_overlay_holder);
        mPlanningView = base.findViewById(R.id.planning_overlay);
        mMissionStartActionButtonView = (TextView) base.findViewById(R.id.start_action_button);
        mMissionResetButtonView = (TextView) base.findViewById(R.id.reset_action_button);
        mMissionReadoutView = (TextView) base.findViewById(R.id.mission_length_readout);

        // Special Text Overlay
        mMissionSpecialTextView = (TextView) base.findViewById(R.id.special_text);
        mSpecialTextViewHolder = base.findViewById(R.id.special_text_overlay_holder);

        // Only the initial button is wired here; the Start and Reset listeners are attached and
        // removed by updateOverlay as those buttons appear and disappear.
        mInitialActionButtonView.setOnClickListener(this);

        // The activity's transition image, when present, is reused as the map preview.
        ImageView transitionImage = getWalkActivity().getTransitionView();
        if (transitionImage != null) {
            mMapPreview.setImageDrawable(transitionImage.getDrawable());
        }

        return base;
    }

    @Override
    protected void updateOverlay() {
        // When this mission is already being played, the setup screen is skipped.
        if ( WalkApplication.getInstance().isPlayingMission(mMission) ) {
            mPlanRoute = true;
        }

        mStatus = getMissionStatus();

        if ( mStatus == MissionStatus.SETUP && !mPlanRoute ){
            // Setup mode
            mInitialHolderView.setVisibility( View.VISIBLE );
            mPlanningHolderView.setVisibility(View.GONE);

            mMissionTitleView.setText(mMission.getMissionName());
            mMissionDescription.setText(mMission.getMissionSetupText());

            // Icons are loaded only when any of the four is still empty, so repeated updateOverlay
            // calls do not reload them.
            if (mBronzeIcon.getDrawable() == null || mSilverIcon.getDrawable() == null || mGoldIcon.getDrawable() == null || mPickupIcon.getDrawable() == null ) {

                // Grab Icons and set.
                String filePrefix = mMission.getMissionCode().split("-", 2)[1].toLowerCase(Locale.US);
                filePrefix += "_";

                int bronze = getResources().getIdentifier(filePrefix + "b","drawable",getWalkActivity().getPackageName());
                int silver = getResources().getIdentifier(filePrefix + "s","drawable",getWalkActivity().getPackageName());
                int gold = getResources().getIdentifier(filePrefix + "g","drawable",getWalkActivity().getPackageName());
                int icon = getResources().getIdentifier(filePrefix + "icon","drawable", getWalkActivity().getPackageName());

                mBronzeIcon.setImageDrawable(getResources().getDrawable(bronze));
                mSilverIcon.setImageDrawable(getResources().getDrawable(silver));
                mGoldIcon.setImageDrawable(getResources().getDrawable(gold));
                mPickupIcon.setImageDrawable(getResources().getDrawable(icon));
            }

        } else if ( mStatus == MissionStatus.SETUP && mPlanRoute ){
            // Planning mode
            mPlanningHolderView.setVisibility(View.VISIBLE);
            mPlanningView.setVisibility(View.VISIBLE);
            mMissionReadoutView.setVisibility(View.VISIBLE);

            mInitialHolderView.setVisibility(View.GONE);

            // Update the readouts for the length.
            mMissionReadoutView.setText(String.format("This path will take %.0f minutes to walk", Math.ceil(mMapView.getWalkingSecondsToComplete() / 60.0)));

            // Show the reset button if the path length is greater than zero.
            if ( !mIsDrawing && Math.ceil( ((SideMissionView)mMapView).getPathLengthSeconds() ) > 0 ) {
                mMissionResetButtonView.setVisibility( View.VISIBLE );
                mMissionResetButtonView.setText("Reset Path");
                mMissionResetButtonView.setOnClickListener(this);
            } else {
                mMissionResetButtonView.setVisibility(View.GONE);
                mMissionResetButtonView.setOnClickListener(null);
            }

            // Start appears only when the path length in seconds, divided by 60 and rounded up, is
            // at least 30, and only when no drawing is in progress.
            if ( !mIsDrawing && ( Math.ceil(((SideMissionView)mMapView).getPathLengthSeconds()/60) >= 30 ) ) {
                mMissionStartActionButtonView.setVisibility(View.VISIBLE);
                mMissionStartActionButtonView.setText("Start");
                mMissionStartActionButtonView.setOnClickListener(this);
            } else {
                mMissionStartActionButtonView.setVisibility(View.GONE);
                mMissionStartActionButtonView.setOnClickListener(null);
            }
        } else if( mStatus == MissionStatus.IN_PROGRESS ) {
            // In progress.
            mMissionResetButtonView.setOnClickListener(null);
            mMissionStartActionButtonView.setOnClickListener(null);

            mInitialHolderView.setVisibility(View.GONE);
            mMissionResetButtonView.setVisibility(View.GONE);
            mMissionStartActionButtonView.setVisibility(View.GONE);

            mPlanningHolderView.setVisibility(View.VISIBLE);
            mPlanningView.setVisibility(View.VISIBLE);
            mMissionReadoutView.setVisibility(View.VISIBLE);
        } else if ( mStatus == MissionStatus.COMPLETE ){
            // Complete
            mMissionResetButtonView.setVisibility(View.GONE);

            mPlanningHolderView.setVisibility(View.GONE);
            mPlanningView.setVisibility(View.GONE);
            mMissionStartActionButtonView.setVisibility(View.GONE);
            mMissionReadoutView.setVisibility(View.GONE);


            // The controller is updated once more before the success screen, and the flag blocks a
            // repeat on later updateOverlay calls.
            if (!mCompleteScreenShown ) {
                getGameController().manualUpdate();
                getWalkActivity().showChallengeEnded(true);
                mCompleteScreenShown = true;
            }
        } else if ( mStatus == MissionStatus.TIMED_OUT ){
            //timeout
            mMissionResetButtonView.setVisibility(View.GONE);

            mPlanningHolderView.setVisibility(View.GONE);
            mPlanningView.setVisibility(View.GONE);
            mMissionStartActionButtonView.setVisibility(View.GONE);
            mMissionReadoutView.setVisibility(View.GONE);


            // Same one-time handling as completion, but the end screen is shown with false for a
            // timeout.
            if (!mCompleteScreenShown ) {
                getGameController().manualUpdate();
                getWalkActivity().showChallengeEnded(false);
                mCompleteScreenShown = true;
            }
        }
    }

    @Override
    public void onPause() {
        // The active controller is saved before the base pause runs.
        if( WalkApplication.getInstance().getGameController() != null ) {
            WalkApplication.getInstance().getGameController().save();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The base resume runs first and refreshes the overlay; a countdown tick is then triggered
        // on the controller.
        if ( getGameController() != null ) {
            getGameController().onCountdownTimerTick();
        }
    }

    @Override
    protected View getOverlay() {
        // The initial holder is returned only while in setup before planning; in every other state
        // the planning holder is returned. Both use the cached mStatus.
        return mStatus == MissionStatus.SETUP && !mPlanRoute
                ? mInitialHolderView
                : mPlanningHolderView;
    }

    @Override
    protected View getOverlayHolder() {
        return mStatus == MissionStatus.SETUP && !mPlanRoute
                ? mInitialHolderView
                : mPlanningHolderView;
    }

    /**
     * Acts only while planning. Unlike getMissionStatus, this reads the controller's status
     * directly, without checking which mission it holds, and needs the controller to be non-null.
     */
    public void setLength(float seconds) {
        if ( getGameController().getMissionStatus() == MissionStatus.SETUP && mPlanRoute) {
            mMissionReadoutView.setText(String.format("This path will take %.0f minutes to walk", Math.ceil(seconds/60)));
            updateOverlay();
        }
    }
    public void setTimeRemaining(double seconds) {
        if ( getGameController().getMissionStatus() == MissionStatus.IN_PROGRESS ) {
            // Format the time to hours and minutes.
            int minutes = (int) Math.ceil(seconds / 60);
            int hours = (minutes - (minutes % 60)) / 60;
            mMissionReadoutView.setText(String.format("Complete the mission within %dh %dm", hours, minutes % 60));
            updateOverlay();
        }
    }

    // Callbacks from the map view
    public void onDrawingPath(boolean isDrawing) {
        mIsDrawing = isDrawing;
        updateOverlay();
    }

    /**
     * Text is shown only for tagged pickups with non-empty content, and only while the mission is
     * in progress or complete; the holder is made tappable so onClick can dismiss it.
     */
    public void onPickupLocationTapped(PickupLocation pickupLocation) {
       if ( mStatus == MissionStatus.IN_PROGRESS || mStatus == MissionStatus.COMPLETE ){
           if ( pickupLocation.isTagged() ){
               if (pickupLocation.getContent().length() > 0) {
                   mMissionSpecialTextView.setText((pickupLocation.getContent()));
                   mSpecialTextViewHolder.setVisibility(View.VISIBLE);
                   mSpecialTextViewHolder.setOnClickListener(this);
               }
           }
       }
    }
}
