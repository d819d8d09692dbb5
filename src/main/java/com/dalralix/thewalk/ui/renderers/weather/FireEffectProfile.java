/*
 * Plain public settings with no logic: a position, a particle count, a texture with its size, and
 * ten ranges. Alpha, initial scale and lifetime default to 1 to 1; the other seven ranges default
 * to 0 to 0, and the remaining fields to zero or null.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.gl.Texture;

/**
 * Settings for one layer of a fire (smoke, flame, sparks), filled by FireEffectCreator.
 */
public class FireEffectProfile {
    public float mPosX;
    public float mPosY;
    public int mParticleCount;
    public Range mDriftAngle = new Range(0.0f, 0.0f);
    public Range mHeight = new Range(0.0f, 0.0f);
    public Range mDrift = new Range(0.0f, 0.0f);
    public Range mInitialDisplace = new Range(0.0f, 0.0f);
    public Range mAlphaRange = new Range(1.0f, 1.0f);
    public Range mInitialScaleRange = new Range(1.0f, 1.0f);
    public Range mScaleDeltaRange = new Range(0.0f, 0.0f);
    public Range mAngleDeltaRange = new Range(0.0f, 0.0f);
    public Range mRotationSpeedRange = new Range(0.0f, 0.0f);
    public Range mLifeTimeRange = new Range(1.0f, 1.0f);
    public Texture mTexture;
    public int mTextureSize;
}
