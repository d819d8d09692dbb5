/*
 * Draws the story layer of the walk map: paths with their shadows, dots and choosers, collectible
 * bubbles, scan markers, the player marker and weather, all over the map drawn by WorldRenderer.
 * The constructor builds one holder per path, collectible and scannable detail from the mission's
 * map data, passing every point through flipped(mMapHeight). It then calls onRouteChanged and
 * onPositionChanged once, so that path colours, chooser angles, bubble labels and closeness flags
 * are set before the first frame. Later calls to those two methods refresh the same holders.
 * onDrawFrame, onTap, onRouteChanged and onPositionChanged all lock on the renderer, so holder
 * state is never changed part-way through a frame or a hit test.
 */
package com.dalralix.thewalk.ui.renderers;

import android.content.Context;

import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Path;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.ui.renderers.props.CollectibleBubble;
import com.dalralix.thewalk.ui.renderers.props.ColourTexturedPath;
import com.dalralix.thewalk.ui.renderers.props.PathChooser;
import com.dalralix.thewalk.ui.renderers.props.PathDot;
import com.dalralix.thewalk.ui.renderers.props.PlayerPosition;
import com.dalralix.thewalk.ui.renderers.props.ScanMarker;
import com.dalralix.thewalk.ui.renderers.weather.FallingParticleEffect;
import com.dalralix.thewalk.ui.renderers.weather.FireParticleEffect;
import com.dalralix.thewalk.ui.renderers.weather.FlockingParticleEffect;
import com.dalralix.thewalk.ui.renderers.weather.WindblownParticleEffect;
import com.dalralix.tools.profile.Profiler;

import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * handles and draws the world of the walking game, and all of its elements
 */
public class StoryRenderer extends WorldRenderer {
    private static final String TAG = "StoryRenderer";

    /**
     * Colour given to the path shadow prop built in setUpPathHolders.
     */
    protected static final Colour SHADOW_COLOUR = new Colour(1.0f, 1.0f, 1.0f, 0.6f);
    /**
     * Colour for paths that are not on the route; onRouteChanged swaps between this and the accent
     * colour.
     */
    protected static final Colour INACTIVE_PATH_COLOUR = new Colour(1.0f, 1.0f, 1.0f, 1.0f);

    // Props
    private PathHolder[] pathHolders;
    /**
     * These two arrays hide WorldRenderer's fields of the same name and hold this class's own
     * nested holder types.
     */
    protected StoryRenderer.ScannableDetailHolder[] scannableDetailHolders;
    protected StoryRenderer.BubbleHolder[] bubbleHolders;

    // Other members
    protected HashMap<String, PathHolder> pathMap;
    /**
     * Kept for onRouteChanged and updatePathChooserProp to test route membership; WorldRenderer
     * receives the route but does not store it.
     */
    private Route route;
    protected PlayerPosition ghostPlayerPosition;
    /**
     * Created in setUpPlayerPositions and moved in onDrawFrame while the data source is animating.
     */
    protected PlayerPosition realPlayerPosition;


    /**
     * Pairs a detail with its marker. closeToPlayer is refreshed by onPositionChanged, and
     * onDrawFrame reads it to decide whether a locked marker is shown.
     */
    class ScannableDetailHolder {
        ScannableDetail detail;
        ScanMarker marker;
        boolean closeToPlayer = false;
    }

    /**
     * Pairs a collectible with its bubble, so a hit on the bubble can report the collectible to
     * the delegate.
     */
    class BubbleHolder {
        Collectible collectible;
        CollectibleBubble bubble;
    }


