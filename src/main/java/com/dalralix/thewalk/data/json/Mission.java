package com.dalralix.thewalk.data.json;

/**
 * A whole mission, read from JSON: its summary and its map.
 */
public class Mission extends MissionSummary {

    private MapData mapData;

    public MapData getMapData() {
        return mapData;
    }
}
