/*
 * Maps a weather type to a fully filled particle profile and wraps it in a windblown particle
 * effect tied to the renderer. The one creation method fills a fresh WindblownWeatherProfile with
 * the map height and then, per weather case, with the particle count, random-value ranges for
 * alpha, cycle time, drift, scale, start and end angle and length, and rotation speed, plus wind
 * direction, alpha and rotation modes and a texture looked up by file name. The renderer held
 * since construction supplies the texture manager for these lookups and is handed to each effect
 * produced. Nothing is cached: each call builds new ranges, a new profile and a new effect.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;

/**
 * Keeps no per-call state besides the renderer, so one instance can be reused for any number of
 * weather changes.
 */
public class WindblownWeatherCreator {
    /**
     * Used for each texture lookup and passed to each returned effect; if it is null, every listed
     * case throws when it reaches getTextureManager, while the default case only passes the null
     * on.
     */
    private BaseRenderer mRenderer;

    public WindblownWeatherCreator(BaseRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Builds a new effect for the given weather. A null weather throws NullPointerException at the
     * switch, as Java does for a switch over a null enum reference.
     */
    public WindblownParticleEffect createWeather(WeatherCreator.WeatherType weather, int mapHeight) {
        WindblownWeatherProfile profile = new WindblownWeatherProfile();
        // Set before the switch, so the height reaches the effect on every path, the default case
        // included.
        profile.mMapHeight = mapHeight;
        switch (weather) {
            // The fog cases from here share one geometry. They use 200 particles, start angles
            // between PI/4 and 3PI/4 (45° to 135°) and end angles between the negatives, -45° and
            // -135°. Start and end lengths are 80 to 160, drift is ±150 and rotation speed is
            // within ±PI/12, which is ±15°. LIGHT_FOG lets alpha reach 0.075.
            case LIGHT_FOG:
                profile.mParticleCount = 200;
                profile.mAlphaRange = new Range(0.0f, 0.075f);
                profile.mCycleTimeRange = new Range(30.0f, 40.0f);
                profile.mDriftRange = new Range(-150.0f, 150.0f);
                profile.mScaleRange = new Range(1.0f, 2.0f);
                profile.mStartAngleRange = new Range((float) Math.PI / 4, (float) Math.PI * 3 / 4);
                profile.mEndAngleRange = new Range(-1.0f * ((float) Math.PI / 4), -1.0f * ((float) Math.PI * 3 / 4));
                profile.mStartLengthRange = new Range(80.0f, 160.0f);
                profile.mEndLengthRange = new Range(80.0f, 160.0f);
                profile.mRotationSpeedRange = new Range(-1.0f * ((float) Math.PI / 12), (float) Math.PI / 12);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_RIGHT;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_CONSTANT;
                profile.mTexture = mRenderer.getTextureManager().get("mistCloud@2x.png");
                profile.mTextureSize = 100;
                break;
            // Same as LIGHT_FOG except the alpha ceiling: 0.01 against 0.075 is less than a
            // seventh of the peak opacity.
            case VERY_LIGHT_FOG:
                profile.mParticleCount = 200;
                profile.mAlphaRange = new Range(0.0f, 0.01f);
                profile.mCycleTimeRange = new Range(30.0f, 40.0f);
                profile.mDriftRange = new Range(-150.0f, 150.0f);
                profile.mScaleRange = new Range(1.0f, 2.0f);
                profile.mStartAngleRange = new Range((float) Math.PI / 4, (float) Math.PI * 3 / 4);
                profile.mEndAngleRange = new Range(-1.0f * ((float) Math.PI / 4), -1.0f * ((float) Math.PI * 3 / 4));
                profile.mStartLengthRange = new Range(80.0f, 160.0f);
                profile.mEndLengthRange = new Range(80.0f, 160.0f);
                profile.mRotationSpeedRange = new Range(-1.0f * ((float) Math.PI / 12), (float) Math.PI / 12);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_RIGHT;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_CONSTANT;
                profile.mTexture = mRenderer.getTextureManager().get("mistCloud@2x.png");
                profile.mTextureSize = 100;
                break;
            // LIGHT_FOG settings with only the texture changed to the brown fog image.
            case BROWN_FOG:
                profile.mParticleCount = 200;
                profile.mAlphaRange = new Range(0.0f, 0.075f);
                profile.mCycleTimeRange = new Range(30.0f, 40.0f);
                profile.mDriftRange = new Range(-150.0f, 150.0f);
                profile.mScaleRange = new Range(1.0f, 2.0f);
                profile.mStartAngleRange = new Range((float) Math.PI / 4, (float) Math.PI * 3 / 4);
                profile.mEndAngleRange = new Range(-1.0f * ((float) Math.PI / 4), -1.0f * ((float) Math.PI * 3 / 4));
                profile.mStartLengthRange = new Range(80.0f, 160.0f);
                profile.mEndLengthRange = new Range(80.0f, 160.0f);
                profile.mRotationSpeedRange = new Range(-1.0f * ((float) Math.PI / 12), (float) Math.PI / 12);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_RIGHT;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_CONSTANT;
                profile.mTexture = mRenderer.getTextureManager().get("brownfog@2x.png");
                profile.mTextureSize = 100;
                break;
            // Denser and faster than LIGHT_FOG. It uses 300 particles with a lower alpha ceiling
            // of 0.04 and cycle times of 10 to 20 instead of 30 to 40, and the wind runs TO_LEFT
            // rather than TO_RIGHT.
            case THICK_FOG:
                profile.mParticleCount = 300;
                profile.mAlphaRange = new Range(0.0f, 0.04f);
                profile.mCycleTimeRange = new Range(10.0f, 20.0f);
                profile.mDriftRange = new Range(-150.0f, 150.0f);
                profile.mScaleRange = new Range(1.0f, 2.0f);
                profile.mStartAngleRange = new Range((float) Math.PI / 4, (float) Math.PI * 3 / 4);
                profile.mEndAngleRange = new Range(-1.0f * ((float) Math.PI / 4), -1.0f * ((float) Math.PI * 3 / 4));
                profile.mStartLengthRange = new Range(80.0f, 160.0f);
                profile.mEndLengthRange = new Range(80.0f, 160.0f);
                profile.mRotationSpeedRange = new Range(-1.0f * ((float) Math.PI / 12), (float) Math.PI / 12);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_LEFT;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_CONSTANT;
                profile.mTexture = mRenderer.getTextureManager().get("mistCloud@2x.png");
                profile.mTextureSize = 100;
                break;
            // Start angles span -0.875PI to 0.875PI (about -157.5° to 157.5°) and end angles
            // -0.125PI to 0.125PI (about ±22.5°). COLD_WIND uses the same pair, while
            // COLD_WIND_UPWARDS swaps them. This case also has the longest cycle, 50 to 60, an
            // alpha ceiling of 0.2 and wind TO_BOTTOM.
            case BLACK_FOG:
                profile.mParticleCount = 350;
                profile.mAlphaRange = new Range(0.0f, 0.2f);
                profile.mCycleTimeRange = new Range(50.0f, 60.0f);
                profile.mDriftRange = new Range(-150.0f, 150.0f);
                profile.mScaleRange = new Range(1.0f, 2.0f);
                profile.mStartAngleRange = new Range(-0.875f * (float) Math.PI, 0.875f * (float) Math.PI);
                profile.mEndAngleRange = new Range(-0.125f * (float) Math.PI, 0.125f * (float) Math.PI);
                profile.mStartLengthRange = new Range(80.0f, 160.0f);
                profile.mEndLengthRange = new Range(80.0f, 160.0f);
                profile.mRotationSpeedRange = new Range(-1.0f * ((float) Math.PI / 12), (float) Math.PI / 12);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_BOTTOM;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_CONSTANT;
                profile.mTexture = mRenderer.getTextureManager().get("blackwindcloud@2x.png");
                profile.mTextureSize = 100;
                break;
            // Takes the fog angle ranges with start and end swapped, so the negative range comes
            // first. The cycle is short, 2.5 to 5, with only 100 particles and alpha up to 0.01.
            case LIGHT_WIND:
                profile.mParticleCount = 100;
                profile.mAlphaRange = new Range(0.0f, 0.01f);
                profile.mCycleTimeRange = new Range(2.5f, 5.0f);
                profile.mDriftRange = new Range(-150.0f, 150.0f);
                profile.mScaleRange = new Range(1.0f, 2.0f);
                profile.mStartAngleRange = new Range(-1.0f * ((float) Math.PI / 4), -1.0f * ((float) Math.PI * 3 / 4));
                profile.mEndAngleRange = new Range((float) Math.PI / 4, (float) Math.PI * 3 / 4);
                profile.mStartLengthRange = new Range(80.0f, 160.0f);
                profile.mEndLengthRange = new Range(80.0f, 160.0f);
                profile.mRotationSpeedRange = new Range(-1.0f * ((float) Math.PI / 12), (float) Math.PI / 12);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_LEFT;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_CONSTANT;
                profile.mTexture = mRenderer.getTextureManager().get("mistCloud@2x.png");
                profile.mTextureSize = 100;
                break;
            // Unlike the fog cases, the alpha range starts at 0.05 rather than 0, drift narrows to
            // ±100 and scale may drop to 0.5. The end length spans 80 to 400, against a start of
            // 160 to 200. Rotation speed widens to ±PI/8, about ±22.5°.
            case COLD_WIND:
                profile.mParticleCount = 350;
                profile.mAlphaRange = new Range(0.05f, 0.075f);
                profile.mCycleTimeRange = new Range(4.0f, 8.0f);
                profile.mDriftRange = new Range(-100.0f, 100.0f);
                profile.mScaleRange = new Range(0.5f, 2.0f);
                profile.mStartAngleRange = new Range(-0.875f * (float) Math.PI, 0.875f * (float) Math.PI);
                profile.mEndAngleRange = new Range(-0.125f * (float) Math.PI, 0.125f * (float) Math.PI);
                profile.mStartLengthRange = new Range(160.0f, 200.0f);
                profile.mEndLengthRange = new Range(80.0f, 400.0f);
                profile.mRotationSpeedRange = new Range(-0.125f * (float) Math.PI, 0.125f * (float) Math.PI);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_BOTTOM;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_CONSTANT;
                profile.mTexture = mRenderer.getTextureManager().get("mistCloud@2x.png");
                profile.mTextureSize = 100;
                break;
            // Reverse of COLD_WIND, moving TO_TOP: the start and end angle ranges are exchanged
            // and the end length floor rises to 160. Alpha spans 0.01 to 0.05 and 200 particles
            // are used.
            case COLD_WIND_UPWARDS:
                profile.mParticleCount = 200;
                profile.mAlphaRange = new Range(0.01f, 0.05f);
                profile.mCycleTimeRange = new Range(4.0f, 8.0f);
                profile.mDriftRange = new Range(-100.0f, 100.0f);
                profile.mScaleRange = new Range(0.5f, 2.0f);
                profile.mStartAngleRange = new Range(-0.125f * (float) Math.PI, 0.125f * (float) Math.PI);
                profile.mEndAngleRange = new Range(-0.875f * (float) Math.PI, 0.875f * (float) Math.PI);
                profile.mStartLengthRange = new Range(160.0f, 200.0f);
                profile.mEndLengthRange = new Range(160.0f, 400.0f);
                profile.mRotationSpeedRange = new Range(-0.125f * (float) Math.PI, 0.125f * (float) Math.PI);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_TOP;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_CONSTANT;
                // Only this case sets mIgnoreScroll; every other case leaves it at the profile's
                // own initial value.
                profile.mIgnoreScroll = true;
                profile.mTexture = mRenderer.getTextureManager().get("lighterwindcloud@2x.png");
                profile.mTextureSize = 100;
                break;
            // Start angles lie between -PI and -PI/2 and end angles between PI/2 and PI. Drift is
            // lopsided, -50 to 200, so the range's midpoint is 75 rather than 0. The end length
            // range is the single value 160.
            case BLIZZARD_WIND:
                profile.mParticleCount = 200;
                profile.mAlphaRange = new Range(0.1f, 0.25f);
                profile.mCycleTimeRange = new Range(5.0f, 8.0f);
                profile.mDriftRange = new Range(-50.0f, 200.0f);
                profile.mScaleRange = new Range(1.0f, 2.0f);
                profile.mStartAngleRange = new Range(-1.0f * (float) Math.PI, -0.5f * (float) Math.PI);
                profile.mEndAngleRange = new Range(0.5f * (float) Math.PI, 1.0f * (float) Math.PI);
                profile.mStartLengthRange = new Range(160.0f, 200.0f);
                profile.mEndLengthRange = new Range(160.0f, 160.0f);
                profile.mRotationSpeedRange = new Range(-0.125f * (float) Math.PI, 0.125f * (float) Math.PI);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_LEFT;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_CONSTANT;
                profile.mTexture = mRenderer.getTextureManager().get("mistCloud@2x.png");
                profile.mTextureSize = 100;
                break;
            // Shares BLIZZARD_WIND's angles, drift and lengths but is the densest and quickest
            // case: 400 particles, cycle 1.2 to 2, alpha 0.4 to 0.7 and scale 0.3 to 0.9.
            case BLIZZARD_SHARDS:
                profile.mParticleCount = 400;
                profile.mAlphaRange = new Range(0.4f, 0.7f);
                profile.mCycleTimeRange = new Range(1.2f, 2f);
                profile.mDriftRange = new Range(-50.0f, 200.0f);
                profile.mScaleRange = new Range(0.3f, 0.9f);
                profile.mStartAngleRange = new Range(-1.0f * (float) Math.PI, -0.5f * (float) Math.PI);
                profile.mEndAngleRange = new Range(0.5f * (float) Math.PI, 1.0f * (float) Math.PI);
                profile.mStartLengthRange = new Range(160.0f, 200.0f);
                profile.mEndLengthRange = new Range(160.0f, 160.0f);
                profile.mRotationSpeedRange = new Range(-0.125f * (float) Math.PI, 0.125f * (float) Math.PI);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_LEFT;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.ALPHA_LOCKED_TO_PARALLEL_SPEED;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_LOCKED_TO_PERPENDICULAR_SPEED;
                profile.mTexture = mRenderer.getTextureManager().get("iceshard1@2x.png");
                // mTextureSize here is 6, against 100 for the cloud cases and 14 for the leaf
                // cases.
                profile.mTextureSize = 6;
                break;
            // BLOSSOM and AUTUMN_LEAVES are mirror images: their start and end angle ranges are
            // exchanged, and the wind runs TO_LEFT here and TO_RIGHT there. Both give alpha the
            // single value 1.0 with AlphaSetting.NO_CHANGE and use 40 particles. Both also lock
            // rotation to perpendicular speed, with the rotation speed bound halved to ±PI/16,
            // about ±11.25°.
            case BLOSSOM:
                profile.mParticleCount = 40;
                profile.mAlphaRange = new Range(1.0f, 1.0f);
                profile.mCycleTimeRange = new Range(2.6f, 4.5f);
                profile.mDriftRange = new Range(-150f, 150f);
                profile.mScaleRange = new Range(0.25f, 0.5f);
                profile.mStartAngleRange = new Range(-0.75f * (float) Math.PI, -0.25f * (float) Math.PI);
                profile.mEndAngleRange = new Range(0.25f * (float) Math.PI, 0.75f * (float) Math.PI);
                profile.mStartLengthRange = new Range(160f, 50f);
                profile.mEndLengthRange = new Range(160f, 50f);
                profile.mRotationSpeedRange = new Range(-0.0625f * (float) Math.PI, 0.0625f * (float) Math.PI);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_LEFT;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.NO_CHANGE;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_LOCKED_TO_PERPENDICULAR_SPEED;
                profile.mTexture = mRenderer.getTextureManager().get("mapleleafgreen@2x.png");
                profile.mTextureSize = 14;
                break;
            // Apart from the mirrored angles and TO_RIGHT wind noted at BLOSSOM, only the brown
            // leaf image sets this case apart.
            case AUTUMN_LEAVES:
                profile.mParticleCount = 40;
                profile.mAlphaRange = new Range(1.0f, 1.0f);
                profile.mCycleTimeRange = new Range(2.6f, 4.5f);
                profile.mDriftRange = new Range(-150f, 150f);
                profile.mScaleRange = new Range(0.25f, 0.5f);
                profile.mStartAngleRange = new Range(0.25f * (float) Math.PI, 0.75f * (float) Math.PI);
                profile.mEndAngleRange = new Range(-0.75f * (float) Math.PI, -0.25f * (float) Math.PI);
                profile.mStartLengthRange = new Range(160f, 50f);
                profile.mEndLengthRange = new Range(160f, 50f);
                profile.mRotationSpeedRange = new Range(-0.0625f * (float) Math.PI, 0.0625f * (float) Math.PI);
                profile.mWindDirection = WindblownWeatherProfile.WindDirection.TO_RIGHT;
                profile.mAlphaSetting = WindblownWeatherProfile.AlphaSetting.NO_CHANGE;
                profile.mRotationStyle = WindblownWeatherProfile.RotationSetting.ROTATION_LOCKED_TO_PERPENDICULAR_SPEED;
                profile.mTexture = mRenderer.getTextureManager().get("mapleleafbrown@2x.png");
                profile.mTextureSize = 14;
                break;
            // Any weather type without its own case lands here. Only mMapHeight is set, the other
            // fields keep whatever WindblownWeatherProfile gives them, the texture manager is
            // never touched, and an effect is still returned.
            default:
                break;
        }
        // The effect receives the renderer along with the profile. Since each call builds a new
        // profile, effects never share the profile or the Range objects created here.
        return new WindblownParticleEffect(mRenderer, profile);
    }
}
