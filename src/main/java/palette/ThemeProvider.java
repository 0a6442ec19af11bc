package palette;

import android.content.Context;
import android.view.ContextThemeWrapper;

import app.theme.AppUtils;
import app.theme.ThemeColors;

/** The context in the app's palette theme, from which a widget takes its default colours. */
public class ThemeProvider {
    public Context wrap(Context context) {
        return new ContextThemeWrapper(context, ThemeColors.getThemeStyle(AppUtils.getPaletteTheme(context)));
    }
}
