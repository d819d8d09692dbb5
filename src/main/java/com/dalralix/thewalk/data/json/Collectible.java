/*
 * Describes one collectible on the map: a triggering coordinate on a path, a separate display
 * point, a numeric flavour and a content code. No code in this class assigns the fields, so they
 * keep whatever was stored in them.
 */
package com.dalralix.thewalk.data.json;

import com.dalralix.thewalk.math.Point;

public class Collectible {

    public enum Flavour {AUDIO, INVENTORY, UNKNOWN, FLAVOUR_3, FLAVOUR_4, FLAVOUR_5, FLAVOUR_6,
        FLAVOUR_7, FLAVOUR_8, FLAVOUR_9, NORMAL, SPECIAL_AUDIO}

    @SuppressWarnings("unused")
    private AnchoredCoordinate triggeringPoint;
    @SuppressWarnings("unused")
    private Point displayPoint;
    @SuppressWarnings("unused")
    private int flavour;
    private String contentCode;


    public AnchoredCoordinate getTriggeringPoint() {
        return triggeringPoint;
    }

    public Point getDisplayPoint() {
        return displayPoint;
    }

    /**
     * The stored int is an index into Flavour: for example, 0 gives AUDIO and 10 gives NORMAL,
     * while 11 or more gives UNKNOWN.
     */
    public Flavour getFlavour() {
        if (flavour < Flavour.values().length - 1) return Flavour.values()[flavour];
        else return Flavour.UNKNOWN;
    }

    public String getContentCode() {
        return contentCode;
    }

    /**
     * Delegates to Point.angleOf with the display point as the receiver, so both points must be
     * set.
     */
    public double getTriggeringAngle() {
        return displayPoint.angleOf(triggeringPoint);
    }
}
