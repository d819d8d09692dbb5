/*
 * Runs a fixed pool of falling snow or rain particles whose per-vertex data live in one float
 * buffer that a GL program draws each frame. The constructor sizes the pool from the profile and
 * writes each particle's constant corner and texture data once. In onDraw, elapsed microseconds
 * are measured, emitParticles pops dead particles at a steady rate, and createParticle writes
 * their random spawn attributes. Each particle's update pushes it back onto the dead stack once
 * its cycle time has passed. The buffer, the dead stack and the time fields are shared by these
 * calls, so each frame must compute its time step before emitting.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import android.opengl.GLES20;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.props.Prop;
import com.dalralix.thewalk.ui.renderers.weather.programs.WeatherFallingProgram;
import com.dalralix.tools.profile.Profiler;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Snow or rain
 *
 */
public class FallingParticleEffect extends Prop {

    /**
     * Each vertex holds 10 floats: 4 constants (corner at 0-1, texture coordinate at 2-3), then 6
     * spawn values (position 4-5, born 6, cycle time 7, scale 8, rotation 9).
     */
    public static final int PARTICLE_ATTRIBUTE_COUNT = 10;
    public static final int PARTICLE_CONSTANTS_COUNT = 4;
    private static final boolean DEBUG = false, PROFILE_DESERIALISATION = false;

    // indices into the per-vertex constants
    public static final int INDEX_ORIGIN = 0;
    public static final int INDEX_TEXTURECOORD = 2;
    // indices into the per-particle attributes, stored after the constants
    public static final int INDEX_POSITION = 0;
    /**
     * These offsets are relative to the end of the constants, so born at 2 lands at float 6 of a
     * vertex.
     */
    public static final int INDEX_BORN = INDEX_POSITION + 2;
    public static final int INDEX_CYCLETIME = INDEX_BORN + 1;
    public static final int INDEX_SCALE = INDEX_CYCLETIME + 1;
    public static final int INDEX_ROTATION = INDEX_SCALE + 1;

    private final float MAP_WIDTH = 320;    // (not used anywhere)
    private final float mCamHeight = 1;
    private final BaseRenderer mRenderer;
    private final int mNumberOfParticles;
    private final float mEmissionRate;
    private float mParticleEmissionTimer = 0;
    private int mMaxEmissionBatch;
    private boolean mIsEmitting = true;
    private int mEmissionCounter;
    private LinkedList<FallingParticle> mParticles;
    private Stack<FallingParticle> mDeadParticles;
    private float[] mParticleConstantsArray;
    private float[] mNewParticleArray;
    private FloatBuffer mParticleAttributeBuffer;
    private long mCurrentTime = 0;
    private long timeDelta;
    private final float MAP_HEIGHT;
    private float mCamX;
    private final Range mAlphaRange;
    private final Range mScaleRange;
    private final Range mCycleTimeRange;
    private final int mLockToFallDirection;
    private final int mUseLinearScaling;
    private final Texture mTexture;
    private final int mTextureSize;
    private long mInitialTime;
    private FallingParticle particle;
    private long mLastTimeCheck;
    private int frame;

    /**
     * create particle effect
     * @param renderer world renderer
     * @param profile particles profile
     */
    public FallingParticleEffect(BaseRenderer renderer, FallingWeatherProfile profile) {
        super(renderer);

        mRenderer = renderer;


        mNumberOfParticles = profile.mParticleCount;
        // Emission is paced so the pool turns over once per longest cycle; 500 particles with a
        // 0.7 s maximum give about 714 per second, and the batch cap below becomes (int)(714 / 30)
        // + 1 = 24 per frame.
        mEmissionRate = mNumberOfParticles / profile.mCycleTimeRange.getMax();    // particles per second
        mMaxEmissionBatch = (int) (mEmissionRate / 30) + 1;    // most particles emitted in a single frame
        mParticles = new LinkedList<FallingParticle>();
        mDeadParticles = new Stack<FallingParticle>();
        mParticleConstantsArray = new float[PARTICLE_CONSTANTS_COUNT];
        mNewParticleArray = new float[PARTICLE_ATTRIBUTE_COUNT - PARTICLE_CONSTANTS_COUNT];
        // Each particle has six vertices (two triangles) of PARTICLE_ATTRIBUTE_COUNT floats, so
        // 500 particles need 30000 floats.
        mParticleAttributeBuffer = makeFloatBuffer(mNumberOfParticles * PARTICLE_ATTRIBUTE_COUNT * 6);

        MAP_HEIGHT = profile.mMapHeight;

        // initial camera position
        mCamX = (160);

        mAlphaRange = profile.mAlphaRange;
        mScaleRange = profile.mScaleRange;
        mCycleTimeRange = profile.mCycleTimeRange;
        mLockToFallDirection = profile.mLockToFallDirection;
        mUseLinearScaling = profile.mUseLinearScaling;
        mTexture = profile.mTexture;
        mTextureSize = profile.mTextureSize;


        // Must run after the buffer is allocated, since it writes every particle's constants into
        // it.
        createParticleObjects();

        // The start time anchors every later timestamp; mLastTimeCheck starts near zero, so the
        // first frame's delta covers the time since construction.
        mInitialTime = System.nanoTime();
        // Times are kept in microseconds since construction, held in a long.
        mLastTimeCheck = (System.nanoTime() - mInitialTime) / 1000;
    }

