/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, the 3.0 API), which no registry
 * this project reaches serves: only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {LEFT, RIGHT}
}
