/*
 * Wraps a Provider so its result is computed once and then returned on every later call, using
 * double-checked locking on the volatile instance field. wrap does not re-wrap a provider that is
 * already a SingleInstanceProvider.
 */
package injection;

import java.util.Objects;

import javax.inject.Provider;

public final class SingleInstanceProvider implements Provider {
    /**
     * Sentinel marking that no result exists yet, so a delegate returning null is still cached.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Object instance = UNINITIALIZED;
    private volatile Provider delegate;

    private SingleInstanceProvider(Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider wrap(Provider delegate) {
        Objects.requireNonNull(delegate);
        return delegate instanceof SingleInstanceProvider ? delegate : new SingleInstanceProvider(delegate);
    }

    public static Object checkNotDifferent(Object instance, Object newInstance) {
        if (instance != UNINITIALIZED && instance != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: "
                    + instance + " & " + newInstance + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }

    @Override
    public Object get() {
        Object tmp = instance;
        if (tmp == UNINITIALIZED) {
            synchronized (this) {
                tmp = instance;
                if (tmp == UNINITIALIZED) {
                    Object result = delegate.get();
                    // Re-reading instance catches a reentrant call on the same thread, which the
                    // synchronized lock allows; if that call already stored a different object,
                    // checkNotDifferent throws IllegalStateException.
                    instance = tmp = checkNotDifferent(instance, result);

                    // Dropping the delegate lets it be collected; it is not called again once
                    // instance holds a result.
                    delegate = null;
                }
            }
        }

        return tmp;
    }
}
