/*
 * Each invoke returns a new, empty StringBuilder with an initial capacity of 50.
 */
package factories;

import kotlin.jvm.functions.Function0;

/** Supplies the provider's reused title buffer. */
public class ColorSupplier implements Function0<Object> {
    private final int index;

    public ColorSupplier(int index) {
        this.index = index;
    }

    @Override
    public Object invoke() {
        return new StringBuilder(50);
    }
}
