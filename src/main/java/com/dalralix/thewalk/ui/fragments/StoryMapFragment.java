/*
 * Shows one mission on a WorldView map with an overlay that holds the mission title, episode,
 * walking time and a start button. onCreateView loads the mission named by the "MISSION_CODE"
 * argument, sizes the map to the container's measured size, and sets the inherited mMission,
 * mMapView and mMapPreview fields. updateOverlay, getOverlay and getOverlayHolder hand the overlay
 * content and views to the superclass. onClick starts the mission, first asking for confirmation
 * when another game controller is already active.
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
import com.dalralix.thewalk.LoadMissionException;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.ui.views.WorldView;

import java.util.Locale;

/**
 * Allows the player to begin a new mission.
 */
public class StoryMapFragment extends MapFragment {
    /**
     * The holder and overlay views are handed to the superclass through getOverlayHolder and
     * getOverlay.
     */
    private View mOverlayHolderView;
    private View mOverlayView;
    private TextView mMissionTitleView;
    private TextView mMissionInstructionView;
    private TextView mMissionSubtitleView;
    private TextView mMissionActionButtonView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The arguments must contain "MISSION_CODE". A LoadMissionException is rethrown
            // unchecked, so a code that cannot be loaded fails view creation.
            mMission = WalkApplication.getInstance().getMission(getArguments().getString("MISSION_CODE"));
        } catch (LoadMissionException e) {
            throw new RuntimeException(e);
        }

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.game_fragment, container, false);

        // The map is sized from the container's measured size, which is 0 by 0 if the container
        // has not been measured yet.
        Point size = new Point(container.getMeasuredWidth(), container.getMeasuredHeight());

        // The fragment listens for route changes on the map it creates.
        mMapView = new WorldView(getActivity(), mMission, size, getWalkActivity());
        mMapView.setOnRouteChangedListener(this);
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.map_container);
        root.addView(mMapView);

        mOverlayView = view.findViewById(R.id.overlay);
        mOverlayHolderView = view.findViewById(R.id.overlay_holder);

        mMissionTitleView = (TextView) view.findViewById(R.id.mission_title);
        mMissionSubtitleView = (TextView) view.findViewById(R.id.mission_subtitle);
        mMissionInstructionView = (TextView) view.findViewById(R.id.mission_instruction);
        mMissionActionButtonView = (TextView) view.findViewById(R.id.mission_action_button);
        mMapPreview = (ImageView) view.findViewById(R.id.map_preview);

        // Clicks on the action button go to onClick below.
        mMissionActionButtonView.setOnClickListener(this);

        // When the host activity has a transition view, its drawable is copied into the map
        // preview.
        ImageView transitionView = getWalkActivity().getTransitionView();
        if (transitionView != null) {
            mMapPreview.setImageDrawable(transitionView.getDrawable());
        }

        return view;
    }

    @Override
    protected void updateOverlay() {
        mMissionTitleView.setText(mMission.getMissionName());
        mMissionSubtitleView.setText(mMission.getEpisodeString().toUpperCase(Locale.getDefault()));
        // Walking time is rounded up to whole minutes: 330 seconds gives 5.5, which Math.ceil
        // makes 6, shown as "Walk 6 minutes".
        mMissionInstructionView.setText(String.format("Walk %.0f minutes to complete this mission.", Math.ceil(mMapView.getWalkingSecondsToComplete() / 60.0)));

        WalkApplication walkApplication = getWalkActivity().getWalkApplication();
        Player player = walkApplication.getPlayer();
        // The button reads "Play again" when the database records this mission as completed, and
        // "Start" otherwise.
        if (player.isMissionCompleted(mMission, walkApplication.getDatabaseHelper().getReadableDatabase())) {
            mMissionActionButtonView.setText("Play again");
        }
        else {
            mMissionActionButtonView.setText("Start");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the action button is handled; other clicks are ignored.
        if (v.getId() == R.id.mission_action_button) {
            GameController gc = WalkApplication.getInstance().getGameController();
            // With no running game the mission starts at once. Otherwise a dialog asks first, and
            // its neutral button only dismisses it, leaving the running mission alone.
            if (gc == null) {
                startMission();
            }
            else {
                Mission runningMission = gc.getMission();
                final String episodeString = runningMission.getEpisodeString();
                new AlertDialog.Builder(getActivity())
                    .setTitle("Already playing " + episodeString)
                    .setMessage("Are you sure you want to start this episode? You will lose your progress on " + episodeString)
                    .setCancelable(true)
                    .setPositiveButton("Start " + mMission.getEpisodeString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startMission();
                        }
                    })
                    .setNeutralButton("Continue " + episodeString, null)
                    .create()
                    .show();
            }

        }
    }

    @Override
    protected View getOverlay() {
        return mOverlayView;
    }

    @Override
    protected View getOverlayHolder() {
        return mOverlayHolderView;
    }
}
