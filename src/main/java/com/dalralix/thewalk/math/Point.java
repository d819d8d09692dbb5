/*
 * Adds geometry helpers to Android's PointF: distance, angle, tolerance-based equality, projection
 * onto a line or segment, and conversion from view pixels to wixel units. Most helpers return a
 * new Point and leave this one unchanged; reposition and covertToWixels overwrite x and y in
 * place.
 */
package com.dalralix.thewalk.math;

import android.graphics.PointF;

/** Just like android.graphics.PointF but with some nice utility functions */
public class Point extends PointF {

    public Point() {
        super();
    }

    public Point(float x, float y) {
        super(x, y);
    }

    public Point(Point point) {
        super(point.x, point.y);
    }

    @Deprecated
    public static Point fromDistanceTheta(float distance, double theta) {
        // Polar to Cartesian: distance 2 at theta π/2 gives about (0, 2).
        float x = (float)(Math.cos(theta)) * distance;
        float y = (float)(Math.sin(theta)) * distance;
        return new Point(x, y);
    }

    /**
     * Each axis must differ by less than EPSILON (0.001); isCoincident applies the same test to
     * raw coordinates.
     */
    public boolean isCoincidentWith(Point endPoint) {
        return Math.abs(x - endPoint.x)  < EPSILON && 
                Math.abs(y - endPoint.y) < EPSILON;
    }
    
    public float distanceFrom(Point endPoint) {
        float xDistance = x - endPoint.x;
        float yDistance = y - endPoint.y;
        float lineLength = xDistance*xDistance + yDistance*yDistance;
        return (float)Math.sqrt(lineLength);
    }
    
    public Point projectionOntoLine(Point startPoint, Point endPoint, boolean restrictToLineSegment) {
        float A = x - startPoint.x;
        float B = y - startPoint.y;
        float C = endPoint.x - startPoint.x;
        float D = endPoint.y - startPoint.y;
        float dotProduct = A * C + B * D;
        float lengthSquared = C * C + D * D;
        // This is the position along the line: 0 at startPoint, 1 at endPoint. Values outside that
        // range lie beyond the ends. A segment whose ends coincide projects onto that point.
        float parameter = lengthSquared == 0 ? 0 : dotProduct / lengthSquared;
        
        // Example: point (6, 1) on (0, 0)-(4, 0) gives parameter 1.5, which is clamped to 1, so
        // the result is (4, 0); unrestricted it would be (6, 0).
        if (restrictToLineSegment) {
            if (parameter > 1)
                parameter = 1;
            else if (parameter < 0)
                parameter = 0;
        }
        
        return new Point(startPoint.x + parameter * C, startPoint.y + parameter * D);
    }
    
    public float smallestDistanceToLine(Point startPoint, Point endPoint, boolean restrictToLineSegment) {
        // Distance to the projected point: the perpendicular distance to the line or, when
        // restricted, the distance to the nearest point of the segment.
        return this.distanceFrom(this.projectionOntoLine(startPoint, endPoint, restrictToLineSegment));
    }


    public Point flipped(int height) {
        return new Point(x, height - y);
    }
    
    private static final float EPSILON = 0.001f;

    public double angleOf(Point otherPoint) {
        // Angle of the vector from this point to otherPoint, in (-π, π].
        double opposite = otherPoint.y - y;
        double adjacent = otherPoint.x - x;
        return Math.atan2(opposite, adjacent);
    }


    /**
     * Because this is a non-static inner class, a Normal can only be created through an existing
     * Point instance.
     */
    public class Normal extends Point {
        public Normal(float x, float y) {
            super(x, y);
        }
    }
    
    public static Point add(Point p1, Point p2) {
    	return new Point(p1.x + p2.x, p1.y + p2.y);
    }
    
    public static boolean isCoincident(float x1, float y1, float x2, float y2) {
        return Math.abs(x1 - x2)  < EPSILON && 
                Math.abs(y1 - y2) < EPSILON;
	}
    
    public void reposition(float x, float y) {
    	this.x = x;
    	this.y = y;
    } 
	
	public void covertToWixels(float viewHeightPixels, float pixelsPerWixel, float yOffset) {
		// Flips y to a bottom-up axis before scaling. Example: view height 100, point (20, 30),
		// yOffset 10 and 2 pixels per wixel give y = 70, then (70 + 10) / 2 = 40, and x = 20 / 2 =
		// 10.
		y = viewHeightPixels - y;	
		float xWixels = x / pixelsPerWixel;
		float yWixels = (y + yOffset) / pixelsPerWixel;
		reposition(xWixels, yWixels);
	}
    
    @Override
    public String toString() {
    	return "Point(" + x + ", " + y + ")";
    }
}
