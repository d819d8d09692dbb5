/*
 * Declares the queries a renderer puts to its view, with no behaviour of its own: vertical offsets
 * in two units, the player's position for a time step and whether that position is animating,
 * lock, unlock and nearness tests for map paths, collectibles, scannable details and pickup
 * locations, setup mode, the current path and a transition profiler.
 */
package com.dalralix.thewalk.ui.renderers;

import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.data.json.PickupLocation;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.math.Point;
import com.dalralix.tools.profile.Profiler;

/**
 * What a WorldRenderer asks its view about the world it draws.
 */
public interface WorldRendererDataSource {
    float getYOffset();
    float getYOffsetWixels();
    Point getRealPosition(float timeStep);
    boolean isAnimatingRealPosition();
    boolean shouldShowPlayerPosition();
    boolean isPathChooserLocked(MapPath mapPath);
    float getWalkingSecondsToUnlock(Collectible collectible);
    boolean isScannableDetailCloseToPlayer(ScannableDetail scannableDetail);
    boolean isScannableDetailUnlocked(ScannableDetail scannableDetail);
    boolean isPickupLocationCloseToPlayer(PickupLocation location);
    boolean isInSetupMode();
    MapPath getMapPath();
    Profiler getTransitionProfiler();
}
