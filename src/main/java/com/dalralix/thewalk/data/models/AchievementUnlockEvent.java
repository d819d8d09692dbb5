package com.dalralix.thewalk.data.models;

import com.dalralix.thewalk.data.BaseEvent;

/**
 * Records an award given for a mission completion.
 */
public class AchievementUnlockEvent extends BaseEvent {

	public static final String TABLE_NAME = new AchievementUnlockEvent().getTableName();
}
