package lazy;

/** A value made on first use and kept (the provider's lazily injected fields). */
public interface LazyValue {
    Object getValue();
}
