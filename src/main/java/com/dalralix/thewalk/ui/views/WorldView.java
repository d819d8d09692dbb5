/*
 * Shows a mission map as a vertically scrolling view. It turns drags into a scroll offset with
 * elastic edges and momentum, and turns taps into map coordinates for the renderer. It also
 * answers the renderer's questions about unlocks, route choice and player position. The
 * constructor derives the pixel-to-wixel scale and the scroll limits from the frame and the map
 * height. It then binds to the application's game controller when this mission is being played;
 * otherwise it builds a fresh route with the position at its start. moveBy, snap and the
 * first-frame animation each replace the shared yOffset Dynamic under this object's lock, and
 * getYOffset reads it under the same lock. Controller callbacks start a PositionAnimator, which
 * getRealPosition advances once per call until it finishes.
 */
package com.dalralix.thewalk.ui.views;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.GameControllerListener;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.AnchoredCoordinate;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.PickupLocation;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.data.models.ContentUnlockEvent;
import com.dalralix.thewalk.data.models.DetailScanEvent;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.math.Dynamic;
import com.dalralix.thewalk.math.FrictionDynamic;
import com.dalralix.thewalk.math.LinearDynamic;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.ui.MainActivity;
import com.dalralix.thewalk.ui.fragments.MapFragment;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.StoryRenderer;
import com.dalralix.thewalk.ui.renderers.WorldRenderer;
import com.dalralix.thewalk.ui.renderers.WorldRendererDataSource;
import com.dalralix.thewalk.ui.renderers.WorldRendererDelegate;
import com.dalralix.tools.profile.Profiler;

/**
 * Passes itself to its StoryRenderer as both data source and delegate, and registers as the game
 * controller's listener while the mission is being played and the view is resumed.
 */
public class WorldView extends GLTextureView implements WorldRendererDataSource, WorldRendererDelegate, GameControllerListener {

    private static final String TAG = "WorldView";

    private static final boolean LOG_DEBUG = false;
    private static final boolean DLOG = false;
    private static final boolean LOG_LIFECYCLE = false;
    private static final boolean LOG_ACTIONS = false;
    private static final boolean DLOG_GC_LISTENER = false;
    private static final boolean LOG_SNAP = false;

    /**
     * Travel speed for the PositionAnimator that onManualUpdate creates to glide the real position
     * to a newly reported one.
     */
    private static final float UPDATE_ANIMATION_WIXELS_PER_SECOND = 100;
    // thickness of the boundary that forces the displayed part of the map to be fully onscreen

    private static final float ELASTIC_ZONE_WIXELS = 40;
    // damping on dragging at edge of map, lower = more damping
    private static final float ELASTIC_FRICTION = 0.1f;
    // momentum decay duration, in seconds
    private static final double MOMENTUM_DURATION = 0.5;

    /**
     * True from ACTION_DOWN until the finger first leaves the 10-wixel tap zone; at ACTION_UP it
     * chooses between onTap and snap.
     */
    private boolean gestureIsTap = false;
    private float xFirst = Float.NaN;
    private float yFirst = Float.NaN;
    /**
     * Last y seen while scrolling; it is set to NaN when a gesture ends, so no move delta is taken
     * until a new DOWN sets it again.
     */
    private float yLast = Float.NaN;
    private VelocityTracker mVelocityTracker = null;

    protected GameController mActiveGameController; // null if in story mode

    /**
     * Becomes true only once the runnable posted in onResume runs, so onUpdate ignores controller
     * updates before then.
     */
    private boolean mShowLiveUpdates = false;
    protected Route mRoute;
    protected MainActivity mWalkActivity;
    protected Mission mMission;
    private SQLiteDatabase mReadableDb;
    protected Player mPlayer;
    private MissionCompletionRecord mMissionCompletionRecord;

    protected WorldRenderer mWorldRenderer;

    @Deprecated
    public WorldView(Context context) {
        this(context, null, new Point(1000, 1000), null);
    }