    /**
     * The superclass constructor runs first and sets mMapHeight and the colours used by every
     * setup step. The order after that matters: pathMap must exist before path holders fill it,
     * route must be stored and holders built before onRouteChanged reads them, and scannable
     * holders must exist before onPositionChanged sets their flags.
     */
    public StoryRenderer(WorldRendererDataSource dataSource, WorldRendererDelegate delegate, Mission mission, Route route, Context context) {
        super(dataSource, delegate, mission, route, context);
        Profiler prof = dataSource.getTransitionProfiler();
        prof.lapTime("StoryRenderer#StoryRenderer(...) entered");
        pathMap = new HashMap<String, PathHolder>();

        this.route = route;
        prof.lapTime("Member variables assigned");

        setUpPathHolders(mission);
        prof.lapTime("Finished setting up path holders");

        setUpCollectibleBubbles(mission);
        prof.lapTime("Finished setting up collectible bubbles");

        setUpScannableDetails(mission);
        prof.lapTime("Finished setting up scannable details");

        setUpPlayerPositions();
        prof.lapTime("Finished setting up player positions");

        onRouteChanged();
        prof.lapTime("Updated route for first time");

        onPositionChanged();
        prof.lapTime("Updated player position");

        prof.lapTime("WorldRenderer#WorldRenderer(...) exited");
    }

    /**
     * Starts the marker at getRealPosition(0); onDrawFrame later passes the frame delta instead.
     */
    @Override protected void setUpPlayerPositions() {
        realPlayerPosition = new PlayerPosition(this, dataSource.getRealPosition(0).flipped(mMapHeight), mPathAccentColour);
    }

    /**
     * for every path making a path shadow, a path dot and a anchor
     * @param mission
     */
    protected void setUpPathHolders(Mission mission) {
        // Laps in this method go to Profiler.NULL_PROFILER rather than the transition profiler the
        // constructor uses.
        Profiler prof = Profiler.NULL_PROFILER;
        MapPath[] mapPaths;
        mapPaths = mission.getMapData().getPaths();
        pathHolders = new PathHolder[mapPaths.length];
        for (int i =0; i< mapPaths.length; i++) {
            PathHolder holder = new PathHolder();
            prof.lapTime("Constructed holder");

            holder.mapPath = mapPaths[i];
            prof.lapTime("Assigned map path");

            // The flipped path is computed once and shared by the shadow prop, the path prop and,
            // through pathMap, the chooser angles of its predecessors.
            holder.path = holder.mapPath.getCurve().getPath().flipped(mMapHeight);
            prof.lapTime("Computed path");

            //create the pathchooser prop
            // path should come from the endpoint so there has to be more then 1 inheritors for the anchor point

            if (holder.mapPath.getInheritors().length > 1) {
                // Example: a path with two inheritors gets a chooser at its end point. A path with
                // one inheritor gets neither a chooser nor an end dot.
                holder.pathChooserProp = new PathChooser(this, holder.mapPath.getEndPoint().flipped(mMapHeight), mPathAccentColour);
                prof.lapTime("Made path chooser prop");
            }

            //dont draw a start dot for paths that have come from a path chooser
            if (holder.mapPath.getPredecessors().length != 1) {
                // A start dot is made for zero predecessors (a starting path) or for two or more.
                // Exactly one predecessor gives none.
                holder.startPathDotProp = new PathDot(this, holder.mapPath.getStartPoint().flipped(mMapHeight), mPathAccentColour);
                prof.lapTime("Made start path dot prop");
            }

            //only draw an end dot for paths that have no inheritors
            if (holder.mapPath.getInheritors().length == 0) {
                holder.endPathDotProp = new PathDot(this, holder.mapPath.getEndPoint().flipped(mMapHeight), mPathAccentColour);
                prof.lapTime("Made end path dot prop");
            }

            //create the shadow
            holder.pathShadowProp = new ColourTexturedPath(this, holder.path.makeTranslatedPath(1, -1), ColourTexturedPath.PathType.SHADOW, SHADOW_COLOUR);
            prof.lapTime("Made shadow prop");

            //create the path
            holder.pathProp = new ColourTexturedPath(this, holder.path, ColourTexturedPath.PathType.PATH, INACTIVE_PATH_COLOUR);
            prof.lapTime("Made path prop");

            // Holders are kept both by index, which fixes draw and tap order, and by path ID for
            // inheritor lookups. A repeated ID makes the later holder replace the earlier one in
            // pathMap.
            pathHolders[i] = holder;
            pathMap.put(holder.mapPath.getPathID(), holder);
            prof.lapTime("Path holder " + i + " set up");
        }
        prof.finish();
    }

