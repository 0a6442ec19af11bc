package app.recurrence2;

/**
 * Creates objects by class name through their no-argument constructor.
 */
public abstract class ObjectFactory {

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className, e);
        }
    }
}
