package com.dalralix.thewalk.ui.renderers.weather;

/**
 * individual particle
 *
 */
public class FallingParticle {
    /**
     * Quad corners as (x, y) pairs centred on the origin, one unit across.
     */
    private final float[] VERTS = {-0.5f, -0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f, 0.5f};
    private final short[] TEXCOORDS = {0, 0, 0, 1, 1, 0, 1, 1};
    /**
     * Two triangles over the four corners, so each particle expands to six vertices for
     * GL_TRIANGLES.
     */
    private final short[] INDICES = {0, 2, 1, 2, 3, 1};

    private int mID;

    private float mDieTime;
    /**
     * Six vertices times two components gives twelve floats per array.
     */
    private float[] mVertices = new float[INDICES.length * 2];
    private float[] mTextureCoords = new float[INDICES.length * 2];
    private boolean mIsAlive = false;
    private FallingParticleEffect mEmitter;

    public FallingParticle(FallingParticleEffect emitter, int id) {
        mEmitter = emitter;
        mID = id;

        // Texture coordinates never change, so they are unrolled once here.
        for (int i = 0; i < INDICES.length; i++) {
            mTextureCoords[(i * 2)] = TEXCOORDS[INDICES[i] * 2];
            mTextureCoords[(i * 2) + 1] = TEXCOORDS[(INDICES[i] * 2) + 1];
        }
    }

    /**
     * update the particle state
     * @param currentTime new timestamp
     */
    public void update(float currentTime) {
        // A particle that is not alive is skipped, so it is only handed back to the emitter once
        // per life.
        if (mIsAlive) {
            // Check to see if it's dead
            if (currentTime > mDieTime) {
                // Goes back on the emitter's dead stack before the flag is cleared, so it can be
                // reused on the same frame's next emission.
                mEmitter.killParticle(this);
                mIsAlive = false;
            }
        }
    }

    /**
     * reset particle state
     * @param lifespan particle "alive" time
     * @param born particle "born" timestamp
     */
    public void resetAttributes(float lifespan, float born) {
        // Both values are in the emitter's microsecond clock; for example born 2,000,000 plus
        // lifespan 600,000 dies after 2,600,000.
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
     */
    public void setVerts() {
        // Unscaled corners; scale and rotation are stored as attributes and applied by the shader.
        for (int i = 0; i < INDICES.length; i++) {
            mVertices[(i * 2)] = VERTS[INDICES[i] * 2];
            mVertices[(i * 2) + 1] = VERTS[(INDICES[i] * 2) + 1];
        }
    }

    /**
     * get particle coordinate
     * @param index index in particles coordinates
     * @return  particle coordinate
     */
    public float getVert(int index) {
        return mVertices[index];
    }

    /**
     * get particle texture coordinate
     * @param index index in particle texture coordinates
     * @return  particle texture coordinate
     */
    public float getTextureCoords(int index) {
        return mTextureCoords[index];
    }

    /**
     * get particle's source coordinate
     * @param index index in particle source coordinates
     * @return particle's source coordinate
     */
    public float getOriginX(int index) {
        // Reads the fixed corner table, not mVertices, so it needs no prior setVerts call.
        return VERTS[INDICES[index] * 2];
    }

    /**
     * get particle's source coordinate
     * @param index index in particle source coordinates
     * @return particle's source coordinate
     */
    public float getOriginY(int index) {
        return VERTS[(INDICES[index] * 2) + 1];
    }

    /**
     * get number of points in particle
     * @return number of points in particle
     */
    public int getPointCount() {
        return INDICES.length;
    }
}
