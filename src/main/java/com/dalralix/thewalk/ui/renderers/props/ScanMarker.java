/*
 * Draws one scan point and animates its change from locked to unlocked. While mUnlockDynamic reads
 * zero only the marker is drawn, pulsing in opacity. Above zero the marker (or, for special
 * markers, an accent-tinted circle with a speaker icon) is drawn with its text label, and while
 * the value is still below one a second copy of the label rises and fades out. doUnlock starts
 * that transition and setUnlocked jumps to its end. The label texture is built in onLoad, so it is
 * rebuilt whenever the prop is invalidated.
 */
package com.dalralix.thewalk.ui.renderers.props;

import com.dalralix.thewalk.gl.LabelTexture;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Dynamic;
import com.dalralix.thewalk.math.LinearDynamic;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.programs.ColourAlphaTextureProgram;
import com.dalralix.thewalk.ui.renderers.programs.ColourTextureProgram;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class ScanMarker extends Prop implements Collidable {

    private static final int HITBOX_SIZE = 64;
    /**
     * The drawn marker is 32 units square, centred on the location.
     */
    private static final int SPRITE_SIZE = 32;
    private static final float VERTICES_ABOUT_ZERO[] = {
            -SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            -SPRITE_SIZE / 2, SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, SPRITE_SIZE / 2,
    };
    private static final int LABEL_WIDTH = 128;
    private static final int LABEL_HEIGHT = 32;
    /**
     * How far the fading label copy moves on y over the whole transition.
     */
    private static final float LABEL_FADE_DISTANCE = 25;
    private static final float LABEL_VERTICES_ABOUT_ZERO[] = {
            -LABEL_WIDTH / 2, -LABEL_HEIGHT / 2,
            -LABEL_WIDTH / 2, LABEL_HEIGHT / 2,
            LABEL_WIDTH / 2, -LABEL_HEIGHT / 2,
            LABEL_WIDTH / 2, LABEL_HEIGHT / 2,
    };
    /**
     * Labels are centred 22 units from the marker's centre along y.
     */
    private static final Point LABEL_OFFSET = new Point(0, 22);

    private Point mLocation;
    private Point mFadingLabelPosition;
    private String mText;
    private boolean mSpecial;
    /**
     * Starts locked; the value is read on every draw, so replacing this field is all it takes to
     * change state.
     */
    private Dynamic mUnlockDynamic = Dynamic.ZERO;
    private Colour mAccentColour;
    private FloatBuffer mScanMarkerVertexBuffer;
    private FloatBuffer mLabelVertexBuffer;
    private FloatBuffer mFadingLabelVertexBuffer;
    /**
     * Scratch x,y,z array for the fading label, rewritten each frame.
     */
    private float[] mFadingLabelVertexArray = new float[12];
    private Texture mScanMarkerTexture;
    private Texture mBonusCircleTexture;
    private Texture mSpeakerTexture;
    private Texture mLabelTexture;

    public ScanMarker(BaseRenderer renderer, Point location, String name, boolean special, Colour
            accentColour) {
        super(renderer);
        mFadingLabelPosition = new Point();
        mLocation = location;
        mText = name;
        mSpecial = special;
        mAccentColour = accentColour;
        // These two quads are fixed at construction because the marker never moves; only the
        // fading label buffer changes per frame.
        mScanMarkerVertexBuffer = makeFloatBuffer(
                inPlaceTranslateVertexArray(makeVertexArrayFromPointArray(VERTICES_ABOUT_ZERO), mLocation)
        );
        mLabelVertexBuffer = makeFloatBuffer(
                inPlaceTranslateVertexArray(makeVertexArrayFromPointArray(LABEL_VERTICES_ABOUT_ZERO),
                        Point.add(mLocation, LABEL_OFFSET))
        );
        mFadingLabelVertexBuffer = makeFloatBuffer(12); // will update this each frame
        // Only the fading label's y varies, so its x is set once here.
        mFadingLabelPosition.x = location.x;
        mScanMarkerTexture = getRenderer().getTextureManager().get("scan-marker-64.png");
        mBonusCircleTexture = getRenderer().getTextureManager().get("bonus-circle-64.png");
        mSpeakerTexture = getRenderer().getTextureManager().get("minispeaker-64.png");
    }

    public void doUnlock() {
        mUnlockDynamic = new LinearDynamic(0, 0, 1, 2);
    }

    public void setUnlocked() {
        mUnlockDynamic = Dynamic.ONE;
    }

    @Override
    protected void onLoad() {
        // Built here rather than in the constructor, so it runs through Prop.draw and is rebuilt
        // after invalidate.
        mLabelTexture = LabelTexture.make(
                mText, 22, LabelTexture.VerticalAlignment.BOTTOM, true, 512, LABEL_WIDTH
        );
    }

    @Override
    protected void onDraw(FloatBuffer m) {
        float unlockValue = mUnlockDynamic.getValue();
        getRenderer().setBlendMode(BaseRenderer.BlendMode.TRUE_ALPHA);
        // Any positive value counts as unlocked for drawing, including the first frames of a
        // running transition.
        if (unlockValue > 0) {
            if (mSpecial) {
                ColourTextureProgram.get().drawBillboard(
                        m, mScanMarkerVertexBuffer, mBonusCircleTexture, mAccentColour
                );
                ColourTextureProgram.get().drawBillboard(
                        m, mScanMarkerVertexBuffer, mSpeakerTexture, Colour.WHITE
                );
            } else {
                ColourTextureProgram.get().drawBillboard(
                        m, mScanMarkerVertexBuffer, mScanMarkerTexture, Colour.WHITE
                );
            }
            if (unlockValue < 1) {
                // E.g. at unlockValue 0.4 the copy sits 22 + 25 * 0.4 = 32 units from the marker
                // on y with alpha 0.6, heading towards 47 units and alpha 0 as the value nears
                // one.
                mFadingLabelPosition.y = mLocation.y + LABEL_OFFSET.y + LABEL_FADE_DISTANCE *
                        unlockValue;
                // The corner table is copied back before translating, so the offset is not added
                // again on every frame.
                writeVertexArrayFromPointArray(LABEL_VERTICES_ABOUT_ZERO, mFadingLabelVertexArray);
                inPlaceTranslateVertexArray(mFadingLabelVertexArray, mFadingLabelPosition);
                ((Buffer) mFadingLabelVertexBuffer).position(0);
                mFadingLabelVertexBuffer.put(mFadingLabelVertexArray);
                ((Buffer) mFadingLabelVertexBuffer).position(0);
                ColourAlphaTextureProgram.get().drawBillboard(
                        m, mFadingLabelVertexBuffer, mLabelTexture, Colour.WHITE, 1.0f - unlockValue
                );
            }
            // The fixed label is drawn after the fading copy, at full opacity.
            ColourTextureProgram.get().drawBillboard(
                    m, mLabelVertexBuffer, mLabelTexture, Colour.WHITE
            );
        } else {
            // A 2-second cycle: oscillatingValue runs over [0, 1) and alpha = 0.666 + cos(2π·t) /
            // 3 swings from about 1.0 at t = 0 to about 0.33 at t = 0.5 and back.
            float oscillatingValue = (System.nanoTime() % 2000000000L) / 2000000000f;
            double cos = Math.cos(Math.PI * oscillatingValue * 2);
            ColourAlphaTextureProgram.get().drawBillboard(
                    m, mScanMarkerVertexBuffer, mScanMarkerTexture, Colour.WHITE,
                    (float) (0.666 + cos / 3)
            );
        }
        // Restores the default blend mode after the TRUE_ALPHA draws.
        getRenderer().setBlendMode();
    }

    @Override
    public boolean isHit(float x, float y) {
        // Half the sprite size each way, so the tap square matches the 32-unit marker; bounds are
        // strict.
        return (differenceLessThan(SPRITE_SIZE / 2, x, mLocation.x) &&
                differenceLessThan(SPRITE_SIZE / 2, y, mLocation.y));
    }

    public boolean isUnlocked() {
        // Exact comparison, so this is false throughout the transition and true only once the
        // value is exactly 1.0f.
        return mUnlockDynamic.getValue() == 1.0f;
    }
}
