/*
 * Holds one mutable static int, 2130969330, in a class whose private constructor blocks
 * instantiation from outside.
 */
package com.jalvivex.vera.calendarplus.library;

public final class R$attr {
	
	private R$attr() {}

	public static int layout_gravity=2130969330;
}
