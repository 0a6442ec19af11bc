/*
 * A list view that keeps a section header pinned over its top rows, with the adapter deciding the
 * header's state and content. setPinnedHeaderView stores the header and requests layout; onMeasure
 * then measures it, onLayout places it at the top and calls updatePinnedHeader for the first
 * visible row, and dispatchDraw draws it after the rows so it sits on top. Touch interception
 * backs off from gestures that have moved further sideways than up or down.
 */
package com.jalvivex.vera.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import adapter.PinnedHeaderAdapter;
import adapter.SectionedAdapter;

public class PinnedHeaderListView extends ListView {

  private SectionedAdapter sectionAdapter;
  private int headerWidth;
  private int headerHeight;
  private boolean pinnedVisible;
  private boolean headerAdded;
  private View pinnedHeader;
  private float totalDx;
  private float totalDy;
  private float lastX;
  private float lastY;
  boolean pinnedEnabled = false;
  View loadingView;
  private int pinnedPosition = ListView.INVALID_POSITION;

  public PinnedHeaderListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Needs an adapter once a header is set, because the state comes from it. State 0 hides the
   * header, 1 pins it fully opaque at the top, and 2 pushes it up by the first row's bottom edge;
   * any other state changes nothing.
   */
  public void updatePinnedHeader(int topPosition) {
    if (pinnedHeader == null) return;

    int pinnedState = sectionAdapter.getPinnedState(topPosition);
    switch (pinnedState) {
      case 0:
        pinnedVisible = false;
        break;
      case 2:
        int y = 0;
        int alpha = 0;
        ViewGroup firstChild = (ViewGroup) getChildAt(0);
        // With no first child, the header keeps its previous visibility.
        if (firstChild != null) {
          int bottom = firstChild.getBottom();
          int height = pinnedHeader.getHeight();
          if (bottom < height) {
            // Example: with a header 40 px high and the first row's bottom at 30, y is -10 and
            // alpha is 255 * 30 / 40 = 191. When the bottom is at or below the header height, y
            // and alpha both stay 0.
            y = (bottom - height);
            if (height != 0) {
              alpha = 255 * (height + y) / height;
            }
          }
          sectionAdapter.configurePinnedHeader(pinnedHeader, topPosition, alpha);
          if (pinnedHeader.getTop() != y) {
            // The header is laid out again only when its top has moved, using the size stored by
            // onMeasure.
            pinnedHeader.layout(0, y, headerWidth, headerHeight + y);
          }
          pinnedVisible = true;
        }
        break;
      case 1:
        sectionAdapter.configurePinnedHeader(pinnedHeader, topPosition, 255);
        if (pinnedHeader.getTop() != 0) {
          pinnedHeader.layout(0, 0, headerWidth, headerHeight);
        }
        pinnedVisible = true;
        break;
    }
  }

  @Override public void addHeaderView(View v) {
    super.addHeaderView(v);
    headerAdded = true;
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (pinnedVisible && pinnedHeader != null) {
      drawChild(canvas, pinnedHeader, getDrawingTime());
    }
  }

  /**
   * Returns the adapter given to setAdapter, not any wrapper that ListView builds when header
   * views are added.
   */
  @Override public SectionedAdapter getAdapter() {
    return sectionAdapter;
  }

  @Override protected void handleDataChanged() {
    super.handleDataChanged();
  }

  public int getHeaderHeight() {
    if (pinnedHeader != null) {
      return headerHeight;
    }
    // INVALID_POSITION is -1, so callers get -1 when no header is set.
    return ListView.INVALID_POSITION;
  }

  @Override protected void layoutChildren() {
    try {
      super.layoutChildren();
    } catch (IllegalStateException e) {
      // Layout failures are ignored.
    }
  }

  @Override protected void onDraw(Canvas c) {
    super.onDraw(c);
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // A new gesture resets the totals; each move then adds the absolute step on each axis.
        totalDx = 0;
        totalDy = 0;
        lastX = event.getX();
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        float x = event.getX();
        float y = event.getY();
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        lastX = x;
        lastY = y;
        totalDx += dx;
        totalDy += dy;
        // Example: moves of (5, 2) and then (4, 1) give totals of 9 and 3, so the list stops
        // intercepting and the touch goes to the child.
        if (totalDx > totalDy) {
          return false; // horizontal swipe ; do not intercept
        }
    }
    return super.onInterceptTouchEvent(event);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (pinnedHeader != null) {
      // Placed at the top first; updatePinnedHeader may then shift it for state 2.
      pinnedHeader.layout(0, 0, headerWidth, headerHeight);
      int firstVisiblePosition = getFirstVisiblePosition();
      updatePinnedHeader(firstVisiblePosition);
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (pinnedHeader != null) { // do not bother if null
      // Measured with the list's own specs, and the resulting size is stored for layout and
      // drawing.
      measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
      headerWidth = pinnedHeader.getMeasuredWidth();
      headerHeight = pinnedHeader.getMeasuredHeight();
    }
  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    return super.onTouchEvent(ev);
  }

  public void setPinnedHeaderView(View view) {
    pinnedHeader = view;
    if (pinnedHeader != null) {
      // Fading edges are turned off while a header is set; requestLayout then runs the measure and
      // layout that size and place it.
      setFadingEdgeLength(0);
    }
    requestLayout();
  }

  public PinnedHeaderListView(Context context,
      AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void addHeaderView(View v, Object data, boolean isSelectable) {
    super.addHeaderView(v, data, isSelectable);
    headerAdded = true;
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // An adapter that is not a SectionedAdapter is rejected. Null clears the adapter. The scroll
    // listener is cleared in both cases.
    if (adapter != null && !(adapter instanceof SectionedAdapter)) {
      throw new IllegalArgumentException(PinnedHeaderListView.class.getSimpleName()
          + " must use adapter of type " + PinnedHeaderAdapter.class.getSimpleName());
    }
    super.setAdapter(adapter);
    sectionAdapter = (SectionedAdapter) adapter;
    setOnScrollListener(null);
  }

  public View getLoadingView() {
    return loadingView;
  }

  public void setLoadingView(View loadingView) {
    this.loadingView = loadingView;
  }
}
