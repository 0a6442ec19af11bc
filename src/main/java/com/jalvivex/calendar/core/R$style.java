/*
 * Holds the integer resource identifier for one style resource.
 */
package com.jalvivex.calendar.core;

public final class R$style {
	private R$style() {
	}

	public static int Theme_Calendar_core = 2132017958;
}
