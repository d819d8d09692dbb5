/*
 * Builds a FallingWeatherProfile for the requested weather type and map height and wraps it in a
 * new FallingParticleEffect. Each case sets the alpha, cycle-time and scale ranges, the two shader
 * flags, the texture and the particle count; the effect then derives its emission rate from the
 * count and the cycle-time maximum.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.WorldRenderer;

/**
 * Snow or rain starts dropping
 *
 */
public class FallingWeatherCreator {

    private BaseRenderer mRenderer;

    public FallingWeatherCreator(WorldRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * prepare for weather effect
     * @param weatherType type of weather
     * @param height height of the map
     * @return falling particle effect
     */
    public FallingParticleEffect createWeather(WeatherCreator.WeatherType weatherType, int height) {

        FallingWeatherProfile profile = new FallingWeatherProfile();
        profile.mMapHeight = height;

        switch (weatherType) {
            // Rain cycles quickly, 0.5-0.7 s, with the lock-to-fall-direction flag on and linear
            // scaling off.
            case LIGHT_RAIN:
                profile.mAlphaRange = new Range(0.4f, 0.5f);
                profile.mCycleTimeRange = new Range(0.5f, 0.7f);
                profile.mScaleRange = new Range(0.5f, 1.0f);
                profile.mLockToFallDirection = 1;
                profile.mUseLinearScaling = 0;
                profile.mTexture = mRenderer.getTextureManager().get("rain@2x.png");
                profile.mTextureSize = 24;
                profile.mParticleCount = 500;
                break;
            // Same as light rain but with 700 particles and slightly higher alpha; with a 0.7 s
            // maximum the effect emits 1000 particles per second.
            case HEAVY_RAIN:
                profile.mAlphaRange = new Range(0.45f, 0.55f);
                profile.mCycleTimeRange = new Range(0.5f, 0.7f);
                profile.mScaleRange = new Range(0.5f, 1.0f);
                profile.mLockToFallDirection = 1;
                profile.mUseLinearScaling = 0;
                profile.mTexture = mRenderer.getTextureManager().get("rain@2x.png");
                profile.mTextureSize = 24;
                profile.mParticleCount = 700;
                break;
            // Snow cycles more slowly, 1-1.2 s, reverses both flags, and uses 300 particles,
            // giving 250 per second.
            case MEDIUM_SNOW:
                profile.mAlphaRange = new Range(0.7f, 1f);
                profile.mCycleTimeRange = new Range(1f, 1.2f);
                profile.mScaleRange = new Range(0.65f, 0.8f);
                profile.mLockToFallDirection = 0;
                profile.mUseLinearScaling = 1;
                profile.mTexture = mRenderer.getTextureManager().get("snowball@2x.png");
                profile.mTextureSize = 16;
                profile.mParticleCount = 300;
                break;
            // Differs from medium snow only in texture and a texture size of 12, which shrinks
            // each particle since the drawn scale is multiplied by it.
            case ABSTRACT_SNOW:
                profile.mAlphaRange = new Range(0.7f, 1f);
                profile.mCycleTimeRange = new Range(1f, 1.2f);
                profile.mScaleRange = new Range(0.65f, 0.8f);
                profile.mLockToFallDirection = 0;
                profile.mUseLinearScaling = 1;
                profile.mTexture = mRenderer.getTextureManager().get("abstractsnowflake@2x.png");
                profile.mTextureSize = 12;
                profile.mParticleCount = 300;
                break;
        }

        return new FallingParticleEffect(mRenderer, profile);
    }
}
