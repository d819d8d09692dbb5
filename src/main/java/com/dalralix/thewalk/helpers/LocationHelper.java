/*
 * Wraps the system LocationManager and returns its last known GPS fix.
 */
package com.dalralix.thewalk.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dalralix.thewalk.errors.LocationClientNotConnected;

public class LocationHelper {

	/** Request code to use when launching the resolution activity */
	public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private final LocationManager mLocationManager;

	public LocationHelper(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLocation() throws LocationClientNotConnected {
        // Returns the cached fix without requesting a new one; it is null when GPS has not
        // produced a fix yet.
        return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
