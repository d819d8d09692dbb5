/*
 * Plain public settings with no logic: the alpha, cycle-time and scale ranges start at 1 to 1, and
 * every other field starts at zero or null until set.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.gl.Texture;

/**
 * Settings for falling weather (rain, snow), filled by FallingWeatherCreator.
 */
public class FallingWeatherProfile {
    public int mMapHeight;
    public int mParticleCount;
    public Range mAlphaRange = new Range(1.0f, 1.0f);
    public Range mCycleTimeRange = new Range(1.0f, 1.0f);
    public Range mScaleRange = new Range(1.0f, 1.0f);
    public int mLockToFallDirection;
    public int mUseLinearScaling;
    public Texture mTexture;
    public int mTextureSize;
}
