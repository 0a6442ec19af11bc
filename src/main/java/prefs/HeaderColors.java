package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.theme.AppUtils;

/** The app's preferences, where the screens keep their flags. */
public final class HeaderColors {
    private HeaderColors() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return AppUtils.getPreferences(context);
    }
}
