/*
 * Marker type: a raw Provider that adds no methods of its own.
 */
package injection;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {}
