package com.dalralix.thewalk.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dalralix.thewalk.WalkApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Buffer and texture helpers for the GL classes; the texture methods need a current GL context.
 */
public class GLHelper {

    private static final int BYTES_PER_FLOAT = 4;

    /**
     * A direct, native-order buffer holding the values, positioned at 0.
     */
    public static FloatBuffer makeFloatBuffer(float[] values) {
        FloatBuffer buffer = makeFloatBuffer(values.length);
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * A direct, native-order buffer of floatCount zeros, positioned at 0.
     */
    public static FloatBuffer makeFloatBuffer(int floatCount) {
        return ByteBuffer.allocateDirect(floatCount * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    /**
     * Decodes an image from the APK assets or, with fromExpansionFile, from an entry of the
     * expansion file, and uploads it as a texture. Returns the texture handle.
     */
    public static int loadTexture(Context context, String name, boolean fromExpansionFile) {
        Bitmap bitmap;
        try {
            InputStream in = fromExpansionFile
                    ? WalkApplication.getInstance().getExpansionAssetInputStream(name)
                    : context.getAssets().open(name);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Can't read texture " + name, e);
        }
        int handle = uploadBitmapToTexture(bitmap);
        bitmap.recycle();
        return handle;
    }

    /**
     * Generates and binds a texture with linear filtering and clamp-to-edge wrapping, and uploads
     * the bitmap into it. Returns the texture handle.
     */
    public static int uploadBitmapToTexture(Bitmap bitmap) {
        int[] handles = new int[1];
        GLES20.glGenTextures(1, handles, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handles[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return handles[0];
    }
}
