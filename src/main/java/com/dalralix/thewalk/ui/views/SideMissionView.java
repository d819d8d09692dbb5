/*
 * Map view for a challenge mission where the player draws the route before starting. In setup mode
 * a drag starting near the path head extends a DynamicMapPath node by node, checks pickups crossed
 * by each new segment, updates the length shown in the ChallengeMapFragment and hands the route to
 * the active GameController. Once the mission state has a positive start time the view is playing:
 * position comes from the base view and unhandled touches go to WorldView. setFragment must be
 * called before touches or timer ticks, which use the fragment unchecked.
 */
package com.dalralix.thewalk.ui.views;

import android.content.Context;
import android.view.MotionEvent;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.DynamicMapPath;
import com.dalralix.thewalk.data.json.AnchoredCoordinate;
import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.PickupLocation;
import com.dalralix.thewalk.helpers.WalkDate;
import com.dalralix.thewalk.math.ChallengeRoute;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.LinearDynamic;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.ui.MainActivity;
import com.dalralix.thewalk.ui.fragments.ChallengeMapFragment;
import com.dalralix.thewalk.ui.renderers.ChallengeMissionRenderer;

public class SideMissionView extends WorldView {
  private static final String TAG = SideMissionView.class.getSimpleName();
  private static final boolean LOG_DEBUG = false;
  private static final boolean LOG_ACTIONS = false;
  private static final int START_DRAW_HIT_RANGE = 40;  // Wixels to allow for touching the start of the path
  private static final int NEW_NODE_RANGE = 2;  // Min Wixels distance until a new line node is added to line

  DynamicMapPath mMapPath;
  protected Point mPathHead;
  protected Point mPlayerMarker;
  protected Colour mColour;
  private MainActivity mWalkActivity;
  private Point mEvent = new Point(0, 0);
  private int incrementer = 0;

  private ChallengeMapFragment mMapFragment;
  private boolean mDrawingPath = false;
  private float mFitnessMultiplier;


  public SideMissionView(Context context, Mission mission, Point viewSize, final MainActivity walkActivity) {
    super(context, mission, viewSize, walkActivity);

    mColour = mission.getMapData().getPathColour();
    // A touch must land within START_DRAW_HIT_RANGE of the head to start drawing; onResume moves
    // the head to the last drawn point.
    mPathHead = new AnchoredCoordinate(mRoute.getStartPointAsAnchoredCoordinate());
    mPlayerMarker = new Point(mRealPosition);

    mWalkActivity = walkActivity;

    // Walking time is scaled by this; with adaptive fitness off it stays 1.
    mFitnessMultiplier = 1f;
    if (WalkApplication.adaptiveFitnessEnabled) {
      mFitnessMultiplier = (float) mPlayer.adaptiveFitnessRating;
    }
  }

  @Deprecated
  public SideMissionView(Context context) {
    this(context, null, new Point(1000, 1000), null);
  }

  @Override
  public void onResume() {
    super.onResume();
    mPathHead = new AnchoredCoordinate(mRoute.getLastPathPointAsAnchoredCoordinate());
  }

  @Override
  public void initialiseRenderer(Context context) {
    mWorldRenderer = new ChallengeMissionRenderer(this, this, mMission, mRoute, context);
    setRenderer(mWorldRenderer);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean result = true;

    // Without a game controller, drawing is skipped and the event goes straight to the base view.
    if (WalkApplication.getInstance().getGameController() == null) {
      result = super.onTouchEvent(ev);
      return result;
    }

    int action = ev.getActionMasked();
    mEvent.reposition(ev.getX(), ev.getY());
    // Converted to wixels once so each case compares against path points in the same units.
    mEvent.covertToWixels(viewHeightPixels, pixelsPerWixel, getYOffset());

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // Any press outside setup mode or farther than the hit range from the head scrolls the map
        // through the base view instead.
        if (this.isInSetupMode() && mPathHead.distanceFrom(mEvent) < START_DRAW_HIT_RANGE) {
          mDrawingPath = true;
          mMapFragment.onDrawingPath(true);
        } else {
          super.onTouchEvent(ev);
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
        if (!mDrawingPath) {
          super.onTouchEvent(ev);
        } else {
          mMapFragment.onDrawingPath(false);
          // Lifting, cancelling or moving outside while drawing ends drawing mode through endPath.
          endPath();
        }
        break;

      case MotionEvent.ACTION_MOVE:
        if (!mDrawingPath) {
          super.onTouchEvent(ev);
        } else {
          updatePlayerMarker(mEvent);
          // Nodes need more than 2 wixels from the head: a 1.5 wixel move only shifts the marker,
          // a 3 wixel move adds a node.
          if (mPathHead.distanceFrom(mEvent) > NEW_NODE_RANGE) {
            updatePath(mEvent.x, mEvent.y);
          }
        }
        break;

      default:
        result = super.onTouchEvent(ev);
        break;
    }

    return result;
  }

