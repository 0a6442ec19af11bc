/*
 * An AlertDialog builder that gives its dialogs a Material shape background set in from the window
 * edges. The constructor themes the context, resolves the insets and builds a
 * MaterialShapeDrawable. The drawable's fill is the style's backgroundTint, or else the surface
 * color. On API 28 and up it also takes the platform dialog corner radius. create then sets the
 * drawable's elevation, installs it as the inset window background and adds a touch listener built
 * with the same insets. The setter overrides only narrow the return type.
 */
package ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.InsetDialogOnTouchListener;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.shape.MaterialShapeDrawable;

import app.theme2.ThemeOverlays;

public class MaterialAlertDialogBuilder extends AlertDialog.Builder {
   /**
    * Theme attribute, style attribute and style resource, set in the static block and shared by
    * context theming, inset resolution and the shape drawable.
    */
   private static final int materialAlertDialogThemeAttr;
   private static final int alertDialogStyleAttr;
   private static final int materialDialogStyleRes;
   /**
    * Resolved once in the constructor and reused by create for both the background and the touch
    * listener.
    */
   private final Rect insets;
   /**
    * Built in the constructor; create sets its elevation and wraps it in the insets.
    */
   private Drawable background;

   /**
    * Static because it runs inside the super(...) call, before the instance exists. The overlay
    * theme is read from the caller's original context and, when nonzero, applied on top of the
    * wrapped one.
    */
   private static Context wrapContext(Context context) {
      int overlayTheme = resolveOverlayTheme(context);
      context = ThemeOverlays.wrapWithOverlay(context, null, alertDialogStyleAttr, materialDialogStyleRes);
      return overlayTheme == 0 ? context : new ContextThemeWrapper(context, overlayTheme);
   }

   private static int resolveOverlayTheme(Context context) {
      TypedValue value = MaterialAttributes.resolve(context, materialAlertDialogThemeAttr);
      // Gives 0 when the theme doesn't resolve the attribute.
      return value == null ? 0 : value.data;
   }

   private static int resolveTheme(Context context, int overrideThemeResId) {
      // A nonzero override wins; 0 falls back to the overlay theme.
      return overrideThemeResId == 0 ? resolveOverlayTheme(context) : overrideThemeResId;
   }

   public MaterialAlertDialogBuilder(Context context) {
      this(context, 0);
   }

   public MaterialAlertDialogBuilder(Context context, int overrideThemeResId) {
      // The theme id passed up is resolved from the unwrapped context, while the builder gets the
      // wrapped one.
      super(wrapContext(context), resolveTheme(context, overrideThemeResId));
      Context themedContext = this.getContext();
      Resources.Theme theme = themedContext.getTheme();
      this.insets = DialogBackgroundUtils.resolveInsets(themedContext, alertDialogStyleAttr, materialDialogStyleRes);
      // Default fill when the style sets no backgroundTint.
      int surfaceColor = MaterialColors.getColor(themedContext, R.attr.colorSurface, this.getClass().getCanonicalName());
      TypedArray attributes = themedContext.obtainStyledAttributes(null, new int[]{R.attr.backgroundTint}, alertDialogStyleAttr, materialDialogStyleRes);
      // Index 0 is backgroundTint, the only attribute requested.
      int backgroundColor = attributes.getColor(0, surfaceColor);
      attributes.recycle();
      MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(themedContext, null, alertDialogStyleAttr, materialDialogStyleRes);
      // Only prepares the elevation overlay; create supplies the elevation from the decor view.
      shapeDrawable.initializeElevationOverlay(themedContext);
      shapeDrawable.setFillColor(ColorStateList.valueOf(backgroundColor));
      // The platform dialog corner radius attribute exists from API 28 on.
      if (Build.VERSION.SDK_INT >= 28) {
         TypedValue cornerRadius = new TypedValue();
         theme.resolveAttribute(android.R.attr.dialogCornerRadius, cornerRadius, true);
         float radius = cornerRadius.getDimension(this.getContext().getResources().getDisplayMetrics());
         // Type 5 is TypedValue.TYPE_DIMENSION, so only a resolved dimension of zero or more
         // replaces the style's corner size.
         if (cornerRadius.type == 5 && radius >= 0.0F) {
            shapeDrawable.setCornerSize(radius);
         }
      }

      this.background = shapeDrawable;
   }

