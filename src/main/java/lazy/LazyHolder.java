package lazy;

import kotlin.jvm.functions.Function0;

/** Makes its value once, on the first getValue, from the initializer it was given. */
public class LazyHolder implements LazyValue {
    private Function0 initializer;
    private Object value;

    public LazyHolder(Function0 initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.invoke();
            initializer = null;
        }
        return value;
    }
}
