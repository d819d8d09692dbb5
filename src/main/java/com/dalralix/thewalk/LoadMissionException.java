/*
 * Checked exception carrying a message string, declared by GameController's restoring constructor.
 */
package com.dalralix.thewalk;

public class LoadMissionException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoadMissionException(String asset) {
		super(asset);
	}
}
