/*
 * Holds the integer resource identifier for one string resource.
 */
package com.jalvivex.calendar.core;

public final class R$string {
	private R$string() {
	}

	public static int app_name = 2131951699;
}
