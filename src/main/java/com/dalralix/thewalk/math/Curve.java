/*
 * Defines the shared contract for curves: sample by parameter, measure, find the nearest distance
 * at a caller-chosen step resolution, and truncate into a new leading curve.
 */
package com.dalralix.thewalk.math;

public abstract class Curve {

    public abstract float getLength(int numberOfSteps);
    public abstract void setPointPartWayAlongCurve(Point point, float relativePosition, int numberOfSteps);
    public abstract float smallestDistanceToCurveFromPoint(Point point, int numberOfSteps);
    public abstract Path getPath();
    public abstract Path getPath(int pointCount);
    public abstract Point getStartPoint();
    public abstract Point getEndPoint();
    /**
     * Returns curve data representing the initial part of this curve that ends at parameter
     */
    public abstract Curve subdivideAtParameter(float parameter, int numberOfSteps);

    /**
     * Uses the subclass endpoints, which ConjoinedCurve returns as null when it is empty.
     */
    public String toString() {
        return new String("curve start: " + this.getStartPoint() + " end: " + this.getEndPoint());
    }
}
