/*
 * A checked exception with no fields or message of its own.
 */
package com.dalralix.thewalk.errors;

public class LocationClientNotConnected extends Exception {
	private static final long serialVersionUID = 1L;
}
