/*
 * Builds ConjoinedCurve from cubic control points laid on the x axis, so each segment is straight
 * and its length is its x span, which gives exact expected lengths, part-way points and distances
 * within a small tolerance.
 */
package com.dalralix.thewalk.math;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CurveTest {

    private static final int STEPS = 100;

    private static Point[] straightLine(float... xs) {
        Point[] points = new Point[xs.length];
        for (int i = 0; i < xs.length; i++) {
            points[i] = new Point(xs[i], 0);
        }
        return points;
    }

    @Test
    public void conjoinedCurveWalksItsSegmentsByLength() {
        // Seven points make two segments sharing the point at x 3, running from 0 to 3 and from 3
        // to 12, with lengths 3 and 9 and a total of 12.
        ConjoinedCurve curve = ConjoinedCurve.createFromCubicPointList(straightLine(0, 1, 2, 3, 6, 9, 12));
        assertEquals(12f, curve.getLength(STEPS), 1e-2f);

        // Half of the whole length lands inside the longer second segment.
        Point half = new Point();
        // Half of 12 is 6, which lies 3 into the second segment, a third of its length.
        curve.setPointPartWayAlongCurve(half, 0.5f, STEPS);
        assertEquals(6f, half.x, 1e-2f);

        // The drawn path samples each segment from its start to its end; the joint appears once.
        Path path = curve.getPath();
        // 79 fits 40 samples per segment, 40 + 40 - 1 with the shared joint counted once.
        assertEquals(79, path.getPointCount());
        assertEquals(0f, path.xs[0], 1e-4f);
        assertEquals(12f, path.xs[78], 1e-4f);
    }

    @Test
    public void conjoinedCurveRejectsIncompleteAndDisjointSegments() {
        try {
            // Four and seven points each make whole segments, 1 + 3n points for n segments; five
            // leave one point over.
            ConjoinedCurve.createFromCubicPointList(straightLine(0, 1, 2, 3, 4));
            fail("five points make no whole segments");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("too many or too few"));
        }
        ConjoinedCurve curve = ConjoinedCurve.createFromCubicPointList(straightLine(0, 1, 2, 3));
        try {
            curve.addCurve(new CubicBezier(straightLine(5, 6, 7, 8)));
            fail("a segment that starts away from the end is refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("disjoint"));
        }
    }

    @Test
    public void aSegmentCollapsedToAPointIsMeasuredToThatPoint() {
        ConjoinedCurve curve = ConjoinedCurve.createFromCubicPointList(straightLine(0, 0, 0, 0));
        // All four control points sit at the origin, so the distance from (3, 4) is the hypotenuse
        // of 3 and 4, which is 5.
        assertEquals(5f, curve.smallestDistanceToCurveFromPoint(new Point(3, 4), STEPS), 1e-4f);
    }
}
