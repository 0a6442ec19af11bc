/*
 * Holds the integer resource identifier for one boolean resource.
 */
package com.jalvivex.calendar.core;

public final class R$bool {
	private R$bool() {
	}

	public static int dark = 2131034127;
}
