/*
 * Drives a fire effect from a fixed pool of particles whose full per-vertex state sits in one
 * float buffer that FireParticleProgram draws with the current time. The constructor sizes the
 * pool from the profile and calls simulateFullCycle, which backdates the start time and emits over
 * simulated past steps so the fire appears already burning. Each onDraw measures elapsed
 * microseconds, emits dead particles at a paced rate, and lets each particle's update return it to
 * the dead stack once its lifespan ends. createParticle rotates and scales a particle's corners on
 * the CPU and writes all 14 floats of every vertex.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import android.opengl.GLES20;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.props.Prop;
import com.dalralix.thewalk.ui.renderers.weather.programs.FireParticleProgram;
import com.dalralix.tools.profile.Profiler;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Fire
 *
 */
public class FireParticleEffect extends Prop {

    /**
     * The slots fill 0..13 exactly: origin 0-1, texture 2-3, start position 4-5, drift velocity 6,
     * drift angle 7, born 8, angle delta 9, alpha 10, scale delta 11, lifespan 12, height 13.
     */
    public static final int PARTICLE_ATTRIBUTE_COUNT = 14;
    private static final boolean PROFILE_DESERIALISATION = false, DEBUG = false;

    public static final int INDEX_ORIGIN = 0;
    public static final int INDEX_TEXTURECOORD = 2;
    public static final int INDEX_START_POSITION = INDEX_TEXTURECOORD + 2;
    public static final int INDEX_DRIFT_VELOCITY = INDEX_START_POSITION + 2;
    public static final int INDEX_DRIFT_ANGLE = INDEX_DRIFT_VELOCITY + 1;
    public static final int INDEX_BORN = INDEX_DRIFT_ANGLE + 1;
    public static final int INDEX_ALPHA = INDEX_BORN + 2;
    public static final int INDEX_SCALE_DELTA = INDEX_ALPHA + 1;
    /**
     * Derived from INDEX_BORN + 1, it takes slot 9, between born at 8 and alpha at 10.
     */
    public static final int INDEX_ANGLE_DELTA = INDEX_BORN + 1;
    public static final int INDEX_LIFESPAN = INDEX_SCALE_DELTA + 1;
    public static final int INDEX_HEIGHT = INDEX_LIFESPAN + 1;
    private final BaseRenderer mRenderer;
    private final int mNumberOfParticles;
    private final float mEmissionRate;
    private float mParticleEmissionTimer = 0;
    private int mMaxEmissionBatch;
    private boolean mIsEmitting = true;
    private int mEmissionCounter;
    private LinkedList<FireParticle> mParticles;
    private Stack<FireParticle> mDeadParticles;
    private float[] mNewParticleArray;
    private FloatBuffer mParticleAttributeBuffer;
    private long mCurrentTime = 0;
    private long timeDelta;
    private final Range mAlphaRange;
    private final Range mInitialScaleRange;
    private final Range mScaleDeltaRange;
    private final Range mAngleRange;
    private final Range mAngleDeltaRange;
    private final Range mLifeTimeRange;
    private final Range mHeight;
    private final Range mDriftAngle;
    private final Range mDrift;
    private float[] mPosition;
    private final Range mInitialDisplaceRange;
    private final Texture mTexture;
    private final int mTextureSize;
    private long mInitialTime;

    private int frame;

    private FireParticle particle;

    private float angle;

    private float size;

    private long mLastTimeCheck;

    public FireParticleEffect(BaseRenderer renderer, FireEffectProfile profile) {
        super(renderer);

        mRenderer = renderer;

        mNumberOfParticles = profile.mParticleCount;
        // Pacing turns the pool over once per longest lifetime; for example, 200 particles with a
        // 2 s maximum emit 100 per second, capped at (int)(100 / 30) + 1 = 4 per frame.
        mEmissionRate = mNumberOfParticles / profile.mLifeTimeRange.getMax();    // particles per second
        mMaxEmissionBatch = (int) (mEmissionRate / 30) + 1;    // most particles emitted in a single frame
        mParticles = new LinkedList<FireParticle>();
        mDeadParticles = new Stack<FireParticle>();
        mNewParticleArray = new float[PARTICLE_ATTRIBUTE_COUNT];
        // Six vertices of 14 floats per particle.
        mParticleAttributeBuffer = makeFloatBuffer(mNumberOfParticles * PARTICLE_ATTRIBUTE_COUNT * 6);

        mAlphaRange = profile.mAlphaRange;
        mInitialScaleRange = profile.mInitialScaleRange;
        mScaleDeltaRange = profile.mScaleDeltaRange;
        // Initial rotation is drawn from a full turn, -π..π, rather than from the profile.
        mAngleRange = new Range(-(float) Math.PI, (float) Math.PI);
        mAngleDeltaRange = profile.mRotationSpeedRange;
        mLifeTimeRange = profile.mLifeTimeRange;
        mHeight = profile.mHeight;
        mDriftAngle = profile.mDriftAngle;
        mDrift = profile.mDrift;
        mPosition = new float[]{profile.mPosX, profile.mPosY};
        mInitialDisplaceRange = profile.mInitialDisplace;
        mTexture = profile.mTexture;
        mTextureSize = profile.mTextureSize;


        // The pool must exist before the pre-warm emits from it.
        createParticleObjects();
        simulateFullCycle();
    }

    public void createParticleObjects() {
        for (int i = 0; i < mNumberOfParticles; i++) {
            FireParticle particle = new FireParticle(this, i);
            mParticles.add(particle);
            mDeadParticles.push(particle);
        }
    }