  @Override
  public Point getRealPosition(float dt) {
    if (isPlaying()) {
      super.getRealPosition(dt);
      // Pickups are checked on alternate frames: incrementer 0 checks and becomes 1, the next
      // frame resets it to 0.
      if (incrementer < 1) {
        mActiveGameController.checkPickupLocationCollision(mRealPosition);
        incrementer++;
      } else {
        incrementer = 0;
      }
      return mRealPosition;
    }

    // Outside play the drawing marker is shown, falling back to the real position when it is null.
    return mPlayerMarker == null ? mRealPosition : mPlayerMarker;
  }

  public float getPathLengthSeconds() {
    return mRoute.walkingTimeWithMultiplier(mFitnessMultiplier);
  }

  @Override
  public double getWalkingSecondsToComplete() {
    // How many walking seconds are remaining to complete this mission on this path?
    double secondsExercised = 0;

    if (mActiveGameController != null) {
      secondsExercised = mActiveGameController.getMissionState().getTotalExerciseTime();
    }


    // Example: a 1200 second path with 300 seconds exercised leaves 900; without a controller the
    // full length is returned.
    return getPathLengthSeconds() - secondsExercised;
  }

  @Override
  public void updateGameController() {
    // Get the Side Mission Controller and the respective player Position
    {
      if (mActiveGameController != null) {
        // Detached first so the old controller stops calling back into this view.
        mActiveGameController.setListener(null);
      }

      final WalkApplication app = WalkApplication.getInstance();
      if (app.isPlayingMission(mMission)) {
        // Mission in progress or paused
        final GameController gameController = app.getGameController();
        mActiveGameController = gameController;
        mRoute = gameController.getRoute();
        if (mRoute == null) {
          mRoute = new ChallengeRoute(mMission, mMapPath);
          mRealPosition = mRoute.getStartPointAsAnchoredCoordinate();
        } else {
          mRealPosition = gameController.getMissionState().getRealPosition();
        }
        // The first map path is cast to DynamicMapPath, so the route must have been built from
        // one.
        mMapPath = (DynamicMapPath) mRoute.getMapPaths().get(0);
        mMapPath.updateCurves();
        gameController.setListener(this);
        if (mWorldRenderer != null) {
          mWorldRenderer.onPositionChanged();
          ((ChallengeMissionRenderer) mWorldRenderer).getPathUpdate();
        }
      } else {
        // Mission has not been started yet
        int startX = mMission.getMapData().getStartPositionX();
        // Y is flipped against the map height: height 2000 and start 300 give 1700.
        int startY = mMission.getMapData().getHeight() - mMission.getMapData().getStartPositionY();

        mMapPath = new DynamicMapPath(startX, startY);
        mMission.getMapData().resetPickupLocationStatus();  // Reset Pickup Locations

        mRoute = new ChallengeRoute(mMission, mMapPath);
        mRealPosition = mRoute.getStartPointAsAnchoredCoordinate();
      }
    }
  }

  private void updatePlayerMarker(Point ev) {
    mPlayerMarker.reposition(ev.x, ev.y);
  }