    /**
     * updateGameController must run before initialiseRenderer because the renderer is built with
     * mRoute; mWorldRenderer is still null at that point, so its onPositionChanged call is
     * skipped. For example, with pixelsPerWixel 3 the 40-wixel elastic zone is 120 pixels, and the
     * offset starts exactly there.
     */
    public WorldView(Context context, Mission mission, Point frameSize, MainActivity walkActivity) {
        super(context);

        mWalkActivity = walkActivity;
        mMission = mission;

        mReadableDb = walkActivity.getWalkApplication().getDatabaseHelper().getReadableDatabase();
        mPlayer = walkActivity.getWalkApplication().getPlayer();
        mMissionCompletionRecord = MissionCompletionRecord.getForMission(mPlayer, mMission, mReadableDb);
        pixelsPerWixel = frameSize.x / BaseRenderer.NORMALISED_WIDTH; // width corresponds to the shorter edge, which is wixels by definition.
        mapHeightWixels = mMission.getMapData().getHeight();
        mapHeightPixels = (int) ((double) mapHeightWixels * pixelsPerWixel);
        viewHeightPixels = (int) (frameSize.y);
        // Example: an 1800-pixel frame height at 3 pixels per wixel gives 600 wixels.
        viewHeightWixels = viewHeightPixels / pixelsPerWixel;

        updateGameController();

        mElasticZone = ELASTIC_ZONE_WIXELS * pixelsPerWixel;
        // Offsets run from 0 (map bottom at screen bottom) to map height minus view height in
        // pixels; the outer mElasticZone at each end can be entered by dragging, but snap pulls
        // the offset back out of it.
        mMaxOffset = mapHeightPixels - viewHeightPixels;
        yOffset = new Dynamic(mElasticZone);

        initialiseRenderer(context);
    }

    /**
     * Called once from the constructor, after mRoute has been set by updateGameController.
     */
    public void initialiseRenderer(Context context) {
        mWorldRenderer = new StoryRenderer(this, this, mMission, mRoute, context);
        setRenderer(mWorldRenderer);
    }

    /**
     * Detaches the old controller first so it stops calling back into this view. If this mission
     * is being played, the view adopts that controller's route and real position and becomes its
     * listener. Otherwise it builds a new Route from the mission and puts the position at its
     * start, leaving mActiveGameController as it was.
     */
    public void updateGameController() {
        if (mActiveGameController != null) {
            mActiveGameController.setListener(null);
        }

        WalkApplication app = WalkApplication.getInstance();

        if (app.isPlayingMission(mMission)) {
            GameController gameController = app.getGameController();
            mActiveGameController = gameController;
            mRoute = gameController.getRoute();
            mRealPosition = gameController.getMissionState().getRealPosition();
            gameController.setListener(this);
            if (mWorldRenderer != null) {
                mWorldRenderer.onPositionChanged();
            }
        } else {
            mRoute = new Route(mMission);
            mRealPosition = mRoute.getStartPointAsAnchoredCoordinate();

        }
    }
    /**
     * Re-attaches the listener that onPause removed and refreshes the renderer. Live updates turn
     * on only through post, so the flag is set on a later pass of the message loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mActiveGameController != null) {
            mActiveGameController.setListener(this);
        }
        mWorldRenderer.onPositionChanged();
        post(new Runnable() {
            @Override
            public void run() {
                mShowLiveUpdates = true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mActiveGameController != null) {
            mActiveGameController.setListener(null);
        }
    }

    /**
     * Only drags beyond the tap zone are fed to the velocity tracker, so the fling velocity
     * ignores the slow start of a gesture. Example at 3 pixels per wixel: the tap radius is 30
     * pixels, and a single move step of 600 pixels or more is ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                gestureIsTap = true;
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                // x and y at touch-down define the centre of the tap zone; yLast starts a scroll
                // from the touch-down point.
                xFirst = event.getX();
                yFirst = event.getY();
                yLast = event.getY();
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // tap if we are very slow motion and haven't yet started scrolling
                // if a gesture moves beyond the tap zone once it stays there for good
                if (gestureIsTap && (Point.length(event.getX() - xFirst, event.getY() - yFirst) / pixelsPerWixel) < 10) { // less than 10 wixels
                    // Tracking yLast inside the tap zone makes the first scroll delta start from
                    // the latest finger position rather than from touch-down.
                    yLast = event.getY();
                } else {
                    gestureIsTap = false;
                    mVelocityTracker.addMovement(event);
                    if (!Float.isNaN(yLast)) {
                        float dy = event.getY() - yLast;
                        // Steps of 200 wixels or more are dropped, but yLast still moves on, so
                        // the next step is measured from here.
                        if (Math.abs(dy) < 200 * pixelsPerWixel) {
                            moveBy(dy);
                        }
                    }
                    yLast = event.getY();
                }
                result = true;
                break;
            case MotionEvent.ACTION_UP:
                yLast = Float.NaN;
                mVelocityTracker.computeCurrentVelocity(1000);
                // velocity in pixels per 1000 msec - mVelocityTracker units
                float yVelocity = mVelocityTracker.getYVelocity();
                // The tracker is recycled and cleared here; the next ACTION_DOWN obtains a new
                // one.
                mVelocityTracker.recycle();
                mVelocityTracker = null;

                // A tap needs a single pointer; any other release hands the fling velocity to snap
                // for springback or momentum.
                if (gestureIsTap && event.getPointerCount() == 1) {
                    onTap(event.getX(), event.getY());
                } else {
                    snap(yVelocity);
                }
                result = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A gesture that ends here still snaps back from an elastic zone.
                yLast = Float.NaN;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                // A zero velocity means only the elastic springback can apply, never momentum.
                snap(0);
                result = true;
                break;
            default:
                // Other actions, such as extra pointers going down, are left to the superclass.
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    /**
     * Canvas y grows downward while map y grows upward from the map bottom. Example: view 1800 px,
     * tap at y 300, offset 600, 3 px per wixel gives flipped 1500 and yWixels (600 + 1500) / 3 =
     * 700.
     */
    protected void onTap(float xCanvas, float yCanvas) {
        // note that yOffset is the offset to the _bottom_ of the screen
        float yCanvasFlipped = viewHeightPixels - yCanvas;

        float xWixels = xCanvas / pixelsPerWixel;
        float yWixels = (getYOffset() + yCanvasFlipped) / pixelsPerWixel;

        mWorldRenderer.onTap(xWixels, yWixels);
    }

