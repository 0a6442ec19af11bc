/*
 * Works out the four background insets of a Material alert dialog from its theme and wraps a
 * drawable in them. resolveInsets reads each inset from the dialog style, falls back to the
 * library's default dimension and mirrors start and end in right-to-left layouts.
 * createInsetDrawable applies the resulting Rect.
 */
package ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;

public abstract class DialogBackgroundUtils {
   public static Rect resolveInsets(Context context, int defStyleAttr, int defStyleRes) {
      TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, null, R.styleable.MaterialAlertDialog, defStyleAttr, defStyleRes);
      // Uses the style's attribute value when one is set, else the library's default dimension
      // resource.
      int insetStart = attributes.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetStart,
            context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_start));
      int insetTop = attributes.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetTop,
            context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_top));
      int insetEnd = attributes.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetEnd,
            context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_end));
      int insetBottom = attributes.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetBottom,
            context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_bottom));
      attributes.recycle();
      // In right-to-left layouts the start inset is on the right side.
      if (context.getResources().getConfiguration().getLayoutDirection() == 1) {
         int swap = insetEnd;
         insetEnd = insetStart;
         insetStart = swap;
      }

      // After the optional swap, start maps to left and end to right.
      return new Rect(insetStart, insetTop, insetEnd, insetBottom);
   }

   /**
    * The drawable is drawn shrunk by each side of the Rect within its bounds.
    */
   public static InsetDrawable createInsetDrawable(Drawable drawable, Rect insets) {
      return new InsetDrawable(drawable, insets.left, insets.top, insets.right, insets.bottom);
   }
}
