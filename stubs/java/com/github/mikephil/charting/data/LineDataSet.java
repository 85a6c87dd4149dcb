/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, the 3.0 API), which no registry
 * this project reaches serves: only the members the app calls.
 */
package com.github.mikephil.charting.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One line's entries, in the order they were added, with its label and colours.
 */
public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = 0xFF8CEAFF;
    private int circleColor = 0xFF8CEAFF;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = new CopyOnWriteArrayList<>(entries);
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }


    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    public void clear() {
        entries.clear();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setDrawValues(boolean drawValues) {
    }


    public void setDrawCircleHole(boolean drawCircleHole) {
    }


    public void notifyDataSetChanged() {
    }
}