    /**
     * Bottom-zone example with zone 120: offset 50 becomes a LinearDynamic bounded by 50 and 120
     * with a positive rate, pulling it back to the zone edge. Momentum applies only between the
     * zones and above 200 px/s, as a FrictionDynamic bounded by the zone edges over
     * MOMENTUM_DURATION. Otherwise the static Dynamic set by moveBy stays in place.
     */
    protected void snap(float velocity) {
        synchronized (this) {
            float currentOffset = yOffset.getValue();
            if (currentOffset < mElasticZone) {
                // in the bottom zone
                yOffset = new LinearDynamic(currentOffset, currentOffset, mElasticZone, 400 * pixelsPerWixel);
            } else if (currentOffset > mMaxOffset - mElasticZone) {
                // in the top zone
                yOffset = new LinearDynamic(currentOffset, mMaxOffset - mElasticZone, currentOffset, -400 * pixelsPerWixel);
            } else if (Math.abs(velocity) > 200) {
                // we've got some momentum

                yOffset = new FrictionDynamic(currentOffset, 0 + mElasticZone, mMaxOffset - mElasticZone, velocity, MOMENTUM_DURATION);
            }
        }
    }

    /**
     * Hard limits of the scroll range, used by moveBy.
     */
    private float clampInsideMap(float target) {
        return Math.min(mMaxOffset, Math.max(0f, target));
    }

    /**
     * Limits that exclude both elastic zones; used for the ghost-centring target.
     */
    protected float clampInsideElasticZones(float target) {
        return Math.min(mMaxOffset - mElasticZone, Math.max(0f + mElasticZone, target));
    }

    /**
     * Splits dy into the part that stays above cornerOffset, kept whole, and the part below it,
     * scaled by ELASTIC_FRICTION. Example: current 130, corner 120, dy -30 gives relative 10 and
     * target -20, so normal -10, elastic -20, result -10 + 0.1 × -20 = -12. If both start and end
     * lie below the corner, all of dy is scaled.
     */
    private float applyElasticFriction(float dy, float currentOffset, float cornerOffset) {
        float currentOffsetRelativeToCorner = currentOffset - cornerOffset;
        float targetOffsetRelativeToCorner = currentOffsetRelativeToCorner + dy;
        float normalDy = dy;
        float elasticDy = 0;
        if (currentOffsetRelativeToCorner < 0 && targetOffsetRelativeToCorner < 0) {
            normalDy = 0;
            elasticDy = dy;
        }
        if (currentOffsetRelativeToCorner > 0 && targetOffsetRelativeToCorner < 0) {
            normalDy = -currentOffsetRelativeToCorner;
            elasticDy = targetOffsetRelativeToCorner;
        } else if (currentOffsetRelativeToCorner < 0 && targetOffsetRelativeToCorner > 0) {
            normalDy = targetOffsetRelativeToCorner;
            elasticDy = -currentOffsetRelativeToCorner;
        }
        return normalDy + ELASTIC_FRICTION * elasticDy;
    }