    /**
     * pre-warm the effect by emitting particles over three quarters of the longest lifetime
     */
    public void simulateFullCycle() {
        // secs holds nanoseconds: three quarters of the longest lifetime, e.g. 1.5e9 for 2 s.
        long secs = (long) (1000000000f * mLifeTimeRange.getMax() * 3 / 4);
        // Backdating mInitialTime by that span lets onDraw's clock continue from where the
        // simulated loop ends.
        mInitialTime = System.nanoTime() - secs;
        // Simulated time is in microseconds and steps by one emission interval (10000 µs at 100
        // per second), so each step emits about one particle.
        int time = (int) (secs / 1000);
        timeDelta = (int) (1000000f / mEmissionRate);
        mCurrentTime = 0;
        // Particles are not updated inside this loop, so none returns to the stack here; any
        // already past their lifespan are removed on the first onDraw.
        while (mCurrentTime < time) {
            mCurrentTime += timeDelta;
            emitParticles();
        }
        // Makes the first real frame's delta cover only the time since the simulation.
        mLastTimeCheck = mCurrentTime;
    }

    public void emitParticles() {
        mParticleEmissionTimer -= timeDelta;
        mEmissionCounter = 0;
        while (mEmissionCounter < mMaxEmissionBatch && mParticleEmissionTimer < 0 && mDeadParticles.size() > 0) {
            // Adding one interval per particle keeps the average at mEmissionRate, and debt left
            // by the batch cap carries into the next frame.
            mParticleEmissionTimer += 1000000f / mEmissionRate;
            createParticle();
            mEmissionCounter++;
        }
    }

    public void createParticle() {
        if (mDeadParticles.size() != 0) {

            // The particle is only peeked here and popped after its buffer data is written.
            particle = mDeadParticles.peek();


            // Each axis gets its own random offset from the emitter position.
            mNewParticleArray[INDEX_START_POSITION] = mPosition[0] + mInitialDisplaceRange.getValue();
            mNewParticleArray[INDEX_START_POSITION + 1] = mPosition[1] + mInitialDisplaceRange.getValue();

            mNewParticleArray[INDEX_DRIFT_VELOCITY] = mDrift.getValue();
            mNewParticleArray[INDEX_DRIFT_ANGLE] = mDriftAngle.getValue();
            mNewParticleArray[INDEX_HEIGHT] = mHeight.getValue();

            mNewParticleArray[INDEX_BORN] = mCurrentTime;
            mNewParticleArray[INDEX_ALPHA] = mAlphaRange.getValue();
            mNewParticleArray[INDEX_SCALE_DELTA] = mScaleDeltaRange.getValue();
            mNewParticleArray[INDEX_ANGLE_DELTA] = mAngleDeltaRange.getValue();
            // Lifespan is stored in seconds in the buffer but passed to resetAttributes in
            // microseconds below.
            mNewParticleArray[INDEX_LIFESPAN] = mLifeTimeRange.getValue();

            // Rotation and size are baked into the corner coordinates by setVerts rather than
            // stored as attributes.
            angle = mAngleRange.getValue();
            size = mInitialScaleRange.getValue() * mTextureSize;
            particle.setVerts(size, angle);

            for (int i = 0; i < particle.getPointCount(); i++) {
                mNewParticleArray[INDEX_ORIGIN] = particle.getVert(i * 2);
                mNewParticleArray[INDEX_ORIGIN + 1] = particle.getVert((i * 2) + 1);

                mNewParticleArray[INDEX_TEXTURECOORD] = particle.getTextureCoords(i * 2);
                mNewParticleArray[INDEX_TEXTURECOORD + 1] = particle.getTextureCoords((i * 2) + 1);

                // Vertex i of particle id starts at float (id * 6 + i) * 14; the whole vertex,
                // corner and texture included, is rewritten on each spawn.
                mParticleAttributeBuffer.position(((particle.getID() * particle.getPointCount() + i) * PARTICLE_ATTRIBUTE_COUNT));
                mParticleAttributeBuffer.put(mNewParticleArray);
            }

            particle.resetAttributes(mNewParticleArray[INDEX_LIFESPAN] * 1000000f, mNewParticleArray[INDEX_BORN]);

            mDeadParticles.pop();
        }
    }

    /**
     * Called from FireParticle.update once the particle's die time has passed.
     */
    public void killParticle(FireParticle particle) {
        mDeadParticles.push(particle);
    }

    @Override
    protected void onDraw(FloatBuffer scratchFloat) {
        Profiler profiler = Profiler.NULL_PROFILER;

        // Elapsed microseconds since the backdated start, held in a long.
        mCurrentTime = (System.nanoTime() - mInitialTime) / 1000;
        // The first delta is measured from the end of the simulated cycle.
        timeDelta = mCurrentTime - mLastTimeCheck;

        mLastTimeCheck = mCurrentTime;

        if (mIsEmitting) {
            emitParticles();
        }
        profiler.lapTime("particles emitted");

        Profiler updateLoop = Profiler.NULL_PROFILER;
        for (FireParticle p : mParticles) {
            p.update(mCurrentTime);
        }
        updateLoop.finish();
        profiler.lapTime(mParticles.size() + " paricles updated");

        mRenderer.setBlendMode(BaseRenderer.BlendMode.TRUE_ALPHA);

        FireParticleProgram.get().start(
                scratchFloat,
                mParticleAttributeBuffer,
                mTexture,
                mCurrentTime
        );
        profiler.lapTime("rendering started");

        // Draws every pool slot, particles * 6 vertices, alive or not.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mParticleAttributeBuffer.capacity() / PARTICLE_ATTRIBUTE_COUNT);
        profiler.lapTime("draw call completed");

        FireParticleProgram.get().finish();
        profiler.lapTime("rendering finished");

        // Restores the renderer's default blend mode after the TRUE_ALPHA pass.
        mRenderer.setBlendMode();

        profiler.finish();

        frame++;
    }
}
