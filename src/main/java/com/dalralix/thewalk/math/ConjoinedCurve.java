package com.dalralix.thewalk.math;

import java.util.ArrayList;
import java.util.List;

public class ConjoinedCurve extends Curve {

    private List<Curve> curves;

    /**
     * Static convenience method for generating a ConjoinedCurve comprised of CubicBezier instances from a list of points.
     *
     * @param pointArray A list of Point elements that will be converted to CubicBezier segments
     */
    public static ConjoinedCurve createFromCubicPointList(Point[] pointArray) {
        ConjoinedCurve cc = new ConjoinedCurve();
        if (pointArray.length < 4) {
            throw new RuntimeException("Point list doesn't contain enough points to create the first curve segment.");
        } else if ((pointArray.length - 4) % 3 != 0) {
            throw new RuntimeException("Point list has too many or too few points to build a complete set of curve segments.");
        } else {
            // Steps by 3 so segment i's end point is reused as segment i+1's start point.
            for (int i = 0; i + 3 < pointArray.length; i += 3) {
                Point start = pointArray[i];
                Point startControl = pointArray[i + 1];
                Point endControl = pointArray[i + 2];
                Point end = pointArray[i + 3];
                cc.addCurve(new CubicBezier(start, startControl, endControl, end));
            }
            return cc;
        }
    }

    /**
     * Static convenience method for generating a one-segmented conjoined curve from a single Curve.
     */
    public static ConjoinedCurve createFromCurve(Curve curve) {
        ConjoinedCurve cc = new ConjoinedCurve();
        cc.addCurve(curve);
        return cc;
    }

    public ConjoinedCurve() {
        curves = new ArrayList<Curve>();
    }

    public void addCurve(Curve curve) {
        if (curves.size() > 0) {
            // Every added segment must begin where the curve currently ends, so the whole curve
            // stays connected.
            if (!curve.getStartPoint().isCoincidentWith(this.getEndPoint())) {
                throw new RuntimeException("Conjoined curve would be disjoint if this curve segment is added.");
            }
        }
        this.curves.add(curve);
    }

    public Point getStartPoint() {
        return curves.size() > 0 ? curves.get(0).getStartPoint() : null;
    }

    public Point getEndPoint() {
        return curves.size() > 0 ? curves.get(curves.size() - 1).getEndPoint() : null;
    }

    @Override
    public float getLength(int numberOfSteps) {
        float totalLength = 0;
        for (Curve curve : curves) {
            totalLength += curve.getLength(numberOfSteps);
        }
        return totalLength;
    }

    @Override
    public void setPointPartWayAlongCurve(Point point, float relativePosition, int numberOfSteps) {
        // Clamped to 0..1 so the target distance never falls outside the curve's length.
        if (relativePosition > 1) {
            relativePosition = 1;
        }
        if (relativePosition < 0) {
            relativePosition = 0;
        }

        // Handle the special cases since it's easy enough
        if (relativePosition == 1) {
            // TODO: Consider whether precision performance factors can be balanced in this case so that it copies the curve segment's point?
            point.set(getEndPoint());
        } else if (relativePosition == 0) {
            // TODO: Consider whether precision performance factors can be balanced in this case so that it copies the curve segment's point?
            point.set(getStartPoint());
        } else {
            // Walks the segments by length, so position is proportional to arc length, not to
            // segment count; e.g. segments 10 and 30 long, 0.5 lands at 10 units into the second.
            float distanceLeftToPoint = this.getLength(numberOfSteps) * relativePosition;
            float currentPosition, lengthOfCurve;
            for (Curve curve : curves) {

                lengthOfCurve = curve.getLength(numberOfSteps);

                if (distanceLeftToPoint <= lengthOfCurve) {

                    // Found it.
                    currentPosition = distanceLeftToPoint / lengthOfCurve;
                    curve.setPointPartWayAlongCurve(point, currentPosition, numberOfSteps);
                    return;
                }

                // Haven't found it, yet
                distanceLeftToPoint -= lengthOfCurve;
            }

            // Being here means we've exceeded the length of this curve somehow when calculating a point relative-wise, which
            // may mean a resolution disparity because the point when initialised uses a different number of steps to this one,
            // somewhere else.
            point.set(getEndPoint());
        }

    }

    /**
     * Returns the smallest distance in units away from a given point to any one of the curve segments in this Conjoined curve.
     */
    public float smallestDistanceToCurveFromPoint(Point point, int numberOfSteps) {
        // With no segments this returns Float.MAX_VALUE.
        float smallestDistance = Float.MAX_VALUE;
        float distanceToCurve;
        for (Curve curve : curves) {
            distanceToCurve = curve.smallestDistanceToCurveFromPoint(point, numberOfSteps);
            if (distanceToCurve < smallestDistance) {
                smallestDistance = distanceToCurve;
            }
        }
        return smallestDistance;
    }

    @Override
    public Curve subdivideAtParameter(float parameter, int numberOfSteps) {
        if (parameter > 1) {
            parameter = 1;
        }
        if (parameter < 0) {
            parameter = 0;
        }
        // Whole segments before the split point are copied as they are; only the segment
        // containing the split point is cut.
        float distanceToSubdivisionPoint = parameter * this.getLength(numberOfSteps);
        float currentParameter;
        float lengthOfSubcurve;
        ConjoinedCurve cc = new ConjoinedCurve();
        for (Curve curve : curves) {
            lengthOfSubcurve = curve.getLength(numberOfSteps);
            if (distanceToSubdivisionPoint <= lengthOfSubcurve) {
                currentParameter = distanceToSubdivisionPoint / lengthOfSubcurve;
                // Lengths are in arc-length units, while the segment's parameter is passed on as a
                // fraction of that segment's length.
                cc.addCurve(curve.subdivideAtParameter(currentParameter, numberOfSteps));
                break;
            }
            else {
                distanceToSubdivisionPoint -= lengthOfSubcurve;
                cc.addCurve(curve);
            }
        }
        return cc;
    }

    public float smallestDistanceFromPointToInitialSectionOfCurve(Point point, float parameter, int numberOfSteps) {
        Curve cc = this.subdivideAtParameter(parameter, numberOfSteps);
        return cc.smallestDistanceToCurveFromPoint(point, numberOfSteps);
    }

    @Override
    public Path getPath() {
        // Each segment contributes 40 samples, so the capacity is 40 per segment.
        int pointCount = curves.size() * 40;
        Path compositePath = new Path(pointCount);
        for (Curve curve : curves) {
            Path curvePath = curve.getPath(40);
            compositePath.extend(curvePath);
        }
        return compositePath;
    }

    @Override
    public Path getPath(int pointCount) {
        throw new UnsupportedOperationException("Cannot request a path from a ConjoinedCurve with a fixed number of points. Use getPath() instead.");
    }
}
