/*
 * Describes one pickup location, stored as integer x and y with a content string and two flags,
 * tagged and on path. Its Point is built and cached on the first call of getPoint with a map
 * height, and the no-argument getPoint only returns that cached value.
 */
package com.dalralix.thewalk.data.json;

import android.util.Log;

import com.dalralix.thewalk.math.Point;

public class PickupLocation {

    private static final String TAG = "PickupLocation";
    private String content;
    private int x;
    private int y;
    private boolean tagged = false;
    private boolean isOnPath = false;
    private Point point;

    public String getContent() {

        return this.content;
    }

    /**
     * The flipped point is built on the first call and cached, so the map height passed on later
     * calls is ignored.
     */
    public Point getPoint(int mapHeight) {

        if (this.point == null) {
            this.point = new Point(this.x, this.y).flipped(mapHeight);
        }
        return this.point;
    }

    /**
     * Returns null until getPoint(int) has been called once.
     */
    public Point getPoint() {
        Point returnValue;

        if (this.point == null) {
            Log.w(TAG, "returning null point");
            returnValue = null;
        } else {
            returnValue = this.point;
        }
        return returnValue;
    }

    public void setTagged(boolean b) {
        tagged = b;
    }

    public void setIsOnPath(boolean b) {

        isOnPath = b;
    }

    public boolean isTagged() {

        return tagged;
    }

    public boolean isOnPath() {

        return isOnPath;
    }

    /**
     * Can only set both flags to true; passing false changes nothing, and clearing happens only
     * through the setters.
     */
    public void checkTagged(boolean b) {

        if (b) {
            tagged = true;
            isOnPath = true;
        }
    }
}
