package com.dalralix.thewalk.ui.renderers.props;

/**
 * A prop that can be tapped.
 */
public interface Collidable {
    /**
     * True if the tap position, in wixels, falls on this prop.
     */
    boolean isHit(float xWixels, float yWixels);
}
