/*
 * Draws 180 point particles with a shader program read from raw resources. Each particle carries
 * an angle, evenly spaced round a full turn, plus a small random three-channel shade.
 * onSurfaceCreated compiles and links the program, looks up its handles, builds an identity
 * projection matrix, uploads the interleaved particle data into a GL array buffer left bound, and
 * sets the emitter constants. onDrawFrame then passes the matrix, colour, k and a time value that
 * cycles every six seconds as uniforms, and draws the points. Neither GL callback calls the base
 * class, so its clearing, blending and matrix setup are not used here.
 */
package com.dalralix.thewalk.ui.renderers;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.helpers.RawStringHelper;
import com.dalralix.thewalk.ui.renderers.programs.Program;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a nice polar rose.
 */
public class PolarRoseRenderer extends BaseRenderer {

    /**
     * Sizes the emitter arrays, the 16-bytes-per-particle upload and the draw count.
     */
    private static final int NUM_PARTICLES = 180;

    private Emitter emitter = new Emitter();

    /**
     * Handle to a program object.
     */
    private int mShaderProgramHandle;

    /**
     * Attribute handles
     */
    private int maThetaHandle;
    private int maShadeHandle;

    /**
     * Uniform handles
     */
    private int muProjectionMatrixHandle;
    private int muColourHandle;
    private int muKHandle;
    private int muTimeHandle;

    /**
     * Projection matrix passed to the shader: identity with the y axis
     * scaled by the aspect ratio.
     */
    private FloatBuffer mScaleMatrixBuffer;

    /**
     * GL work waits for onSurfaceCreated, where a context exists.
     */
    public PolarRoseRenderer(Context context) {
        super(context);
    }

    /**
     * Creates a new program from the vertex and fragment shaders stored
     * in the raw resource folders.
     * @return A handle to the program.
     */
    private int createShaderProgram(Context context) {
        String vertexShader = RawStringHelper.getString(context, R.raw.vsh_rose_emitter),
               fragmentShader = RawStringHelper.getString(context, R.raw.fsh_rose_emitter);

        int vertexShaderHandle = Program.createShader(vertexShader, GLES20.GL_VERTEX_SHADER);
        int fragmentShaderHandle = Program.createShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER);

