/*
 * Integer resource ID of the app_name string resource.
 */
package mitavio.yearview;

public final class R$string {

    private R$string() {
    }

    public static int app_name = 2131951699;
}
