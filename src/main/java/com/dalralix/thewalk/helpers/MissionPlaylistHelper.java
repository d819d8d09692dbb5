/*
 * Builds playlists as lists of content codes. A mission gives the unlocked audio content codes
 * supplied by MainActivity. A collectible or scannable detail gives a new one-item list holding
 * its own code.
 */
package com.dalralix.thewalk.helpers;

import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.ui.MainActivity;

import java.util.ArrayList;

public class MissionPlaylistHelper {

	public static final String KEY_PLAYLIST = "PLAYLIST";
	public static final String KEY_INTENT_UID = "INTENT_UID";
	public static final String KEY_LAST_AUDIO = "LAST_AUDIO";

	public static ArrayList<String> getPlaylist(Mission mission) {
		return MainActivity.getUnlockedAudioContentCodes(mission);
	}

	public static ArrayList<String> getPlaylist(Collectible collectible) {
		ArrayList<String> playlist = new ArrayList<String>();
		playlist.add(collectible.getContentCode());
		return playlist;
	}

	public static ArrayList<String> getPlaylist(ScannableDetail detail) {
		ArrayList<String> playlist = new ArrayList<String>();
		playlist.add(detail.getCode());
		return playlist;
	}
}
