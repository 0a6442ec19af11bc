/*
 * Holds the integer resource ID of the library's single transition, in a class that cannot be
 * instantiated.
 */
package com.jalvivex.vera.calendarplus.library;

public final class R$transition {

    private R$transition() {
    }

    public static int image_transition = 2132148224;

}