  // Update path (if there has been movement far enough to do so)
  public void updatePath(float ex, float ey) {
    // The segment start is read from the path before the new point is added, so pickups are tested
    // against exactly the new segment.
    mPathHead.reposition(ex, ey);
    mRealPosition.reposition(ex, ey);

    // Check pickup locations crossed by the newly added segment
    Point start = ((DynamicMapPath) mRoute.getLastPath()).getLastPoint();
    Point end = new Point(ex, ey);
    mActiveGameController.checkPickupLocationCollision(start, end);

    // Uses mEvent, which holds the same coordinates as ex and ey when called from onTouchEvent.
    mMapPath.addBezierPoint(mEvent.x, mEvent.y);
    // The cached walking time must be cleared after the path changes, before the length is read
    // and the route is handed to the controller.
    mRoute.invalidateWalkingTime();
    mMapFragment.setLength(this.getPathLengthSeconds());
    mActiveGameController.setRoute(mRoute);
    this.onManualUpdate();
  }

  /**
   * Clears the drawn path and returns controller state, real position, head and marker to the
   * route start, then resets pickups and tells the renderer; needs an active controller.
   */
  public void resetPath() {
    ((DynamicMapPath) mRoute.getMapPaths().get(0)).resetPath();
    mRoute.invalidateWalkingTime();
    mActiveGameController.setRoute(mRoute);
    // Change the current position of the mightywalker back to the starting position
    mActiveGameController.getMissionState().setRealPosition(mRoute.getStartPointAsAnchoredCoordinate());
    mRealPosition = new AnchoredCoordinate(mRoute.getStartPointAsAnchoredCoordinate());
    mPathHead = new AnchoredCoordinate(mRoute.getStartPointAsAnchoredCoordinate());
    mPlayerMarker = new Point(mRealPosition);
    mMission.getMapData().resetPickupLocationStatus();
    ((ChallengeMissionRenderer)mWorldRenderer).onResetPath();
  }

  public void endPath() {
    // Fill out the last piece of the path to the initial location
    mMapPath.fillOut();
    mDrawingPath = false;
  }

  public void onStartMission() {
    // Set the positions to the destination and we're off!
    mDrawingPath = false;
    mRealPosition = mRoute.getStartPointAsAnchoredCoordinate();
    // The marker is moved to the start after the controller begins, so the drawn marker no longer
    // sits at the path end.
    mActiveGameController.startChallengeMission(mRoute);
    mPlayerMarker.reposition(mRealPosition.x, mRealPosition.y);
    ((ChallengeMissionRenderer)mWorldRenderer).onStartWalking();
    onCountdownTimerTick(); // Kick off the timer immediately
  }

  @Override
  public void onPickupLocationTapped(final PickupLocation location) {
    mMapFragment.onPickupLocationTapped(location);
  }

  @Override
  public boolean isInSetupMode() {
    // Both this and isPlaying are false without a controller; with one, exactly one of them is
    // true.
    return mActiveGameController != null && !(mActiveGameController.getMissionState().getStartTime() > 0);
  }

  public boolean isPlaying() {
    return mActiveGameController != null && mActiveGameController.getMissionState().getStartTime() > 0;
  }

  @Override
  public MapPath getMapPath() {
    return mMapPath;
  }

  @Override
  public void onRenderingStarted() {
    mWalkActivity.transitionProfilerLapTime("First frame rendered");
    mWalkActivity.transitionProfilerFinish();
    post(new Runnable() {
      @Override
      public void run() {
        // Snap to show whole mission before first movement animation
        float viewHeightWixels = viewHeightPixels / pixelsPerWixel;
        // Centres the ghost: a 1000 pixel view at 2 pixels per wixel is 500 wixels tall, so a
        // ghost at y 800 targets 550, then pixels and clamping follow.
        float ghostYCentred = getGhostPosition().y - (viewHeightWixels / 2);
        float clampedOffset = clampInsideElasticZones(ghostYCentred * pixelsPerWixel);

        yOffset = new LinearDynamic(yOffset.getValue(), 0, clampedOffset, 600 * pixelsPerWixel);
      }
    });
  }

  public void setFragment(ChallengeMapFragment f) {
    this.mMapFragment = f;
  }

  @Override
  public void onCountdownTimerTick() {
    // 86400 minus the time since start, floored at 0: 3600 after start leaves 82800.
    double timeRemaining = Math.max(0, 86400 - (WalkDate.doubleTime() - mActiveGameController.getMissionState().getStartTime()));
    mMapFragment.setTimeRemaining(timeRemaining);
  }
}
