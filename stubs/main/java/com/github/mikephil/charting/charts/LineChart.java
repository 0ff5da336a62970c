// Stand-in for MPAndroidChart's LineChart: keeps its data sets and axes and draws the lines plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import java.util.List;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean touchEnabled = true, pinchZoom;
    private float viewX;

    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public LineData getData() { return data; }
    public void setData(LineData data) { this.data = data; invalidate(); }
    public void clear() { data = null; invalidate(); }
    public void notifyDataSetChanged() {}
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void moveViewToX(float x) { viewX = x; invalidate(); }
    public float getViewX() { return viewX; }

    private float[] range(AxisBase axis, boolean x, YAxis.AxisDependency dep) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            if (!x && set.getAxisDependency() != dep) continue;
            for (Entry e : set.snapshot()) {
                float v = x ? e.getX() : e.getY();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        return min > max ? axis.range(0f, 1f) : axis.range(min, max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float pad = 40f, w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
        if (w <= 0 || h <= 0) return;
        float[] xr = range(xAxis, true, null);
        paint.setTextSize(20f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(xAxis.getTextColor());
        int n = Math.max(xAxis.getLabelCount(), 2);
        for (int i = 0; i < n; i++) {
            float v = xr[0] + (xr[1] - xr[0]) * i / (n - 1);
            canvas.drawText(xAxis.label(v), pad + w * i / (n - 1), getHeight() - 8f, paint);
        }
        for (LineDataSet set : data.getDataSets()) {
            boolean left = set.getAxisDependency() == YAxis.AxisDependency.LEFT;
            float[] yr = range(left ? axisLeft : axisRight, false, set.getAxisDependency());
            Path path = new Path();
            List<Entry> values = set.snapshot();
            for (int i = 0; i < values.size(); i++) {
                Entry e = values.get(i);
                float px = pad + w * (e.getX() - xr[0]) / (xr[1] - xr[0]);
                float py = pad + h - h * (e.getY() - yr[0]) / (yr[1] - yr[0]);
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            if (set.isDrawFilledEnabled() && !values.isEmpty()) {
                Path fill = new Path(path);
                fill.lineTo(pad + w * (values.get(values.size() - 1).getX() - xr[0]) / (xr[1] - xr[0]), pad + h);
                fill.lineTo(pad + w * (values.get(0).getX() - xr[0]) / (xr[1] - xr[0]), pad + h);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, paint);
        }
    }
}
