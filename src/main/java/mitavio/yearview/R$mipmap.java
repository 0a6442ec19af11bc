/*
 * Integer resource IDs for the square and round launcher icons.
 */
package mitavio.yearview;

public final class R$mipmap {

    private R$mipmap() {
    }

    public static int ic_launcher = 2131755009;

    public static int ic_launcher_round = 2131755011;
}
