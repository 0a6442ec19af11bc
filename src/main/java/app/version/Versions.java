package app.version;

import kotlin.KotlinVersion;

public abstract class Versions {
    public static String getVersion() {
        String version = null;
        // Returns null instead of failing when the Kotlin runtime is absent.
        try {
            version = KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignore) {
        }
        return version;
    }
}
