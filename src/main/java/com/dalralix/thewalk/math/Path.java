/*
 * Stores a polyline as parallel x and y float arrays with a fixed capacity set at construction,
 * and derives segment angles and per-point normals from them. The normals drive toTriangleStrip,
 * which widens the line into a strip of vertex pairs, while toLineStrip returns the bare points.
 * Points are added through addPoint or extend. makeTranslatedPath and flipped build new paths
 * sized exactly to the current point count, so those copies have no room for further points.
 */
package com.dalralix.thewalk.math;

public final class Path {
    float[] xs;
    float[] ys;
    /**
     * Number of points in use; only indices below this hold valid data in xs and ys.
     */
    int length = 0;
    int maxLength;

    private static final double RADIANS_FULL_CIRCLE = Math.PI*2;
    private static final double RADIANS_HALF_CIRCLE = Math.PI;
    private static final double RADIANS_RIGHT_ANGLE = Math.PI/2.0;

    public Path(int maxLength) {
        this.maxLength = maxLength;
        this.xs = new float[maxLength];
        this.ys = new float[maxLength];
    }

    public void addPoint(float x, float y) {
    	if (length >= maxLength)
    		throw new IndexOutOfBoundsException();
        xs[length] = x;
        ys[length] = y;
        length++;
    }

    public double getSegmentNormal(int segmentIndex) {
        return getSegmentAngle(segmentIndex) + RADIANS_RIGHT_ANGLE;
    }

    public double getSegmentAngle(int segmentIndex) {
        return getSegmentAngle(segmentIndex, segmentIndex+1);
    }

    public double getSegmentAngle(int index1, int index2) {
        // Clamping lets the last point's index ask for the final segment. The path needs at least
        // two points, or index1 becomes negative. atan2 returns values in (-π, π], so segment
        // normals lie in (-π/2, 3π/2].
        if (index1 > length - 2) 
        	index1 = length - 2;
        if (index2 > length - 1)
        	index2 = length - 1;

        double opposite = ys[index2] - ys[index1];
        double adjacent = xs[index2] - xs[index1];
        return Math.atan2(opposite, adjacent);
    }

    public double getPointNormal(int pointIndex) {
    	if (pointIndex > length - 1)
    		throw new IndexOutOfBoundsException();
    	
    	// get normals for left and right segments
        double normalLeft = Double.NaN;
        // The first point has only a right segment and the last point only a left one; on a
        // single-point path both stay NaN and NaN is returned.
        if (pointIndex > 0)
        	normalLeft = getSegmentNormal(pointIndex - 1);
        
        double normalRight;
        if (pointIndex < length - 1) {
        	normalRight = getSegmentNormal(pointIndex);
	        if (!Double.isNaN(normalLeft)) {
		        // bring both within half a circle of each other before averaging
		        while (normalLeft - normalRight > RADIANS_HALF_CIRCLE)
		            normalLeft -= RADIANS_FULL_CIRCLE;
		        while (normalRight - normalLeft > RADIANS_HALF_CIRCLE)
		        	normalRight -= RADIANS_FULL_CIRCLE;
		        normalRight = (normalLeft + normalRight)/2.0;
		    }
        } else
        	normalRight = normalLeft;

        return normalRight;
    }

    public float[] toLineStrip() {
        // Three floats per point, with z left at 0.
        float[] out = new float[length * 3];
        for (int i = 0; i < length; i++) {
            out[i*3+0] = xs[i];
            out[i*3+1] = ys[i];
        }
        return out;
    }

    public float[] toTriangleStrip(float width) {
        // Two vertices per point, each x, y, z with z left at 0. They sit width either side of the
        // point along its normal, so the strip is 2*width across.
        float[] out = new float[length * 2 * 3];

        for (int i = 0; i < length; i++) {
            double normal = getPointNormal(i);
            float px = (float)(Math.cos(normal)) * width;
            float py = (float)(Math.sin(normal)) * width;
            out[i*6+0] = xs[i] - px;
            out[i*6+1] = ys[i] - py;
            out[i*6+3] = xs[i] + px;
            out[i*6+4] = ys[i] + py;
        }

        return out;
    }

    public void printNormals() {
        for (int i = 0; i < length; i++) {
            System.out.println("Point " + i + " normal " + getPointNormal(i));
            if (i < length - 1) {
                System.out.println("Segment " + i + " normal "
                        + getSegmentNormal(i));
            }
        }
    }

    public int getPointCount() {
        return length;
    }

    public Path makeTranslatedPath(int x, int y){
        // Capacity equals the current count, so calling addPoint or extend on the copy throws.
        Path translatedPath = new Path(length);
        for (int i = 0; i < length; i++){
            translatedPath.addPoint(xs[i]+x, ys[i]+y);
        }
        return translatedPath;
    }

    public void extend(Path curvePath){
        for (int i = 0; i < curvePath.length; i++){
        	// don't allow coincident points
            if (length <= 0
        			|| !Point.isCoincident(xs[length - 1], ys[length - 1], 
        					curvePath.xs[i], curvePath.ys[i]))
            	addPoint(curvePath.xs[i], curvePath.ys[i]);
        }
    }
    
	public Path flipped(int height) {
		Path newPath = new Path(this.length);
		for (int i = 0; i < this.length; i++) {
			// Mirrors y: with height 100, a y of 10 becomes 90.
			newPath.addPoint(xs[i], height - ys[i]);
		}
		return newPath;
	}
}
