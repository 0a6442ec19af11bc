package holders

/** Makes its value once, on first use, from the initializer it was given. */
class LazyHolder<T>(initializer: () -> Any) : Lazy<T> {
    private val delegate = lazy {
        @Suppress("UNCHECKED_CAST")
        initializer() as T
    }

    override val value: T get() = delegate.value

    override fun isInitialized() = delegate.isInitialized()
}
