/*
 * Produces AppSetClient instances, each call building a fresh AppSetClientImpl for the context.
 */
package appset;

import android.content.Context;

import appsetimpl.AppSetClientImpl;

public abstract class AppSetClientFactory {
  public static AppSetClient create(Context context) {
    return new AppSetClientImpl(context);
  }
}
