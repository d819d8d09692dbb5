/*
 * Builds a ChallengeMissionRenderer for mission TW-C01 over a stub World, runs its surface setup
 * and a few frames, then taps the map. The World stub plays both the renderer's data source and
 * its delegate: it answers the renderer's questions with fixed values and records every tap
 * callback in order. The test then checks that drawing reached onRenderingStarted and that the tap
 * at the third pickup's position produced exactly one callback, for that pickup.
 */
package com.dalralix.thewalk.ui.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralix.thewalk.CoreTestBase;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.DynamicMapPath;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.MapData;
import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.PickupLocation;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.math.ChallengeRoute;
import com.dalralix.thewalk.math.Point;
import com.dalralix.tools.profile.Profiler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The challenge map's renderer runs its GL frames through the programs (GLES20 is a no-op here)
 * and turns a tap on a pickup into the delegate call for it.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    private WalkApplication app;

    @Before
    public void setUp() throws Exception {
        // Robolectric instantiates the manifest's application class, so the cast gives the app's
        // own WalkApplication.
        app = (WalkApplication) RuntimeEnvironment.getApplication();
        // The map tiles come from the expansion file, placed as the store would leave it
        CoreTestBase.placeExpansionFile();
    }

    @Test
    public void challengeRendererDrawsAndSendsPickupTap() throws Exception {
        Mission mission = app.getMission("TW-C01");
        MapData mapData = mission.getMapData();
        // The map data gives the start with y counted down from the top; subtracting it from the
        // map height puts the player in bottom-up coordinates.
        World world = new World(new Point(mapData.getStartPositionX(), mapData.getHeight() - mapData.getStartPositionY()));
        // The dynamic path starts at the player's position and is handed to the World so
        // getMapPath returns it.
        DynamicMapPath mapPath = new DynamicMapPath(world.position.x, world.position.y);
        world.mapPath = mapPath;
        // The same World is passed as data source and as delegate, so the answers it gives and the
        // taps it records share one object.
        ChallengeMissionRenderer renderer = new ChallengeMissionRenderer(world, world, mission, new ChallengeRoute(mission, mapPath), app);

        drawFrames(renderer);

        // The third supply cache lies 360 down from the top of the map
        renderer.onTap(160, 768 - 360);
        // Set by the renderer's onRenderingStarted callback during the frames drawn above.
        assertTrue(world.renderingStarted);
        // Exactly one callback was recorded, and it was the pickup at index 2 of the mission's
        // pickup list.
        assertEquals(Collections.singletonList(mapData.getPickupLocations()[2]), world.tapped);
    }

    private static void drawFrames(WorldRenderer renderer) {
        // The GL and config arguments are null; the calls get through because GLES20 does nothing
        // under Robolectric.
        renderer.onSurfaceCreated(null, null);
        // A 1080 by 1920 surface, a portrait phone size.
        renderer.onSurfaceChanged(null, 1080, 1920);
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
    }

    /**
     * The view's side: the player stands still and sees everything; taps are recorded.
     */
    private static class World implements WorldRendererDataSource, WorldRendererDelegate {
        /**
         * Returned by getRealPosition whatever time step is asked for, so the player never moves.
         */
        final Point position;
        MapPath mapPath;
        /**
         * Every delegate callback appends its argument here in call order, so the test can check
         * both which item was tapped and how many taps arrived.
         */
        final List<Object> tapped = new ArrayList<>();
        boolean renderingStarted;

        World(Point position) {
            this.position = position;
        }

        @Override public float getYOffset() { return 0; }
        @Override public float getYOffsetWixels() { return 0; }
        /**
         * The time step is ignored; the fixed position keeps each frame's player position the
         * same.
         */
        @Override public Point getRealPosition(float timeStep) { return position; }
        @Override public boolean isAnimatingRealPosition() { return false; }
        @Override public boolean shouldShowPlayerPosition() { return true; }
        @Override public boolean isPathChooserLocked(MapPath mapPath) { return false; }
        /**
         * Each collectible reports 120 seconds of walking before it unlocks.
         */
        @Override public float getWalkingSecondsToUnlock(Collectible collectible) { return 120; }
        @Override public boolean isScannableDetailCloseToPlayer(ScannableDetail detail) { return true; }
        @Override public boolean isScannableDetailUnlocked(ScannableDetail detail) { return false; }
        /**
         * Pickups report as not close to the player; the test still expects the tap on one to
         * reach the delegate.
         */
        @Override public boolean isPickupLocationCloseToPlayer(PickupLocation location) { return false; }
        /**
         * Reports setup mode to the renderer throughout the test.
         */
        @Override public boolean isInSetupMode() { return true; }
        @Override public MapPath getMapPath() { return mapPath; }
        /**
         * The null profiler lets the renderer time its transitions without recording anything.
         */
        @Override public Profiler getTransitionProfiler() { return Profiler.NULL_PROFILER; }

        @Override public void onPathChooserTapped(MapPath mapPath) { tapped.add(mapPath); }
        @Override public void onCollectibleTapped(Collectible collectible) { tapped.add(collectible); }
        @Override public void onScannableDetailTapped(ScannableDetail detail) { tapped.add(detail); }
        @Override public void onPickupLocationTapped(PickupLocation location) { tapped.add(location); }
        @Override public void onRenderingStarted() { renderingStarted = true; }
    }
}