    /**
     * sets up the collectible bubbles shown on the path when the journey progresses
     * @param mission
     */
    private void setUpCollectibleBubbles(Mission mission) {
        Collectible collectibles[] = mission.getMapData().getCollectibles();
        bubbleHolders = new StoryRenderer.BubbleHolder[collectibles.length];
        for (int i=0; i<collectibles.length; i++) {
            Collectible c = collectibles[i];
            // Text and unlocked state are not set here; onRouteChanged fills them in.
            CollectibleBubble bubble = new CollectibleBubble(this, c.getDisplayPoint().flipped(mMapHeight), mBubblesColour, -c.getTriggeringAngle(), c.getFlavour());
            StoryRenderer.BubbleHolder holder = new StoryRenderer.BubbleHolder();
            holder.collectible = c;
            holder.bubble = bubble;
            bubbleHolders[i] = holder;
        }
    }

    /**
     * add hotspots for each scannable detail in the game
     * @param mission
     */
    private void setUpScannableDetails(Mission mission) {
        // Set up the scannable details based on the data from the mission
        ScannableDetail details[] = mission.getMapData().getScannableDetails();
        scannableDetailHolders = new StoryRenderer.ScannableDetailHolder[details.length];
        for (int i=0; i<details.length; i++) {
            ScannableDetail sd = details[i];
            ScanMarker marker = new ScanMarker(this, sd.flipped(mMapHeight), sd.getContent(), sd.isSpecial(), mPathAccentColour);
            // Details already unlocked in the data source start unlocked. Others change later only
            // through unlockScannableDetail.
            if (dataSource.isScannableDetailUnlocked(sd)) {
                marker.setUnlocked();
            }

            StoryRenderer.ScannableDetailHolder holder = new StoryRenderer.ScannableDetailHolder();
            holder.detail = sd;
            holder.marker = marker;

            scannableDetailHolders[i] = holder;
        }
    }

    /**
     * Runs for each new surface. Markers and bubbles are invalidated after the superclass has made
     * the shader programs and the map.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        dataSource.getTransitionProfiler().lapTime("StoryRenderer#onSurfaceCreated()");

        for (StoryRenderer.ScannableDetailHolder holder : scannableDetailHolders) {
            holder.marker.invalidate();
        }
        for (StoryRenderer.BubbleHolder holder : bubbleHolders) {
            holder.bubble.invalidate();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The superclass draws the map and updates mDelta, so everything below lies over the map
        // and moves by this frame's delta.
        super.onDrawFrame(gl);

        synchronized(this) {
            if (dataSource.isAnimatingRealPosition()) {
                realPlayerPosition.setLocation(dataSource.getRealPosition(mDelta).flipped(mMapHeight));
            }

            // draw all scan marks which are currently close to a player or already unlocked
            for (StoryRenderer.ScannableDetailHolder holder : scannableDetailHolders) {
                // Locked markers show only while the player is close. Markers are drawn before the
                // shadows and paths.
                if (holder.closeToPlayer || holder.marker.isUnlocked()) {
                    holder.marker.draw(mScaleMatrixBuffer);
                }
            }

        /*
        * Draw order: shadows first, then the paths, the path dots and path choosers,
        * the collectible bubbles, the player position marker with its shadow,
        * and finally the weather effects.
        * */


        /**
         *  the shadows are drawn from paths offset by one pixel
         *  in the shadow colour before we draw anything on top
         */
            // Shadows

