/*
 * Abstract base for mission map screens. It holds the mission, the map view and the preview image,
 * ties the map view to the fragment lifecycle, and registers itself with the activity as an
 * overlay listener while resumed. Subclasses supply the layout, click handling and overlay views
 * through getOverlay, getOverlayHolder and updateOverlay, and the base calls updateOverlay on
 * resume, on foreground and on route changes. A subclass must set mMapView in onCreateView,
 * because onResume and onPause call it without a null check.
 */
package com.dalralix.thewalk.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.ui.BaseFragment;
import com.dalralix.thewalk.ui.Foregroundable;
import com.dalralix.thewalk.ui.OverlayListener;
import com.dalralix.thewalk.ui.views.WorldView;

public abstract class MapFragment extends BaseFragment implements View.OnClickListener, OverlayListener, Foregroundable {
    private static final boolean DEBUG = false;

    public static final String MISSION_CODE = "MISSION_CODE";
    private static final String TAG = "MapFragment";

    protected Mission mMission;
    protected WorldView mMapView;
    protected ImageView mMapPreview;

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public abstract void onClick(View view);

    protected abstract View getOverlay();
    protected abstract View getOverlayHolder();
    protected abstract void updateOverlay();

    @Override
    public void onResume() {
        // Profiler laps mark entry and exit so the time spent in this method can be measured.
        getWalkActivity().transitionProfilerLapTime("MapFragment#onResume() entered");

        // inform base class
        super.onResume();

        // inform map view
        mMapView.onResume();

        // The overlay is refreshed after the map view resumes, so it reflects the map's current
        // route.
        updateOverlay();

        // Listen for events.
        getWalkActivity().addOverlayListener(this);

        getWalkActivity().transitionProfilerLapTime("MapFragment#onResume() exited");
    }

    public void onForeground() {
        getActivity().getActionBar().setTitle(mMission.getMissionName());

        // When this mission is not being played, the overlay is forced visible. When it is, the
        // activity overlay is shown if a manual update is available, which requires the
        // application's game controller to be non-null.
        if (!WalkApplication.getInstance().isPlayingMission(mMission)) {
            getOverlay().setVisibility(View.VISIBLE);
            updateOverlay();
        } else {
            if(WalkApplication.getInstance().getGameController().isManualUpdateAvailable()) {
                getWalkActivity().showActivityOverlay();
            }
            updateOverlay();
        }
    }

    @Override
    public void onPause() {
        // perform cleanup
        super.onPause();

        // let the map view know we are going away
        mMapView.onPause();

        // cease listening for events
        getWalkActivity().removeOverlayListener(this);
    }

    /**
     * Hides the overlay, starts the mission with the route drawn on the map, then tells the map
     * view to pick up the new controller.
     */
    protected void startMission() {
        getOverlay().setVisibility(View.GONE);
        Route route = mMapView.getRoute();
        WalkApplication.getInstance().startMission(this.mMission, route);
        mMapView.updateGameController();
    }

    // Overlay Implementations
    public void onOverlayWillBeApplied() {
        // INVISIBLE keeps the holder's layout space while the activity overlay covers the map, and
        // live updates pause until onOverlayWillBeRemoved restores both.
        getOverlayHolder().setVisibility(View.INVISIBLE);
        mMapView.setShowLiveUpdates(false);
    }

    public void onOverlayWillBeRemoved() {
        getOverlayHolder().setVisibility( View.VISIBLE );
        mMapView.setShowLiveUpdates(true);
    }

    public void onRouteChanged() {
        this.updateOverlay();
    }
}
