package com.dalralix.thewalk.ui.renderers.props;

import android.graphics.Matrix;

import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.gl.LabelTexture;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.programs.ColourAlphaTextureProgram;

import java.nio.FloatBuffer;

/**
 * A rotatable bubble sprite that is collidable. It draws a tinted background, then either an icon
 * (when unlocked) or a text label (when locked), and it owns a separate shadow prop.
 */
public class CollectibleBubble extends Prop implements Collidable {

    private static final int SPRITE_SIZE = 64;
    /**
     * The hitbox is smaller than the 64-unit sprite, so touches near the transparent corners of
     * the bubble do not register.
     */
    private static final int HITBOX_SIZE = 44;
    private static final int HITBOX_SIZE_HALF = HITBOX_SIZE/2;

    private static final float[] VERTICES_ABOUT_ZERO = new float[] {
            -SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            -SPRITE_SIZE / 2, SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, SPRITE_SIZE / 2
    };

    // Data that needs to persist
    private Point mLocation;
    private Colour mEnabledColour;
    private float mAngle;

    // Flavour (audio/inventory etc)
    private Collectible.Flavour mFlavour;

    // Tags
    private String mText;

    // OpenGL buffers

    /**
     * Vertices for background of bubble, rotated by the correct angle and offset
     * by mLocation
     */
    private FloatBuffer mVertexBuffer;

    /**
     * Vertices for content of bubble, NOT rotated, and offset by mLocation
     */
    private FloatBuffer mContentVertexBuffer;


    /**
     * Vertices for faded shadow of this bubble. Rotated by the correct angle and
     * offset by mLocation
     */
    private FloatBuffer mShadowVertexBuffer;

    // Props
    private Prop mShadowProp;

    // Textures
    private Texture mBubbleTexture; // <- always used
    private Texture mIconTexture; // <- used if mUnlocked is true
    private Texture mLabelTexture; // <- used if mUnlocked is false
    private boolean mUnlocked;

    /**
     * The angle is in radians. The constructor calls setAngle, so the rotated and shadow buffers
     * exist before the first draw.
     */
    public CollectibleBubble(BaseRenderer renderer, Point location, Colour enabledColour, double angle, Collectible.Flavour flavour) {
        super(renderer);
        mLocation = location;
        mEnabledColour = enabledColour;
        mFlavour = flavour;

        setAngle(angle);

        // Content vertex array never rotates.
        mContentVertexBuffer = makeFloatBuffer(
                inPlaceTranslateVertexArray(
                        makeVertexArrayFromPointArray(VERTICES_ABOUT_ZERO),
                        mLocation));

        // Load textures that are used in all instances
        mBubbleTexture = getRenderer().getTextureManager().get("collectible-bubble-128.png");

        // A null flavour, or any flavour not listed here, leaves mIconTexture null. In that case
        // onDraw draws nothing over an unlocked bubble.
        if (mFlavour != null) {
            switch (mFlavour) {
                case AUDIO:
                    mIconTexture = getRenderer().getTextureManager().get("collectible-icon-audio-128.png");
                    break;
                case INVENTORY:
                    mIconTexture = getRenderer().getTextureManager().get("collectible-icon-inventory-128.png");
                    break;
            }
        }

        // The shadow is its own prop so the renderer can draw it in a separate pass. It reads
        // mShadowVertexBuffer at draw time, so later setAngle calls also move the shadow.
        mShadowProp = new Prop(renderer) {

            private Texture mShadowTexture = getRenderer().getTextureManager().get("collectible-bubble-shadow-128.png");

            @Override
            public void onDraw(FloatBuffer camera) {
                if (mShadowVertexBuffer == null) {
                    throw new RuntimeException("Must call setAngle() on this CollectibleBubble to generate a shadow vertex buffer before calling draw()");
                }

                ColourAlphaTextureProgram.get().drawBillboard(camera, mShadowVertexBuffer, mShadowTexture, Colour.WHITE, getRenderer().getTransitionInValue());
            }
        };
    }