            for (PathHolder holder : pathHolders) {
                // Every path's shadows are drawn before any path, so no shadow lands on top of a
                // neighbouring path.
                holder.pathShadowProp.draw(mScaleMatrixBuffer);
                if (holder.pathChooserProp != null) {
                    holder.pathChooserProp.getShadowProp().draw(mScaleMatrixBuffer);
                }
                if (holder.startPathDotProp != null) {
                    holder.startPathDotProp.getShadowProp().draw(mScaleMatrixBuffer);
                }
                if (holder.endPathDotProp != null) {
                    holder.endPathDotProp.getShadowProp().draw(mScaleMatrixBuffer);
                }
            }
            // Bubble shadows finish the shadow pass before any content is drawn.
            for (StoryRenderer.BubbleHolder holder: bubbleHolders) {
                holder.bubble.getShadowProp().draw(mScaleMatrixBuffer);
            }

            // Now we can draw the contents itself

            // Paths
            for (PathHolder holder : pathHolders) {
                // All paths are drawn before any dot or chooser, so those sit on top of the path
                // lines.
                holder.pathProp.draw(mScaleMatrixBuffer);
            }


            // anchor points, path chooser circles
            for (PathHolder holder : pathHolders) {
                if (holder.pathChooserProp != null) {
                    holder.pathChooserProp.draw(mScaleMatrixBuffer);
                }
                if (holder.startPathDotProp != null) {
                    holder.startPathDotProp.draw(mScaleMatrixBuffer);
                }
                if (holder.endPathDotProp != null) {
                    holder.endPathDotProp.draw(mScaleMatrixBuffer);
                }
            }

            // Bubbles come after the dots and choosers.
            for (StoryRenderer.BubbleHolder holder : bubbleHolders) {
                holder.bubble.draw(mScaleMatrixBuffer);
            }

            // When the data source hides the player, both the marker and its shadow are skipped.
            if (dataSource.shouldShowPlayerPosition()) {
                // Player position
                realPlayerPosition.getShadowProp().draw(mScaleMatrixBuffer);
                realPlayerPosition.draw(mScaleMatrixBuffer);
            }

            // Weather
            if (mWindblownParticles.size() > 0){
                // Weather comes last, over everything else, in the fixed order windblown, falling,
                // flocking, fire.
                for (WindblownParticleEffect particleSystem: mWindblownParticles)
                    particleSystem.draw(mScaleMatrixBuffer);
            }

            if (mFallingParticles.size() > 0){
                for (FallingParticleEffect particleSystem: mFallingParticles)
                    particleSystem.draw(mScaleMatrixBuffer);
            }

            if (mFlockingParticles.size() > 0){
                for (FlockingParticleEffect particleSystem: mFlockingParticles)
                    particleSystem.draw(mScaleMatrixBuffer);
            }

