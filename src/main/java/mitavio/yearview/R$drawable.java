/*
 * Integer resource IDs for the launcher icon background and foreground drawables.
 */
package mitavio.yearview;

public final class R$drawable {

    private R$drawable() {
    }

    public static int ic_launcher_background = 2131231000;

    public static int ic_launcher_foreground = 2131231001;
}
