/*
 * Declares the minimum contract for a recorded data point: storing itself, reporting its time,
 * duration, step count, classification, exercise flag and optional location, and measuring the
 * distance to a later report.
 */
package com.dalralix.thewalk.data.models;

import android.database.sqlite.SQLiteDatabase;

import com.dalralix.thewalk.service.accelerometer.Classification;

import java.util.Date;

/**
 * Defines the bare minimum that a data point needs.
 */
public interface UpdateReport {
    long insert(SQLiteDatabase db);

    Date getDate();

    double getTimestamp();

    boolean isLocationAllowed();

    double getLocationLatitude();
    double getLocationLongitude();

    void setLocationLatitude(double latitude);
    void setLocationLongitude(double longitude);

    double getDuration();

    Classification getClassification();

    int getStepCount();

    boolean isExercise();

    float calculateDistanceTo(UpdateReport nextUpdateReport);
}
