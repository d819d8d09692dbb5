/*
 * Represents one map path, built from cubic Bezier control points and linked to other paths by the
 * IDs of its predecessors and inheritors. The Curve is built from the points on first use and
 * cached, and position, length and end-point queries go through it. Its pacing multiplier scales
 * the length reported for pacing.
 */
package com.dalralix.thewalk.data.json;

import com.dalralix.thewalk.math.ConjoinedCurve;
import com.dalralix.thewalk.math.Curve;
import com.dalralix.thewalk.math.Point;

public class MapPath {

    /**
     * The precision passed to the curve when placing a point along the path.
     */
    protected static final int FAST_BEZIER_CALCULATION_PRECISION = 20;
    protected String pathID;
    protected float pacingMultiplier;
    protected Point[] bezierPoints;
    protected String[] predecessors;
    protected String[] inheritors;
    protected transient Curve curve;

    public MapPath(String pathID, float pacingMultiplier, Point[] bezierPoints,
                   String[] predecessors, String[] inheritors) {

        this.pathID = pathID;
        this.pacingMultiplier = pacingMultiplier;
        this.bezierPoints = bezierPoints;
        this.predecessors = predecessors;
        this.inheritors = inheritors;
        // prevents possible null pointer exceptions
        if (this.predecessors == null) this.predecessors = new String[0];
        if (this.inheritors == null) this.inheritors = new String[0];
    }

    public String getPathID() {

        return pathID;
    }

    public double getPacingMultiplier() {

        return pacingMultiplier;
    }

    public Point[] getBezierPoints() {

        return bezierPoints;
    }

    /**
     * The curve is built once from the control points, so later changes to the bezierPoints array
     * do not reach it.
     */
    public Curve getCurve() {

        if (this.curve == null) {
            this.curve = ConjoinedCurve.createFromCubicPointList(bezierPoints);
        }
        return this.curve;
    }

    public Point getStartPoint() {

        return getCurve().getStartPoint();
    }

    public Point getEndPoint() {

        return getCurve().getEndPoint();
    }

    /**
     * Writes the coordinates into the point that is passed in rather than returning a new one;
     * AnchoredCoordinate's path constructor relies on this to set its x and y.
     */
    public void setPointPartWayAlongPath(Point pointToSet, float relativePathPosition) {

        getCurve().setPointPartWayAlongCurve(pointToSet, relativePathPosition, FAST_BEZIER_CALCULATION_PRECISION);
    }

    /**
     * The curve length is divided by the multiplier; for example, a length of 100 with a
     * multiplier of 2 gives 50. A multiplier of 0 gives Infinity for a positive length.
     */
    public float getLengthWithMultiplier(int precision) {
        return getCurve().getLength(precision) / this.pacingMultiplier;
    }

    public String[] getPredecessors() {
        return this.predecessors;
    }

    public String[] getInheritors() {
        return this.inheritors;
    }

}
