package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/** The search field of {@link SearchToolbar}: hands key events to a listener before the keyboard sees them. */
public class SearchToolbarEditText extends AppCompatEditText {

  public interface OnKeyPreImeListener {

    /** Returns whether the event was consumed. */
    boolean onKeyPreIme(int keyCode, KeyEvent event);
  }

  private OnKeyPreImeListener onKeyPreImeListener;

  public SearchToolbarEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
    this.onKeyPreImeListener = listener;
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    return (onKeyPreImeListener != null && onKeyPreImeListener.onKeyPreIme(keyCode, event)) || super.onKeyPreIme(keyCode, event);
  }
}
