/*
 * Stores step reports taken from Google Fit data points in SQLite next to the base location
 * fields, reads them back by time, and supplies duration, step count and speed estimates. The
 * DataPoint constructor turns the point's times into a timestamp in seconds, an end date and a
 * duration, then delegates to the four-argument constructor, which getQuery also uses to rebuild
 * rows. getDuration reads a shared preference on every call, which can scale the stored duration.
 */
package com.dalralix.thewalk.data.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Field;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.service.accelerometer.Classification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class FitUpdateReport extends BaseReport implements UpdateReport
{

	private static final String COLUMN_NAME_STEP_COUNT = "stepCount";
	private static final String COLUMN_NAME_DURATION = "duration";
	private static final String COLUMN_NAME_END_DATE = "endDate";

	private int stepCount;
	private double duration;
	private Date date;

	@Override
	protected String getCreateTableSQL()
	{
		return (createBaseTableSql()
				+ COLUMN_NAME_STEP_COUNT + " INTEGER,"
				+ COLUMN_NAME_END_DATE + " INTEGER,"
				+ COLUMN_NAME_DURATION + " REAL"
				+ " )");
	}

	/**
	 * getValues writes no classification, and getClassification returns GOOGLE_FIT without reading
	 * a column.
	 */
	@Override
	protected ContentValues getValues()
	{
		ContentValues values = getBaseValues();

		values.put(COLUMN_NAME_STEP_COUNT, stepCount);
		values.put(COLUMN_NAME_DURATION, duration);
		// The end date is stored as epoch milliseconds; date must be set, and the no-argument
		// constructor leaves it null.
		values.put(COLUMN_NAME_END_DATE, date.getTime());
		return values;
	}

	public static List<FitUpdateReport> getUpToTime(DateTime bound, SQLiteDatabase db)
	{
		// The bound's milliseconds are divided by 1000 to match the timestamps stored in seconds,
		// and a row at the bound is excluded.
		String where = COLUMN_NAME_TIMESTAMP + " < " + ((double) bound.getMillis() / 1000d);
		return getQuery(where, db);
	}

	public static List<FitUpdateReport> getInTimeRange(DateTime startTime, DateTime endTime, SQLiteDatabase db)
	{
		// Half-open range: the start is included and the end excluded.
		String where = COLUMN_NAME_TIMESTAMP + " >= " + ((double) startTime.getMillis() / 1000d)
				+ " AND " + COLUMN_NAME_TIMESTAMP + " < " + ((double) endTime.getMillis() / 1000d)
				;
		return getQuery(where, db);
	}

	private static List<FitUpdateReport> getQuery(String where, SQLiteDatabase db)
	{
		ArrayList<FitUpdateReport> reports = new ArrayList<FitUpdateReport>();
		String[] projection = {"_id",
				COLUMN_NAME_LOCATION_ALLOWED,
				COLUMN_NAME_LOCATION_LATITUDE,
				COLUMN_NAME_LOCATION_LONGITUDE,
				COLUMN_NAME_TIMESTAMP,

				COLUMN_NAME_STEP_COUNT,
				COLUMN_NAME_DURATION,
				COLUMN_NAME_END_DATE,
		};
		String sortOrder = COLUMN_NAME_TIMESTAMP + " ASC";

		Cursor c = db.query(new FitUpdateReport().getTableName(), projection, where, null, null, null, sortOrder);

		if (c.moveToFirst())
		{
			int indexId = c.getColumnIndexOrThrow("_id");
			int indexLocationAllowed = c.getColumnIndexOrThrow(COLUMN_NAME_LOCATION_ALLOWED);
			int indexLocationLatitude = c.getColumnIndexOrThrow(COLUMN_NAME_LOCATION_LATITUDE);
			int indexLocationLongitude = c.getColumnIndexOrThrow(COLUMN_NAME_LOCATION_LONGITUDE);
			int indexTimestamp = c.getColumnIndexOrThrow(COLUMN_NAME_TIMESTAMP);

			int indexStepCount = c.getColumnIndexOrThrow(COLUMN_NAME_STEP_COUNT);
			int indexDuration = c.getColumnIndexOrThrow(COLUMN_NAME_DURATION);
			int indexEnd = c.getColumnIndexOrThrow(COLUMN_NAME_END_DATE);

			while(c.isAfterLast() == false)
			{
				int stepCount = c.getInt(indexStepCount);
				// The timestamp is read with getLong, so any fraction of a second in the stored
				// REAL is dropped; the DataPoint constructor passes only whole seconds.
				long timestamp = c.getLong(indexTimestamp);
				double duration = c.getDouble(indexDuration);
				long end = c.getLong(indexEnd);
				long id = c.getLong(indexId);
				boolean locationAllowed = c.getInt(indexLocationAllowed) == 1;
				double lat = c.getDouble(indexLocationLatitude);
				double lng = c.getDouble(indexLocationLongitude);

				// Rows are rebuilt through the four-argument constructor, then the id and location
				// fields are set.
				FitUpdateReport ar = new FitUpdateReport(timestamp, end, duration, stepCount);
				ar.id = id;
				ar.setLocationAllowed(locationAllowed);
				ar.setLocationLatitude(lat);
				ar.setLocationLongitude(lng);

				reports.add(ar);

				c.moveToNext();
			}
		}
		if (c != null && !c.isClosed())
			c.close();

		return reports;
	}

	/**
	 * In the shown code this constructor only supplies the table name in getQuery.
	 */
	public FitUpdateReport () {}

	public FitUpdateReport(DataPoint dataPoint)
	{
		// The timestamp and duration are in seconds but the end is in milliseconds for Date, e.g.
		// a start of 100 s and an end of 160 s give a duration of 60.
		this(dataPoint.getTimestamp(TimeUnit.SECONDS),
				dataPoint.getEndTime(TimeUnit.MILLISECONDS),
				dataPoint.getEndTime(TimeUnit.SECONDS) - dataPoint.getStartTime(TimeUnit.SECONDS),
				dataPoint.getValue(Field.FIELD_STEPS).asInt());
	}

	public FitUpdateReport(long timestamp, long end, double duration, int stepCount)
	{
		this.setTimestamp(timestamp);
		this.date = new Date(end);
		this.duration = duration;
		this.stepCount = stepCount;
	}

	@Override
	public double estimateSpeed(UpdateReport second)
	{
		if (!(second instanceof FitUpdateReport))
		{
			Log.e(FitUpdateReport.class.getSimpleName(), "can't estimate speed between different report types");
			return Double.NaN;
		}
		// meters travelled
		float distance = calculateDistanceTo(second);
		FitUpdateReport cast = (FitUpdateReport) second;
		// This should theoretically be the same as (expected)time
		double timeBetweenTimestamps = Math.abs(cast.getTimestamp() - this.getTimestamp());
		// the time span of the second report
		double expectedTime = cast.duration;

		// Timestamps 70 s apart against a 60 s duration give a scale of 1.17, which is accepted; a
		// duration of 0 gives an infinite or NaN scale, and either is rejected.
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
	public double getDuration()
	{
		// The preference is read on every call, so toggling it changes every report at once.
		Context context = WalkApplication.getInstance();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean boostDuration = preferences.getBoolean("key_boost_fit_duration", false);

		if (boostDuration) {
			// With boosting on, a stored 60 s becomes 600 s; toString still prints the stored
			// value.
			return this.duration * 10D;
		} else {
			return this.duration;
		}
	}

	@Override
	public int getStepCount()
	{
		return this.stepCount;
	}

	@Override
	public java.util.Date getDate() {
		return this.date;
	}

	@Override
	public boolean isExercise()
	{
		// Every Fit report counts as exercise, whatever its step count.
		return true;
	}

	@Override
	public Classification getClassification() {
		return Classification.GOOGLE_FIT;
	}

	@Override
	public String toString() {
		return "<" + FitUpdateReport.class.getSimpleName() + " " +
			this.stepCount + " steps over " + this.duration + " seconds @ " + this.date +
			">";
	}
}
