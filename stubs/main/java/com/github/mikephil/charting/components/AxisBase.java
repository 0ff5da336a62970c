// Stand-in for MPAndroidChart's AxisBase: range, labels and grid settings of one chart axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {
    private Float min, max;
    private float granularity, gridLineWidth = 1f, axisLineWidth = 1f;
    private int labelCount = 6, gridColor = Color.GRAY;
    private boolean drawGridLines = true, drawAxisLine = true;
    private ValueFormatter valueFormatter;

    public float getAxisMinimum() { return min == null ? 0f : min; }
    public void setAxisMinimum(float v) { min = v; }
    public float getAxisMaximum() { return max == null ? 0f : max; }
    public void setAxisMaximum(float v) { max = v; }
    /** The drawn range: the fixed minimum/maximum where set, otherwise the data's own. */
    public float[] range(float dataMin, float dataMax) {
        float lo = min != null ? min : dataMin, hi = max != null ? max : dataMax;
        return new float[]{lo, hi > lo ? hi : lo + 1f};
    }
    public float getGranularity() { return granularity; }
    public void setGranularity(float v) { granularity = v; }
    public int getLabelCount() { return labelCount; }
    public void setLabelCount(int count) { labelCount = count; }
    public void setLabelCount(int count, boolean force) { labelCount = count; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawGridLines(boolean v) { drawGridLines = v; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setDrawAxisLine(boolean v) { drawAxisLine = v; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int v) { gridColor = v; }
    public float getGridLineWidth() { return gridLineWidth; }
    public void setGridLineWidth(float v) { gridLineWidth = v; }
    public float getAxisLineWidth() { return axisLineWidth; }
    public void setAxisLineWidth(float v) { axisLineWidth = v; }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {}
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }
    public String label(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : String.valueOf(value);
    }
}
