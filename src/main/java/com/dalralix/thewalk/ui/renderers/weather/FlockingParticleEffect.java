/*
 * Simulates and draws a flock of birds as textured quads. The constructor writes each bird's quad
 * corners and texture coordinates into an interleaved float buffer once. Every onDraw then
 * measures elapsed microseconds, runs update to steer and move each FlockingParticle and rewrite
 * its dynamic attributes, and draws all quads through FlockingProgram. When every bird has left
 * the map and its margin, regenerateFlock respawns the whole flock beyond one edge. Loop counters
 * and scratch values are fields shared between methods, so these methods are not reentrant.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.props.Prop;
import com.dalralix.thewalk.ui.renderers.weather.programs.FlockingProgram;
import com.dalralix.tools.profile.Profiler;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * Represents OpenGL state for performing a particle-based effect.
 * Updates and transforms the input data and passes it to {@link FlockingProgram}.
 */
public class FlockingParticleEffect extends Prop {
    private static final boolean DEBUG_ATTRIB = false;
    private static final boolean PROFILE_DESERIALISATION = false;
    public static final int PARTICLE_STATIC_ATTRIBUTES = 4;
    /**
     * Each vertex holds nine floats: four written once (origin x, y and texture x, y) and five
     * rewritten every frame (position x, y, cycle time, cycle progress, angle), at the offsets
     * below.
     */
    public static final int PARTICLE_ATTRIBUTE_COUNT = PARTICLE_STATIC_ATTRIBUTES + 5;

    // each of these indexes gives the index in the data array
    // of the first element of said attribute set - which corresponds to the X coordinate
    // example: using INDEX_POSITION gives the index of the x value of position
    //         you can add 1 to get the y value.
    public static final int INDEX_ORIGIN = 0;
    public static final int INDEX_TEXTURE = 2;
    public static final int INDEX_POSITION = 4;
    public static final int INDEX_CYCLE_TIME = 6;
    public static final int INDEX_CYCLE_PROGRESS = 7;
    public static final int INDEX_ANGLE = 8;

    private final FloatBuffer mParticleAttributeBuffer;
    private final int mNumberOfParticles;

    private final Texture mTexture;
    private final int mTextureSize;

    private RectF startingRect;

    private int mCurrentTime;
    private int mBornTime;
    private int mLastTimeCheck;

    private float mFlapTime;

    private long mInitialTime;

    private FlockingParticle particle;
    private FlockingParticle nearParticle;

    private int wrappedIndex;
    private int otherIndex;
    private int index;
    private int timeDelta;
    private int particlesOutsideBounds;

    private ArrayList<FlockingParticle> mParticles;

    private float distance;

    private final float MAP_WIDTH = 320f;
    private final float MARGIN = 250f;

    private final float MAP_HEIGHT;

    public FlockingParticleEffect(BaseRenderer baseRenderer, FlockingEffectProfile profile) {
        super(baseRenderer);
        System.out.println("FlockingParticleEffect: constructed");
        MAP_HEIGHT = profile.mMapHeight;

        mNumberOfParticles = profile.mParticleCount;
        mTexture = profile.mTexture;
        mTextureSize = profile.mTextureSize;

        mParticles = new ArrayList<>();
        // Each bird has six unindexed vertices forming two triangles, and every vertex carries all
        // nine floats; 30 birds need 30 × 6 × 9 = 1620 floats.
        mParticleAttributeBuffer = makeFloatBuffer(mNumberOfParticles * 6 * PARTICLE_ATTRIBUTE_COUNT);
        mFlapTime = 0.75f;

        // The particles must exist before regenerateFlock runs, because it places every particle
        // in mParticles. The time base is set before the first time check so that elapsed values
        // start near zero.
        createParticleObjects(profile);

        mInitialTime = System.nanoTime();
        mLastTimeCheck = (int) ((System.nanoTime() - mInitialTime) / 1000);

        regenerateFlock();
    }

    private final float[] VERTS = new float[]{
            -.5f, -.5f,
            -.5f, .5f,
            .5f, -.5f,
            .5f, .5f};
    private final short[] TEXCOORDS = new short[]{
            0, 0, // bottom left
            0, 1, // top left
            1, 0, // bottom right
            1, 1 // top right
    };
    private final short[] INDICES = new short[]{0, 1, 2, 1, 3, 2};

