package app.version;

import runtime.LibraryInfo;

public abstract class Versions {
    public static String getVersion() {
        String version = null;
        // Returns null instead of failing when LibraryInfo is absent at runtime.
        try {
            version = LibraryInfo.instance.toString();
        } catch (NoClassDefFoundError ignore) {
        }
        return version;
    }
}
