/*
 * Builds a map from JSON in which paths a and b name each other as inheritors and c and d name
 * none, then checks MapData.compare on points anchored to them.
 */
package com.dalralix.thewalk.data.json;

import com.dalralix.thewalk.math.Point;
import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 5's bubbles unlock by the order of points along the map's paths. */
public class MapDataTest {

    /**
     * A compare that loops forever on the a-b cycle fails after ten seconds instead of hanging the
     * run.
     */
    @Test(timeout = 10000)
    public void pointsOnPathsThatALoopNeverReachesCannotBeOrdered() {
        MapData map = new Gson().fromJson("{paths: [{pathID: 'a', inheritors: ['b']},"
                + " {pathID: 'b', inheritors: ['a']}, {pathID: 'c'}, {pathID: 'd'}]}", MapData.class);

        assertEquals(-1, map.compare(new AnchoredCoordinate(new Point(), "b", 0.5f), new AnchoredCoordinate(new Point(), "c", 0.5f)));
        assertEquals(0, map.compare(new AnchoredCoordinate(new Point(), "c", 0.5f), new AnchoredCoordinate(new Point(), "d", 0.5f)));
    }
}
