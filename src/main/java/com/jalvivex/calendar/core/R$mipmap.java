/*
 * Holds integer resource identifiers for two mipmap resources.
 */
package com.jalvivex.calendar.core;

public final class R$mipmap {
	private R$mipmap() {
	}

	public static int ic_launcher = 2131755009;
	public static int ic_launcher_round = 2131755011;
}