   /**
    * Each override calls the matching AlertDialog.Builder setter and casts the result, which is
    * this builder, back so that chained calls keep this type.
    */
   @Override
   public MaterialAlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setAdapter(adapter, listener);
   }

   @Override
   public MaterialAlertDialogBuilder setCancelable(boolean cancelable) {
      return (MaterialAlertDialogBuilder)super.setCancelable(cancelable);
   }

   @Override
   public MaterialAlertDialogBuilder setCustomTitle(View customTitleView) {
      return (MaterialAlertDialogBuilder)super.setCustomTitle(customTitleView);
   }

   public MaterialAlertDialogBuilder setIcon(int iconId) {
      return (MaterialAlertDialogBuilder)super.setIcon(iconId);
   }

   @Override
   public MaterialAlertDialogBuilder setIcon(Drawable icon) {
      return (MaterialAlertDialogBuilder)super.setIcon(icon);
   }

   public MaterialAlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setItems(items, listener);
   }

   public MaterialAlertDialogBuilder setMessage(int messageId) {
      return (MaterialAlertDialogBuilder)super.setMessage(messageId);
   }

   @Override
   public MaterialAlertDialogBuilder setMessage(CharSequence message) {
      return (MaterialAlertDialogBuilder)super.setMessage(message);
   }

   @Override
   public MaterialAlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setMultiChoiceItems(items, checkedItems, listener);
   }

   public MaterialAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setNegativeButton(textId, listener);
   }

   @Override
   public MaterialAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setNegativeButton(text, listener);
   }

   public MaterialAlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setNeutralButton(textId, listener);
   }

   @Override
   public MaterialAlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setNeutralButton(text, listener);
   }

   /**
    * Does the same as setNeutralButton(CharSequence, listener) under another name.
    */
   public MaterialAlertDialogBuilder setNeutralButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setNeutralButton(text, listener);
   }

   public MaterialAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      return (MaterialAlertDialogBuilder)super.setOnCancelListener(listener);
   }

   public MaterialAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
      return (MaterialAlertDialogBuilder)super.setOnDismissListener(listener);
   }

   @Override
   public MaterialAlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
      return (MaterialAlertDialogBuilder)super.setOnKeyListener(listener);
   }

   public MaterialAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setPositiveButton(textId, listener);
   }

   @Override
   public MaterialAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setPositiveButton(text, listener);
   }

   public MaterialAlertDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setSingleChoiceItems(itemsId, checkedItem, listener);
   }

   @Override
   public MaterialAlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setSingleChoiceItems(adapter, checkedItem, listener);
   }

   @Override
   public MaterialAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
      return (MaterialAlertDialogBuilder)super.setSingleChoiceItems(items, checkedItem, listener);
   }

   public MaterialAlertDialogBuilder setTitle(int titleId) {
      return (MaterialAlertDialogBuilder)super.setTitle(titleId);
   }

   @Override
   public MaterialAlertDialogBuilder setTitle(CharSequence title) {
      return (MaterialAlertDialogBuilder)super.setTitle(title);
   }

   @Override
   public MaterialAlertDialogBuilder setView(View view) {
      return (MaterialAlertDialogBuilder)super.setView(view);
   }

   @Override
   public AlertDialog create() {
      // The background can only be set after super.create, because the window comes from the built
      // dialog.
      AlertDialog dialog = super.create();
      Window window = dialog.getWindow();
      View decorView = window.getDecorView();
      Drawable currentBackground = this.background;
      // The decor view's elevation is copied into the drawable before it is wrapped and installed.
      if (currentBackground instanceof MaterialShapeDrawable) {
         ((MaterialShapeDrawable) currentBackground).setElevation(ViewCompat.getElevation(decorView));
      }

      window.setBackgroundDrawable(DialogBackgroundUtils.createInsetDrawable(this.background, this.insets));
      // The listener is built with the dialog and the same insets as the background.
      decorView.setOnTouchListener(new InsetDialogOnTouchListener(dialog, this.insets));
      return dialog;
   }

   static {
      // All three are set from the material library's resources when the class loads, before any
      // constructor or wrapContext call reads them.
      materialAlertDialogThemeAttr = R.attr.materialAlertDialogTheme;
      alertDialogStyleAttr = R.attr.alertDialogStyle;
      materialDialogStyleRes = R.style.MaterialAlertDialog_MaterialComponents;
   }
}