    /**
     * The first call measures from the bottom, treating dy as the change in offset; negating its
     * result gives the change in distance from the top (mMaxOffset minus offset). The second call
     * damps that change against the top zone, and negating again turns it back into an offset
     * change. The new static Dynamic cancels any snap, momentum or centring animation in progress.
     */
    protected void moveBy(float dy) {

        synchronized (this) {
            // the bottom of the map
            dy = -applyElasticFriction(dy, yOffset.getValue(), mElasticZone);

            // the top of the map
            dy = -applyElasticFriction(dy, mMaxOffset - yOffset.getValue(), mElasticZone);

            float newOffset = clampInsideMap(yOffset.getValue() + dy);

            yOffset = new Dynamic(newOffset);
        }
    }

    /**
     * A locked chooser ignores taps. The toggle is saved only when a game is running. The listener
     * is called unconditionally, so setOnRouteChangedListener must have been called first.
     */
    @Override
    public void onPathChooserTapped(MapPath mapPath) {
        if (!isPathChooserLocked(mapPath)) {

            // toggle the slot
            mRoute.toggle(mapPath, mMission.getMapData());
            if (mActiveGameController != null) {
                mActiveGameController.save();
            }
            mWorldRenderer.onRouteChanged();
            mOnRouteChangedListener.onRouteChanged();
        }
    }

    /**
     * Locked collectibles do nothing; among unlocked ones, only INVENTORY and AUDIO flavours
     * react.
     */
    @Override
    public void onCollectibleTapped(Collectible collectible) {
        if (isUnlocked(collectible)) {
            if (collectible.getFlavour() == Collectible.Flavour.INVENTORY) {
                mWalkActivity.showCollectibleViewer(collectible);
            }
            if (collectible.getFlavour() == Collectible.Flavour.AUDIO) {
                WalkApplication.getInstance().getAudioHelper().play(collectible);
            }
        }
    }

    /**
     * The audio check runs before the unlock, so a detail unlocked by this tap does not play until
     * it is tapped again. isScannableDetailCloseToPlayer returns false without a controller, so
     * the controller is only used when one is present. The renderer is updated before the unlock
     * is written to the database.
     */
    @Override
    public void onScannableDetailTapped(ScannableDetail scannableDetail) {
        // Check whether the summary should be unlocked, play as appropriate
        if (scannableDetail.isSpecial() && isScannableDetailUnlocked(scannableDetail)) {
            WalkApplication.getInstance().getAudioHelper().play(scannableDetail);
        }

        // unlock the detail when the player is close enough to it
        if (!isScannableDetailUnlocked(scannableDetail) && isScannableDetailCloseToPlayer(scannableDetail)) {
            mWorldRenderer.unlockScannableDetail(scannableDetail);
            mPlayer.unlockScannableDetail(scannableDetail, mMissionCompletionRecord, WalkApplication.getInstance().getDatabaseHelper().getWritableDatabase());
            mActiveGameController.getAchievementController().updateAchievements();
        }
    }

    @Override
    public void onPickupLocationTapped(PickupLocation pickupLocation) {

    }

    /**
     * Posted so the offset change runs on the view's thread, after the profiler is finished.
     * Example: map 3000 wixels, ghost y 500, view 600 wixels gives flipped 2500 and centred 2200,
     * converted to pixels and kept out of the elastic zones.
     */
    @Override
    public void onRenderingStarted() {
        // if there are any other transition tasks to do after first frame rendered, invoke them here

        mWalkActivity.transitionProfilerLapTime("First frame rendered");
        mWalkActivity.transitionProfilerFinish();

        // setup the animation to scroll down to the ghost position.
        post(new Runnable() {
            @Override
            public void run() {
                float viewHeightWixels = viewHeightPixels / pixelsPerWixel;
                float ghostYFlipped = mapHeightWixels - getGhostPosition().y;
                float ghostYCentred = ghostYFlipped - (viewHeightWixels / 2);
                float targetYOffset = clampInsideElasticZones(ghostYCentred * pixelsPerWixel);
                yOffset = new LinearDynamic(yOffset.getValue(), 0, targetYOffset, 600 * pixelsPerWixel);
            }
        });
    }

