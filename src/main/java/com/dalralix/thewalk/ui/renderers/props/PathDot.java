/*
 * Draws a small coloured dot at a fixed point, with a matching shadow available as a separate
 * prop. Both share one square quad built once in the constructor, so neither can move after
 * construction. The dot is tinted with the given colour; the shadow is drawn untinted. Both fade
 * in with the renderer's transition value.
 */
package com.dalralix.thewalk.ui.renderers.props;

import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.programs.ColourAlphaTextureProgram;

import java.nio.FloatBuffer;

public class PathDot extends Prop {

    private static final int SPRITE_SIZE = 32;
    /**
     * Corners of the quad at ±16 about the origin, listed as bottom-left, top-left, bottom-right,
     * top-right; the constructor shifts them to mLocation.
     */
    private static final float[] VERTICES_ABOUT_ZERO = new float[] {
            -SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            -SPRITE_SIZE / 2, SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, SPRITE_SIZE / 2
    };

    // Stuff that needs to persist
    private Colour mColour;
    private Point mLocation;

    // Textures
    private Texture mDotTexture;
    private Texture mDotShadowTexture;

    // OpenGL buffers
    private FloatBuffer mVertexBuffer;

    // Props
    private Prop mShadowProp;

    public PathDot(BaseRenderer renderer, Point location, Colour colour) {
        super(renderer);
        mLocation = location;
        mColour = colour;

        // Set up the vertex buffer around the location
        mVertexBuffer = makeFloatBuffer(
                inPlaceTranslateVertexArray(
                        makeVertexArrayFromPointArray(VERTICES_ABOUT_ZERO),
                        mLocation));

        // Get required textures
        mDotTexture = getRenderer().getTextureManager().get("junction-dot-64.png");
        mDotShadowTexture = getRenderer().getTextureManager().get("junction-dot-shadow-64.png");

        // The shadow reuses mVertexBuffer, so it sits exactly under the dot with no offset. The
        // caller must draw the prop returned by getShadowProp() itself.
        mShadowProp = new Prop(renderer) {
            @Override
            public void onDraw(FloatBuffer camera) {
                ColourAlphaTextureProgram.get().drawBillboard(camera, mVertexBuffer, mDotShadowTexture, Colour.WHITE, getRenderer().getTransitionInValue());
            }
        };
    }

    /**
     * The alpha comes from getTransitionInValue(), so the dot fades in together with the rest of
     * the scene.
     */
    @Override
    protected void onDraw(FloatBuffer camera) {
        // Draw the dot
        ColourAlphaTextureProgram.get().drawBillboard(camera, mVertexBuffer, mDotTexture, mColour, getRenderer().getTransitionInValue());
    }

    /**
     * Return the faded shadow prop associated with this dot
     *
     * @return This dot's faded shadow prop
     */
    public Prop getShadowProp() {
        return mShadowProp;
    }
}
