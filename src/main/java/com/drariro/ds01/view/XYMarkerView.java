/*
 * Chart marker that, when an entry is highlighted, writes into the layout's text view the entry's
 * x as formatted by the supplied axis formatter, then its y to one decimal followed by a Celsius
 * or Fahrenheit sign. The flag only picks the sign shown; the value itself is not converted.
 */
package com.drariro.ds01.view;

import android.content.Context;
import android.widget.TextView;

import com.drariro.ds01.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * The charts' marker: the highlighted entry's time and its value with the unit.
 */
public class XYMarkerView extends MarkerView {
    private final TextView tvContent;
    private final IAxisValueFormatter xAxisValueFormatter;
    private String unit;

    public XYMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter, boolean celsius) {
        super(context, R.layout.marker_view);
        this.xAxisValueFormatter = xAxisValueFormatter;
        tvContent = (TextView) findViewById(R.id.tvContent);
        setUnitText(celsius);
    }

    public void setUnitText(boolean celsius) {
        // Can be called again after construction to switch the sign used by the next refresh.
        unit = celsius ? "℃" : "℉";
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The formatter is called with null as its axis argument.
        tvContent.setText(xAxisValueFormatter.getFormattedValue(e.getX(), null)
                + "  " + String.format("%.1f", e.getY()) + unit);
        // The text is set before the superclass refresh so that the marker is measured with its
        // new content.
        super.refreshContent(e, highlight);
    }
}
