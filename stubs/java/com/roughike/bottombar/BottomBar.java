/*
 * Stand-in for BottomBar (com.roughike.bottombar), which no registry this project reaches
 * serves: only the members the app calls. The tabs are the BottomBarTab children that the
 * layout gives it.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    private OnTabSelectListener listener;
    private int selectedTabId = View.NO_ID;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(v.getId());
                }
            });
        }
        if (getChildCount() > 0) {
            selectedTabId = getChildAt(0).getId();
        }
    }

    private void selectTab(int tabId) {
        selectedTabId = tabId;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i).getId() == tabId);
        }
        if (listener != null) {
            listener.onTabSelected(tabId);
        }
    }

    /**
     * The listener hears the selected tab at once, then each tab that is clicked.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        selectTab(selectedTabId);
    }

    public BottomBarTab getTabAtPosition(int position) {
        return (BottomBarTab) getChildAt(position);
    }
}
