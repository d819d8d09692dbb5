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
public class ColourTextureProgram extends Program {
    private static ColourTextureProgram mInstance;

    private int muMVPMatrixHandle;
    private int muTextureHandle;
    private int muColourHandle;

    private int maPositionHandle;
    private int maTextureCoordHandle;

    /**
     * Must run on the GL thread with a current context; replaces any earlier instance.
     */
    public static ColourTextureProgram make(Context context) {
        mInstance = new ColourTextureProgram(context);
        return mInstance;
    }

    /**
     * Throws if make() has not run.
     */
    public static ColourTextureProgram get() {
        if (mInstance == null) {
            throw new RuntimeException("Cannot get instance - program not loaded by renderer");
        }
        return mInstance;
    }

    private ColourTextureProgram(Context context) {
        super(context, R.raw.vsh_colour_texture, R.raw.fsh_colour_texture);

        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
        muTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
        muColourHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Colour");

        maPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        maTextureCoordHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TextureCoord");
    }

    /**
     * Draws the whole texture over four vertices forming a triangle strip.
     */
    public void drawBillboard(FloatBuffer mvpMatrix, FloatBuffer vertices, Texture texture, Colour colour) {
        start(mvpMatrix, vertices, TextureManager.FULL_TEXTURE_COORDS, texture, colour);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        finish();
    }

    private void start(FloatBuffer mvpMatrix, FloatBuffer vertices, FloatBuffer texCoords, Texture texture, Colour colour) {
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix);
        GLES20.glUniform4f(muColourHandle, colour.red, colour.green, colour.blue, colour.alpha);

        // The sampler uses unit 0, matching the GL_TEXTURE0 activated next.
        GLES20.glUniform1i(muTextureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());

        // (3) x, y, z and (2) u, v, each tightly packed
        enableVertexAttribArray(vertices, 0, maPositionHandle, 3, 0);
        enableVertexAttribArray(texCoords, 0, maTextureCoordHandle, 2, 0);
    }

    public void finish() {
        GLES20.glDisableVertexAttribArray(maPositionHandle);
        GLES20.glDisableVertexAttribArray(maTextureCoordHandle);
    }
}
