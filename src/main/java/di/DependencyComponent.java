package di;

import container.DependencyContainer;

/** A class that takes its dependencies from the app's container. */
public interface DependencyComponent {
    DependencyContainer getKoin();
}
