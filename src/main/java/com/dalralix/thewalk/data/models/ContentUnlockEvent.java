/*
 * Tells whether an unlock event already exists for a collectible's content code under a given
 * mission completion record, by counting the matching rows.
 */
package com.dalralix.thewalk.data.models;

import android.annotation.SuppressLint;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dalralix.thewalk.data.BaseEvent;
import com.dalralix.thewalk.data.json.Collectible;

public class ContentUnlockEvent extends BaseEvent {

	/**
	 * Computed once when the class loads, from a throwaway instance.
	 */
	public static final String TABLE_NAME = new ContentUnlockEvent().getTableName();

	@SuppressLint("DefaultLocale")
	public static boolean testExists(Collectible c, MissionCompletionRecord mcr, SQLiteDatabase db) {
		// The content code is bound as a query argument, while the record id is formatted into the
		// clause as a number; any count above zero means the event exists.
		String where = String.format("%s = ? AND %s = %d",
				"contentCode",
				"missionCompletionRecordId", mcr.id);
		return DatabaseUtils.queryNumEntries(db, TABLE_NAME, where,
				new String[]{String.valueOf(c.getContentCode())}) > 0;
	}
}
