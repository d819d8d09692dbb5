package com.dalralix.thewalk.ui.renderers.weather;

/**
 * individual particle
 *
 */
public class FireParticle {
    private final float[] VERTS = {-0.5f, -0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f, 0.5f};
    private final short[] TEXCOORDS = {0, 0, 0, 1, 1, 0, 1, 1};
    private final short[] INDICES = {0, 2, 1, 2, 3, 1};

    private int mID;

    private float mDieTime;
    private float[] mVertices = new float[INDICES.length * 2];
    private float[] mTextureCoords = new float[INDICES.length * 2];
    private boolean mIsAlive = false;
    private FireParticleEffect mEmitter;

    /**
     * Scratch fields are reused in every call, so particles must not be updated from more than one
     * thread.
     */
    private float tempX;
    private float tempY;
    private int i;

    /**
     * Create new fire particle
     * @param fireParticleEffect fire particle effect
     * @param id ID
     */
    public FireParticle(FireParticleEffect fireParticleEffect, int id) {
        mEmitter = fireParticleEffect;
        mID = id;

        // Texture coordinates are fixed per particle, so they are unrolled once.
        for (i = 0; i < INDICES.length; i++) {
            mTextureCoords[(i * 2)] = TEXCOORDS[INDICES[i] * 2];
            mTextureCoords[(i * 2) + 1] = TEXCOORDS[(INDICES[i] * 2) + 1];
        }
    }

    /**
     * update particle state
     * @param currentTime new time
     */
    public void update(float currentTime) {
        if (mIsAlive) {
            // Check to see if it's dead
            if (currentTime > mDieTime) {
                mEmitter.killParticle(this);
                mIsAlive = false;
            }
        }
    }

    /**reset particle attributes
     * @param lifespan life span
     * @param born born timestamp
     */
    public void resetAttributes(float lifespan, float born) {
        // Callers pass microseconds for both values.
        mDieTime = born + lifespan;
        mIsAlive = true;
    }

    /**
     * get particle ID
     * @return particle ID
     */
    public int getID() {
        return mID;
    }

    /**
     * set particle coordinates
     * @param scale scale
     * @param angle rotation angle
     */
    public void setVerts(float scale, float angle) {
        // Size is applied first, and rotation afterwards about the quad centre.
        for (i = 0; i < INDICES.length; i++) {
            mVertices[(i * 2)] = VERTS[INDICES[i] * 2] * scale;
            mVertices[(i * 2) + 1] = VERTS[(INDICES[i] * 2) + 1] * scale;
        }

        // Standard 2D rotation by angle radians; for example with angle pi/2, (0.5, 0) becomes (0,
        // 0.5).
        for (i = 0; i < (mVertices.length / 2); i++) {
            tempX = mVertices[i * 2];
            tempY = mVertices[(i * 2) + 1];

            // Both rotated values are computed from the saved temps, so the x update cannot affect
            // y.
            mVertices[i * 2] = (float) (tempX * Math.cos(angle) - tempY * Math.sin(angle));
            mVertices[(i * 2) + 1] = (float) (tempX * Math.sin(angle) + tempY * Math.cos(angle));
        }
    }

    /**
     * get particle coordinate
     * @param index index in particles coordinates
     * @return particles coordinate
     */
    public float getVert(int index) {
        return mVertices[index];
    }

    /**
     * get particle texture coordinate
     * @param index index in particle texture coordinates
     * @return particle texture coordinate
     */
    public float getTextureCoords(int index) {
        return mTextureCoords[index];
    }

    /**
     * get number of points in particle
     * @return number of points in particle
     */
    public int getPointCount() {
        return INDICES.length;
    }
}
