/*
 * Static helpers: lazy wraps an initializer in a LazyHolder, and currentKoin returns
 * DependencyContainer.instance as it stands at the time of the call.
 */
package support;

import container.DependencyContainer;
import kotlin.jvm.functions.Function0;
import lazy.LazyHolder;
import lazy.LazyValue;

/** Lazy fields and the app's one dependency container. */
public final class LazyFactory {
    private LazyFactory() {
    }

    public static LazyValue lazy(Function0 initializer) {
        return new LazyHolder(initializer);
    }

    public static DependencyContainer currentKoin() {
        return DependencyContainer.instance;
    }
}
