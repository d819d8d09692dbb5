/*
 * Represents one cubic Bézier segment with p1 and p4 as endpoints and p2 and p3 as control points.
 * Positions come from the Bernstein polynomial form. Length and nearest distance are approximated
 * by cutting the curve into numberOfSteps straight chords, and lengths are cached per step count.
 * getPath samples points for drawing, and subdivideAtParameter returns the leading part of the
 * curve as a new segment.
 */
package com.dalralix.thewalk.math;

import android.util.SparseArray;

public class CubicBezier extends Curve {

    /**
     * The four points are stored as references, not copied, so later changes to the Point objects
     * passed in are seen by this curve.
     */
    Point p1;
    Point p2;
    Point p3;
    Point p4;
    /**
     * Maps a step count to the chord-sum length computed with it, so repeated getLength calls at
     * the same resolution skip the work.
     */
    private SparseArray<Float> lengthMemo = new SparseArray<Float>(2);

    public CubicBezier(Point p1, Point p2, Point p3, Point p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
        lengthMemo = new SparseArray<Float>();
    }

    public CubicBezier(Point[] p) {
        this(p[0], p[1], p[2], p[3]);
    }

    /**
     * Evaluates the curve with t replaced by 1 - t and q holding the original t. For example,
     * p1=(0,0), p2=(0,1), p3=(1,1), p4=(1,0) at t=0.5 gives (0.5, 0.75).
     */
    public Point getPoint(float t) {
        float q = t;
        t = 1.0f - t;
        float x = (t * t * t * p1.x) + (3 * t * t * q * p2.x) + (3 * t * q * q * p3.x) + (q * q * q * p4.x);
        float y = (t * t * t * p1.y) + (3 * t * t * q * p2.y) + (3 * t * q * q * p3.y) + (q * q * q * p4.y);
        return new Point(x, y);
    }

    public Path getPath() {
        return getPath(40);
    }

    /**
     * Samples points evenly spaced in the parameter. The last sample is taken at exactly 1.0
     * rather than at the accumulated step, so floating-point drift cannot leave the path short of
     * p4.
     */
    public Path getPath(int points) {
        Path path = new Path(points);
        double dotCount = 1.0f / (points - 1);
        double dist = 0.0f;
        Point point;
        for (int i = 0; i < points - 1; i++) {
            point = getPoint((float) dist);
            path.addPoint(point.x, point.y);
            dist += dotCount;
        }
        point = getPoint(1.0f);
        path.addPoint(point.x, point.y);
        return path;
    }

    @Override
    public Point getStartPoint() {
        return p1;
    }

    @Override
    public Point getEndPoint() {
        return p4;
    }

    /**
     * Approximates arc length as the sum of numberOfSteps chord lengths; for example, 2 steps adds
     * |B(0)B(0.5)| + |B(0.5)B(1)|. A step count of zero or less is never cached, so it always
     * throws.
     */
    public float getLength(int numberOfSteps) {
        Float length = lengthMemo.get(numberOfSteps);
        float runningTotal;
        if (length != null) {
             runningTotal = length.floatValue();
        } else {
            if (numberOfSteps > 0) {
                runningTotal = 0.0f;
                Point sectionStart = new Point();
                Point sectionEnd = new Point();
                for (int i = 0; i < numberOfSteps; i++) {
                    this.setPointPartWayAlongCurve(sectionStart, (float)i / (float)numberOfSteps, numberOfSteps);
                    this.setPointPartWayAlongCurve(sectionEnd, ((float)i + 1.0f) / (float)numberOfSteps, numberOfSteps);
                    runningTotal += sectionStart.distanceFrom(sectionEnd);
                }
                lengthMemo.put(numberOfSteps, runningTotal);
            } else {
                throw new RuntimeException("Invalid number of steps specified.");
            }
        }
        return runningTotal;
    }

    /**
     * Writes the position into p in place, so no new Point is allocated, after clamping the
     * parameter to 0..1. The parameter is the Bézier t, not a fraction of arc length, and
     * numberOfSteps does not change the result.
     */
    @Override
    public void setPointPartWayAlongCurve(Point p, float relativePosition, int numberOfSteps) {
        if (relativePosition > 1) {
            relativePosition = 1;
        }
        if (relativePosition < 0) {
            relativePosition = 0;
        }
        p.x = (1.0f - relativePosition) * (1.0f - relativePosition) * (1.0f - relativePosition) * p1.x
                + (1.0f - relativePosition) * 3.0f * (1.0f - relativePosition) * relativePosition * p2.x
                + (1.0f - relativePosition) * 3.0f * relativePosition * relativePosition * p3.x
                + relativePosition * relativePosition * relativePosition * p4.x;
        p.y = (1.0f - relativePosition) * (1.0f - relativePosition) * (1.0f - relativePosition) * p1.y
                + (1.0f - relativePosition) * 3.0f * (1.0f - relativePosition) * relativePosition * p2.y
                + (1.0f - relativePosition) * 3.0f * relativePosition * relativePosition * p3.y
                + relativePosition * relativePosition * relativePosition * p4.y;
    }

    /**
     * Work out the smallest distance from a point to this curve in iso units
     * Do this by beginning with the starting knot and iterating towards the ending knot whilst calculating the
     * distance to the line segments created by each step.
     */
    public float smallestDistanceToCurveFromPoint(Point point, int numberOfSteps) {
        float smallestDistanceFound = Float.MAX_VALUE;
        Point sectionStart = new Point();
        Point sectionEnd = new Point();
        // Measures the distance to each chord between consecutive samples. With zero steps the
        // loop does not run and Float.MAX_VALUE is returned.
        for(int i = 0; i < numberOfSteps; i++) {
            this.setPointPartWayAlongCurve(sectionStart, (float)i / (float)numberOfSteps, numberOfSteps);
            this.setPointPartWayAlongCurve(sectionEnd, (float)(i + 1) / (float)numberOfSteps, numberOfSteps);
            float perpendicularDistance = point.smallestDistanceToLine(sectionStart, sectionEnd, true);
            if(perpendicularDistance < smallestDistanceFound) {
                smallestDistanceFound = perpendicularDistance;
            }
        }
        return smallestDistanceFound;
    }

    /**
     * Builds the curve from p1 to the point at parameter using de Casteljau. The first new control
     * point is the lerp of p1 and p2, and the second lerps that with the p2–p3 lerp. For example,
     * parameter 0.5 with p1=(0,0), p2=(0,2), p3=(2,2) gives controls (0,1) and (0.5,1.5). The
     * parameter is not clamped here; ConjoinedCurve clamps it before calling.
     */
    public Curve subdivideAtParameter(float parameter, int numberOfSteps) {
        Point newStartCP_A = new Point(p1.x + (p2.x - p1.x) * parameter, p1.y + (p2.y - p1.y) * parameter);
        Point pointBetweenTwoControlPoints = new Point(p2.x + (p3.x - p2.x) * parameter, p2.y + (p3.y - p2.y) * parameter);
        Point newEndCP_A = new Point(newStartCP_A.x + (pointBetweenTwoControlPoints.x - newStartCP_A.x) * parameter, newStartCP_A.y + (pointBetweenTwoControlPoints.y - newStartCP_A.y) * parameter);
        Point actualSplitPoint = new Point();
        setPointPartWayAlongCurve(actualSplitPoint, parameter, numberOfSteps);

        // TODO: Additional two calculations needed to create B
        Curve newBezier = new CubicBezier(
                new Point(p1.x, p1.y),
                newStartCP_A,
                newEndCP_A,
                actualSplitPoint
        );

        return newBezier;
    }
}
