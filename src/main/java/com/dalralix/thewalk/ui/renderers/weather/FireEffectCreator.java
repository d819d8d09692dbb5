/*
 * Builds the fire and smoke particle emitters for a scene. createWeather switches on the requested
 * weather type and fills one FireEffectProfile per emitter with fixed coordinates, Range values, a
 * texture fetched from the renderer's texture manager and a particle count. It then wraps each
 * profile in a FireParticleEffect bound to the same renderer. Every new effect is appended to the
 * single list held by the instance, and that same list is returned. Nothing ever clears it, so a
 * second call returns the earlier effects followed by the new ones, and types other than the four
 * fire cases add nothing.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.WorldRenderer;

import java.util.ArrayList;

/**
 * Reusing one instance across weather types mixes their effects in a single list, because nothing
 * in this class removes entries.
 */
public class FireEffectCreator {

    /**
     * Shared output list. It is created once in the constructor, appended to by every case of
     * createWeather and returned by reference, so a caller holding the returned list also sees
     * later additions.
     */
    private ArrayList<FireParticleEffect> mPartcleEffects;
    /**
     * Used for every texture lookup and passed to each FireParticleEffect constructor. It is typed
     * as BaseRenderer, so only BaseRenderer members are reachable here even though the constructor
     * accepts a WorldRenderer.
     */
    private BaseRenderer mRenderer;

    /**
     * The constructor does no lookups. The renderer must be able to hand out its texture manager
     * by the time createWeather runs, because every profile fetches its texture through it.
     */
    public FireEffectCreator(WorldRenderer renderer) {
        mRenderer = renderer;
        mPartcleEffects = new ArrayList<FireParticleEffect>();
    }

    /**
     * Appends the emitters for the given type and returns mPartcleEffects: four for episode six,
     * six for fourteen, four for sixteen and three for twenty. Any other type falls through the
     * switch, which has no default, and the list comes back unchanged, empty on a first call. A
     * null argument throws NullPointerException at the switch, as Java does for a null enum
     * selector.
     */
    public ArrayList<FireParticleEffect> createWeather(WeatherCreator.WeatherType weather) {
        // Printed on every call, including for types that add no effect.
        System.out.println("FireEffectCreator: making effect");
        switch (weather) {
            // Episode six: smoke, flicker, flame and sparks emitters around one spot. The smoke
            // base is at (145, 915) and the other three are at (150, 910), for 60 + 4 + 8 + 7 = 79
            // particles in all.
            case EPISODE_SIX_FIRE:
                FireEffectProfile sixSmoke = new FireEffectProfile();
                sixSmoke.mPosX = 145;
                sixSmoke.mPosY = 915;
                // The drift angle band is π ± π/12, about 2.88 to 3.40 radians (165° to 195°).
                // Every emitter in this file except the two flicker ones uses this same band.
                sixSmoke.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                sixSmoke.mHeight = new Range(25, 30);
                sixSmoke.mDrift = new Range(4, 10);
                sixSmoke.mInitialDisplace = new Range(-1, 1);
                sixSmoke.mAlphaRange = new Range(0.4f, 0.8f);
                sixSmoke.mInitialScaleRange = new Range(0.6f, 1.0f);
                sixSmoke.mScaleDeltaRange = new Range(2.0f, 2.5f);
                // Angle delta spans the full −π to π, while rotation speed on the next line stays
                // within ±π/9 (±20°). All smoke profiles keep this slow spin, whereas flame and
                // sparks in episodes six and sixteen use the full ±π.
                sixSmoke.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixSmoke.mRotationSpeedRange = new Range(-(float) (Math.PI / 9), (float) (Math.PI / 9));
                // Smoke lifetime of 7 to 9.5 is the longest in this case, against 2–3 for flame,
                // 2.5–3.5 for sparks and 0.4–0.6 for flicker.
                sixSmoke.mLifeTimeRange = new Range(7, 9.5f);
                // Textures are looked up by file name when the effect is created. The same four
                // names repeat across every case, so renaming an asset means changing each
                // matching literal in this method.
                sixSmoke.mTexture = mRenderer.getTextureManager().get("smokeCloud1@2x.png");
                sixSmoke.mTextureSize = 10;
                // Sixty smoke particles, far more than the flicker, flame and sparks emitters,
                // which use 4 to 8.
                sixSmoke.mParticleCount = 60;
                // The profile is handed over right after it is filled and is not touched again
                // afterwards, so every field must be set before this line.
                mPartcleEffects.add(new FireParticleEffect(mRenderer, sixSmoke));

                // Flicker emitter: height, drift, drift angle and angle delta have both ends at
                // zero, and initial displacement is only ±0.25. Apart from scale, alpha, rotation
                // speed and lifetime, its parameters therefore have no spread.
                FireEffectProfile sixFlicker = new FireEffectProfile();
                sixFlicker.mPosX = 150;
                sixFlicker.mPosY = 910;
                sixFlicker.mDriftAngle = new Range(0, 0);
                sixFlicker.mHeight = new Range(0, 0);
                sixFlicker.mDrift = new Range(0, 0);
                sixFlicker.mInitialDisplace = new Range(-0.25f, 0.25f);
                sixFlicker.mAlphaRange = new Range(0.4f, 0.6f);
                sixFlicker.mInitialScaleRange = new Range(0.7f, 0.9f);
                // Scale delta straddles zero (−0.1 to 0.1); the flicker profiles are the only ones
                // in this file whose scale change can be negative.
                sixFlicker.mScaleDeltaRange = new Range(-0.1f, 0.1f);
                sixFlicker.mAngleDeltaRange = new Range(0, 0);
                // Rotation speed of 0.1 to 0.5 is positive at both ends, unlike the ranges centred
                // on zero used by every other profile.
                sixFlicker.mRotationSpeedRange = new Range(0.1f, 0.5f);
                // A lifetime of 0.4 to 0.6 is the shortest of any profile in the file.
                sixFlicker.mLifeTimeRange = new Range(0.4f, 0.6f);
                sixFlicker.mTexture = mRenderer.getTextureManager().get("flameBurst1@2x.png");
                sixFlicker.mTextureSize = 10;
                sixFlicker.mParticleCount = 4;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, sixFlicker));

