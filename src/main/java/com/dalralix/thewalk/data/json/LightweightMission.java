/*
 * Holds only a mission's name and code.
 */
package com.dalralix.thewalk.data.json;

public class LightweightMission {

    private String missionName;
    private String missionCode;

    public String getMissionName() {
        return missionName;
    }

    public String getMissionCode() {
        return missionCode;
    }
}
