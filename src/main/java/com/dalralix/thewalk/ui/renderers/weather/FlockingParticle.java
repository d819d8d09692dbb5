/*
 * Holds position, heading and wing-flap timing for one bird in a flock. Each frame the owning
 * effect calls addForce any number of times to sum steering vectors, then calls update once.
 * update turns the sum into a unit target direction, eases the heading toward it and moves the
 * bird. Forces are cleared at the end of update, so they must be added again every frame.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import android.graphics.RectF;

import com.dalralix.thewalk.data.Range;

/**
 * Represents the updateable value state for a single particle in a particle effect.
 */
public class FlockingParticle {

    private static final boolean DEBUG = false;
    public float x;
    public float y;
    public float dx;
    public float dy;
    private float tdx;
    private float tdy;
    float distance;
    private float mAngle;
    private float mSpeed;
    private int mId;
    private Range mSpeedRange;
    private float[] mMapCentre;
    private final float mAcceleration = 0.005f;
    private float mFlappingTime;
    private float mWaitTime;
    private float mFlapCycle;
    private float mFlapCycleOffset;
    private float mFlapProgress;
    private float[] mParticleData = new float[5];

    public FlockingParticle(int id, float mapCentreX, float mapCentreY, Range speedRange, float flapTime) {
        mId = id;
        mFlappingTime = flapTime;
        // The flap cycle is the flap time plus a random pause shorter than it, and the starting
        // progress is a random point in that cycle, so birds flap out of step; with flapTime 0.75
        // a cycle lasts between 0.75 and 1.5 seconds.
        mWaitTime = (float) (Math.random() * mFlappingTime);
        mFlapCycle = mFlappingTime + mWaitTime;
        mMapCentre = new float[]{mapCentreX, mapCentreY};
        mSpeedRange = speedRange;
        mFlapCycleOffset = (float) (Math.random() * mFlapCycle);
        mFlapProgress += mFlapCycleOffset;
    }

    public void addForce(float[] vector, float multiplier) {
        tdx += vector[0] * multiplier;
        tdy += vector[1] * multiplier;
    }

    public void update(int dt) {
        normaliseTargetVelocity();

        // The heading closes 0.5% of its gap to the target per call, whatever dt is. With no
        // forces the target stays zero, so dx and dy shrink by the same factor and the normalising
        // step restores them, keeping the heading unchanged.
        dx += (tdx - dx) * mAcceleration;
        dy += (tdy - dy) * mAcceleration;

        normaliseVelocity();

        // dt is in microseconds and dx, dy form a unit vector, so mSpeed is in map units per
        // second: dt 16000, dx 1 and speed 30 move x by 0.48.
        x += ((float) dt * dx * mSpeed) / 1000000f;
        y += ((float) dt * dy * mSpeed) / 1000000f;

        tdx = 0;
        tdy = 0;

        // particle update
        mAngle = (float) Math.atan2(-dx, -dy);
        mFlapProgress += (float) dt / 1000000;
        if (mFlapProgress > mFlapCycle) {
            mFlapProgress = 0;
        }
    }

    public void regenerateInRect(RectF startingRect, int timeOfBirth) {
        mSpeed = mSpeedRange.getValue();

        x = (float) (startingRect.left + Math.random() * startingRect.width());
        // Starts at top and adds height, so y lands between top and bottom; with the rectangles
        // built in regenerateFlock, height is negative.
        y = (float) (startingRect.top + Math.random() * startingRect.height());

        tdx = 0f;
        tdy = 0f;
        dx = mMapCentre[0] - x;
        dy = mMapCentre[1] - y;

        normaliseVelocity();
    }

    private void normaliseVelocity() {
        distance = (float) Math.sqrt((dx * dx) + (dy * dy));
        if (distance != 0) {
            dx = dx / distance;
            dy = dy / distance;
        }
    }

    private void normaliseTargetVelocity() {
        distance = (float) Math.sqrt(tdx * tdx + tdy * tdy);
        if (distance != 0) {
            tdx = tdx / distance;
            tdy = tdy / distance;
        }
    }

    /**
     * Returns the same array on every call, overwritten each time. The order is x, y, cycle time,
     * cycle progress, angle, which matches the effect's five dynamic attribute slots.
     */
    public float[] getParticleData() {
        mParticleData[0] = x;
        mParticleData[1] = y;
        mParticleData[2] = mFlapCycle;
        mParticleData[3] = mFlapProgress;
        mParticleData[4] = mAngle;
        return mParticleData;
    }

    public int getId() {
        return mId;
    }
}
