package theme;

import android.content.Context;

import app.theme.AppUtils;

/** Applies the app's palette theme to a context. */
public class ThemeApplier {
    public void apply(Context context) {
        AppUtils.applyPaletteTheme(context);
    }
}
