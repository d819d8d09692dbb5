/*
 * Holds a summary of one activity period (start and end times, seconds walking and running,
 * estimated speeds and step count) and maps it to one SQLite row. Journey outlines, accelerometer
 * reports and Fit reports are carried alongside in memory only, since neither the schema nor
 * getValues includes them. toString reads the outline and accelerometer lists, so both must be set
 * before it is called.
 */
package com.dalralix.thewalk.data.models;

import android.content.ContentValues;

import com.dalralix.thewalk.data.BaseContract;
import com.dalralix.thewalk.math.JourneyOutline;

import java.util.List;
import java.util.Locale;

public class ActivityNarrative extends BaseContract {

	/**
	 * The column names are public so that code outside this class can query the table by them.
	 */
	public static final String COLUMN_NAME_SENT_TO_WEB = "sentToWeb";
	public static final String COLUMN_NAME_PLAYER_ID = "playerID";
	public static final String COLUMN_NAME_START_TIME = "startTime";
	public static final String COLUMN_NAME_END_TIME = "endTime";
	public static final String COLUMN_NAME_GMT_OFFSET = "gmtOffset";
	public static final String COLUMN_NAME_SECONDS_WALKING = "secondsWalking";
	public static final String COLUMN_NAME_SECONDS_RUNNING = "secondsRunning";
	public static final String COLUMN_NAME_EST_WALKING_SPEED = "estWalkingSpeed";
	public static final String COLUMN_NAME_EST_RUNNING_SPEED = "estRunningSpeed";
	public static final String COLUMN_NAME_EST_STEP_COUNT = "estStepCount";

	/**
	 * These three lists have no columns, so they are lost when a narrative is stored and read
	 * back.
	 */
	private List<JourneyOutline> journeyOutlines;
	private List<AccelerometerReport> accelerometerReports;
	private List<FitUpdateReport> fitReports;
	private boolean sentToWeb;
	private double startTime;
	private double endTime;
	private int gmtOffset;
	private double secondsWalking;
	private double secondsRunning;
	private double estWalkingSpeed;
	private double estRunningSpeed;
	private double estStepCount;
	private int playerID;

	@Override
	protected String getCreateTableSQL() {
		// The narrative has its own schema rather than the base report columns, so it has no
		// timestamp, location or classification columns.
		return "CREATE TABLE " + getTableName() + " ("
				+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_NAME_SENT_TO_WEB + " INTEGER,"
				+ COLUMN_NAME_START_TIME + " REAL,"
				+ COLUMN_NAME_END_TIME + " REAL,"
				+ COLUMN_NAME_GMT_OFFSET + " INTEGER,"
				+ COLUMN_NAME_SECONDS_WALKING + " REAL,"
				+ COLUMN_NAME_SECONDS_RUNNING + " REAL,"
				+ COLUMN_NAME_EST_WALKING_SPEED + " REAL,"
				+ COLUMN_NAME_EST_RUNNING_SPEED + " REAL,"
				+ COLUMN_NAME_EST_STEP_COUNT + " REAL,"
				+ COLUMN_NAME_PLAYER_ID + " INTEGER"
				+ " )";
	}

	@Override
	protected ContentValues getValues() {
		ContentValues values = new ContentValues();
		// The boolean goes into an INTEGER column.
		values.put(COLUMN_NAME_SENT_TO_WEB, this.sentToWeb);
		values.put(COLUMN_NAME_START_TIME, this.startTime);
		values.put(COLUMN_NAME_END_TIME, this.endTime);
		values.put(COLUMN_NAME_GMT_OFFSET, this.gmtOffset);
		values.put(COLUMN_NAME_SECONDS_WALKING, this.secondsWalking);
		values.put(COLUMN_NAME_SECONDS_RUNNING, this.secondsRunning);
		values.put(COLUMN_NAME_EST_WALKING_SPEED, this.estWalkingSpeed);
		values.put(COLUMN_NAME_EST_RUNNING_SPEED, this.estRunningSpeed);
		values.put(COLUMN_NAME_EST_STEP_COUNT, this.estStepCount);
		// _id is not included, so the AUTOINCREMENT key is left to the database.
		values.put(COLUMN_NAME_PLAYER_ID, this.playerID);
		return values;
	}

	public double getSecondsExercising() {
		// Exercise time is walking plus running, e.g. 600 s + 120 s = 720 s.
		return this.secondsRunning + this.secondsWalking;
	}

	public void setStartTime(double startTimestamp) {
		this.startTime = startTimestamp;
	}

	public double getStartTime() {
		return this.startTime;
	}

	public double getSecondsWalking() {
		return this.secondsWalking;
	}
	public void setSecondsWalking(double secondsWalking) {
		this.secondsWalking = secondsWalking;
	}

	public double getSecondsRunning() {
		return this.secondsRunning;
	}

	public void setSecondsRunning(double secondsRunning) {
		this.secondsRunning = secondsRunning;
	}

	public double getEstWalkingSpeed() {
		return this.estWalkingSpeed;
	}
	public void setEstWalkingSpeed(double estWalkingSpeed) {
		this.estWalkingSpeed = estWalkingSpeed;
	}

	public double getEstRunningSpeed() {
		return this.estRunningSpeed;
	}
	public void setEstRunningSpeed(double estRunningSpeed) {
		this.estRunningSpeed = estRunningSpeed;
	}

	/**
	 * Returns the estimated count as a double; the setter's name is setEstStepCount.
	 */
	public double getStepCount() {
		return this.estStepCount;
	}
	public void setEstStepCount(double stepCount) {
		this.estStepCount = stepCount;
	}

	public List<JourneyOutline> getJourneyOutlines() {
		return journeyOutlines;
	}
	public void setJourneyOutlines(List<JourneyOutline> journeyOutlines) {
		this.journeyOutlines = journeyOutlines;
	}

	public List<AccelerometerReport> getAccelerometerReports() {
		return this.accelerometerReports;
	}
	public void setAccelerometerReports(List<AccelerometerReport> accelerometerReports) {
		this.accelerometerReports = accelerometerReports;
	}

	public void setFitReports(List<FitUpdateReport> fitReports)
	{
		this.fitReports = fitReports;
	}

	public void setEndTime(double endTimestamp) {
		this.endTime = endTimestamp;
	}

	public double getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		StringBuilder journeys = new StringBuilder();
		// journeyOutlines has no null check here, and accelerometerReports is also read without
		// one below, so both must be set first.
		for (JourneyOutline jo : this.journeyOutlines) {
			journeys.append("    ");
			journeys.append(jo.toString());
			journeys.append("\n");
		}

		// Locale.US keeps a dot as the decimal separator in the %f fields, whatever the device
		// locale.
		return String.format(Locale.US,
				"<Narrative: %d outlines, %d reports\n" +
				"  %f startTime\n" +
				"  %f endTime\n" +
				"  %f secondsWalking\n" +
				"  %f secondsRunning\n" +
				"  %f estStepCount\n" +
				"  %f estWalkingSpeed\n" +
				"  %f estRunningSpeed\n" +
				journeys.toString() + "\n" +
				"  >",
				this.journeyOutlines.size(),
				this.accelerometerReports.size(),
				this.startTime,
				this.endTime,
				this.secondsWalking,
				this.secondsRunning,
				this.estStepCount,
				this.estWalkingSpeed,
				this.estRunningSpeed
		);
	}

	public List<FitUpdateReport> getFitReports() {
		return this.fitReports;
	}
}
