package com.ralnotor.troposphere.indexsearchprovider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A special listview which supports the listening for clicks that hit no item
 * 
 */
public class CustomListView extends ListView {
  private OnNoItemClickListener mOnNoItemClickListener;

  public CustomListView(Context context) {
    super(context);
  }

  public CustomListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    int x = (int) ev.getX();
    int y = (int) ev.getY();

    // Fires only on ACTION_DOWN and only when the touch lies outside every row.
    if (pointToPosition(x, y) == INVALID_POSITION) {
      // They clicked on no item
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        // They pushed the button down, not up
        if (mOnNoItemClickListener != null) {
          mOnNoItemClickListener.onNoItemClicked();
        }
      }
    }

    // The event is always passed on, so scrolling and item clicks behave as usual whether or not
    // the listener fired.
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Passing null stops the callbacks.
   */
  public void setOnNoItemClickListener(
      OnNoItemClickListener listener) {
    mOnNoItemClickListener = listener;
  }

  /**
   * Interface definition for a callback to be invoked when a touch event hits
   * no item view.
   */
  public interface OnNoItemClickListener {
    /**
     * Called when a empty item view was clicked.
     * 
     */
    void onNoItemClicked();
  }
}