            if (mFireParticles.size() > 0){
                for (FireParticleEffect particleSystem: mFireParticles)
                    particleSystem.draw(mScaleMatrixBuffer);
            }
        }


        // Done after drawing and outside the lock; the next frame's delta is measured from this
        // frame's start time.
        mLastFrameNanoTime = mThisFrameNanoTime;

        onFinishedDrawingFrame();
    }

    /**
     * Checks targets in priority order: path choosers, then bubbles, then scan markers. The first
     * hit is reported to the delegate and ends the search, so overlapping targets resolve to the
     * earlier kind.
     */
    @Override
    public void onTap(float xWixels, float yWixels) {
        synchronized (this) {
            // See if we've touched a path chooser
            for (PathHolder holder : pathHolders) {
                if (holder.pathChooserProp != null && holder.pathChooserProp.isHit(xWixels, yWixels)) {
                    delegate.onPathChooserTapped(holder.mapPath);
                    return;
                }
            }

            // See if we've touched a collectible
            for (StoryRenderer.BubbleHolder holder : bubbleHolders) {
                if (holder.bubble.isHit(xWixels, yWixels)) {
                    delegate.onCollectibleTapped(holder.collectible);
                    return;
                }
            }

            // See if we've touched a scannable detail
            for (StoryRenderer.ScannableDetailHolder holder : scannableDetailHolders) {
                if (holder.marker.isHit(xWixels, yWixels)) {
                    delegate.onScannableDetailTapped(holder.detail);
                    return;
                }
            }
        }

        // We didn't get any hits, so do nothing
    }

    @Override
    public void onRouteChanged() {
        synchronized(this) {
            for (PathHolder holder : pathHolders) {
                // A path takes the accent colour only while the route contains it. The chooser
                // update reads the same route.
                holder.pathProp.setColour((route.doesRouteContainPath(holder.mapPath)) ? mPathAccentColour : INACTIVE_PATH_COLOUR);
                updatePathChooserProp(holder);
            }

            for (StoryRenderer.BubbleHolder holder : bubbleHolders) {
                // Three cases decide each bubble's label. Infinity shows "?" and locked, zero
                // shows unlocked, and any other value shows whole minutes, at least 1. Example: 90
                // s gives 1.5, which "%.0f" rounds half up to "2". 20 s gives 0.33, which is
                // raised to 1 and shows "1".
                float secsToUnlock = dataSource.getWalkingSecondsToUnlock(holder.collectible);
                if (Float.POSITIVE_INFINITY == secsToUnlock) {
                    holder.bubble.setText("?");
                    holder.bubble.setUnlocked(false);
                } else if (0 == secsToUnlock) {
                    holder.bubble.setUnlocked(true);
                } else {
                    String mins = String.format(Locale.getDefault(), "%.0f", Math.max(1, secsToUnlock/60));
                    holder.bubble.setText(mins);
                    holder.bubble.setUnlocked(false);
                }
            }
        }
    }

    @Override
    public void onPositionChanged() {
        synchronized(this) {
            for (StoryRenderer.ScannableDetailHolder holder : scannableDetailHolders) {
                // Only refreshes the flags. The markers' visibility changes on the next drawn
                // frame.
                holder.closeToPlayer = dataSource.isScannableDetailCloseToPlayer(holder.detail);
            }
        }
    }

    /**
     * Applies the data source's lock state, then turns the chooser toward an inheritor on the
     * route. If several inheritors are on the route, the last one in the inheritor array sets the
     * angle. If none is on the route, or its ID is not in pathMap, the previous angle stays.
     */
    private void updatePathChooserProp(PathHolder holder) {
        if (holder.pathChooserProp != null) {
            holder.pathChooserProp.setLocked(dataSource.isPathChooserLocked(holder.mapPath));

            // Point the chooser in the direction of the inheritor that is on the route
            for (String inheritorPathID : holder.mapPath.getInheritors()) {
                if (route.doesRouteContainPathID(inheritorPathID)) {
                    // If this isn't null, we have the path which comes after us on the route
                    PathHolder inheritorHolder = pathMap.get(inheritorPathID);
                    if (null != inheritorHolder) {
                        // Get the inheritor path's angle, and set ours to match it
                        double inheritorAngle = inheritorHolder.path.getSegmentAngle(0, 80);
                        holder.pathChooserProp.setAngle(inheritorAngle);
                    }
                }
            }
        }
    }


    /**
     * The chooser and the two dots stay null when setUpPathHolders does not create them, which is
     * why the draw and tap loops check each one for null.
     */
    protected class PathHolder {
        MapPath mapPath;
        Path path;
        ColourTexturedPath pathShadowProp;
        ColourTexturedPath pathProp;
        PathChooser pathChooserProp;
        PathDot startPathDotProp;
        PathDot endPathDotProp;
    }

    @Override
    protected void onFinishedDrawingFirstFrame() {
        // Tells the delegate once the first frame has been drawn.
        delegate.onRenderingStarted();
    }

    @Override
    public void unlockScannableDetail(ScannableDetail detail) {
        // Matches by reference, so only the same ScannableDetail instance from the mission's map
        // data unlocks a marker. Every matching holder is unlocked.
        for (StoryRenderer.ScannableDetailHolder holder : scannableDetailHolders) {
            if (holder.detail == detail) {
                holder.marker.doUnlock();
            }
        }
    }
}
