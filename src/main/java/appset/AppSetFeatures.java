/*
 * Declares the app_set_id Feature at version 1, plus an array holding just it.
 */
package appset;

import com.google.android.gms.common.Feature;

public abstract class AppSetFeatures {
  public static final Feature APP_SET_ID = new Feature("app_set_id", 1L);
  public static final Feature[] FEATURES = {APP_SET_ID};
}
