/*
 * Integer resource IDs for the three theme colors of the module.
 */
package mitavio.yearview;

public final class R$color {

    private R$color() {
    }

    public static int colorAccent = 2131099773;

    public static int colorPrimary = 2131099978;

    public static int colorPrimaryDark = 2131099996;
}
