package startup;

import android.app.Application;

/**
 * Holds the application for code that has no context of its own.
 */
public abstract class ContextInitializer {

    private static Application application;

    public static void attach(Application app) {
        application = app;
    }
}
