/*
 * Holds a point that is also tied to a place along a named map path, stored as the path's ID plus
 * a relative position where 1 or more means the end. Its x and y come from the inherited Point,
 * either copied from another point or written by MapPath.setPointPartWayAlongPath. Equality and
 * hashing add the path name and relative position to the Point's own, so two coordinates at the
 * same spot on different paths differ.
 */
package com.dalralix.thewalk.data.json;

import com.dalralix.thewalk.math.Point;

public class AnchoredCoordinate extends Point {

    private String pathName;
    private float relativePathPosition;

    /**
     * The path must be non-null: its ID is read first, then the path writes this object's x and y
     * for the given relative position.
     */
    public AnchoredCoordinate(MapPath anchorPath, float relativePosition) {
        this.pathName = anchorPath.getPathID();
        this.relativePathPosition = relativePosition;
        anchorPath.setPointPartWayAlongPath(this, relativePosition);
    }

    public AnchoredCoordinate(Point point, String pathName, float relativePosition) {
        this.pathName = pathName;
        this.relativePathPosition = relativePosition;
    }

    /**
     * Gives a detached coordinate that keeps the point's x and y but uses the path name "0" and
     * relative position 0.
     */
    public AnchoredCoordinate(Point point) {
        this.x = point.x;
        this.y = point.y;
        this.pathName = "0";
        this.relativePathPosition = 0;
    }
    //for cloning
    public AnchoredCoordinate(AnchoredCoordinate source) {
        this.pathName = source.pathName;
        this.relativePathPosition = source.relativePathPosition;
        this.x = source.x;
        this.y = source.y;
    }

    public float getRelativePathPosition() {
        return relativePathPosition;
    }

    public String getPathName() {
        return pathName;
    }

    /**
     * For example, 1.0 and 1.2 both count as the end of the path, while 0.99 does not.
     */
    public boolean isEndOfPath() {
        return relativePathPosition >= 1;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((pathName == null) ? 0 : pathName.hashCode());
        // floatToIntBits makes 0.0 and -0.0 hash differently and gives every NaN the same hash,
        // which matches the equals check below.
        result = prime * result + Float.floatToIntBits(relativePathPosition);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This class check means an AnchoredCoordinate never equals a plain Point or another
        // subclass, even if the Point parts match.
        if (getClass() != obj.getClass())
            return false;
        AnchoredCoordinate other = (AnchoredCoordinate) obj;
        if (pathName == null) {
            if (other.pathName != null)
                return false;
        } else if (!pathName.equals(other.pathName))
            return false;
        if (Float.floatToIntBits(relativePathPosition) != Float
                .floatToIntBits(other.relativePathPosition))
            return false;
        return true;
    }
}
