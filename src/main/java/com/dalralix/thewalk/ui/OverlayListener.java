package com.dalralix.thewalk.ui;

/**
 * Told when MainActivity puts its overlay over the screen and when it takes it away.
 */
public interface OverlayListener {
    /**
     * Called before the overlay is put over the screen; onOverlayWillBeRemoved before it is taken
     * away.
     */
    void onOverlayWillBeApplied();
    void onOverlayWillBeRemoved();
}
