/*
 * Base for drawable elements: draw runs onLoad once before the first onDraw, and again after
 * invalidate clears the loaded flag, so subclasses can create resources lazily. The static helpers
 * turn x,y point tables into x,y,z vertex arrays and translate them, which subclasses use to build
 * their quads.
 */
package com.dalralix.thewalk.ui.renderers.props;

import android.annotation.SuppressLint;

import com.dalralix.thewalk.helpers.GLHelper;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;

import java.nio.FloatBuffer;

/**
 * Abstract class for a single element that can be rendered in the camera space
 */
public abstract class Prop extends GLHelper {
    protected static final double RADIANS_TO_DEGREES = 180 / Math.PI;
    private BaseRenderer mRenderer;
    private boolean isLoaded = false;

    public Prop(BaseRenderer renderer) {
        mRenderer = renderer;
    }

    protected BaseRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * Strict comparison on the absolute gap, so a difference exactly equal to distance counts as
     * outside.
     */
    protected static boolean differenceLessThan(int distance, float num1, float num2) {
        return Math.abs(num1 - num2) < distance;
    }

    /**
     * Converts a 2d array of coordinates to a 3d array, where the z-value is zero.
     */
    protected static float[] makeVertexArrayFromPointArray(float[] pointArray) {
        // Expects an even-length array of x,y pairs; e.g. 8 point floats give 12 vertex floats.
        int vertexArrayLength = pointArray.length / 2 * 3;
        float[] vertexArray = new float[vertexArrayLength];
        for (int i = 0; i < pointArray.length; i += 2) {
            int targetIndex = i / 2 * 3;
            vertexArray[targetIndex] = pointArray[i];
            vertexArray[targetIndex + 1] = pointArray[i + 1];
        }
        return vertexArray;
    }

    /**
     * Same mapping as makeVertexArrayFromPointArray but into a caller-owned array of at least
     * length / 2 * 3 floats; the z slots are left as they were, so callers rely on them already
     * being zero.
     */
    protected static void writeVertexArrayFromPointArray(float[] pointArray, float[] vertexArray) {
        for (int i = 0; i < pointArray.length; i += 2) {
            int targetIndex = i / 2 * 3;
            vertexArray[targetIndex] = pointArray[i];
            vertexArray[targetIndex + 1] = pointArray[i + 1];
        }
    }

    /**
     * Moves each vertex in vertexArray by point.
     */
    protected static float[] inPlaceTranslateVertexArray(float[] vertexArray, Point point) {
        // Steps in threes and leaves z alone; returns the same array so calls can be chained.
        for (int i = 0; i < vertexArray.length; i += 3) {
            vertexArray[i] += point.x;
            vertexArray[i + 1] += point.y;
        }
        return vertexArray;
    }

    /**
     * The annotation silences Android lint's warning about calling an onDraw method directly.
     */
    @SuppressLint("WrongCall")
    public final void draw(FloatBuffer m) {
        // The flag is set only after onLoad returns, so if onLoad throws, the next draw tries it
        // again.
        if (!isLoaded) {
            onLoad();
            isLoaded = true;
        }
        onDraw(m);
    }

    public void invalidate() {
        isLoaded = false;
    }

    protected void onLoad() {

    }

    protected void onInvalidate() {

    }

    protected abstract void onDraw(FloatBuffer m);

}
