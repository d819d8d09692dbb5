package com.dalralix.thewalk.ui.renderers.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.helpers.RawStringHelper;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * A linked pair of shaders read from raw resources. Building one needs a current GL context.
 */
public abstract class Program {

    /**
     * Set by the constructor and used by subclasses to look up their uniforms and attributes.
     */
    protected int mProgramHandle;

    /**
     * Compiles both shaders and links them; a compile or link error throws with GL's log.
     */
    public Program(Context context, int vertexShaderRawId, int fragmentShaderRawId) {
        // Both shaders compile before any program exists, so a compile error throws with no
        // program object made.
        int vertexShaderHandle = createShader(RawStringHelper.getString(context, vertexShaderRawId), GLES20.GL_VERTEX_SHADER);
        int fragmentShaderHandle = createShader(RawStringHelper.getString(context, fragmentShaderRawId), GLES20.GL_FRAGMENT_SHADER);

        mProgramHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgramHandle, vertexShaderHandle);
        GLES20.glAttachShader(mProgramHandle, fragmentShaderHandle);
        GLES20.glLinkProgram(mProgramHandle);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(mProgramHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On a failed link the program is deleted before throwing, so no half-built program stays
        // around.
        if (linkStatus[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(mProgramHandle);
            GLES20.glDeleteProgram(mProgramHandle);
            throw new RuntimeException("Error linking program: " + log);
        }
    }

    /**
     * Compiles a shader of the given type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER) and returns its
     * handle; a compile error throws with GL's log.
     */
    public static int createShader(String source, int type) {
        int shaderHandle = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderHandle, source);
        GLES20.glCompileShader(shaderHandle);

        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shaderHandle);
            GLES20.glDeleteShader(shaderHandle);
            throw new RuntimeException("Error compiling shader: " + log);
        }
        return shaderHandle;
    }

    /**
     * Points the attribute at data, starting offsetFloats floats in, with size floats per vertex
     * and strideBytes between vertices (0 for tightly packed), and enables it. The buffer is
     * rewound afterwards; GL has already taken the address.
     */
    protected void enableVertexAttribArray(FloatBuffer data, int offsetFloats, int handle, int size, int strideBytes) {
        ((Buffer) data).position(offsetFloats);
        // The position has to be set before this call, because GL takes the pointer from the
        // current position. For example, offsetFloats 3 starts at the fourth float, which is byte
        // 12. GL reads the data only when drawing, so the buffer must stay unchanged until then.
        GLES20.glVertexAttribPointer(handle, size, GLES20.GL_FLOAT, false, strideBytes, data);
        GLES20.glEnableVertexAttribArray(handle);
        ((Buffer) data).position(0);
    }
}
