package com.dalralix.thewalk.ui.renderers.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.gl.TextureManager;
import com.dalralix.thewalk.math.Colour;

import java.nio.FloatBuffer;

/**
 * Draws vertices (x, y, z) with a texture multiplied by a colour and faded by an extra alpha.
 */
public class ColourAlphaTextureProgram extends ColourTextureProgram {
    /**
     * A static field of its own, separate from ColourTextureProgram's, so each make() replaces
     * only the instance of its own class.
     */
    private static ColourAlphaTextureProgram mInstance;

    private int muAlphaHandle;

    /**
     * Must run on the GL thread with a current context; replaces any earlier instance.
     */
    public static ColourAlphaTextureProgram make(Context context) {
        mInstance = new ColourAlphaTextureProgram(context);
        return mInstance;
    }

    /**
     * Throws if make() has not run.
     */
    public static ColourAlphaTextureProgram get() {
        if (mInstance == null) {
            throw new RuntimeException("Cannot get instance - program not loaded by renderer");
        }
        return mInstance;
    }

    private ColourAlphaTextureProgram(Context context) {
        // Shares the vertex shader with the other texture programs; only the fragment shader
        // differs, and it adds u_Alpha.
        super(context, R.raw.vsh_texture, R.raw.fsh_colour_alpha_texture);

        // This is -1 if the linked shader has no active u_Alpha, and glUniform1f then ignores the
        // value.
        muAlphaHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Alpha");
    }

    /**
     * Sets the uniforms and binds the attributes; the caller draws, then calls finish().
     */
    public void start(FloatBuffer mvpMatrix, FloatBuffer vertices, FloatBuffer texCoords, Texture texture, Colour colour, float alpha) {
        // This has to come first: the parent start calls glUseProgram, and the uniform below goes
        // to whichever program is in use.
        start(mvpMatrix, vertices, texCoords, texture, colour);
        GLES20.glUniform1f(muAlphaHandle, alpha);
    }

    /**
     * Draws the whole texture over four vertices forming a triangle strip.
     */
    public void drawBillboard(FloatBuffer mvpMatrix, FloatBuffer vertices, Texture texture, Colour colour, float alpha) {
        // finish() is TextureProgram's, which disables both attribute arrays again.
        start(mvpMatrix, vertices, TextureManager.FULL_TEXTURE_COORDS, texture, colour, alpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        finish();
    }
}