        return createProgram(vertexShaderHandle, fragmentShaderHandle);
    }

    /**
     * Returns a non-zero linked program or throws; on link failure the program is deleted before
     * throwing.
     */
    private int createProgram(int vertexShaderHandle, int fragmentShaderHandle) {
        int programHandle = GLES20.glCreateProgram();

        if (programHandle != 0) {
            // Bind the vertex shader to the program.
            GLES20.glAttachShader(programHandle, vertexShaderHandle);

            // Bind the fragment shader to the program.
            GLES20.glAttachShader(programHandle, fragmentShaderHandle);

            // Attribute bindings take effect at link time, so this must precede glLinkProgram.
            GLES20.glBindAttribLocation(programHandle, 0, "aTheta");

            // Link the two shaders together into a program.
            GLES20.glLinkProgram(programHandle);

            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program.
            if (linkStatus[0] == 0)
            {
                GLES20.glDeleteProgram(programHandle);
                programHandle = 0;
            }
        }

        if (programHandle == 0)
        {
            throw new RuntimeException("Error creating program.");
        }
        return programHandle;
    }

    private void loadParticles() {
        for (int i = 0; i < NUM_PARTICLES; i++) {
            // Angle for particle i is i/180 of a turn in radians; i = 45 gives 90 degrees, and i =
            // 179 gives 358, so 360 is not repeated.
            emitter.thetas[i] = (float) Math.toRadians((i / (float) NUM_PARTICLES) * 360);
            // Each channel is drawn from [-0.25, 0.25).
            emitter.shades[i][0] = uniform(-0.25f, 0.25f);
            emitter.shades[i][1] = uniform(-0.25f, 0.25f);
            emitter.shades[i][2] = uniform(-0.25f, 0.25f);
        }

        // Four floats per particle (theta, then three shade values) take 16 bytes, which matches
        // the stride and offsets used in onDrawFrame.
        FloatBuffer particleThetasBuffer = ByteBuffer.allocateDirect(NUM_PARTICLES * 16).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < NUM_PARTICLES; i++) {
            particleThetasBuffer.put(emitter.thetas[i]);
            particleThetasBuffer.put(emitter.shades[i][0]);
            particleThetasBuffer.put(emitter.shades[i][1]);
            particleThetasBuffer.put(emitter.shades[i][2]);

        }
        // Rewound so glBufferData reads from the first float.
        particleThetasBuffer.position(0);

        // Allocate a buffer.
        final int[] buffers = new int[1];
        // The buffer name is not stored. It stays bound to GL_ARRAY_BUFFER, so the attribute
        // offsets in onDrawFrame are read as offsets into it.
        GLES20.glGenBuffers(1, buffers, 0);

        // Bind to the buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);

        // Transfer the data to the buffer.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, NUM_PARTICLES * 16, particleThetasBuffer, GLES20.GL_STATIC_DRAW);
    }

    private void loadEmitter() {
        // k and colour are only handed to the shader as uK and uColour.
        emitter.k = 4;
        emitter.colour[0] = 0.76f;
        emitter.colour[1] = 0.12f;
        emitter.colour[2] = 0.34f;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        mShaderProgramHandle = createShaderProgram(getContext());
        // A Java assert, so the check runs only when assertions are enabled.
        assert GLES20.glIsProgram(mShaderProgramHandle);
        GLES20.glUseProgram(mShaderProgramHandle);

        muKHandle = GLES20.glGetUniformLocation(mShaderProgramHandle, "uK");
        muProjectionMatrixHandle = GLES20.glGetUniformLocation(mShaderProgramHandle, "uProjectionMatrix");
        muColourHandle = GLES20.glGetUniformLocation(mShaderProgramHandle, "uColour");
        muTimeHandle = GLES20.glGetUniformLocation(mShaderProgramHandle, "uTime");
        maThetaHandle = GLES20.glGetAttribLocation(mShaderProgramHandle, "aTheta");
        maShadeHandle = GLES20.glGetAttribLocation(mShaderProgramHandle, "aShade");

        // With a ratio of 1 the matrix below is the identity.
        float aspectRatio = 1f;
        // 16 floats of 4 bytes each
        mScaleMatrixBuffer = ByteBuffer.allocateDirect(4 * 16).order
                (ByteOrder.nativeOrder()).asFloatBuffer();
        mScaleMatrixBuffer.put(new float[] {
                1f, 0f, 0f, 0f,
                0f, aspectRatio, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
            });
        mScaleMatrixBuffer.position(0);

        loadParticles();

        loadEmitter();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Wraps every 6000 ms, so the time uniform restarts every six seconds.
        long time = System.currentTimeMillis() % 6000L;

        // Without this, old frames are still visible
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Interpret alpha:
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUniformMatrix4fv(muProjectionMatrixHandle, 1, false, mScaleMatrixBuffer);
        GLES20.glUniform3f(muColourHandle, emitter.colour[0], emitter.colour[1], emitter.colour[2]);
        GLES20.glUniform1f(muKHandle, emitter.k);
        // Scales milliseconds into a range from 0 to about 0.191; 3000 ms gives about 0.0955.
        GLES20.glUniform1f(muTimeHandle, (float) (time / 31415.926535897932));

        GLES20.glEnableVertexAttribArray(maThetaHandle);
        // Theta is the first float of each 16-byte record.
        GLES20.glVertexAttribPointer(maThetaHandle, 1, GLES20.GL_FLOAT, false, 16, 0);

        GLES20.glEnableVertexAttribArray(maShadeHandle);
        // The three shade floats start 4 bytes into each record, right after theta.
        GLES20.glVertexAttribPointer(maShadeHandle, 3, GLES20.GL_FLOAT, false, 16, 4);


        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, NUM_PARTICLES);

        GLES20.glDisableVertexAttribArray(maThetaHandle);
        GLES20.glDisableVertexAttribArray(maShadeHandle);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Screen dimensions may have changed, update our viewport!
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * CPU-side copy of the particle angles and shades plus the emitter constants sent as uniforms.
     */
    private class Emitter {
        float[] thetas = new float[NUM_PARTICLES];
        float[][] shades = new float[NUM_PARTICLES][3];
        int k;
        float[] colour = new float[3];
    }

    private float uniform(float min, float max) {
        // Math.random is in [0, 1), so the result lies in [min, max).
        return (float) (Math.random() * (max - min) + min);
    }
}
