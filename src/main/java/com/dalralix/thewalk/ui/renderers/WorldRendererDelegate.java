package com.dalralix.thewalk.ui.renderers;

import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.data.json.PickupLocation;
import com.dalralix.thewalk.data.json.ScannableDetail;

/**
 * What a WorldRenderer tells its view: taps on props and the first frame drawn.
 */
public interface WorldRendererDelegate {
    void onPathChooserTapped(MapPath mapPath);
    void onCollectibleTapped(Collectible collectible);
    void onScannableDetailTapped(ScannableDetail scannableDetail);
    void onPickupLocationTapped(PickupLocation pickupLocation);
    /**
     * Called once the first frame has been drawn.
     */
    void onRenderingStarted();
}
