/*
 * Draws a location icon at a fixed point. Its look is chosen each frame from three flags. When the
 * location is tagged, special and a mission is running, a background circle is drawn with a
 * pulsing icon on top. When it is only tagged, the icon is drawn at full opacity. Otherwise the
 * icon is drawn faded to minOpacity. Both textures are found by adding fixed suffixes to the
 * location name. isHit checks a square area around the same point.
 */
package com.dalralix.thewalk.ui.renderers.props;

import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.programs.ColourAlphaTextureProgram;
import com.dalralix.thewalk.ui.renderers.programs.ColourTextureProgram;

import java.nio.FloatBuffer;

public class PickLocation extends Prop implements Collidable {

    private static final int SPRITE_SIZE = 32;
    private static final float[] VERTICES_ABOUT_ZERO = new float[] {
            -SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            -SPRITE_SIZE / 2, SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, -SPRITE_SIZE / 2,
            SPRITE_SIZE / 2, SPRITE_SIZE / 2
    };

    /**
     * Opacity for untagged locations; tagged ones are drawn opaque or pulsing.
     */
    private static final float minOpacity = 0.3f;
    // Stuff that needs to persist
    private Point mLocation;
    private boolean mTagged;
    private boolean mIsSpecial;
    private boolean mMissionRunning;

    // OpenGL buffers
    private FloatBuffer mVertexBuffer;

    // Texture
    private Texture mIconTexture;
    private Texture mCircleTexture;

    /**
     * These are recomputed only in the pulsing case and keep the values from the last pulsing
     * frame.
     */
    private float alpha;
    private float t;

    public PickLocation(BaseRenderer renderer, Point location, String locationName, boolean isSpecial) {
        super(renderer);

        mLocation = location;
        mIsSpecial = isSpecial;

        // Set up the vertex buffer around the location
        mVertexBuffer = makeFloatBuffer(
                inPlaceTranslateVertexArray(
                        makeVertexArrayFromPointArray(VERTICES_ABOUT_ZERO),
                        mLocation));

        // Create icon and background circle
        mIconTexture = getRenderer().getTextureManager().get(locationName + "-icon.png");
        // For example, the name "gate" gives "gate-icon.png" and "gate-icon-bg.png".
        mCircleTexture = getRenderer().getTextureManager().get(locationName + "-icon-bg.png");
    }

    @Override
    protected void onDraw(FloatBuffer camera) {
        // The blend mode is set on every frame, before any of the three branches draws.
        getRenderer().setBlendMode(BaseRenderer.BlendMode.TRUE_ALPHA);
        // The background circle is drawn only in this branch; the other two branches draw the icon
        // alone.
        if(mTagged && mIsSpecial && mMissionRunning) {
            // Draw the background circle
            ColourTextureProgram.get().drawBillboard(camera, mVertexBuffer, mCircleTexture, Colour.WHITE);

            // Draw the icon, pulsing its opacity over a two second cycle
            t = (System.nanoTime()% 2000000000)/2000000000f;
            // t runs from 0 up to 1 over each two-second window of nanoTime. The cosine term
            // swings between -1/3 and +1/3, so alpha goes from about 1.0 at t=0 down to about 0.33
            // at t=0.5 and back again.
            alpha = (float) (0.666+ Math.cos(t*2*Math.PI)/3f);
            ColourAlphaTextureProgram.get().drawBillboard(camera, mVertexBuffer, mIconTexture, Colour.WHITE, alpha);
        } else if(mTagged){
            ColourTextureProgram.get().drawBillboard(camera, mVertexBuffer, mIconTexture, Colour.WHITE);
        } else {
            // Draw the icon faded
            ColourAlphaTextureProgram.get().drawBillboard(camera, mVertexBuffer, mIconTexture, Colour.WHITE, minOpacity);

        }
    }

    @Override
    public boolean isHit(float x, float y) {
        // x and y are each checked against mLocation, with SPRITE_SIZE (32) passed as the
        // tolerance.
        return differenceLessThan(SPRITE_SIZE, x, mLocation.x) && differenceLessThan(SPRITE_SIZE, y, mLocation.y);
    }


    /**
     * Tagged, together with the mission flag, decides which of the three branches onDraw takes on
     * the next frame.
     */
    public void setTagged(boolean tagged) {
        mTagged = tagged;
    }

    public void setMissionRunning(boolean b) {
        mMissionRunning = b;
    }
}
