/*
 * Holds a mission's descriptive text: its name, code, description, display and ordinal numbers,
 * whether it is a story mission, and the set-up and bronze, silver and gold success texts for side
 * missions. Every member except getEpisodeString returns a stored field unchanged.
 */
package com.dalralix.thewalk.data.json;

public class MissionSummary {

    private String missionName;
    private String missionCode;
    private String missionDescription;
    private String missionDisplayNumber;
    private String missionOrdinalNumber;
    private boolean storyMission;
    private String sideMissionSetUpText;
    private String sideMissionSuccessTextBronze;
    private String sideMissionSuccessTextSilver;
    private String sideMissionSuccessTextGold;

    public String getMissionName() {
        return missionName;
    }

    public String getMissionCode() {
        return missionCode;
    }

    public String getMissionDescription() {
        return missionDescription;
    }

    public String getMissionDisplayNumber() {
        return missionDisplayNumber;
    }

    public String getMissionOrdinalNumber() {
        return missionOrdinalNumber;
    }

    public boolean isStoryMission() {
        return storyMission;
    }

    /**
     * The prefix depends on storyMission: display number "3" gives "Episode 3" for a story mission
     * and "Challenge 3" otherwise; a null number gives "Challenge null" or "Episode null".
     */
    public String getEpisodeString() {
        return (this.storyMission ? "Episode " : "Challenge ") + this.getMissionDisplayNumber();
    }

    /**
     * Returns the side mission set-up text.
     */
    public String getMissionSetupText() {
        return sideMissionSetUpText;
    }

    public String getSideMissionSuccessTextBronze() {
        return sideMissionSuccessTextBronze;
    }

    public String getSideMissionSuccessTextGold() {
        return sideMissionSuccessTextGold;
    }

    public String getSideMissionSuccessTextSilver() {
        return sideMissionSuccessTextSilver;
    }

}
