/*
 * Resolves one dependency lazily. The index fixed at construction picks which class invoke asks
 * the component's container for, so nothing is fetched until invoke runs.
 */
package factories;

import android.content.SharedPreferences;

import Q3.TimeZoneProvider;
import di.DependencyComponent;
import kotlin.jvm.functions.Function0;
import m4.ThemeApplier;
import palette.ThemeProvider;

/** Injects one of the day-and-week provider's dependencies, chosen by its index. */
public class ProviderFactory implements Function0<Object> {
    private final DependencyComponent component;
    private final int index;

    public ProviderFactory(DependencyComponent component, int index) {
        this.component = component;
        this.index = index;
    }

    @Override
    public Object invoke() {
        // Only indexes 21 to 24 are handled. Any other index throws IllegalArgumentException on
        // every invoke, not when the object is built.
        switch (index) {
            case 21:
                return component.getKoin().get(ThemeApplier.class);
            case 22:
                return component.getKoin().get(TimeZoneProvider.class);
            case 23:
                return component.getKoin().get(SharedPreferences.class);
            case 24:
                return component.getKoin().get(ThemeProvider.class);
            default:
                throw new IllegalArgumentException("index " + index);
        }
    }
}
