/*
 * Adds a colour uniform on top of TextureProgram's textured drawing: start first binds the
 * program, matrix, texture and attributes, then sets u_Colour from the colour's four components.
 * make builds and stores one static instance, and get returns it or throws if make has not run.
 */
package com.dalralix.thewalk.ui.renderers.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.gl.TextureManager;
import com.dalralix.thewalk.math.Colour;

import java.nio.FloatBuffer;

/**
 * Draws vertices (x, y, z) with a texture multiplied by a colour.
 */
public class ColourTextureProgram extends TextureProgram {
    /**
     * Each class keeps its own static field, so ColourAlphaTextureProgram.make leaves this one
     * untouched; each call to make replaces it.
     */
    private static ColourTextureProgram mInstance;

    private int muColourHandle;

    public static ColourTextureProgram make(Context context) {
        mInstance = new ColourTextureProgram(context, R.raw.vsh_texture, R.raw.fsh_colour_texture);
        return mInstance;
    }

    public static ColourTextureProgram get() {
        if (mInstance == null) {
            throw new RuntimeException("Cannot get instance - program not loaded by renderer");
        }
        return mInstance;
    }

    /**
     * Protected so a subclass can pass shaders that also declare u_Colour; if the uniform is
     * absent the location is -1 and GL ignores glUniform4f on it.
     */
    protected ColourTextureProgram(Context context, int vertexShaderRawId, int fragmentShaderRawId) {
        super(context, vertexShaderRawId, fragmentShaderRawId);

        muColourHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Colour");
    }

    /**
     * Draws the whole texture over four vertices forming a triangle strip.
     */
    public void drawBillboard(FloatBuffer mvpMatrix, FloatBuffer vertices, Texture texture, Colour colour) {
        start(mvpMatrix, vertices, TextureManager.FULL_TEXTURE_COORDS, texture, colour);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        finish();
    }

    protected void start(FloatBuffer mvpMatrix, FloatBuffer vertices, FloatBuffer texCoords, Texture texture, Colour colour) {
        start(mvpMatrix, vertices, texCoords, texture);
        // Must follow the inner start, because glUniform4f writes to the program that glUseProgram
        // made current there.
        GLES20.glUniform4f(muColourHandle, colour.red, colour.green, colour.blue, colour.alpha);
    }
}
