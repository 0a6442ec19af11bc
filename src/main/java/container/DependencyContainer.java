package container;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

import qualifier.NamedKey;

/** The app's dependencies, as Koin (started by the application, AppModule) holds them. */
public class DependencyContainer {
    public static final DependencyContainer instance = new DependencyContainer();

    public Object get(Class<?> type) {
        return KoinJavaComponent.get(type);
    }

    /** A value held under a name: the activities a widget opens. */
    public Object get(NamedKey key) {
        return KoinJavaComponent.get(String.class, QualifierKt.named(key.name));
    }
}
