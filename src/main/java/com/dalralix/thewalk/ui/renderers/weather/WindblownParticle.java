/*
 * Holds one particle's quad geometry and lifetime for its WindblownParticleEffect. The constructor
 * expands the four-corner texture table through INDICES into six per-vertex coordinates, and
 * setVerts does the same for the scaled, rotated corner positions. update returns the particle to
 * its emitter once currentTime passes the die time set by resetAttributes.
 */
package com.dalralix.thewalk.ui.renderers.weather;

public class WindblownParticle {

    private final float[] VERTS = new float[] {
        -0.5f, -0.5f,
        -0.5f, 0.5f,
        0.5f, -0.5f,
        0.5f, 0.5f,
    };

    private final short[] TEXCOORDS = new short[] {
        0,0,
        0,1,
        1,0,
        1,1
    };

    /**
     * Two triangles, (0,2,1) and (2,3,1), cover the quad, and each index picks a corner pair from
     * VERTS and TEXCOORDS, so the per-vertex arrays below hold 6 points, 12 floats.
     */
    private final short[] INDICES = new short[] {
            0, 2, 1, 2, 3, 1
    };

    private float[] mVertices = new float[INDICES.length*2];
    private float[] mTextureCoords = new float[INDICES.length*2];

    private boolean mIsAlive = false;
    private float mDieTime;
    private WindblownParticleEffect mEmitter;
    private int mID;
    private int index;
    private float tempX, tempY;


    public WindblownParticle(WindblownParticleEffect emitter, int id) {
        mEmitter = emitter;
        mID = id;

        for (index = 0; index < INDICES.length; index++) {
            mTextureCoords[index*2] = TEXCOORDS[INDICES[index]*2];
            mTextureCoords[index*2+1] = TEXCOORDS[INDICES[index]*2+1];
        }
    }


    /**
     * Death is reported once: after killParticle pushes this particle back onto the emitter's dead
     * stack, mIsAlive turns false, so later frames don't push it again.
     */
    public void update(float currentTime) {
        if (mIsAlive) {
            if (currentTime > mDieTime) {
                mEmitter.killParticle(this);
                mIsAlive = false;
            }
        }
    }

    public void resetAttributes(float lifespan, float born) {
        mDieTime = born + lifespan;
        mIsAlive = true;
    }

    public int getID() {
        return mID;
    }

    public void setVerts(float scale, float angle) {
        for (index = 0; index < INDICES.length; index++) {
            mVertices[index*2] = VERTS[INDICES[index]*2]*scale;
            mVertices[index*2+1] = VERTS[INDICES[index]*2+1]*scale;
        }

        for (index = 0; index < mVertices.length/2; index++) {
            tempX = mVertices[index*2];
            tempY = mVertices[index*2+1];

            // Rotation by angle in radians, rebuilt from VERTS on every call so rotations never
            // accumulate; e.g. corner (0.5*scale, 0.5*scale) at angle PI/2 becomes (-0.5*scale,
            // 0.5*scale).
            mVertices[index*2] = (float)(Math.cos(angle)*tempX - Math.sin(angle)*tempY);
            mVertices[index*2+1] = (float)(Math.sin(angle)*tempX + Math.cos(angle)*tempY);
        }
    }

    public float getVert(int index) {
        return mVertices[index];
    }

    public float getTextureCoords(int index) {
        return mTextureCoords[index];
    }

    public int getPointCount() {
        return INDICES.length;
    }
}
