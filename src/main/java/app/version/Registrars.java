/*
 * Builds component registrations that publish a LibraryVersion. libraryComponent wraps a fixed
 * name and version as a ready instance. contextComponent requires a Context from the container and
 * asks the formatter for the version only when the factory runs.
 */
package app.version;

import android.content.Context;

import components.ComponentBuilder;
import components.ComponentContainer;
import components.Dependency;

public abstract class Registrars {

    public static ComponentBuilder libraryComponent(String name, String version) {
        return ComponentBuilder.fromInstance(
                LibraryVersion.create(name, version), LibraryVersion.class);
    }


    public static ComponentBuilder contextComponent(String name, ValueFormatter formatter) {
        return ComponentBuilder.builderFor(LibraryVersion.class)
                .dependsOn(Dependency.required(Context.class))
                .factory(c -> createInfo(name, formatter, c))
                .build();
    }
    private static LibraryVersion createInfo(String name, ValueFormatter f, ComponentContainer c) {
        Context ctx = c.get(Context.class);
        String version = f.format(ctx);
        return LibraryVersion.create(name, version);
    }

    public interface ValueFormatter {
        /**
         * format receives the container's Context, typed as Object.
         */
        String format(Object cc);
    }
}
