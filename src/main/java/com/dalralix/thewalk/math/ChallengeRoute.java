package com.dalralix.thewalk.math;

import android.util.Log;

import com.dalralix.thewalk.data.DynamicMapPath;
import com.dalralix.thewalk.data.json.AnchoredCoordinate;
import com.dalralix.thewalk.data.json.Mission;

/**
 * Specialised class to encapsulate a route that has its starting point set relative to the actual geography on screen - as opposed
 * to anchored at an offset from the starting point of the first route.
 */
public class ChallengeRoute extends Route {
    private static final String TAG = "ChallengeRoute";
    private static final boolean DEBUG = true;

    /**
     * Only adds the supplied path when the map data has no paths of its own but does have pickup
     * locations; otherwise paths is left as the superclass built it.
     */
    public ChallengeRoute(Mission mission, DynamicMapPath mapPath) {
        super(mission);

        if (mission.getMapData().getPaths().length == 0) {
            if (mission.getMapData().getPickupLocations().length == 0) {
                Log.e(TAG, "No paths or pickuplocations found in map data!");
            } else {
                paths.add(mapPath);
            }
        }
    }

    public ChallengeRoute(Mission mission, Point[] customRoutePoints) {
        super(mission);

        if (mission.getMapData().getPickupLocations().length == 0) {
            Log.e(TAG, "No paths or pickuplocations found in map data!");
        } else {
            // A non-empty customRoutePoints array becomes the path directly; an empty one falls
            // back to the start position below.
            if (customRoutePoints.length > 0) {
                paths.add(new DynamicMapPath(customRoutePoints));
            } else {
                // With no custom points, a single-point path is built at the map's start position,
                // flipped against the map height before use.
                Point point = new Point(
                        mission.getMapData().getStartPositionX().intValue(), mission.getMapData().getStartPositionY().intValue()).flipped(mission.getMapData().getHeight());
                paths.add(new DynamicMapPath(point.x, point.y));
            }
        }
    }

    @Override
    public AnchoredCoordinate getStartPointAsAnchoredCoordinate() {
        return new AnchoredCoordinate(paths.get(0).getCurve().getStartPoint());
    }
}
