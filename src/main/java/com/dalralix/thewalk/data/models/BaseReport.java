/*
 * Shared base for timed reports that carry a location. It holds the timestamp, a location-allowed
 * flag and coordinates, supplies the opening of the CREATE TABLE statement and the ContentValues
 * for these columns, and measures the distance between two reports. Subclasses append their own
 * columns, close the statement and implement estimateSpeed.
 */
package com.dalralix.thewalk.data.models;

import android.content.ContentValues;
import android.location.Location;

import com.dalralix.thewalk.data.BaseContract;

public abstract class BaseReport extends BaseContract {

	protected static final String COLUMN_NAME_LOCATION_ALLOWED = "locationAllowed";
	protected static final String COLUMN_NAME_LOCATION_LATITUDE = "location_latitude";
	protected static final String COLUMN_NAME_LOCATION_LONGITUDE = "location_longitude";
	/**
	 * The classification column is declared in the base schema but not filled by getBaseValues, so
	 * each subclass puts it itself or leaves it empty.
	 */
	protected static final String COLUMN_NAME_CLASSIFICATION = "classification";
	protected static final String COLUMN_NAME_TIMESTAMP = "timestamp";

	/**
	 * The subclasses' queries compare this against milliseconds divided by 1000, so it holds
	 * seconds.
	 */
	private double timestamp;
	private boolean locationAllowed;
	private double locationLatitude;
	private double locationLongitude;

	protected ContentValues getBaseValues()
	{
		ContentValues values = new ContentValues();

		values.put(COLUMN_NAME_TIMESTAMP, timestamp);
		values.put(COLUMN_NAME_LOCATION_LATITUDE, locationLatitude);
		values.put(COLUMN_NAME_LOCATION_LONGITUDE, locationLongitude);
		values.put(COLUMN_NAME_LOCATION_ALLOWED, locationAllowed);

		return values;
	}

	protected String createBaseTableSql()
	{
		// The SQL ends with a trailing comma and no closing parenthesis, so a subclass must append
		// at least one column definition and then " )".
		return "CREATE TABLE " + getTableName() + " ("
				+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_NAME_TIMESTAMP + " REAL,"
				+ COLUMN_NAME_LOCATION_LATITUDE + " REAL,"
				+ COLUMN_NAME_LOCATION_LONGITUDE + " REAL,"
				+ COLUMN_NAME_LOCATION_ALLOWED + " INTEGER,"
				+ COLUMN_NAME_CLASSIFICATION + " INTEGER,";
	}

	public double getTimestamp() {
		return this.timestamp;
	}
	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isLocationAllowed() {
		return this.locationAllowed;
	}
	public void setLocationAllowed(boolean locationAllowed) {
		this.locationAllowed = locationAllowed;
	}

	public double getLocationLatitude() {
		return this.locationLatitude;
	}
	public void setLocationLatitude(double latitude) {
		this.locationLatitude = latitude;
	}

	public double getLocationLongitude() {
		return this.locationLongitude;
	}
	public void setLocationLongitude(double longitude) {
		this.locationLongitude = longitude;
	}

	public abstract double estimateSpeed(UpdateReport second);

	public float calculateDistanceTo(UpdateReport second) {
		float[] result = new float[1];
		// Location.distanceBetween writes the distance in metres into result[0]; the stored
		// coordinates are used whatever the locationAllowed flag says.
		Location.distanceBetween(
				this.getLocationLatitude(), this.getLocationLongitude(),
				second.getLocationLatitude(), second.getLocationLongitude(), result);
		return result[0];
	}
}
