/*
 * Each invoke asks the component's Koin container for the value stored under the key, so nothing
 * is resolved at construction.
 */
package initializers;

import di.DependencyComponent;
import kotlin.jvm.functions.Function0;
import qualifier.NamedKey;

/** Injects the value that the container holds under a name. */
public class LazyInitializer implements Function0<Object> {
    private final DependencyComponent component;
    private final NamedKey key;
    private final int index;

    public LazyInitializer(DependencyComponent component, NamedKey key, int index) {
        this.component = component;
        this.key = key;
        this.index = index;
    }

    @Override
    public Object invoke() {
        // A new lookup on every call; no result is kept here.
        return component.getKoin().get(key);
    }
}
