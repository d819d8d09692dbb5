package com.dalralix.thewalk.ui.renderers.props;

import android.graphics.Matrix;

import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.programs.ColourAlphaTextureProgram;
import com.dalralix.thewalk.ui.renderers.programs.ColourTextureProgram;

import java.nio.FloatBuffer;

/**
 * A junction marker that is collidable. It draws a tinted circle, then either a lock or a rotated
 * arrow, and it owns a separate shadow prop.
 */
public class PathChooser extends Prop implements Collidable {

    private static final int SPRITE_SIZE = 32;
    private static final float[] VERTICES_ABOUT_ZERO = new float[] {
            -SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            -SPRITE_SIZE / 2, SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, SPRITE_SIZE / 2
    };

    // Stuff that needs to persist
    private Colour mColour;
    private Point mLocation;
    private float mAngle;
    private boolean mLocked;

    // Textures
    private Texture mCircleTexture;
    private Texture mCircleShadowTexture;
    private Texture mArrowTexture;
    private Texture mLockTexture;

    // OpenGL buffers
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mArrowVertexBuffer;

    // Props
    private Prop mShadowProp;

    public PathChooser(BaseRenderer renderer, Point location, Colour colour) {
        super(renderer);
        mLocation = location;
        mColour = colour;

        // Set up the vertex buffer around the location
        mVertexBuffer = makeFloatBuffer(
                inPlaceTranslateVertexArray(
                        makeVertexArrayFromPointArray(VERTICES_ABOUT_ZERO),
                        mLocation));

        // Get required textures
        mCircleTexture = getRenderer().getTextureManager().get("junction-circle-texture-64.png");
        mCircleShadowTexture = getRenderer().getTextureManager().get("junction-circle-shadow-texture-64.png");
        mArrowTexture = getRenderer().getTextureManager().get("junction-arrow-texture-64.png");
        mLockTexture = getRenderer().getTextureManager().get("junction-lock-64.png");

        // The shadow reuses the unrotated circle buffer, so it never turns with the arrow.
        mShadowProp = new Prop(renderer) {
            @Override
            public void onDraw(FloatBuffer camera) {
                ColourAlphaTextureProgram.get().drawBillboard(camera, mVertexBuffer, mCircleShadowTexture, Colour.WHITE, getRenderer().getTransitionInValue());
            }
        };
    }

    /**
     * Nothing is drawn until setAngle has been called, because the arrow buffer starts out null.
     * This differs from CollectibleBubble, which throws instead.
     */
    @Override
    protected void onDraw(FloatBuffer camera) {
        // Do not attempt to render if we haven't calculated an arrow vertex array yet
        if (mArrowVertexBuffer != null) {
            // Draw the chooser background
            ColourTextureProgram.get().drawBillboard(camera, mVertexBuffer, mCircleTexture, mColour);

            // Draw the lock or the arrow
            if (mLocked) {
                // The lock uses the unrotated buffer, so it stays upright whatever the arrow angle
                // is.
                ColourTextureProgram.get().drawBillboard(camera, mVertexBuffer, mLockTexture, Colour.WHITE);
            } else {
                ColourTextureProgram.get().drawBillboard(camera, mArrowVertexBuffer, mArrowTexture, Colour.WHITE);
            }
        }
    }

    /**
     * Return the faded shadow prop associated with this chooser
     *
     * @return This chooser's faded shadow prop
     */
    public Prop getShadowProp() {
        return mShadowProp;
    }

    /**
     * Set the angle of rotation of the arrow in radians, and update the vertex array
     * to reflect the change
     *
     * @param angle The angle of rotation of the arrow in radians
     */
    public void setAngle(double angle) {
        // Expecting RADIANS from the user; convert to degrees
        mAngle = (float)(180 * angle / Math.PI);

        // The arrow is rotated about the origin before it is moved to mLocation, so it spins in
        // place around the junction centre.
        Matrix m = new Matrix();
        m.postRotate(mAngle);

        float[] v = new float[8];
        m.mapPoints(v, 0, VERTICES_ABOUT_ZERO, 0 , 4);

        // Update the vertices
        float[] newV = makeVertexArrayFromPointArray(v);
        inPlaceTranslateVertexArray(newV, mLocation);
        mArrowVertexBuffer = makeFloatBuffer(newV);
    }

    @Override
    public boolean isHit(float x, float y) {
        // The full sprite size is used as the allowed distance from the centre, so the touch area
        // is twice the drawn size on each axis.
        return differenceLessThan(SPRITE_SIZE, x, mLocation.x) && differenceLessThan(SPRITE_SIZE, y, mLocation.y);
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }
}
