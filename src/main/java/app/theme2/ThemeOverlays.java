/*
 * Resolves a view's materialThemeOverlay attribute and, when needed, wraps the context with that
 * overlay. wrapWithOverlay reads the overlay, creates a ContextThemeWrapper for it, then reapplies
 * the view's own theme attribute on top so that the view's theme wins. Each TypedArray is recycled
 * right after its ids are read.
 */
package app.theme2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeOverlays {

    private static final int[] THEME_ATTRS =
            new int[] {android.R.attr.theme, R.attr.theme};
    private static final int[] OVERLAY_ATTRS =
            new int[] {R.attr.materialThemeOverlay};

    private static int readThemeAttr(Context context, AttributeSet attrs) {
        TypedArray themeTa = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        // Indices follow THEME_ATTRS, with android:theme at 0 and the library's theme at 1;
        // android:theme is preferred when both are set.
        int systemTheme = themeTa.getResourceId(0, 0 /* default */);
        int appTheme = themeTa.getResourceId(1, 0 /* default */);
        themeTa.recycle();
        return (systemTheme == 0) ? appTheme : systemTheme;
    }

    private static int readOverlayAttr(Context context, AttributeSet attrs,
                                       int defStyleAttr, int defStyleRes) {
        // Passing defStyleAttr and defStyleRes lets the overlay come from the default style as
        // well as from attrs.
        TypedArray overlayTa =
                context.obtainStyledAttributes(
                        attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int materialOverlayTheme = overlayTa.getResourceId(0, 0);
        overlayTa.recycle();
        return materialOverlayTheme;
    }

    public static Context wrapWithOverlay(Context originalContext, AttributeSet attrs,
                                                      int defStyleAttr, int defStyleRes) {
        int overlayTheme = readOverlayAttr(originalContext, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping when the context is already a ContextThemeWrapper with the same overlay,
        // so wrappers do not stack.
        boolean isBroadAttr =
                originalContext instanceof ContextThemeWrapper
                        && ((ContextThemeWrapper) originalContext).getThemeResId() == overlayTheme;
        if (overlayTheme != 0 && !isBroadAttr) {
            Context contextThemeWrapper = new ContextThemeWrapper(originalContext, overlayTheme);
            int systemTheme = readThemeAttr(originalContext, attrs);
            if (systemTheme != 0) {
                // Passing force=true lets the view's explicit theme override the values that the
                // overlay set.
                contextThemeWrapper.getTheme().applyStyle(systemTheme, true);
            }
            return contextThemeWrapper;
        }
        // No overlay set, or originalContext already themed with it.
        return originalContext;
    }
}
