/*
 * Builds a flocking bird effect for one weather type. It fills a FlockingEffectProfile with the
 * map height, a texture fetched from the renderer's texture manager, a sprite size, a particle
 * count and a speed range, then passes the profile and the renderer to a new
 * FlockingParticleEffect. The renderer given at construction is reused for every effect this
 * creator makes.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.WorldRenderer;

public class FlockingEffectCreator {
    private BaseRenderer mRenderer;

    public FlockingEffectCreator(WorldRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Every bird type shares a sprite size of 14 and differs only in texture, count and speed
     * range. The range object goes to each particle, which calls getValue on it at every respawn
     * to set that bird's speed in map units per second.
     */
    public FlockingParticleEffect createWeather(WeatherCreator.WeatherType weather, int mapHeight) {
        FlockingEffectProfile profile = new FlockingEffectProfile();
        profile.mMapHeight = mapHeight;

        switch (weather) {
            case SEA_GULLS:
                profile.mTexture = mRenderer.getTextureManager().get("seagull2@2x.png");
                profile.mTextureSize = 14;
                profile.mParticleCount = 40;
                profile.mSpeedRange = new Range(25f, 30f);
                break;
            case BLUE_BIRDS:
                profile.mTexture = mRenderer.getTextureManager().get("bluebird@2x.png");
                profile.mTextureSize = 14;
                profile.mParticleCount = 30;
                profile.mSpeedRange = new Range(30f, 35f);
                break;
            case GREEN_BIRDS:
                profile.mTexture = mRenderer.getTextureManager().get("greenbird@2x.png");
                profile.mTextureSize = 14;
                profile.mParticleCount = 30;
                profile.mSpeedRange = new Range(30f, 35f);
                break;
            case BLACK_BIRDS:
                profile.mTexture = mRenderer.getTextureManager().get("blackbird@2x.png");
                profile.mTextureSize = 14;
                profile.mParticleCount = 30;
                profile.mSpeedRange = new Range(30f, 35f);
                break;
            case BATS:
                profile.mTexture = mRenderer.getTextureManager().get("bat@2x.png");
                profile.mTextureSize = 14;
                profile.mParticleCount = 20;
                profile.mSpeedRange = new Range(60f, 80f);
                break;
        }

        return new FlockingParticleEffect(mRenderer, profile);
    }
}
