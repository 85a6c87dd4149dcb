/*
 * Stand-in for BottomBar (com.roughike.bottombar), which no registry this project reaches
 * serves: only the members the app calls.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
