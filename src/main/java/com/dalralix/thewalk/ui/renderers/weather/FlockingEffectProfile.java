package com.dalralix.thewalk.ui.renderers.weather;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.gl.Texture;

/**
 * Settings for a flock of birds, filled by FlockingEffectCreator.
 */
public class FlockingEffectProfile {
    public int mMapHeight;
    public int mParticleCount;
    /**
     * Stays 0 to 0 until FlockingEffectCreator sets it.
     */
    public Range mSpeedRange = new Range(0.0f, 0.0f);
    public Texture mTexture;
    public int mTextureSize;
}