    public void createParticleObjects(FlockingEffectProfile profile) {
        // INDICES is expanded into six explicit vertices, so the draw call needs no index buffer.
        // The quad is mTextureSize wide and half as tall: with size 14, the corner (-.5, -.5)
        // becomes (-7, -3.5).
        float positions[][] = new float[INDICES.length][2];
        float texcoords[][] = new float[INDICES.length][2];
        for (index = 0; index < INDICES.length; index++) {
            texcoords[index] = new float[]{
                    TEXCOORDS[INDICES[index] * 2], // index 0 is x
                    TEXCOORDS[INDICES[index] * 2 + 1] // index 1 is y
            };
            positions[index] = new float[]{
                    VERTS[INDICES[index] * 2] * mTextureSize, // index 0 is x
                    VERTS[INDICES[index] * 2 + 1] * mTextureSize / 2 // index 1 is y, at half height
            };
        }

        for (int particle = 0; particle < mNumberOfParticles; particle++) {
            FlockingParticle p = new FlockingParticle(particle, MAP_WIDTH / 2, MAP_HEIGHT / 2, profile.mSpeedRange, mFlapTime);
            mParticles.add(p);

            for (int vertex = 0; vertex < 6; vertex++) {
                // Each vertex slot starts at (particle × 6 + vertex) × 9. Only its first four
                // floats are written here; update fills the other five.
                mParticleAttributeBuffer.position((particle * 6 + vertex) * PARTICLE_ATTRIBUTE_COUNT);
                mParticleAttributeBuffer.put(positions[vertex]);
                mParticleAttributeBuffer.put(texcoords[vertex]);
            }
        }
    }

    private float[] averagePosition = new float[2];
    private float[] averageVelocity = new float[2];
    private float[] vectorToCentre = new float[2];
    private float[] normalisedVector = new float[2];

    public void update() {
        averagePosition[0] = 0f;
        averagePosition[1] = 0f;
        averageVelocity[0] = 0f;
        averageVelocity[1] = 0f;

        particlesOutsideBounds = 0;

        for (index = 0; index < mNumberOfParticles; index++) {
            particle = mParticles.get(index);

            averagePosition[0] += particle.x;
            averagePosition[1] += particle.y;

            averageVelocity[0] += particle.dx;
            averageVelocity[1] += particle.dy;

            // The bounds are the 320-wide map grown by 250 on every side. A bird counts as outside
            // only once it is past x -250 or 570, or past y -250 or map height plus 250.
            if (particle.x < -MARGIN || particle.x > MAP_WIDTH + MARGIN || particle.y < -MARGIN || particle.y > MAP_HEIGHT + MARGIN) {
                particlesOutsideBounds++;
            }

            // Each bird checks the birds after it in list order, wrapping modulo the count, up to
            // min(25, n - 1) - 1 of them: 24 with 30 birds, 18 with 20. Only the current bird is
            // pushed, so both birds in a pair are repelled only if each lies in the other's
            // window.
            for (otherIndex = index + 1; otherIndex < (index + Math.min(25, mNumberOfParticles - 1)); otherIndex++) {
                wrappedIndex = otherIndex % mNumberOfParticles;
                nearParticle = mParticles.get(wrappedIndex);
                distance = ((nearParticle.x - particle.x) * (nearParticle.x - particle.x)) + ((nearParticle.y - particle.y) * (nearParticle.y - particle.y));
                // A squared distance below 1600 means the neighbour is within 40 units. The push
                // has unit length, points away from the neighbour and is scaled by mAvoidance.
                if (distance < 1600) {
                    distance = (float) Math.sqrt(distance);
                    normalisedVector[0] = (particle.x - nearParticle.x) / distance;
                    normalisedVector[1] = (particle.y - nearParticle.y) / distance;

                    particle.addForce(normalisedVector, mAvoidance);
                }
            }
        }

        // The flock respawns only once every bird is out. On that frame no bird moves and the
        // buffer keeps its previous positions.
        if (particlesOutsideBounds >= mNumberOfParticles) {
            regenerateFlock();
        } else {
            averagePosition[0] /= mNumberOfParticles;
            averagePosition[1] /= mNumberOfParticles;
            averageVelocity[0] /= mNumberOfParticles;
            averageVelocity[1] /= mNumberOfParticles;

            // The mean heading is normalised in place. Before it moves, each bird then gets a push
            // along the mean heading and a push toward the mean position, added to the separation
            // pushes gathered above.
            averageVelocity = normaliseVector(averageVelocity);

            for (FlockingParticle flockingParticle : mParticles) {
                flockingParticle.addForce(averageVelocity, mCopycat);

                vectorToCentre[0] = averagePosition[0] - flockingParticle.x;
                vectorToCentre[1] = averagePosition[1] - flockingParticle.y;

                vectorToCentre = normaliseVector(vectorToCentre);

                flockingParticle.addForce(vectorToCentre, mCohesion);

                flockingParticle.update(timeDelta);

                for (index = 0; index < 6; index++) {
                    // The same five dynamic floats go into all six vertices of the bird, after the
                    // four static ones.
                    mParticleAttributeBuffer.position(((flockingParticle.getId() * 6 + index) * PARTICLE_ATTRIBUTE_COUNT) + PARTICLE_STATIC_ATTRIBUTES);
                    mParticleAttributeBuffer.put(flockingParticle.getParticleData());
                }
            }
        }
    }

