/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, the 3.0 API), which no registry
 * this project reaches serves: only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {TOP, BOTTOM}

    /**
     * The labels are always drawn at the bottom.
     */
    public void setPosition(XAxisPosition position) {
    }
}
