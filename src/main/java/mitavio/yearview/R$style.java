/*
 * Integer resource ID of the AppTheme style.
 */
package mitavio.yearview;

public final class R$style {

    private R$style() {
    }

    public static int AppTheme = 2132017166;
}