    /**
     * Load the LabelTexture if set
     */
    @Override
    protected void onLoad() {
        // The label texture is only built here, so text set after loading needs the invalidate()
        // in setText to appear. With null text, any earlier label texture is kept.
        if (mText != null) {
            mLabelTexture = LabelTexture.make(mText);
        }
    }

    @Override
    protected void onDraw(FloatBuffer camera) {
        // The transition value is shared by the background and the content, so the bubble fades in
        // as a whole.
        float alpha = getRenderer().getTransitionInValue();

        // Do not attempt to render if we haven't calculated a buffer yet
        if (mVertexBuffer == null) {
            throw new RuntimeException("Must call setAngle() on this CollectibleBubble to generate a vertex buffer before calling draw()");
        }

        // Background of bubble is same regardless of whether it has been unlocked
        ColourAlphaTextureProgram.get().drawBillboard(camera, mVertexBuffer, mBubbleTexture, mEnabledColour, alpha);

        // If the bubble has been unlocked, draw the appropriate icon
        if (mUnlocked) {
            // If we set an icon, set it now!
            if (mIconTexture != null) {
                ColourAlphaTextureProgram.get().drawBillboard(camera, mContentVertexBuffer, mIconTexture, Colour.WHITE, alpha);
            }
        } else {
            // If we set a label, draw it now!
            if (mLabelTexture != null) {
                ColourAlphaTextureProgram.get().drawBillboard(camera, mContentVertexBuffer, mLabelTexture, Colour.WHITE, alpha);
            }
        }
    }

    /**
     * Return the faded shadow prop associated with this bubble
     *
     * @return This bubble's faded shadow prop
     */
    public Prop getShadowProp() {
        return mShadowProp;
    }

    /**
     * Both the background and the shadow buffers are rebuilt from the same rotated corners. The
     * content buffer is left alone, so icons and labels stay upright.
     */
    public void setAngle(double angle) {
        // Expecting RADIANS from the user; convert to degrees
        mAngle = (float)(180 * angle / Math.PI);

        // The Matrix rotates about the origin, so the corners are rotated first and only then
        // offset by mLocation. Doing it the other way round would swing the sprite around the
        // world origin.
        Matrix m = new Matrix();
        m.postRotate(mAngle);

        float[] v = new float[8];
        m.mapPoints(v, 0, VERTICES_ABOUT_ZERO, 0 , 4);

        mVertexBuffer = makeFloatBuffer(new float[]{
                v[0] + mLocation.x, v[1] + mLocation.y, 0,
                v[2] + mLocation.x, v[3] + mLocation.y, 0,
                v[4] + mLocation.x, v[5] + mLocation.y, 0,
                v[6] + mLocation.x, v[7] + mLocation.y, 0,
        });


        // Produce the buffer for the shadow, using the same vertices, but offset
        // a little bit
        mShadowVertexBuffer = makeFloatBuffer(new float[]{
                (v[0] + mLocation.x) + 1, (v[1] + mLocation.y) - 1, 0,
                (v[2] + mLocation.x) + 1, (v[3] + mLocation.y) - 1, 0,
                (v[4] + mLocation.x) + 1, (v[5] + mLocation.y) - 1, 0,
                (v[6] + mLocation.x) + 1, (v[7] + mLocation.y) - 1, 0,
        });
    }

    @Override
    public boolean isHit(float x, float y) {
        // The hit test uses a half-size square because the distance is measured from the centre:
        // within 22 units on both axes.
        return differenceLessThan(HITBOX_SIZE_HALF, x, mLocation.x) && differenceLessThan(HITBOX_SIZE_HALF, y, mLocation.y);
    }

    /**
     * Set the text that will display on this bubble. It will not be rotated.
     *
     * The prop is invalidated so that the text is loaded into a texture.
     *
     * @param text The text to display on the bubble
     */
    public void setText(String text) {
        mText = text;

        // invalidate() causes onLoad to run again, which turns the new text into a label texture.
        invalidate();
    }

    public void setUnlocked(boolean unlocked) {
        mUnlocked = unlocked;
    }
}
