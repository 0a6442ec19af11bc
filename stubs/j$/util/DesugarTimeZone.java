// Stand-in for the desugaring runtime's j$.util.DesugarTimeZone (Android's core library
// desugaring, which no registry here serves): on Java 17 the JDK's own TimeZone does the work.
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {
    private DesugarTimeZone() {
    }

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
