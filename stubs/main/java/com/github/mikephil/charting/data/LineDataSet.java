// Stand-in for MPAndroidChart's LineDataSet: a labelled list of entries and how its line is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.components.YAxis;
import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }
    private List<Entry> values;
    private final String label;
    private int color = Color.CYAN, fillColor = Color.CYAN, fillAlpha = 85;
    private float lineWidth = 1f;
    private boolean drawValues = true, drawFilled, drawCircles = true;
    private Mode mode = Mode.LINEAR;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> values, String label) { this.values = values; this.label = label; }
    public List<Entry> getValues() { return values; }
    public void setValues(List<Entry> values) { this.values = values; }
    public String getLabel() { return label; }
    public int getColor() { return color; }
    public void setColor(int c) { color = c; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float w) { lineWidth = w; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int c) { fillColor = c; }
    public int getFillAlpha() { return fillAlpha; }
    public void setFillAlpha(int a) { fillAlpha = a; }
    public Mode getMode() { return mode; }
    public void setMode(Mode m) { mode = m; }
    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }
    public void setAxisDependency(YAxis.AxisDependency d) { axisDependency = d; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setDrawValues(boolean v) { drawValues = v; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setDrawFilled(boolean v) { drawFilled = v; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawCircles(boolean v) { drawCircles = v; }
    public void setDrawCircleHole(boolean v) {}
    public void setDrawHighlightIndicators(boolean v) {}
    /** A copy taken under the list's lock, so a list filled from another thread can be drawn. */
    public List<Entry> snapshot() {
        synchronized (values) { return new ArrayList<>(values); }
    }
}
