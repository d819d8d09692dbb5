/*
 * Stores accelerometer activity reports in SQLite, reads them back, and derives step counts and
 * speeds from them. The table is the base report columns plus this class's columns, and getValues
 * fills one row. The three static queries each build a timestamp WHERE clause in seconds and share
 * getQuery, which turns every row into a report in ascending time order. getDuration, getStepCount
 * and estimateSpeed then work from the stored step period and the time windows before and after
 * each report.
 */
package com.dalralix.thewalk.data.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalralix.thewalk.service.accelerometer.Classification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class AccelerometerReport extends BaseReport implements UpdateReport {

	/**
	 * A step period (stepLength, in seconds) must lie strictly between this and the upper
	 * threshold, or getStepCount returns 0.
	 */
	public static final float STEP_TIME_LOWER_THRESHOLD = 0.4f; // 150 steps per min
	private static final float STEP_TIME_UPPER_THRESHOLD = 2.4f; // 25 steps per min

	private static final String COLUMN_NAME_ACTIVITY_RATING = "activityRating";
	private static final String COLUMN_NAME_TIME_PERIOD_AFTER = "timePeriodAfter";
	private static final String COLUMN_NAME_TIME_PERIOD_BEFORE = "timePeriodBefore";
	private static final String COLUMN_NAME_CLASSIFICATION_CONFIDENCE = "classificationConfidence";
	private static final String COLUMN_NAME_STEP_LENGTH = "stepLength";
	private static final String COLUMN_NAME_SENSOR_DATA = "sensorData";

	public Classification classification;
	public float activityRating;
	public double timePeriodAfter;
	public double timePeriodBefore;
	public float classificationConfidence;
	public float stepLength;
	public String sensorData;

	@Override
	protected String getCreateTableSQL() {
		return createBaseTableSql()
				+ COLUMN_NAME_ACTIVITY_RATING + " REAL,"
				+ COLUMN_NAME_TIME_PERIOD_AFTER + " REAL,"
				+ COLUMN_NAME_TIME_PERIOD_BEFORE + " REAL,"
				+ COLUMN_NAME_CLASSIFICATION_CONFIDENCE + " REAL,"
				+ COLUMN_NAME_STEP_LENGTH + " REAL,"
				+ COLUMN_NAME_SENSOR_DATA + " TEXT"
				+ " )";
	}

	@Override
	protected ContentValues getValues() {
		ContentValues values = getBaseValues();

		// The classification is stored as its enum ordinal, and getQuery maps it back by indexing
		// Classification.values(), so reordering the enum constants changes what existing rows
		// mean; a null classification throws here.
		values.put(COLUMN_NAME_CLASSIFICATION, classification.ordinal());
		values.put(COLUMN_NAME_ACTIVITY_RATING, activityRating);
		values.put(COLUMN_NAME_TIME_PERIOD_AFTER, timePeriodAfter);
		values.put(COLUMN_NAME_TIME_PERIOD_BEFORE, timePeriodBefore);
		values.put(COLUMN_NAME_CLASSIFICATION_CONFIDENCE, classificationConfidence);
		values.put(COLUMN_NAME_STEP_LENGTH, stepLength);
		values.put(COLUMN_NAME_SENSOR_DATA, sensorData);

		return values;
	}

	public static List<AccelerometerReport> getUpToTime(DateTime bound, SQLiteDatabase db) {
		// Timestamps are kept in seconds, so the bound's milliseconds are divided by 1000, e.g.
		// 1,500 ms becomes "timestamp < 1.5"; a row exactly at the bound is excluded.
		String where = COLUMN_NAME_TIMESTAMP + " < " + ((double) bound.getMillis() / 1000d);
		return getQuery(where, db);
	}

	public static List<AccelerometerReport> getInTimeRange(
			DateTime startTime, DateTime endTime, SQLiteDatabase db) {
		// The range is half-open, start included and end excluded, so back-to-back ranges never
		// return the same row twice.
		String where = COLUMN_NAME_TIMESTAMP + " >= " + ((double) startTime.getMillis() / 1000d)
				+ " AND " + COLUMN_NAME_TIMESTAMP + " < " + ((double) endTime.getMillis() / 1000d)
				;
		return getQuery(where, db);
	}

	public static List<AccelerometerReport> getAll(SQLiteDatabase db) {
		// A null WHERE clause selects every row.
		return getQuery(null, db);
	}

	private static List<AccelerometerReport> getQuery(String where, SQLiteDatabase db) {
		ArrayList<AccelerometerReport> reports = new ArrayList<AccelerometerReport>();

		String[] projection = {"_id",
				COLUMN_NAME_ACTIVITY_RATING,
				COLUMN_NAME_CLASSIFICATION,
				COLUMN_NAME_CLASSIFICATION_CONFIDENCE,
				COLUMN_NAME_LOCATION_ALLOWED,
				COLUMN_NAME_LOCATION_LATITUDE,
				COLUMN_NAME_LOCATION_LONGITUDE,
				COLUMN_NAME_TIME_PERIOD_AFTER,
				COLUMN_NAME_TIME_PERIOD_BEFORE,
				COLUMN_NAME_TIMESTAMP,
				COLUMN_NAME_STEP_LENGTH,
				COLUMN_NAME_SENSOR_DATA
		};
		String sortOrder = COLUMN_NAME_TIMESTAMP + " ASC";

		// getTableName is an instance method, so a throwaway instance supplies the table name.
		Cursor cursor = db.query(
				new AccelerometerReport().getTableName(), projection, where, null, null, null,
				sortOrder
		);
		// On an empty result moveToFirst is false and the empty list is returned.
		if (cursor.moveToFirst()) {
			// The stored ordinal indexes this array, so a value outside the enum's range throws
			// ArrayIndexOutOfBoundsException.
			Classification[] classificationValues = Classification.values();

			// Column indices are resolved once before the loop rather than per row.
			int indexId = cursor.getColumnIndexOrThrow("_id");
			int indexActivityRating = cursor
					.getColumnIndexOrThrow(COLUMN_NAME_ACTIVITY_RATING);
			int indexClassification = cursor
					.getColumnIndexOrThrow(COLUMN_NAME_CLASSIFICATION);
			int indexClassificationConfidence = cursor
					.getColumnIndexOrThrow(COLUMN_NAME_CLASSIFICATION_CONFIDENCE);
			int indexlocationAllowed = cursor
					.getColumnIndexOrThrow(COLUMN_NAME_LOCATION_ALLOWED);
			int indexLocationLatitude = cursor
					.getColumnIndexOrThrow(COLUMN_NAME_LOCATION_LATITUDE);
			int indexLocationLongitude = cursor
					.getColumnIndexOrThrow(COLUMN_NAME_LOCATION_LONGITUDE);
			int indexTimePeriodAfter = cursor
					.getColumnIndexOrThrow(COLUMN_NAME_TIME_PERIOD_AFTER);
			int indexTimePeriodBefore = cursor
					.getColumnIndexOrThrow(COLUMN_NAME_TIME_PERIOD_BEFORE);
			int indexStepLength = cursor.getColumnIndexOrThrow(COLUMN_NAME_STEP_LENGTH);
			int indexTimestamp = cursor.getColumnIndexOrThrow(COLUMN_NAME_TIMESTAMP);
			int indexSensorData = cursor.getColumnIndexOrThrow(COLUMN_NAME_SENSOR_DATA);

			while (!cursor.isAfterLast()) {
				AccelerometerReport ar = new AccelerometerReport();
				ar.setTimestamp(cursor.getDouble(indexTimestamp));
				ar.setLocationAllowed(cursor.getInt(indexlocationAllowed) == 1);
				ar.setLocationLatitude(cursor.getDouble(indexLocationLatitude));
				ar.setLocationLongitude(cursor.getDouble(indexLocationLongitude));
				ar.id = cursor.getLong(indexId);
				ar.activityRating = cursor.getFloat(indexActivityRating);
				ar.classification = classificationValues[cursor.getInt(indexClassification)];
				ar.classificationConfidence = cursor.getFloat(indexClassificationConfidence);
				// The time periods are read with getFloat and widened to the double fields.
				ar.timePeriodAfter = cursor.getFloat(indexTimePeriodAfter);
				ar.timePeriodBefore = cursor.getFloat(indexTimePeriodBefore);
				ar.stepLength = cursor.getFloat(indexStepLength);
				ar.sensorData = cursor.getString(indexSensorData);

				reports.add(ar);

				cursor.moveToNext();
			}
		}
		// The cursor is closed on both the empty and the non-empty path.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return reports;
	}

	public int getClassificationConfidencePercent() {
		// The fraction is truncated, not rounded: 0.876 becomes 87.
		return (int) (classificationConfidence * 100);
	}

	@Override
	public Date getDate() {
		// The timestamp is in seconds and Date wants milliseconds, e.g. 1.5 s becomes 1500 ms.
		return new Date((long) (getTimestamp() * 1000));
	}

	@Override
	public boolean isExercise()
	{
		return classification.isExercise();
	}

	@Override
	public Classification getClassification() {
		return this.classification;
	}

	@Override
	public double getDuration()
	{
		// The report covers the window before it plus the window after it, e.g. 3.0 + 3.0 = 6.0
		// seconds.
		return timePeriodBefore + timePeriodAfter;
	}

	@Override
	public int getStepCount()
	{
		if (this.stepLength > STEP_TIME_LOWER_THRESHOLD && this.stepLength < STEP_TIME_UPPER_THRESHOLD)
		{
			// With a duration of 6.0 s and a stepLength of 0.8 s, 6.0 / 0.8 = 7.5 truncates to 7,
			// which gives 14 footsteps.
			int walkingPeriodMin1 = (int) (getDuration() / this.stepLength);
			// each step period counts as two footsteps
			int footSteps = 2 * walkingPeriodMin1;
			return footSteps;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public double estimateSpeed(UpdateReport second)
	{
		// Only two accelerometer reports can be compared; any other type is logged and yields NaN.
		if (!(second instanceof AccelerometerReport))
		{
			Log.e(AccelerometerReport.class.getSimpleName(), "can't estimate speed between different report types");
			return Double.NaN;
		}
		// meters travelled
		float distance = this.calculateDistanceTo(second);
		AccelerometerReport cast = (AccelerometerReport) second;
		// This should theoretically be the same as (expected)time
		double timeBetweenTimestamps = Math.abs(cast.getTimestamp() - this.getTimestamp());
		// the time expected between the two reports
		double expectedTime = this.timePeriodAfter + cast.timePeriodBefore;

		// Timestamps 10 s apart with an expected 9 s give a scale of 1.11, which is accepted, and
		// the speed is distance / 10 in metres per second. An expectedTime of 0 gives an infinite
		// or NaN scale, and either is rejected.
		double scale = timeBetweenTimestamps / expectedTime;
		if (scale < 1.3 && scale > 0.8)
		{
			return distance / timeBetweenTimestamps;
		}
		else // reject
		{
			return Double.NaN;
		}
	}

	@Override
	public String toString() {
		// Builds the text through getStepCount and getDate, so it shows the derived step count,
		// not the raw step length.
		return "<" + AccelerometerReport.class.getSimpleName() + " " + getStepCount() + " steps over " +
				getDuration() + " seconds @ " + getDate() +
				">";
	}

}