    @Override
    public boolean shouldShowPlayerPosition() {
        return mActiveGameController != null;
    }

    // position delegate
    protected volatile Dynamic yOffset;
    protected volatile AnchoredCoordinate mRealPosition;
    /**
     * Reading under the lock pairs with snap and moveBy, which replace yOffset under the same
     * lock.
     */
    public float getYOffset() {
        synchronized (this) {
            return yOffset.getValue();
        }
    }

    public float getYOffsetWixels() {
        synchronized (this) {
            // get the y position of the point which is currently at the centre of the view.
            return yOffset.getValue() / pixelsPerWixel + viewHeightWixels / 2;
        }
    }

    // animate real position between states when manual update is called

    private volatile PositionAnimator mPositionAnimator;

    /**
     * While an animator exists, each call advances it by timeStep, scaled by the mission's length
     * multiplier, and stores the result. Once it reports finished it is dropped, and later calls
     * return the stored position unchanged.
     */
    public Point getRealPosition(float timeStep) {
        if (isAnimatingRealPosition()) {
            mRealPosition = mPositionAnimator.getPosition(timeStep, mMission.getMapData().getMissionLengthMultiplier());
            try {
                if (mPositionAnimator.isFinished()) {
                    mPositionAnimator = null;
                }
            } catch (Exception e) {
                Log.w(TAG, "getRealPosition() failed animator null? " + e.getMessage());
            }
        }
        return mRealPosition;
    }

    /**
     * Without a running game, the ghost is the route's start point.
     */
    public AnchoredCoordinate getGhostPosition() {
        return mActiveGameController != null ? mActiveGameController.getMissionState().getGhostPosition() : mRoute.getStartPointAsAnchoredCoordinate();
    }

    public boolean isAnimatingRealPosition() {
        return mPositionAnimator != null;
    };


    // Check whether the player has moved past a path chooser

    @Override
    public boolean isPathChooserLocked(MapPath mapPath) {
        // The chooser locks once the ghost compares strictly greater than the coordinate anchored
        // at 1.0 on that path.
        AnchoredCoordinate north = new AnchoredCoordinate(mapPath, 1.0f);
        return mMission.getMapData().compare(getGhostPosition(), north) > 0;
    }

    @Override
    public Profiler getTransitionProfiler() {
        return mWalkActivity.getTransitionProfiler();
    }

    /**
     * A recorded unlock event always wins. Otherwise a running game is required, the triggering
     * point must be on the route, and the ghost must be strictly past it: equal positions still
     * count as locked.
     */
    public boolean isUnlocked(Collectible collectible) {
        // if we already have the unlock event, anything goes
        if (ContentUnlockEvent.testExists(collectible, mMissionCompletionRecord, mReadableDb)) {
            return true;
        }

        // without an active game, isUnlocked depends on having the unlock recorded in the database.
        if (mActiveGameController == null) return false;
        if (!mRoute.isCoordinateOnRoute(collectible.getTriggeringPoint())) return false;

        // if the player position is less than the content unlock position, we should show this locked
        if (mMission.getMapData().compare(collectible.getTriggeringPoint(), getGhostPosition()) >= 0) {
            return false;
        }

        return true;
    }

    /**
     * 0 if already unlocked and infinity if the point is off the route. Otherwise it is the
     * walking time from the ghost to the triggering point, scaled by the player's adaptive fitness
     * rating, or 1.0 when that feature is off.
     */
    @Override
    public float getWalkingSecondsToUnlock(Collectible collectible) {
        AnchoredCoordinate unlockPosition = collectible.getTriggeringPoint();
        if (isUnlocked(collectible)) {
            // fast path - unlocked
            return 0f;
        } else if (!mRoute.isCoordinateOnRoute(unlockPosition)) {
            // never unlocked
            return Float.POSITIVE_INFINITY;
        } else {
            float afr = 1.0f;
            if (WalkApplication.adaptiveFitnessEnabled) {
                afr = (float) mPlayer.adaptiveFitnessRating;
            }
            return mRoute.walkingTimeBetweenPointsWithMultiplier(getGhostPosition(), unlockPosition, afr);
        }
    }

