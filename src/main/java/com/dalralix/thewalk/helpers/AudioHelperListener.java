package com.dalralix.thewalk.helpers;

/**
 * AudioHelperListener. Listens to key broadcasts from the AudioService as represented by
 * aggregate methods in the AudioHelper class
 *
 */
public interface AudioHelperListener {

    /**
     * Times are in milliseconds.
     */
    public void onAudioTimeUpdate(final int currentTimeMs, final int durationMs, final String contentCode);

    public void onAudioStarted();

    public void onAudioPaused();

    public void onAudioResumed();

    /**
     * wasLastAudio is true when the playlist has ended and the service is being stopped.
     */
    public void onAudioFinished(final boolean wasLastAudio);

}