    /**
     * create those particles
     */
    public void createParticleObjects() {
        // Every particle starts on the dead stack, so none is alive until emitParticles pops it.
        for (int i = 0; i < mNumberOfParticles; i++) {
            FallingParticle particle = new FallingParticle(this, i);
            particle.setVerts();
            mParticles.add(particle);
            mDeadParticles.push(particle);

            for (int j = 0; j < particle.getPointCount(); j++) {
                mParticleConstantsArray[INDEX_ORIGIN] = particle.getVert(j * 2);
                mParticleConstantsArray[INDEX_ORIGIN + 1] = particle.getVert((j * 2) + 1);
                mParticleConstantsArray[INDEX_TEXTURECOORD] = particle.getTextureCoords(j * 2);
                mParticleConstantsArray[INDEX_TEXTURECOORD + 1] = particle.getTextureCoords((j * 2) + 1);

                // Vertex j of particle id starts at float (id * 6 + j) * 10; the four constants
                // fill its first slots and are written only here, since spawns write from offset 4
                // onward.
                mParticleAttributeBuffer.position(((particle.getID() * particle.getPointCount() + j) * PARTICLE_ATTRIBUTE_COUNT) + 0);
                mParticleAttributeBuffer.put(mParticleConstantsArray);
            }
        }
    }

    /**
     * emit (create) alive particles
     */
    public void emitParticles() {
        // timeDelta is in microseconds; a particle is owed whenever the timer is below zero, and
        // each emission adds back one interval (1000000 / rate, about 1400 µs at 714 per second).
        // The loop stops at the batch cap or when the pool is empty, leaving the remaining debt
        // for later frames.
        mParticleEmissionTimer -= timeDelta;
        mEmissionCounter = 0;
        while (mEmissionCounter < mMaxEmissionBatch && mParticleEmissionTimer < 0 && mDeadParticles.size() > 0) {
            mEmissionCounter++;
            mParticleEmissionTimer += 1000000f / mEmissionRate;
            createParticle();
        }
    }

    /**
     * create single particle
     */
    public void createParticle() {
        if (mDeadParticles.size() != 0) {
            particle = mDeadParticles.pop();

            // x is spread over 0..320 and y over 0..MAP_HEIGHT from the profile.
            mNewParticleArray[INDEX_POSITION] = (float) (Math.random() * 320);
            mNewParticleArray[INDEX_POSITION + 1] = (float) (Math.random() * MAP_HEIGHT);
            mNewParticleArray[INDEX_BORN] = mCurrentTime;
            // Cycle time is drawn in seconds and stored in microseconds to match mCurrentTime;
            // scale is multiplied by mTextureSize.
            mNewParticleArray[INDEX_CYCLETIME] = mCycleTimeRange.getValue() * 1000000f;
            mNewParticleArray[INDEX_SCALE] = mScaleRange.getValue() * mTextureSize;
            mNewParticleArray[INDEX_ROTATION] = (float) (Math.random() * Math.PI * 2);

            for (int i = 0; i < particle.getPointCount(); i++) {
                // Only the six spawn floats after the constants are overwritten, at the same
                // offset within each of the particle's six vertices.
                mParticleAttributeBuffer.position(((particle.getID() * particle.getPointCount() + i) * PARTICLE_ATTRIBUTE_COUNT) + PARTICLE_CONSTANTS_COUNT);
                mParticleAttributeBuffer.put(mNewParticleArray);
            }

            // The particle dies once the current time exceeds born + cycle time, both in
            // microseconds.
            particle.resetAttributes(mNewParticleArray[INDEX_CYCLETIME], mNewParticleArray[INDEX_BORN]);
            particle = null;
        }
    }

    /**
     * kill (not displayed) particle when particle
     * "cycle" time is over
     * @param particle given particle
     */
    public void killParticle(FallingParticle particle) {
        // Because the stack is last in, first out, a just-killed particle is the next one reused.
        mDeadParticles.push(particle);
    }

    /**
     * draw particles when possible
     * @param scratchFloat buffer
     */
    @Override
    protected void onDraw(FloatBuffer scratchFloat) {
        Profiler profiler = Profiler.NULL_PROFILER;

        // Elapsed time is truncated to microseconds, held in a long so that it does not overflow.
        mCurrentTime = (System.nanoTime() - mInitialTime) / 1000;
        // The delta since the previous frame drives emission pacing.
        timeDelta = mCurrentTime - mLastTimeCheck;

        mLastTimeCheck = mCurrentTime;

        if (mIsEmitting) {
            emitParticles();
        }


        // Each update may call killParticle, returning expired particles to the dead stack before
        // the draw.
        for (FallingParticle p : mParticles) {
            p.update(mCurrentTime);
        }


        mRenderer.setBlendMode(BaseRenderer.BlendMode.TRUE_ALPHA);

        WeatherFallingProgram.get().start(
                scratchFloat,
                mParticleAttributeBuffer,
                mTexture,
                mCurrentTime,
                mAlphaRange,
                mCamHeight,
                mCamX,
                mRenderer.getWixelYTranslation(),
                mLockToFallDirection,
                mUseLinearScaling
        );

        // Every pool slot is drawn each frame, capacity / 10 = particles * 6 vertices, whether or
        // not its particle is currently alive.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mParticleAttributeBuffer.capacity() / PARTICLE_ATTRIBUTE_COUNT);

        WeatherFallingProgram.get().finish();

        // Restores the renderer's default blend mode after the TRUE_ALPHA pass.
        mRenderer.setBlendMode();

        profiler.finish();

        frame++;
    }
}
