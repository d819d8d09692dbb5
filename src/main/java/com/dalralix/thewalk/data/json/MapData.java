/*
 * Holds one map: its paths, pickup locations, collectibles, scannable details, size, start
 * position and path colour. Three transient fields cache values built on first use: the start
 * point, a path-ID lookup table and the path colour as a Colour. The lookup table feeds compare,
 * which orders two anchored coordinates by walking inheritor links outward from the first path.
 * The two reset methods change the pickup locations' flags in place.
 */
package com.dalralix.thewalk.data.json;

import android.graphics.Color;

import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Point;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class MapData {

    private int versionNumber;
    private MapPath[] paths;
    private PickupLocation[] pickupLocations;
    private Collectible[] unlockableEvents;
    private ScannableDetail[] scannableDetails;
    private String[] specialEffects;
    private int width;
    private int height;
    private String fileName;
    private HashMap<String, Integer> startingPosition;
    private int pathColour;
    /**
     * Read through getMissionLengthMultiplier, which treats 0 as 1.
     */
    private float sideMissionMultiplier;
    private transient Point startPoint;
    private transient HashMap<String, MapPath> mapPathMap;
    private transient Colour pathColourObject;

    public int getVersionNumber() {

        return versionNumber;
    }

    public MapPath[] getPaths() {

        return paths;
    }

    public PickupLocation[] getPickupLocations() {

        return pickupLocations;
    }

    public int getWidth() {

        return width;
    }

    public int getHeight() {

        return height;
    }

    public String getFileName() {

        return fileName;
    }

    public String[] getSpecialEffects() {
        return this.specialEffects;
    }

    /**
     * A value of 0, which is also what an unset float field holds, is treated as 1, so the result
     * is never 0.
     */
    public float getMissionLengthMultiplier() {
        return sideMissionMultiplier == 0 ? 1 : sideMissionMultiplier;
    }

    /**
     * Splits the packed int into 0 to 255 channels and scales each to 0 to 1 with full alpha; for
     * example, 0xFF8000 gives red 1.0, green about 0.502 and blue 0. The result is cached, so a
     * later change to pathColour is not seen.
     */
    public Colour getPathColour() {
        if (pathColourObject == null) {
            pathColourObject = new Colour(Color.red(pathColour) / 255.0f, Color.green(pathColour) / 255.0f,
                    Color.blue(pathColour) / 255.0f, 1.0f);
        }
        return pathColourObject;
    }

    public Collectible[] getCollectibles() {
        return unlockableEvents;
    }

    public ScannableDetail[] getScannableDetails() {
        return scannableDetails;
    }

    /**
     * HashMap.get returns null when the "x" key is absent, so callers may get null here.
     */
    public Integer getStartPositionX() {
        return startingPosition.get("x");
    }

    public Integer getStartPositionY() {
        return startingPosition.get("y");
    }

    /**
     * Built once from the "x" and "y" entries and cached, so both keys must be present on the
     * first call.
     */
    public Point getStartPoint() {
        if (startPoint == null) {
            startPoint = new Point(startingPosition.get("x").intValue(), startingPosition.get("y").intValue());
        }
        return startPoint;
    }

    /**
     * The lookup table is built on the first call and never rebuilt, so paths added to the array
     * later cannot be found by ID.
     */
    public MapPath getMapPathByPathID(String pathID) {
        if (mapPathMap == null) {
            buildMapPathMap();
        }
        return mapPathMap.get(pathID);
    }

    /**
     * If two paths share an ID, the later one in the array replaces the earlier in the table.
     */
    private void buildMapPathMap() {
        this.mapPathMap = new HashMap<String, MapPath>();
        for (MapPath path : paths) {
            this.mapPathMap.put(path.getPathID(), path);
        }
    }

    /**
     * Checks the relative positions of two anchored coordinates along the map's paths.
     *
     * @param pointA the first coordinate
     * @param pointB the second coordinate
     * @return a negative integer if the first comes before the second, 0 if they are equal or
     * cannot be ordered, or a positive integer if the first comes after the second.
     */
    public int compare(AnchoredCoordinate pointA, AnchoredCoordinate pointB) {
        // With no paths there is no first path to start from, so nothing can be ordered.
        if (this.paths.length == 0) {
            return 0;
        }
        if (pointA.equals(pointB)) {
            return 0;
        }
        String pathNameA = pointA.getPathName();
        String pathNameB = pointB.getPathName();
        // On the same path the relative positions decide; for example, 0.2 against 0.7 gives a
        // negative result.
        if (pathNameA.equals(pathNameB)) {
            return Float.compare(pointA.getRelativePathPosition(), pointB.getRelativePathPosition());
        }
        // Breadth-first search from the first path: whichever of the two paths is reached first
        // counts as earlier. For example, if path "a" has inheritors "b" and "c", a coordinate on
        // "b" comes before one on "c" because "b" is queued first. If neither path is reached, the
        // result is 0.
        LinkedList<MapPath> pathQueue = new LinkedList<MapPath>();
        pathQueue.add(paths[0]);
        Set<MapPath> queuedPaths = new HashSet<MapPath>(pathQueue);
        while (pathQueue.size() > 0) {
            MapPath currentPath = pathQueue.removeFirst();
            String currentPathName = currentPath.getPathID();
            if (pathNameA.equals(currentPathName)) {
                return -1;
            }
            if (pathNameB.equals(currentPathName)) {
                return 1;
            }
            String[] inheritors = currentPath.getInheritors();
            for (String inheritor : inheritors) {
                MapPath possibleNext = this.getMapPathByPathID(inheritor);
                // A path is queued only once, so cyclic inheritance ends the search too.
                if (queuedPaths.add(possibleNext)) {
                    pathQueue.add(possibleNext);
                }
            }
        }
        return 0;
    }

    /**
     * Clears both the tagged and on-path flags on every pickup location, unlike the method below,
     * which clears only the tagged flag.
     */
    public void resetPickupLocationStatus() {
        for (PickupLocation pickupLocation : pickupLocations) {
            pickupLocation.setTagged(false);
            pickupLocation.setIsOnPath(false);
        }
    }

    public void clearPickupLocationTaggedStatus() {
        for (PickupLocation pickupLocation : pickupLocations) {
            pickupLocation.setTagged(false);
        }
    }
}
