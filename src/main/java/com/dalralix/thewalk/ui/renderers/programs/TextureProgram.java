package com.dalralix.thewalk.ui.renderers.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.gl.Texture;

import java.nio.FloatBuffer;

/**
 * Draws vertices (x, y, z) with a texture, untinted.
 */
public class TextureProgram extends Program {
    private static TextureProgram mInstance;

    private int muMVPMatrixHandle;
    private int muTextureHandle;

    private int maPositionHandle;
    private int maTextureCoordHandle;

    /**
     * Must run on the GL thread with a current context; replaces any earlier instance.
     */
    public static TextureProgram make(Context context) {
        mInstance = new TextureProgram(context, R.raw.vsh_texture, R.raw.fsh_texture);
        return mInstance;
    }

    /**
     * Throws if make() has not run.
     */
    public static TextureProgram get() {
        if (mInstance == null) {
            throw new RuntimeException("Cannot get instance - program not loaded by renderer");
        }
        return mInstance;
    }

    /**
     * The shaders of a subclass declare this program's uniforms and attributes too.
     */
    protected TextureProgram(Context context, int vertexShaderRawId, int fragmentShaderRawId) {
        super(context, vertexShaderRawId, fragmentShaderRawId);

        // Handles are looked up by name. Any name the linked shaders lack, or that was dropped as
        // unused, gives -1.
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
        muTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");

        maPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        maTextureCoordHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TextureCoord");
    }

    /**
     * Sets the uniforms and binds the attributes; the caller draws, then calls finish().
     */
    public void start(FloatBuffer mvpMatrix, FloatBuffer vertices, FloatBuffer texCoords, Texture texture) {
        // Comes first because every glUniform call below writes to the program in use.
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix);

        // The sampler uses unit 0, matching the GL_TEXTURE0 activated next.
        GLES20.glUniform1i(muTextureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // texture must belong to this GL context; its handle is bound to unit 0, where u_Texture
        // reads.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());

        // (3) x, y, z and (2) u, v, each tightly packed
        enableVertexAttribArray(vertices, 0, maPositionHandle, 3, 0);
        // texCoords must hold a (u, v) pair for every vertex the caller draws.
        enableVertexAttribArray(texCoords, 0, maTextureCoordHandle, 2, 0);
    }

    /**
     * The program and texture stay bound. Only the arrays are disabled, so a later draw by another
     * program won't read these client arrays.
     */
    public void finish() {
        GLES20.glDisableVertexAttribArray(maPositionHandle);
        GLES20.glDisableVertexAttribArray(maTextureCoordHandle);
    }
}
