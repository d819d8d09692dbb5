/*
 * Callbacks GameController sends after report updates, manual updates and countdown ticks.
 */
package com.dalralix.thewalk;

public interface GameControllerListener {
	void onUpdate();
	void onManualUpdate();
	void onCountdownTimerTick();
}
