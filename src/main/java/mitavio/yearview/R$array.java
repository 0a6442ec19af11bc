/*
 * Holds the integer resource ID of the weekend-days array resource.
 */
package mitavio.yearview;

public final class R$array {

    private R$array() {
    }

    public static int weekendDays = 2130903132;
}
