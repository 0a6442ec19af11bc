/*
 * Provides a user-agent string built from every LibraryVersion registered in the component
 * container. The base part is built once, when the component is created. Each getUserAgent call
 * then appends the current entries from HeartbeatStore.getInstance(), in the same name/version
 * format.
 */
package app.version;

import java.util.Iterator;
import java.util.Set;

import components.ComponentBuilder;
import components.ComponentContainer;
import components.Dependency;

public class VersionInfoComponent implements UserAgentProvider {
    private final String userAgentBase;
    private final HeartbeatStore infoProvider;

    VersionInfoComponent(Set<LibraryVersion> versions, HeartbeatStore infoProvider) {
        this.userAgentBase = buildAgentString(versions);
        this.infoProvider = infoProvider;
    }

    public static ComponentBuilder getComponent() {
        return ComponentBuilder.of(UserAgentProvider.class)
                .dependsOn(Dependency.setOf(LibraryVersion.class))
                .factory(c -> create(c))
                .build();
    }

    private static UserAgentProvider create(ComponentContainer container) {
        Set<LibraryVersion> set = container.getAll(LibraryVersion.class);
        HeartbeatStore infoProvider = HeartbeatStore.getInstance();
        return new VersionInfoComponent(set, infoProvider);
    }

    /**
     * Joins the entries as name/version, separated by single spaces, in the set's iteration order.
     * Two entries give "a/1.0 b/2", and an empty set gives an empty string.
     */
    private static String buildAgentString(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<LibraryVersion> it = set.iterator(); it.hasNext(); ) {
            LibraryVersion info = it.next();
            sb.append(info.getName()).append('/').append(info.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        Set<LibraryVersion> hbs = infoProvider.getHeartbeats();
        // With no heartbeats the base is returned alone, with no trailing space.
        if (hbs.isEmpty()) {
            return userAgentBase;
        } else {
            return userAgentBase + ' ' + buildAgentString(hbs);
        }
    }
}