    /**
     * Normalises in place and returns the same array; a zero vector is left unchanged.
     */
    private float[] normaliseVector(float[] vector) {
        distance = (float) Math.sqrt((vector[0] * vector[0]) + (vector[1] * vector[1]));
        if (distance != 0) {
            vector[0] = vector[0] / distance;
            vector[1] = vector[1] / distance;
        }
        return vector;
    }

    private final float mAvoidance = 1.1f;
    private final float mCohesion = 1.5f;
    private final float mCopycat = 1.45f;
    private final float mTargetSeparation = 40f;
    private int frame = 0;
    private Random rand = new Random();

    public void regenerateFlock() {
        // Draws a number from 0 to 5 and folds 4 and 5 onto 0 and 1. The bands beyond y = map
        // height and beyond y = 0 are each chosen with chance 1/3, and the left and right bands
        // each with 1/6. Each band is a 250 by 250 area outside the map next to a random point
        // along that edge. (int)MAP_HEIGHT must be positive for nextInt.
        otherIndex = rand.nextInt(6);
        otherIndex = otherIndex == 5 ? 0 : otherIndex;
        otherIndex = otherIndex == 4 ? 1 : otherIndex;
        switch (otherIndex) {
            case 0:
                otherIndex = rand.nextInt((int)MAP_WIDTH);
                startingRect = new RectF(otherIndex, MAP_HEIGHT + MARGIN, otherIndex + MARGIN, MAP_HEIGHT);
                break;
            case 1:
                otherIndex = rand.nextInt((int)MAP_WIDTH);
                startingRect = new RectF(otherIndex, 0f, otherIndex + MARGIN, -MARGIN);
                break;
            case 2:
                otherIndex = rand.nextInt((int)MAP_HEIGHT);
                startingRect = new RectF(-MARGIN, otherIndex, 0, otherIndex - MARGIN);
                break;
            case 3:
                otherIndex = rand.nextInt((int)MAP_HEIGHT);
                startingRect = new RectF(MAP_WIDTH, otherIndex, MAP_WIDTH + MARGIN, otherIndex - MARGIN);
                break;
            default:
                System.out.println("FlockingParticleEffect unknown direction switch: " + otherIndex);
                break;
        }
        for (FlockingParticle flockingParticle : mParticles) {
            flockingParticle.regenerateInRect(startingRect, mCurrentTime);
        }

        // Resetting the birth time restarts the time since spawn that onDraw passes to
        // FlockingProgram.
        mBornTime = (int) ((System.nanoTime() - mInitialTime) / 1000);
    }

    @Override
    protected void onDraw(final FloatBuffer projection) {
        Profiler profiler = Profiler.NULL_PROFILER;
        // Times are microseconds since construction, held in ints. timeDelta is the gap since the
        // previous frame and drives movement in update.
        mCurrentTime = (int) ((System.nanoTime() - mInitialTime) / 1000);
        timeDelta = mCurrentTime - mLastTimeCheck;
        mLastTimeCheck = mCurrentTime;

        // update must run before start so that the buffer holds this frame's positions when it is
        // bound.
        update();

        profiler.lapTime("emitter updated");

        // Bind the buffer with the interleaved data
        FlockingProgram.get().start(projection, mParticleAttributeBuffer, mTexture, mTextureSize, mFlapTime, mCurrentTime - mBornTime);

        profiler.lapTime("program started");

        // Issue the draw call to the GPU.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mParticleAttributeBuffer.capacity() / PARTICLE_ATTRIBUTE_COUNT);

        profiler.lapTime("draw call completed");

        // Explicitly disable the used GL state.
        FlockingProgram.get().finish();

        profiler.lapTime("program finished");
        profiler.finish();

        frame++;
    }
}