    public double getWalkingSecondsForEntireRoute() {
        if (mRoute != null) {
            return mRoute.walkingTimeWithMultiplier((float) mPlayer.getAdaptiveFitnessRatingIfEnabled());
        } else {
            return 0;
        }
    }

    /**
     * Subtracts the exercise time the game has already recorded from the whole route's walking
     * time; with no game the full route time is returned.
     */
    public double getWalkingSecondsToComplete() {
        double exerciseSecondsCompleted = 0;
        if (mActiveGameController != null) {
            exerciseSecondsCompleted = mActiveGameController.getMissionState().getTotalExerciseTime();
        }
        return getWalkingSecondsForEntireRoute() - exerciseSecondsCompleted;
    }

    /**
     * Fixed answers: this view is never in setup mode, offers no map path, ignores countdown ticks
     * and treats no pickup location as close.
     */
    @Override
    public boolean isInSetupMode() {
        return false;
    }

    @Override
    public MapPath getMapPath() {
        return null;
    }

    @Override
    public void onCountdownTimerTick() {

    }

    @Override
    public boolean isPickupLocationCloseToPlayer(PickupLocation location) {
        return false;
    }

    @Override
    public boolean isScannableDetailCloseToPlayer(ScannableDetail scannableDetail) {
        // Without a running game no detail can be in range, so tapping never unlocks one.
        if (mActiveGameController == null) {
            return false;
        } else {
            return mActiveGameController.isScannableDetailCloseToPlayer(scannableDetail);
        }
    }

    @Override
    public boolean isScannableDetailUnlocked(ScannableDetail scannableDetail) {
        // Unlock state comes only from a recorded DetailScanEvent in the readable database.
        return DetailScanEvent.testExists(scannableDetail, mMissionCompletionRecord, mReadableDb);
    }

    // Animate updates from the controller
    @Override
    public void onUpdate() {
        // Updates are ignored until live updates are enabled. Once the mission leaves IN_PROGRESS,
        // the overlay is shown instead of a manual update; the renderer is refreshed either way.
        if (mShowLiveUpdates) {
            if (mActiveGameController.getMissionStatus() != GameController.MissionStatus.IN_PROGRESS) {
                // Mission no longer in progress - show the activity overlay
                mWalkActivity.showActivityOverlay();
            } else {
                mActiveGameController.manualUpdate();
            }
            mWorldRenderer.onPositionChanged();
        }
    }

    @Override
    public void onManualUpdate() {
        // animate the new position
        AnchoredCoordinate gameRealPosition = mActiveGameController.getMissionState().getRealPosition();
        // The animation starts from the previously shown position. mRealPosition jumps to the
        // target at once, but getRealPosition overwrites it with interpolated values until the
        // animator finishes.
        if (!gameRealPosition.isCoincidentWith(mRealPosition)) {
            mPositionAnimator = new PositionAnimator(mRoute, mRealPosition, gameRealPosition, UPDATE_ANIMATION_WIXELS_PER_SECOND);
            mRealPosition = gameRealPosition;
        }
        // refresh the rendered position and route
        mWorldRenderer.onPositionChanged();
        mWorldRenderer.onRouteChanged();
    }

    public Route getRoute() {
        return mRoute;
    }

    /**
     * Lets callers enable or suppress onUpdate handling directly, besides the post in onResume.
     */
    public void setShowLiveUpdates(boolean showLiveUpdates) {
        mShowLiveUpdates = showLiveUpdates;
    }

    /**
     * Told after the renderer each time a path chooser toggles the route.
     */
    private MapFragment mOnRouteChangedListener;

    public void setOnRouteChangedListener(MapFragment mapFragment) {
        mOnRouteChangedListener = mapFragment;
    }

    /**
     * Derived from the frame width, which corresponds to NORMALISED_WIDTH wixels.
     */
    protected final float pixelsPerWixel;
    private int mapHeightWixels;
    private int mapHeightPixels;
    protected int viewHeightPixels;

    private float viewHeightWixels;

    /**
     * Elastic zone thickness in pixels, fixed at construction.
     */
    private final float mElasticZone;
    private final float mMaxOffset;

    public float getPixelsPerWixel() {
        return pixelsPerWixel;
    }
}