                // Flame emitter: it shares the flicker's position (150, 910) and uses the common
                // drift angle band. Its height of 4–6 and drift of 1.8–4.0 are well below the
                // smoke's 25–30 and 4–10.
                FireEffectProfile sixFlame = new FireEffectProfile();
                sixFlame.mPosX = 150;
                sixFlame.mPosY = 910;
                sixFlame.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                sixFlame.mHeight = new Range(4, 6);
                sixFlame.mDrift = new Range(1.8f, 4.0f);
                sixFlame.mInitialDisplace = new Range(-0.5f, 0.5f);
                sixFlame.mAlphaRange = new Range(0.3f, 0.4f);
                sixFlame.mInitialScaleRange = new Range(0.6f, 1.0f);
                sixFlame.mScaleDeltaRange = new Range(0.5f, 1.0f);
                sixFlame.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixFlame.mRotationSpeedRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixFlame.mLifeTimeRange = new Range(2, 3);
                sixFlame.mTexture = mRenderer.getTextureManager().get("fireCloud1@2x.png");
                // Texture sizes in this case step down from 10 for smoke and flicker to 7 for
                // flame and 2 for sparks.
                sixFlame.mTextureSize = 7;
                sixFlame.mParticleCount = 8;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, sixFlame));

                // Sparks emitter: it has the widest initial displacement in this case (−2 to 2),
                // the highest alpha range (0.7–0.9) and texture size 2.
                FireEffectProfile sixSparks = new FireEffectProfile();
                sixSparks.mPosX = 150;
                sixSparks.mPosY = 910;
                sixSparks.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                sixSparks.mHeight = new Range(20, 30);
                sixSparks.mDrift = new Range(6.0f, 10.0f);
                sixSparks.mInitialDisplace = new Range(-2, 2);
                sixSparks.mAlphaRange = new Range(0.7f, 0.9f);
                sixSparks.mInitialScaleRange = new Range(0.5f, 1.0f);
                sixSparks.mScaleDeltaRange = new Range(0.0f, 0.2f);
                sixSparks.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixSparks.mRotationSpeedRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixSparks.mLifeTimeRange = new Range(2.5f, 3.5f);
                sixSparks.mTexture = mRenderer.getTextureManager().get("fireCloud3@2x.png");
                sixSparks.mTextureSize = 2;
                sixSparks.mParticleCount = 7;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, sixSparks));
                // Without this break, execution would fall into the episode fourteen case and
                // append its six emitters as well.
                break;
            // Episode fourteen: two fire sites of the same layout, one at x 246 and one at x 280,
            // each with a smoke, a flame and a sparks emitter but no flicker. That gives 2 × (60 +
            // 8 + 7) = 150 particles.
            case EPISODE_FOURTEEN_FIRE:
                // At this site the smoke sits 4 units higher in y than its flame and sparks (737
                // against 733). The second site keeps the same offset, 727 against 723.
                FireEffectProfile fourteenSmoke1 = new FireEffectProfile();
                fourteenSmoke1.mPosX = 246;
                fourteenSmoke1.mPosY = 737;
                fourteenSmoke1.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                // Height 40–50 and drift 1–2 replace episode six's 25–30 and 4–10 for smoke, while
                // the drift angle band is unchanged.
                fourteenSmoke1.mHeight = new Range(40, 50);
                fourteenSmoke1.mDrift = new Range(1, 2);
                fourteenSmoke1.mInitialDisplace = new Range(-1, 1);
                fourteenSmoke1.mAlphaRange = new Range(0.3f, 0.7f);
                fourteenSmoke1.mInitialScaleRange = new Range(0.6f, 1.0f);
                fourteenSmoke1.mScaleDeltaRange = new Range(2.0f, 2.5f);
                fourteenSmoke1.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                fourteenSmoke1.mRotationSpeedRange = new Range(-(float) (Math.PI / 9), (float) (Math.PI / 9));
                fourteenSmoke1.mLifeTimeRange = new Range(7, 9.5f);
                fourteenSmoke1.mTexture = mRenderer.getTextureManager().get("smokeCloud1@2x.png");
                fourteenSmoke1.mTextureSize = 10;
                fourteenSmoke1.mParticleCount = 60;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, fourteenSmoke1));

                FireEffectProfile fourteenFlame1 = new FireEffectProfile();
                fourteenFlame1.mPosX = 246;
                fourteenFlame1.mPosY = 733;
                fourteenFlame1.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                fourteenFlame1.mHeight = new Range(6, 8);
                fourteenFlame1.mDrift = new Range(0.5f, 1.0f);
                fourteenFlame1.mInitialDisplace = new Range(-0.5f, 0.5f);
                fourteenFlame1.mAlphaRange = new Range(0.3f, 0.4f);
                fourteenFlame1.mInitialScaleRange = new Range(0.6f, 1.0f);
                fourteenFlame1.mScaleDeltaRange = new Range(0.5f, 1.0f);
                fourteenFlame1.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                // Flame spin in this case is limited to ±π/6 (±30°), tighter than the ±π used for
                // episode six's flame.
                fourteenFlame1.mRotationSpeedRange = new Range(-(float) (Math.PI / 6), (float) (Math.PI / 6));
                fourteenFlame1.mLifeTimeRange = new Range(2, 3);
                fourteenFlame1.mTexture = mRenderer.getTextureManager().get("fireCloud1@2x.png");
                fourteenFlame1.mTextureSize = 7;
                fourteenFlame1.mParticleCount = 8;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, fourteenFlame1));

                FireEffectProfile fourteenSparks1 = new FireEffectProfile();
                fourteenSparks1.mPosX = 246;
                fourteenSparks1.mPosY = 733;
                fourteenSparks1.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                fourteenSparks1.mHeight = new Range(30, 40);
                fourteenSparks1.mDrift = new Range(2.0f, 4.0f);
                fourteenSparks1.mInitialDisplace = new Range(-2, 2);
                fourteenSparks1.mAlphaRange = new Range(0.7f, 0.9f);
                fourteenSparks1.mInitialScaleRange = new Range(0.5f, 1.0f);
                fourteenSparks1.mScaleDeltaRange = new Range(0.0f, 0.2f);
                fourteenSparks1.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                fourteenSparks1.mRotationSpeedRange = new Range(-(float) Math.PI, (float) Math.PI);
                fourteenSparks1.mLifeTimeRange = new Range(2.5f, 3.5f);
                fourteenSparks1.mTexture = mRenderer.getTextureManager().get("fireCloud3@2x.png");
                fourteenSparks1.mTextureSize = 2;
                fourteenSparks1.mParticleCount = 7;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, fourteenSparks1));

                // The second site copies the first site's smoke values except for its position and
                // a scale delta widened to 0.5–2.5 from 2.0–2.5.
                FireEffectProfile fourteenSmoke2 = new FireEffectProfile();
                fourteenSmoke2.mPosX = 280;
                fourteenSmoke2.mPosY = 727;
                fourteenSmoke2.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                fourteenSmoke2.mHeight = new Range(40, 50);
                fourteenSmoke2.mDrift = new Range(1, 2);
                fourteenSmoke2.mInitialDisplace = new Range(-1, 1);
                fourteenSmoke2.mAlphaRange = new Range(0.3f, 0.7f);
                fourteenSmoke2.mInitialScaleRange = new Range(0.6f, 1.0f);
                fourteenSmoke2.mScaleDeltaRange = new Range(0.5f, 2.5f);
                fourteenSmoke2.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                fourteenSmoke2.mRotationSpeedRange = new Range(-(float) (Math.PI / 9), (float) (Math.PI / 9));
                fourteenSmoke2.mLifeTimeRange = new Range(7, 9.5f);
                fourteenSmoke2.mTexture = mRenderer.getTextureManager().get("smokeCloud1@2x.png");
                fourteenSmoke2.mTextureSize = 10;
                fourteenSmoke2.mParticleCount = 60;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, fourteenSmoke2));

                // Flame at the second site matches fourteenFlame1 field for field apart from
                // position.
                FireEffectProfile fourteenFlame2 = new FireEffectProfile();
                fourteenFlame2.mPosX = 280;
                fourteenFlame2.mPosY = 723;
                fourteenFlame2.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                fourteenFlame2.mHeight = new Range(6, 8);
                fourteenFlame2.mDrift = new Range(0.5f, 1.0f);
                fourteenFlame2.mInitialDisplace = new Range(-0.5f, 0.5f);
                fourteenFlame2.mAlphaRange = new Range(0.3f, 0.4f);
                fourteenFlame2.mInitialScaleRange = new Range(0.6f, 1.0f);
                fourteenFlame2.mScaleDeltaRange = new Range(0.5f, 1.0f);
                fourteenFlame2.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                fourteenFlame2.mRotationSpeedRange = new Range(-(float) (Math.PI / 6), (float) (Math.PI / 6));
                fourteenFlame2.mLifeTimeRange = new Range(2, 3);
                fourteenFlame2.mTexture = mRenderer.getTextureManager().get("fireCloud1@2x.png");
                fourteenFlame2.mTextureSize = 7;
                fourteenFlame2.mParticleCount = 8;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, fourteenFlame2));

                // Sparks at the second site likewise match fourteenSparks1 apart from position.
                FireEffectProfile fourteenSparks2 = new FireEffectProfile();
                fourteenSparks2.mPosX = 280;
                fourteenSparks2.mPosY = 723;
                fourteenSparks2.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                fourteenSparks2.mHeight = new Range(30, 40);
                fourteenSparks2.mDrift = new Range(2.0f, 4.0f);
                fourteenSparks2.mInitialDisplace = new Range(-2, 2);
                fourteenSparks2.mAlphaRange = new Range(0.7f, 0.9f);
                fourteenSparks2.mInitialScaleRange = new Range(0.5f, 1.0f);
                fourteenSparks2.mScaleDeltaRange = new Range(0.0f, 0.2f);
                fourteenSparks2.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                fourteenSparks2.mRotationSpeedRange = new Range(-(float) Math.PI, (float) Math.PI);
                fourteenSparks2.mLifeTimeRange = new Range(2.5f, 3.5f);
                fourteenSparks2.mTexture = mRenderer.getTextureManager().get("fireCloud3@2x.png");
                fourteenSparks2.mTextureSize = 2;
                fourteenSparks2.mParticleCount = 7;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, fourteenSparks2));
                // Without this break, the episode sixteen emitters would be appended after these
                // six.
                break;
            // Episode sixteen uses the same four-emitter layout as episode six, all at x 121. The
            // y value is 488 for smoke, 484 for flicker and 485 for flame and sparks, for 60 + 4 +
            // 6 + 7 = 77 particles.
            case EPISODE_SIXTEEN_FIRE:
                FireEffectProfile sixteenSmoke = new FireEffectProfile();
                sixteenSmoke.mPosX = 121;
                sixteenSmoke.mPosY = 488;
                sixteenSmoke.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                sixteenSmoke.mHeight = new Range(40, 50);
                sixteenSmoke.mDrift = new Range(0.5f, 1);
                sixteenSmoke.mInitialDisplace = new Range(-1, 1);
                sixteenSmoke.mAlphaRange = new Range(0.5f, 0.9f);
                // Compared with episodes six and fourteen, this smoke starts smaller (0.2–0.5) and
                // its scale delta is lower (0.9–1.3). It also has a lifetime of 6–8 instead of
                // 7–9.5 and a higher alpha range of 0.5–0.9.
                sixteenSmoke.mInitialScaleRange = new Range(0.2f, 0.5f);
                sixteenSmoke.mScaleDeltaRange = new Range(0.9f, 1.3f);
                sixteenSmoke.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixteenSmoke.mRotationSpeedRange = new Range(-(float) (Math.PI / 9), (float) (Math.PI / 9));
                sixteenSmoke.mLifeTimeRange = new Range(6, 8);
                sixteenSmoke.mTexture = mRenderer.getTextureManager().get("smokeCloud1@2x.png");
                sixteenSmoke.mTextureSize = 10;
                sixteenSmoke.mParticleCount = 60;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, sixteenSmoke));

                FireEffectProfile sixteenFlicker = new FireEffectProfile();
                sixteenFlicker.mPosX = 121;
                sixteenFlicker.mPosY = 484;
                sixteenFlicker.mDriftAngle = new Range(0, 0);
                sixteenFlicker.mHeight = new Range(0, 0);
                sixteenFlicker.mDrift = new Range(0, 0);
                sixteenFlicker.mInitialDisplace = new Range(-0.25f, 0.25f);
                sixteenFlicker.mAlphaRange = new Range(0.4f, 0.6f);
                sixteenFlicker.mInitialScaleRange = new Range(0.7f, 0.9f);
                sixteenFlicker.mScaleDeltaRange = new Range(-0.1f, 0.1f);
                sixteenFlicker.mAngleDeltaRange = new Range(0, 0);
                sixteenFlicker.mRotationSpeedRange = new Range(0.1f, 0.5f);
                sixteenFlicker.mLifeTimeRange = new Range(0.4f, 0.6f);
                sixteenFlicker.mTexture = mRenderer.getTextureManager().get("flameBurst1@2x.png");
                // Texture size 8 is the only difference from episode six's flicker besides
                // position.
                sixteenFlicker.mTextureSize = 8;
                sixteenFlicker.mParticleCount = 4;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, sixteenFlicker));

                // Differs from episode six's flame in three ways: a slower drift of 0.2–0.5,
                // texture size 6, and six particles instead of eight.
                FireEffectProfile sixteenFlame = new FireEffectProfile();
                sixteenFlame.mPosX = 121;
                sixteenFlame.mPosY = 485;
                sixteenFlame.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                sixteenFlame.mHeight = new Range(4, 6);
                sixteenFlame.mDrift = new Range(0.2f, 0.5f);
                sixteenFlame.mInitialDisplace = new Range(-0.5f, 0.5f);
                sixteenFlame.mAlphaRange = new Range(0.3f, 0.4f);
                sixteenFlame.mInitialScaleRange = new Range(0.6f, 1.0f);
                sixteenFlame.mScaleDeltaRange = new Range(0.5f, 1.0f);
                sixteenFlame.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixteenFlame.mRotationSpeedRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixteenFlame.mLifeTimeRange = new Range(2, 3);
                sixteenFlame.mTexture = mRenderer.getTextureManager().get("fireCloud1@2x.png");
                sixteenFlame.mTextureSize = 6;
                sixteenFlame.mParticleCount = 6;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, sixteenFlame));

                FireEffectProfile sixteenSparks = new FireEffectProfile();
                sixteenSparks.mPosX = 121;
                sixteenSparks.mPosY = 485;
                sixteenSparks.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                // A sparks height of 40–50 matches this case's smoke. Drift of 0.2–0.5 and
                // displacement of ±1 are both narrower than episode six's sparks, which use 6–10
                // and ±2.
                sixteenSparks.mHeight = new Range(40, 50);
                sixteenSparks.mDrift = new Range(0.2f, 0.5f);
                sixteenSparks.mInitialDisplace = new Range(-1, 1);
                sixteenSparks.mAlphaRange = new Range(0.7f, 0.9f);
                sixteenSparks.mInitialScaleRange = new Range(0.5f, 1.0f);
                sixteenSparks.mScaleDeltaRange = new Range(0.0f, 0.2f);
                sixteenSparks.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixteenSparks.mRotationSpeedRange = new Range(-(float) Math.PI, (float) Math.PI);
                sixteenSparks.mLifeTimeRange = new Range(2.5f, 3.5f);
                sixteenSparks.mTexture = mRenderer.getTextureManager().get("fireCloud3@2x.png");
                sixteenSparks.mTextureSize = 2;
                sixteenSparks.mParticleCount = 7;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, sixteenSparks));
                // Without this break, the episode twenty smoke emitters would also be appended.
                break;
            // Episode twenty adds smoke only: three emitters of 70 particles each, 210 in total,
            // at x 128, 136 and 162 with y between 687 and 695. No flame, flicker or sparks
            // emitters are added.
            case EPISODE_TWENTY_FIRE:
                // All three emitters share height 35–45, drift 2–3, alpha 0.2–0.6, scale delta
                // 1.0–2.0 and lifetime 8–11, the longest lifetime in the file. They differ only in
                // position, initial scale range and texture size.
                FireEffectProfile twentySmoke = new FireEffectProfile();
                twentySmoke.mPosX = 128;
                twentySmoke.mPosY = 693;
                twentySmoke.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                twentySmoke.mHeight = new Range(35, 45);
                twentySmoke.mDrift = new Range(2, 3);
                twentySmoke.mInitialDisplace = new Range(-1, 1);
                twentySmoke.mAlphaRange = new Range(0.2f, 0.6f);
                twentySmoke.mInitialScaleRange = new Range(0.2f, 0.6f);
                twentySmoke.mScaleDeltaRange = new Range(1.0f, 2.0f);
                twentySmoke.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                twentySmoke.mRotationSpeedRange = new Range(-(float) (Math.PI / 9), (float) (Math.PI / 9));
                twentySmoke.mLifeTimeRange = new Range(8, 11f);
                twentySmoke.mTexture = mRenderer.getTextureManager().get("smokeCloud1@2x.png");
                twentySmoke.mTextureSize = 10;
                twentySmoke.mParticleCount = 70;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, twentySmoke));

                FireEffectProfile twentySmoke1 = new FireEffectProfile();
                twentySmoke1.mPosX = 136;
                twentySmoke1.mPosY = 695;
                twentySmoke1.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                twentySmoke1.mHeight = new Range(35, 45);
                twentySmoke1.mDrift = new Range(2, 3);
                twentySmoke1.mInitialDisplace = new Range(-1, 1);
                twentySmoke1.mAlphaRange = new Range(0.2f, 0.6f);
                twentySmoke1.mInitialScaleRange = new Range(0.3f, 1.0f);
                twentySmoke1.mScaleDeltaRange = new Range(1.0f, 2.0f);
                twentySmoke1.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                twentySmoke1.mRotationSpeedRange = new Range(-(float) (Math.PI / 9), (float) (Math.PI / 9));
                twentySmoke1.mLifeTimeRange = new Range(8, 11f);
                twentySmoke1.mTexture = mRenderer.getTextureManager().get("smokeCloud1@2x.png");
                // Texture size 8, with the widest starting scale of the three, 0.3–1.0.
                twentySmoke1.mTextureSize = 8;
                twentySmoke1.mParticleCount = 70;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, twentySmoke1));

                // The farthest emitter, 34 units to the right of the first at x 162, with initial
                // scale 0.3–0.8 and texture size 9.
                FireEffectProfile twentySmoke2 = new FireEffectProfile();
                twentySmoke2.mPosX = 162;
                twentySmoke2.mPosY = 687;
                twentySmoke2.mDriftAngle = new Range((float) (Math.PI * 11 / 12), (float) (Math.PI * 13 / 12));
                twentySmoke2.mHeight = new Range(35, 45);
                twentySmoke2.mDrift = new Range(2, 3);
                twentySmoke2.mInitialDisplace = new Range(-1, 1);
                twentySmoke2.mAlphaRange = new Range(0.2f, 0.6f);
                twentySmoke2.mInitialScaleRange = new Range(0.3f, 0.8f);
                twentySmoke2.mScaleDeltaRange = new Range(1.0f, 2.0f);
                twentySmoke2.mAngleDeltaRange = new Range(-(float) Math.PI, (float) Math.PI);
                twentySmoke2.mRotationSpeedRange = new Range(-(float) (Math.PI / 9), (float) (Math.PI / 9));
                twentySmoke2.mLifeTimeRange = new Range(8, 11f);
                twentySmoke2.mTexture = mRenderer.getTextureManager().get("smokeCloud1@2x.png");
                twentySmoke2.mTextureSize = 9;
                twentySmoke2.mParticleCount = 70;
                mPartcleEffects.add(new FireParticleEffect(mRenderer, twentySmoke2));
                // This is the last case; any type not listed reaches the return with no emitters
                // appended.
                break;
        }
        // Returns the field itself, so changes the caller makes alter this creator's list, and
        // later calls append to the list the caller already holds.
        return mPartcleEffects;
    }
}
