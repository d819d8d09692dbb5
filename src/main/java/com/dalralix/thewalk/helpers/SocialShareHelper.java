/*
 * Builds a share message for a walk in a mission and reports whether sharing happened. share gets
 * the text from getShareString, which loads the mission through WalkApplication. With text in hand
 * it logs it and returns true for FACEBOOK, the only network in the enum. If the mission load
 * fails, the text is null and the result is false.
 */
package com.dalralix.thewalk.helpers;

import android.util.Log;

import com.dalralix.thewalk.LoadMissionException;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Mission;

public class SocialShareHelper {

	private static final String TAG = "SocialShareHelper";
	
    public enum SOCIAL_NETWORK {
        FACEBOOK;
    };
    
    /**
     * Returns null when the mission can't be loaded (the LoadMissionException is printed, then
     * ignored) or when the network has no case. For 25 minutes the text begins "Just completed a
     * 25 min walk in", followed by the episode string and the quoted mission name.
     */
    private static String getShareString(int timeMins, String missionCode, SOCIAL_NETWORK socialNetwork) {
    	
    	String finalShareString = null;
    	
    	Mission mission = null;
    	try {
    		mission = WalkApplication.getInstance().getMission(missionCode);
    	} catch (LoadMissionException e) {
    		e.printStackTrace();
    	}
    	
    	if( mission != null ) {

    		StringBuilder sb = new StringBuilder();
    		sb.append( "Just completed a ");

    		switch( socialNetwork ) {
    			case FACEBOOK:
    				sb.append(timeMins + " min walk in " + mission.getEpisodeString());
    				sb.append(" \"" + mission.getMissionName() + "\" of #TheWalkGame www.game-site.example");
    				finalShareString = sb.toString();
    				break;
				default:
					finalShareString = null;
    		}
    		
    	} else {
    		Log.e(TAG, "Can't find mission!! " + missionCode);
    	}

    	return finalShareString;
    }

    public static boolean share(int timeMins, String missionCode, SOCIAL_NETWORK socialNetwork) {

    	boolean didShare = false;

    	// 1. Get share string depending on social network
    	String shareString = getShareString(timeMins, missionCode, socialNetwork);

    	if( shareString != null ) {
    		
    		Log.w(TAG, "shareString: " + shareString);
    		
    		switch( socialNetwork ) {
    			case FACEBOOK:
    	            didShare = true;
    	            break;
				default:
					break;
    		}
    	}

        return didShare;
    }
}
