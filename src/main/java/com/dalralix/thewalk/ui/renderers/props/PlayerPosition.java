/*
 * Draws the player's marker as textured quads centred on a location: a pulsing halo, a tinted
 * bubble and a turning indicator, plus a separate shadow prop that reuses the bubble's quad.
 * setLocation builds the bubble quad once per move. updateHalo rewrites the halo and indicator
 * buffers from the clock on every onDraw call, so both animations follow the current location
 * without extra calls. The shadow is exposed through getShadowProp so it can be drawn on its own,
 * and isHit gives a square tap region around the location.
 */
package com.dalralix.thewalk.ui.renderers.props;

import android.graphics.Matrix;

import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.programs.ColourAlphaTextureProgram;
import com.dalralix.thewalk.ui.renderers.programs.ColourTextureProgram;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class PlayerPosition extends Prop implements Collidable {

    private static final int SPRITE_SIZE = 64;
    /**
     * Corner offsets as x,y pairs in the order (-32,-32), (-32,32), (32,-32), (32,32); every quad
     * in this file uses this corner order, and the table is copied before any translation.
     */
    private static final float VERTICES_ABOUT_ZERO[] = {
            -SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            -SPRITE_SIZE / 2, SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, SPRITE_SIZE / 2,
    };
    private static final long HALO_PERIOD_NANOS = 1500000000; // 3/2 seconds
    /**
     * The halo half-width grows linearly from 32 * 0.3 = 9.6 to 32 * 1.2 = 38.4 units across each
     * period.
     */
    private static final double HALO_MIN_SCALE = 0.3;
    private static final double HALO_MAX_SCALE = 1.2;

    private Texture mBubbleTexture;
    private Texture mHaloTexture;
    private Texture mIndicatorTexture;
    private Prop mShadowProp;
    private Colour mColour;
    private Colour mHaloColour;
    private Colour mIndicatorColour;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mHaloVertexBuffer;
    private FloatBuffer mIndicatorVertexBuffer;
    private Point mLocation;
    /**
     * Scratch arrays and matrix reused every frame so updateHalo allocates nothing; the 12-float
     * arrays hold four x,y,z vertices and the 8-float one holds four x,y points.
     */
    private float[] mHaloVertexArray = new float[12];
    private float[] mIndicatorPointArray = new float[8];
    private float[] mIndicatorVertexArray = new float[12];
    private Matrix mIndicatorMatrix = new Matrix();

    public PlayerPosition(final BaseRenderer renderer, Point location, Colour colour) {
        super(renderer);
        // Runs first because it also creates mVertexBuffer, the bubble quad that the shadow prop
        // draws too.
        setLocation(location);
        mColour = colour;
        mHaloColour = new Colour(Colour.WHITE);
        mIndicatorColour = new Colour(1, 1, 1, 0.5f);
        mHaloVertexBuffer = makeFloatBuffer(12); // will update this each frame
        mIndicatorVertexBuffer = makeFloatBuffer(12); // will update this each frame
        mBubbleTexture = getRenderer().getTextureManager().get("player-bubble-128.png");
        mHaloTexture = getRenderer().getTextureManager().get("player-halo-128.png");
        mIndicatorTexture = getRenderer().getTextureManager().get("player-indicator-128.png");
        // The anonymous shadow reads the outer mVertexBuffer field at draw time, so after
        // setLocation replaces that buffer the shadow moves with the bubble; its alpha follows the
        // renderer's transition-in value.
        mShadowProp = new Prop(renderer) {

            private Texture mShadowTexture = getRenderer().getTextureManager().get(
                    "player-shadow-128.png");

            @Override
            public void onDraw(FloatBuffer m) {
                ColourAlphaTextureProgram.get().drawBillboard(
                        m, mVertexBuffer, mShadowTexture, Colour.WHITE, getRenderer().getTransitionInValue()
                );
            }
        };
    }

    @Override
    protected void onDraw(FloatBuffer m) {
        // The halo and indicator buffers must be refreshed before any draw below reads them.
        updateHalo();
        // Draw order puts the halo behind the bubble and the indicator on top; halo and indicator
        // use TRUE_ALPHA blending, the bubble uses the default mode from the argument-less
        // setBlendMode, which is also restored at the end.
        getRenderer().setBlendMode(BaseRenderer.BlendMode.TRUE_ALPHA);
        ColourTextureProgram.get().drawBillboard(m, mHaloVertexBuffer, mHaloTexture, mHaloColour);
        getRenderer().setBlendMode();
        ColourTextureProgram.get().drawBillboard(m, mVertexBuffer, mBubbleTexture, mColour);
        getRenderer().setBlendMode(BaseRenderer.BlendMode.TRUE_ALPHA);
        ColourTextureProgram.get().drawBillboard(
                m, mIndicatorVertexBuffer, mIndicatorTexture, mIndicatorColour
        );
        getRenderer().setBlendMode();
    }

    private void updateHalo() {
        long time = System.nanoTime();
        // period is the fraction of the current 1.5 s cycle, in [0, 1); e.g. 0.75 s into a cycle
        // gives 0.5, so scale 0.3 + 0.9 * 0.5 = 0.75 and alpha (1 - 0.5)^2 = 0.25, the halo
        // growing while it fades.
        double period = (double) (time % HALO_PERIOD_NANOS) / (double) HALO_PERIOD_NANOS;
        double scale = HALO_MIN_SCALE + (HALO_MAX_SCALE - HALO_MIN_SCALE) * period;
        mHaloColour.alpha = (float) ((1 - period) * (1 - period));

        // All twelve halo floats are rewritten each frame (corner x,y in the shared order, zero
        // z), so the translation below never accumulates between frames.
        mHaloVertexArray[0] = mHaloVertexArray[1] = mHaloVertexArray[3] =
                mHaloVertexArray[7] = (float) (-SPRITE_SIZE / 2 * scale);
        mHaloVertexArray[4] = mHaloVertexArray[6] = mHaloVertexArray[9] =
                mHaloVertexArray[10] = (float) (SPRITE_SIZE / 2 * scale);
        mHaloVertexArray[2] = mHaloVertexArray[5] = mHaloVertexArray[8] =
                mHaloVertexArray[11] = 0.0f;

        inPlaceTranslateVertexArray(mHaloVertexArray, mLocation);
        ((Buffer) mHaloVertexBuffer).position(0);
        // Rewound before put so the data starts at index 0, and again after so the draw reads from
        // the start.
        mHaloVertexBuffer.put(mHaloVertexArray);
        ((Buffer) mHaloVertexBuffer).position(0);

        // Reset to the unrotated ±32 square each frame because mapPoints below overwrites the
        // array in place.
        mIndicatorPointArray[0] = mIndicatorPointArray[1] = mIndicatorPointArray[2] =
                mIndicatorPointArray[5] = -SPRITE_SIZE / 2;
        mIndicatorPointArray[3] = mIndicatorPointArray[4] = mIndicatorPointArray[6] =
                mIndicatorPointArray[7] = SPRITE_SIZE / 2;

        // The indicator turns through 0 to -90 degrees over each cycle, about its own centre,
        // since the rotation is applied before moving it to the location.
        float angle = -90 * (float) period;
        mIndicatorMatrix.reset();
        mIndicatorMatrix.postRotate(angle);
        mIndicatorMatrix.postTranslate(mLocation.x, mLocation.y);
        mIndicatorMatrix.mapPoints(mIndicatorPointArray);
        // Only the x,y slots are written; the z slots of mIndicatorVertexArray stay at their
        // initial zero.
        writeVertexArrayFromPointArray(mIndicatorPointArray, mIndicatorVertexArray);
        ((Buffer) mIndicatorVertexBuffer).position(0);
        mIndicatorVertexBuffer.put(mIndicatorVertexArray);
        ((Buffer) mIndicatorVertexBuffer).position(0);
    }

    @Override
    public boolean isHit(float x, float y) {
        // The tolerance is the full SPRITE_SIZE each way, so the hit square is 128 units wide,
        // twice the bubble; e.g. at (100, 100) a tap at (150, 90) hits and one at (170, 100)
        // misses.
        return (differenceLessThan(SPRITE_SIZE, x, mLocation.x) &&
                differenceLessThan(SPRITE_SIZE, y, mLocation.y));
    }

    /**
     * Stores the Point reference; the halo and indicator read mLocation every frame, but the
     * bubble and shadow quad only move when this is called again.
     */
    public void setLocation(Point location) {
        mLocation = location;
        // makeVertexArrayFromPointArray returns a new array, so the static corner table is left
        // unchanged by the translation.
        mVertexBuffer = makeFloatBuffer(
                inPlaceTranslateVertexArray(makeVertexArrayFromPointArray(VERTICES_ABOUT_ZERO), mLocation)
        );
    }

    public Prop getShadowProp() {
        return mShadowProp;
    }

    @Override
    public String toString() {
        return mLocation.toString();
    }

}
