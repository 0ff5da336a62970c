// Stand-in for MPAndroidChart's LineData: the chart's data sets.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;
    private float valueTextSize = 10f;
    public LineData(LineDataSet... sets) { dataSets = Arrays.asList(sets); }
    public List<LineDataSet> getDataSets() { return dataSets; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public void notifyDataChanged() {}
}
