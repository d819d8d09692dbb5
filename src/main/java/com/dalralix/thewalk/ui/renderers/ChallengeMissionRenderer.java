/*
 * Draws a mission map each frame: the map, a route built from the curves of a dynamic map path,
 * pickup-location markers and the player's marker. Pickup locations come from the application's
 * game controller when it holds the same mission with at least one location. Otherwise they come
 * from the mission's own map data and are rebuilt from the controller once it has locations. Route
 * props are built in getPathUpdate, on surface creation and whenever the path holder reports a
 * pending update. Frame drawing and tap hit-testing hold the renderer's lock.
 */
package com.dalralix.thewalk.ui.renderers;

import android.content.Context;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.DynamicMapPath;
import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.PickupLocation;
import com.dalralix.thewalk.math.Curve;
import com.dalralix.thewalk.math.Path;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.ui.renderers.props.ColourTexturedPath;
import com.dalralix.thewalk.ui.renderers.props.PathDot;
import com.dalralix.thewalk.ui.renderers.props.PickLocation;
import com.dalralix.thewalk.ui.renderers.props.PlayerPosition;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ChallengeMissionRenderer extends WorldRenderer {

    /**
     * Pairs a location's data with the marker prop drawn for it; a tap on the marker hands the
     * location to the delegate.
     */
    public class PickupLocationHolder {
        public PickupLocation location;
        PickLocation marker;
    }
	
	private static final boolean DEBUG = false;
	private static final String TAG = "ChallengeMissionRenderer";

	private static final float PATH_WIDTH = 1.5f;

	/**
	 * True when the locations came from the mission's map data rather than the game controller;
	 * updatePickupLocations checks it each frame.
	 */
	private boolean standinPickupLocations;

	private PickupLocationHolder[] mPickupLocationHolders;
	private DynamicPathHolder mPathHolder;
	/**
	 * Staging list for the paths found in one getPathUpdate call; it is cleared at the end so each
	 * path gets its props built once.
	 */
	private ArrayList<Path> mNewPaths;
    Mission mMission;

	public ChallengeMissionRenderer(WorldRendererDataSource dataSource,
			WorldRendererDelegate delegate, Mission currentMission, Route route, Context context) {
		super(dataSource, delegate, currentMission, route, context);
        mMission = currentMission;
		setUpPlayerPositions();
		setupPickupLocations(currentMission);
		setupPathHolders();
	}

	@Override
	protected void setUpPlayerPositions() {
		// Zero elapsed time, so the marker starts at the current position without advancing any
		// animation.
		realPlayerPosition = new PlayerPosition(this, dataSource.getRealPosition(0),
				mPathAccentColour);
	}

	/**
	 * Replaces the holder with empty lists, which is how onResetPath drops every built route prop;
	 * the end dot stays null until getPathUpdate or onStartWalking sets it.
	 */
	private void setupPathHolders() {
		mPathHolder = new DynamicPathHolder();
		mPathHolder.paths = new ArrayList<Path>();
		mPathHolder.pathShadowProps = new ArrayList<ColourTexturedPath>();
		mPathHolder.pathProps = new ArrayList<ColourTexturedPath>();
        mPathHolder.mapPath = dataSource.getMapPath();
		mPathHolder.startPathDotProp = new PathDot(this, mPathHolder.mapPath.getStartPoint(),
				mPathAccentColour);
        mNewPaths = new ArrayList<Path>();
	}

	private void setupPickupLocations(Mission currentMission) {
		PickupLocation[] pickupLocations = assignPickupLocations(currentMission);
		mPickupLocationHolders = new PickupLocationHolder[pickupLocations.length];

		// Markers start in the running state only when the controller holds this mission and its
		// status is past SETUP.
		boolean missionBegun = false;
		if(validGameController(currentMission) &&
			WalkApplication.getInstance().getGameController().getMissionStatus() != GameController.MissionStatus.SETUP) {
			missionBegun = true;
		}

		for (int i = 0; i < pickupLocations.length; i++) {
			PickupLocation pickupLocation = pickupLocations[i];
			// The last argument is true when the location's content string is non-empty.
			PickLocation marker = new PickLocation(this, pickupLocation.getPoint(mMapHeight),
					currentMission.getMissionCode(), pickupLocation.getContent().length() > 0);
            marker.setMissionRunning(missionBegun);

			PickupLocationHolder pickupLocationHolder = new PickupLocationHolder();
			pickupLocationHolder.location = pickupLocation;
			pickupLocationHolder.marker = marker;
			mPickupLocationHolders[i] = pickupLocationHolder;
		}
	}

	/**
	 * Returns the locations and records their source in standinPickupLocations.
	 */
	private PickupLocation[] assignPickupLocations(Mission currentMission) {
		PickupLocation[] pickupLocations;
		if (!validGameController(currentMission)) {
			pickupLocations = currentMission.getMapData().getPickupLocations();
			standinPickupLocations = true;
		} else {
			pickupLocations = WalkApplication.getInstance().getGameController()
					.getPickupLocations();
			standinPickupLocations = false;
		}
		return pickupLocations;
	}

    private boolean validGameController(Mission currentMission) {
        // Needs both a controller with at least one pickup location and a mission code equal to
        // this renderer's mission.
        return validGameController() && currentMission.getMissionCode()
                .equals(WalkApplication.getInstance().getGameController().getMission().getMissionCode());
    }

    private void updatePickupLocations() {
        // The flag clears only when assignPickupLocations takes the controller's locations, which
        // also needs the mission codes to match.
        if (standinPickupLocations && validGameController()) {
            setupPickupLocations(mMission);
        }
    }

    private boolean validGameController() {
        return WalkApplication.getInstance().getGameController() != null && WalkApplication
                .getInstance().getGameController().getPickupLocations().length > 0;
    }

    /**
     * Requires mapPath to be a DynamicMapPath. Each new path gets a shadow prop and an
     * inactive-colour path prop, both PATH_WIDTH wide, and the end dot is rebuilt at the map
     * path's end point.
     */
    public void getPathUpdate() {
		
		// Find the new curves from the DynamicMapPath:
		for (Curve c : ((DynamicMapPath) mPathHolder.mapPath).getNewCurves()) {
			mNewPaths.add(c.getPath());
			mPathHolder.endPathDotProp = new PathDot(this,
					mPathHolder.mapPath.getEndPoint(), mPathAccentColour);
		}
		// Covers the first call and the first call after onResetPath: no new curves and no props
		// yet, so every curve is turned into a path.
		if (mNewPaths.size() == 0 && mPathHolder.pathProps.size() == 0) {
			// Nothing new came in and nothing has been built yet, so generate
			// the path from all the curves along the DynamicMapPath
			for (Curve c : ((DynamicMapPath) mPathHolder.mapPath).getAllCurves()) {
				mNewPaths.add(c.getPath());
			}
			mPathHolder.endPathDotProp = new PathDot(this,
					mPathHolder.mapPath.getEndPoint(), mPathAccentColour);
		}
		
		// Add the new paths to the path holder:
		mPathHolder.paths.addAll(mNewPaths);

		for (Path p : mNewPaths) {
			// The shadow is the same path offset by (1, -1), and it is drawn before the path so it
			// shows underneath and to one side.
			mPathHolder.pathShadowProps.add(new ColourTexturedPath(this, p
					.makeTranslatedPath(1, -1), ColourTexturedPath.PathType.SHADOW,
					SHADOW_COLOUR, PATH_WIDTH));
			mPathHolder.pathProps.add(new ColourTexturedPath(this, p,
					ColourTexturedPath.PathType.PATH, INACTIVE_PATH_COLOUR, PATH_WIDTH));
		}
		
		// Cleared so the next call does not build props for these paths again.
		mNewPaths.clear();
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		super.onSurfaceCreated(unused, config);
		// Regenerate all the textures. Only necessary when we lose our OpenGL
		// context.
		for (PickupLocationHolder plh : mPickupLocationHolders) {
			// The base call only invalidates the texture manager's cache, so each marker is
			// invalidated here as well.
			plh.marker.invalidate();
		}
	    getPathUpdate();
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		super.onDrawFrame(unused);
        updatePickupLocations();

        long thisFrameNanoTime = System.nanoTime();

        // Seconds since the previous frame; a 20 ms gap gives dt = 0.02. mLastFrameNanoTime is
        // only updated after drawing.
        float dt = (thisFrameNanoTime - mLastFrameNanoTime) / 1e9f;

        // setPixelYTranslation rebuilds mScaleMatrixBuffer, so it must come before any draw call
        // that uses that matrix.
        setPixelYTranslation((int) dataSource.getYOffset());
        setWixelYTranslation(dataSource.getYOffsetWixels());

		mMap.draw(mScaleMatrixBuffer);

		synchronized (this) {
			// Outside animation and setup mode the player marker keeps its last location.
			if (dataSource.isAnimatingRealPosition() || dataSource.isInSetupMode()) {
                // Allow setup mode to animate the player position
                realPlayerPosition.setLocation(dataSource.getRealPosition(dt));
			}
		
			if (mPathHolder.pendingPathUpdate()) {
				getPathUpdate();
			}

			// Draw path shadows
			for (ColourTexturedPath shadow : mPathHolder.pathShadowProps) {
				shadow.draw(mScaleMatrixBuffer);
			}
	
			if (mPathHolder.startPathDotProp != null) {
				mPathHolder.startPathDotProp.getShadowProp().draw(mScaleMatrixBuffer);
			}
			if (mPathHolder.endPathDotProp != null) {
				mPathHolder.endPathDotProp.getShadowProp().draw(mScaleMatrixBuffer);
			}

			// Draw pick locations
			for (PickupLocationHolder pickupLocationHolder : mPickupLocationHolders) {
				// The tagged state is copied from the location every frame so markers follow
				// changes made elsewhere.
				pickupLocationHolder.marker.setTagged(pickupLocationHolder.location.isTagged());
				pickupLocationHolder.marker.draw(mScaleMatrixBuffer);
			}
			
			// Draw paths
			for (ColourTexturedPath pathLine : mPathHolder.pathProps) {
				pathLine.draw(mScaleMatrixBuffer);
			}
	
			if (mPathHolder.startPathDotProp != null) {
				mPathHolder.startPathDotProp.draw(mScaleMatrixBuffer);
			}
			if (mPathHolder.endPathDotProp != null) {
				mPathHolder.endPathDotProp.draw(mScaleMatrixBuffer);
			}
						
			// Draw location markers
			for (PickupLocationHolder pickupLocationHolder : mPickupLocationHolders) {
				// Markers are drawn a second time after the route lines, so they also appear above
				// the paths.
				pickupLocationHolder.marker.draw(mScaleMatrixBuffer);
			}
	
			// Draw the player position marker:
			if (dataSource.shouldShowPlayerPosition()) {
				realPlayerPosition.getShadowProp().draw(mScaleMatrixBuffer);
				realPlayerPosition.draw(mScaleMatrixBuffer);
			}
		}
		
        mLastFrameNanoTime = thisFrameNanoTime;
		// The base method starts the fade-in transition on the first frame and sleeps off the rest
		// of a 20 ms frame; for example, a 12 ms draw sleeps 8 ms.
		onFinishedDrawingFrame();

	}

	@Override
	public void onPositionChanged() {
		synchronized (this) {
		}
	}

	/**
	 * Discards all built route props and untags every marker; the route is rebuilt on the next
	 * getPathUpdate.
	 */
	public void onResetPath() {
		setupPathHolders();
		for (PickupLocationHolder plh : mPickupLocationHolders) {
			plh.marker.setTagged(false);
		}
	}

	public void onStartWalking() {
		for (PickupLocationHolder plh : mPickupLocationHolders) {
			plh.marker.setTagged(false);
            plh.marker.setMissionRunning(true);
		}
		// Gives the route its end dot now, at the map path's current end point.
		mPathHolder.endPathDotProp = new PathDot(this,
				mPathHolder.mapPath.getEndPoint(), mPathAccentColour);
		realPlayerPosition.setLocation(dataSource.getRealPosition(0));
	}

	@Override
	public void onTap(float xWixels, float yWixels) {
		synchronized (this) {
    		boolean wasHit = false;
    		for (PickupLocationHolder plh : mPickupLocationHolders) {
    			// Markers are tested in array order, and the first hit is reported.
    			wasHit = plh.marker != null && plh.marker.isHit(xWixels, yWixels);
    			if (wasHit) {
    				delegate.onPickupLocationTapped(plh.location);
    				break;
    			}
    		}
		}
	}

	
	/**
	 * Groups the map path, its route paths and their props; the shadow and path prop lists are
	 * appended in step, one pair per path.
	 */
	protected class DynamicPathHolder {
		MapPath mapPath;

		ArrayList<Path> paths;
        ArrayList<ColourTexturedPath> pathShadowProps, pathProps;
		PathDot startPathDotProp, endPathDotProp;

        public DynamicPathHolder() {
        }

        public boolean pendingPathUpdate() {
			// A null map path reports no update; otherwise the cast requires a DynamicMapPath.
			return mapPath == null? false : ((DynamicMapPath) mapPath).pendingPathUpdate();
		}
	}
	

	/**
	 * Returns the field itself, so callers see the same array that drawing and tap handling use.
	 */
	public PickupLocationHolder[] getPickupLocationHolders() {
		return mPickupLocationHolders;
	}
}
