/*
 * Plain public settings with no logic: counts, eleven ranges, three enum choices, a scroll flag
 * and a texture. Alpha, scale and cycle-time ranges default to 1 to 1 and the rest to 0 to 0.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.gl.Texture;

/**
 * Settings for windblown weather (fog, leaves, clouds), filled by WindblownWeatherCreator.
 */
public class WindblownWeatherProfile {

    public enum WindDirection { TO_LEFT, TO_RIGHT, TO_TOP, TO_BOTTOM }

    public enum AlphaSetting { NO_CHANGE, ALPHA_LOCKED_TO_PARALLEL_SPEED }

    public enum RotationSetting { ROTATION_CONSTANT, ROTATION_LOCKED_TO_PERPENDICULAR_SPEED }

    public int mMapHeight;
    public int mParticleCount;
    public Range mAlphaRange = new Range(1.0f, 1.0f);
    public Range mScaleRange = new Range(1.0f, 1.0f);
    public Range mRotationSpeedRange = new Range(0.0f, 0.0f);
    public Range mCycleTimeRange = new Range(1.0f, 1.0f);
    public Range mDriftRange = new Range(0.0f, 0.0f);
    public Range mStartAngleRange = new Range(0.0f, 0.0f);
    public Range mEndAngleRange = new Range(0.0f, 0.0f);
    public Range mStartLengthRange = new Range(0.0f, 0.0f);
    public Range mEndLengthRange = new Range(0.0f, 0.0f);
    /**
     * Unless set, wind goes TO_RIGHT, alpha is NO_CHANGE and rotation ROTATION_CONSTANT.
     */
    public WindDirection mWindDirection = WindDirection.TO_RIGHT;
    public AlphaSetting mAlphaSetting = AlphaSetting.NO_CHANGE;
    /**
     * Named mRotationStyle, but holds a RotationSetting like the others.
     */
    public RotationSetting mRotationStyle = RotationSetting.ROTATION_CONSTANT;
    /**
     * False by default, as is any unset boolean field.
     */
    public boolean mIgnoreScroll;
    public Texture mTexture;
    public int mTextureSize;
}
