/*
 * Extends the AppCompat edit text so that a listener hears when the back key is released before
 * the keyboard handles it, and gets the current text, and so that a transparent background also
 * removes the padding.
 */
package com.jalvivex.vera.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.ref.WeakReference;

public class BaseEditText extends AppCompatEditText {

  /**
   * Held weakly, so this view does not keep the listener alive; if nothing else holds it, it may
   * be collected and later back presses go unreported.
   */
  private WeakReference imeBackListener;

  public BaseEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
        && event.getAction() == KeyEvent.ACTION_UP) {
      if (imeBackListener != null && imeBackListener.get() != null) {
        ((ImeBackListener) imeBackListener.get()).onImeBack(this, getText().toString());
      }
    }
    // The event still goes on to the default handling, so reporting it does not stop the keyboard
    // from closing.
    return super.onKeyPreIme(keyCode, event);
  }

  @Override public void setBackgroundColor(int color) {
    super.setBackgroundColor(color);
    if (color == 0) {
      setPadding(0, 0, 0, 0);
    }
  }

  public void setOnEditTextImeBackListener(ImeBackListener listener) {
    imeBackListener = new WeakReference(listener);
  }

  public interface ImeBackListener {
    void onImeBack(BaseEditText view, String text);
  }
}
