/*
 * Runs a pooled wind-blown particle effect drawn as one batch of textured quads. The constructor
 * creates the fixed pool with every particle on the dead stack, then simulateFullCycle backdates
 * the clock and pre-emits particles so the first frame is already populated. Each onDraw measures
 * elapsed microseconds, emits a rate-limited batch from the dead stack, lets every particle check
 * its die time (expired ones call killParticle and rejoin the stack), then passes the attribute
 * buffer and time to WeatherWindblownProgram for a single glDrawArrays. Each particle id owns a
 * fixed buffer region that createParticle rewrites on reuse.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import android.opengl.GLES20;

import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.props.Prop;
import com.dalralix.thewalk.ui.renderers.weather.programs.WeatherWindblownProgram;
import com.dalralix.tools.profile.Profiler;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Stack;

public class WindblownParticleEffect extends Prop {

    private static final boolean DEBUG = false;
    private static final boolean PROFILE_DESERIALISATION = false;
    private int frame;

    private WindblownWeatherProfile mProfile;

    /**
     * Float offsets within one vertex's 16-float record: two-float origin, texture coordinate,
     * start, end and two bezier control points, then single floats for born time, cycle time,
     * alpha and rotation speed.
     */
    public static final int INDEX_ORIGIN = 0;
    public static final int INDEX_TEXTURECOORD = 2;
    public static final int INDEX_START_POSITION = 4;
    public static final int INDEX_END_POSITION = 6;
    public static final int INDEX_BEZ_START = 8;
    public static final int INDEX_BEZ_END = 10;
    public static final int INDEX_BORN = 12;
    public static final int INDEX_CYCLETIME = 13;
    public static final int INDEX_ALPHA = 14;
    public static final int INDEX_ANGLE_DELTA = 15;

    public static final int PARTICLE_ATTRIBUTE_COUNT = 16;

    private final BaseRenderer mRenderer;
    private final float MAP_WIDTH = 320f;
    private final float MARGIN = 50;
    private final float MAP_HEIGHT;

    private final Range mAlphaRange, mScaleRange, mAngleRange, mAngleDeltaRange,
            mCycleTimeRange, mDriftRange;
    private final Range mBezierAngleStartRange, mBezierAngleEndRange, mBezierLengthStartRange, mBezierLengthEndRange;

    private final int mTextureSize;
    private final Texture mTexture;
    /**
     * mInitialTime is a System.nanoTime base in nanoseconds; mCurrentTime and mLastTimeCheck are
     * microseconds measured from it.
     */
    private long mInitialTime;
    private long mCurrentTime;
    private long mLastTimeCheck;

    private final int mNumberOfParticles;
    private final float mEmissionRate;

    /**
     * Microsecond balance for pacing: each emitParticles call subtracts the elapsed time and each
     * emitted particle adds one emission interval back, so a negative value means particles are
     * due.
     */
    private float mParticleEmissionTimer = 0;

    private boolean mIsEmitting = true;

    /**
     * mParticles holds the whole pool, alive or dead, and is updated every frame; mDeadParticles
     * holds only those free for reuse, taken last-in first-out.
     */
    private LinkedList<WindblownParticle> mParticles;
    private Stack<WindblownParticle> mDeadParticles;
    private float[] mNewParticleArray;
    private WindblownParticle particle;
    private float size, angle;

    private int mEmissionCounter;
    private int mMaxEmissionBatch;

    private FloatBuffer mParticleAttributeBuffer;

    private long timeDelta;

    public WindblownParticleEffect(BaseRenderer renderer, WindblownWeatherProfile profile) {
        super(renderer);
        mRenderer = renderer;
        mProfile = profile;

        mNumberOfParticles = profile.mParticleCount;
        // Particles per second such that, if each lived the longest cycle time, the pool would
        // just be used up; e.g. 100 particles with a cycle range of 2 to 4 s gives 25 per second.
        mEmissionRate = mNumberOfParticles / profile.mCycleTimeRange.getMax();
        // Caps emissions per call at about one 30 fps frame's worth plus one; at 25 per second
        // (int)(0.83)+1 gives 1, at 100 per second 3+1 gives 4.
        mMaxEmissionBatch = (int)(mEmissionRate/30f) + 1;

        mParticles = new LinkedList<WindblownParticle>();
        mDeadParticles = new Stack<WindblownParticle>();
        mNewParticleArray = new float[PARTICLE_ATTRIBUTE_COUNT];

        mParticleAttributeBuffer = makeFloatBuffer(mNumberOfParticles* PARTICLE_ATTRIBUTE_COUNT *6);

        MAP_HEIGHT = profile.mMapHeight;
        mAlphaRange = profile.mAlphaRange;
        mScaleRange = profile.mScaleRange;
        mAngleRange = new Range(-(float)Math.PI, (float)Math.PI);
        mAngleDeltaRange = profile.mRotationSpeedRange;
        mCycleTimeRange = profile.mCycleTimeRange;
        mDriftRange = profile.mDriftRange;
        mBezierAngleStartRange = profile.mStartAngleRange;
        mBezierAngleEndRange = profile.mEndAngleRange;
        mBezierLengthStartRange = profile.mStartLengthRange;
        mBezierLengthEndRange = profile.mEndLengthRange;
        mTexture = profile.mTexture;
        mTextureSize = profile.mTextureSize;


        createParticleObjects();
        simulateFullCycle();
    }

    public void createParticleObjects() {

        for (int i=0; i<mNumberOfParticles; i++) {
            WindblownParticle p = new WindblownParticle(this, i);
            mParticles.add(p);
            mDeadParticles.push(p);
        }
    }

    public void simulateFullCycle() {
        // Backdating mInitialTime by the shortest cycle time makes the first onDraw read
        // mCurrentTime just past finalTime, continuing the simulated timeline without a jump.
        long startTime = (long)(mCycleTimeRange.getMin() * 1000000000f);
        mInitialTime = System.nanoTime() - startTime;
        int finalTime = (int)(startTime/1000);
        mLastTimeCheck = 0;
        // Steps the simulation one emission interval at a time, in microseconds; with the
        // 100-particle, 2 to 4 s example, timeDelta is 40000 and the 2,000,000 µs run takes 50
        // steps, emitting about 50 particles. None expire here, since update is not called.
        timeDelta = (int) (1000000 / mEmissionRate);

        while (mCurrentTime < finalTime) {
            mCurrentTime += timeDelta;
            emitParticles();
        }
        // Aligns mLastTimeCheck with the simulated clock so the first frame's timeDelta is only
        // the real time elapsed since construction.
        mLastTimeCheck = mCurrentTime; //Reset variable
    }

    public void emitParticles() {
        mParticleEmissionTimer -= timeDelta;
        // Stops at the batch cap, when the balance is no longer negative, or when no particle is
        // free; any deficit left by the cap carries over to the next call.
        for (mEmissionCounter = 0; mEmissionCounter < mMaxEmissionBatch && mParticleEmissionTimer < 0 && mDeadParticles.size() > 0; mEmissionCounter++) {
            mParticleEmissionTimer += 1000000f/mEmissionRate;
            createParticle();
        }
    }

    public void createParticle() {
        if (mDeadParticles.size() != 0) {
            particle = mDeadParticles.peek();

            mNewParticleArray[INDEX_BORN] = mCurrentTime;
            mNewParticleArray[INDEX_ALPHA] = mAlphaRange.getValue();
            // size is the quad's edge length, the scale factor times mTextureSize, since the
            // corner table spans one unit; angle is the quad's initial rotation in radians.
            size = mScaleRange.getValue()*mTextureSize;
            angle = mAngleRange.getValue();
            mNewParticleArray[INDEX_ANGLE_DELTA] = mAngleDeltaRange.getValue();

            // Cycle time is given in seconds and stored in microseconds to match mCurrentTime, so
            // the die time set below is born plus this value.
            mNewParticleArray[INDEX_CYCLETIME] = mCycleTimeRange.getValue() * 1000f * 1000f;

            // Each direction starts the path MARGIN beyond one map edge and ends MARGIN beyond the
            // opposite one, with a random cross-axis start and a drifted end; e.g. TO_LEFT runs x
            // from 370 to -50.
            switch (mProfile.mWindDirection) {
                case TO_LEFT:
                    mNewParticleArray[INDEX_START_POSITION] = MAP_WIDTH+MARGIN;
                    mNewParticleArray[INDEX_START_POSITION + 1] = (float) (Math.random()*MAP_HEIGHT);
                    mNewParticleArray[INDEX_END_POSITION] = -MARGIN;
                    mNewParticleArray[INDEX_END_POSITION + 1] = mNewParticleArray[INDEX_START_POSITION + 1] + mDriftRange.getValue();
                    break;
                case TO_RIGHT:
                    mNewParticleArray[INDEX_START_POSITION] = -MARGIN;
                    mNewParticleArray[INDEX_START_POSITION + 1] = (float)(Math.random()*MAP_HEIGHT);
                    mNewParticleArray[INDEX_END_POSITION] = MAP_WIDTH+MARGIN;
                    mNewParticleArray[INDEX_END_POSITION + 1] = mNewParticleArray[INDEX_START_POSITION + 1] + mDriftRange.getValue();
                    break;
                case TO_TOP:
                    mNewParticleArray[INDEX_START_POSITION] = (float) (Math.random()*MAP_WIDTH);
                    mNewParticleArray[INDEX_START_POSITION + 1] = -MARGIN;
                    mNewParticleArray[INDEX_END_POSITION] = mNewParticleArray[INDEX_START_POSITION] + mDriftRange.getValue();
                    mNewParticleArray[INDEX_END_POSITION + 1] = MAP_HEIGHT+MARGIN;
                    break;
                case TO_BOTTOM:
                    mNewParticleArray[INDEX_START_POSITION] = (float) (Math.random()*MAP_WIDTH);
                    mNewParticleArray[INDEX_START_POSITION + 1] = MAP_HEIGHT+MARGIN;
                    mNewParticleArray[INDEX_END_POSITION] = mNewParticleArray[INDEX_START_POSITION] + mDriftRange.getValue();
                    mNewParticleArray[INDEX_END_POSITION + 1] = -MARGIN;
                    break;
                default:
                    System.out.println("WindblownParticleEffect wind direction not understood");
                    break;
            }

            // Each control point sits at a length and angle from its path endpoint, with sin on x
            // and cos on y, so angle 0 offsets along +y; e.g. length 10 at angle PI/2 shifts the
            // start by (10, 0).
            mNewParticleArray[INDEX_BEZ_START] = (float) (mBezierLengthStartRange.getValue() * Math.sin(mBezierAngleStartRange.getValue())) + mNewParticleArray[INDEX_START_POSITION];
            mNewParticleArray[INDEX_BEZ_START + 1] = (float) (mBezierLengthStartRange.getValue() * Math.cos(mBezierAngleStartRange.getValue())) + mNewParticleArray[INDEX_START_POSITION + 1];
            mNewParticleArray[INDEX_BEZ_END] = (float) (mBezierLengthEndRange.getValue() * Math.sin(mBezierAngleEndRange.getValue())) + mNewParticleArray[INDEX_END_POSITION];
            mNewParticleArray[INDEX_BEZ_END + 1] = (float) (mBezierLengthEndRange.getValue() * Math.cos(mBezierAngleEndRange.getValue())) + mNewParticleArray[INDEX_END_POSITION + 1];

            particle.setVerts(size, angle);

            // Now insert all the triangle vertex data into the attribute array.
            for (int i = 0; i < particle.getPointCount(); i++) {
                mNewParticleArray[INDEX_ORIGIN] = particle.getVert(i*2);
                mNewParticleArray[INDEX_ORIGIN + 1] = particle.getVert(i*2+1);
                mNewParticleArray[INDEX_TEXTURECOORD] = particle.getTextureCoords(i*2);
                mNewParticleArray[INDEX_TEXTURECOORD + 1] = particle.getTextureCoords(i*2+1);

                // Vertex i of particle id goes at record id*6 + i, so id 3, vertex 2 starts at
                // float (18+2)*16 = 320; reusing a particle overwrites only its own six records.
                mParticleAttributeBuffer.position(
                (particle.getID()*particle.getPointCount() + i)
                        * PARTICLE_ATTRIBUTE_COUNT);
                mParticleAttributeBuffer.put(mNewParticleArray);
            }
            // Born time plus cycle time, both in microseconds, gives the die time that update
            // compares against mCurrentTime.
            particle.resetAttributes(mNewParticleArray[INDEX_CYCLETIME], mNewParticleArray[INDEX_BORN]);
            mDeadParticles.pop();
        }
    }

    public void killParticle(WindblownParticle particle) {
        mDeadParticles.push(particle);
    }

    @Override
    protected void onDraw(FloatBuffer camera) {
        Profiler profiler = Profiler.NULL_PROFILER;

        // Microseconds since mInitialTime, held in a long so that it does not overflow.
        mCurrentTime = (System.nanoTime() - mInitialTime) / 1000;
        timeDelta = mCurrentTime - mLastTimeCheck;
        mLastTimeCheck = mCurrentTime;

        if (mIsEmitting) {
            emitParticles();
        }

        profiler.lapTime("particles emitted");
        Profiler updateLoop = Profiler.NULL_PROFILER;
        for (WindblownParticle particle : mParticles) {
            particle.update(mCurrentTime);
        }
        updateLoop.finish();
        profiler.lapTime(mParticles.size() + " paricles updated");



        // True-alpha blending is set only for this draw and is reset by the no-argument
        // setBlendMode after the program finishes.
        mRenderer.setBlendMode(BaseRenderer.BlendMode.TRUE_ALPHA);
        WeatherWindblownProgram.get().start(camera,
                mParticleAttributeBuffer,
                mTexture,
                mCurrentTime

        );
        profiler.lapTime("rendering started");

        // Draws every slot, including dead particles, whose stale data is still in the buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mParticleAttributeBuffer.capacity()/PARTICLE_ATTRIBUTE_COUNT);
        profiler.lapTime("draw call completed");

        WeatherWindblownProgram.get().finish();
        profiler.lapTime("rendering finished");
        mRenderer.setBlendMode();

        profiler.finish();
        frame++;
    }
}
