/*
 * A LinearLayout with an optional title TextView. The title view is created and inserted at index
 * 0 on the first setTitle call, so it stays above any children added before. The title string and
 * the orientation value are kept in their own fields. Nothing in the shown code applies
 * containerOrientation to the layout itself.
 */
package com.jalvivex.vera.containers;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GroupContainer extends LinearLayout {
    protected TextView titleView;
    private int containerOrientation;

    private String title;

    protected GroupContainer() {
        super(null);
    }

    protected TextView createTitleView() {
        titleView = new TextView(getContext());
        titleView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView.setTextColor(Color.BLACK);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(params);

        return titleView;
    }

    public int getContainerOrientation() {
        return containerOrientation;
    }

    public String getTitle() {
        return title;
    }

    public void setContainerOrientation(int orientation) {
        this.containerOrientation = orientation;
    }

    public void setTitle(String title) {
        this.title = title;
        // The title view is created only once. Later calls just replace its text.
        if (titleView == null) {
            addView(createTitleView(), 0);
        }
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        // Resolves the string resource first, then follows the same path as setTitle(String).
        setTitle(getContext().getResources().getString(resId));
    }
}
