// Stand-in for MPAndroidChart's LineChart: keeps its data sets and axes, draws the lines and axis labels plainly.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT
import com.github.mikephil.charting.data.LineData

/**
 * Draws only axis labels and straight line segments, even for cubic-mode sets; description,
 * legend, grid, fill and circles are left out, and touch, pinch zoom and moveViewToX only redraw
 * or do nothing.
 */
class LineChart(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var data: LineData? = null
        set(value) { field = value; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 20f }

    fun setTouchEnabled(enabled: Boolean) {}
    fun setPinchZoom(enabled: Boolean) {}
    fun clear() { data = null }
    fun notifyDataSetChanged() = invalidate()
    fun moveViewToX(x: Float) = invalidate()

    private fun range(axis: AxisBase, dep: YAxis.AxisDependency?): FloatArray {
        val v = data!!.dataSets.filter { dep == null || it.axisDependency == dep }
            .flatMap { s -> s.snapshot().map { if (dep == null) it.x else it.y } }
        return axis.range(v.minOrNull() ?: 0f, v.maxOrNull() ?: 1f)
    }

    override fun onDraw(canvas: Canvas) {
        val d = data ?: return
        val pad = 40f
        val w = width - 2 * pad
        val h = height - 2 * pad
        if (w <= 0 || h <= 0) return
        val xr = range(xAxis, null)
        fun px(x: Float) = pad + w * (x - xr[0]) / (xr[1] - xr[0])
        paint.style = Paint.Style.FILL
        for (axis in listOf(xAxis, axisLeft, axisRight).filter { it.isEnabled }) {
            val r = if (axis == xAxis) xr else range(axis, if (axis == axisLeft) LEFT else YAxis.AxisDependency.RIGHT)
            val n = maxOf(axis.labelCount, 2) - 1
            paint.color = axis.textColor
            paint.textAlign = if (axis == axisRight) Paint.Align.RIGHT else Paint.Align.LEFT
            for (i in 0..n) {
                val label = axis.label(r[0] + (r[1] - r[0]) * i / n)
                // X labels always sit at the bottom, whatever the axis position, whose library
                // default is the top.
                if (axis == xAxis) canvas.drawText(label, pad + w * i / n, height - 8f, paint)
                else canvas.drawText(label, if (axis == axisLeft) 0f else width.toFloat(), pad + h - h * i / n, paint)
            }
        }
        for (set in d.dataSets) {
            val yr = range(if (set.axisDependency == LEFT) axisLeft else axisRight, set.axisDependency)
            val pts = set.snapshot()
            if (pts.isEmpty()) continue
            val path = Path()
            pts.forEachIndexed { i, e ->
                val y = pad + h - h * (e.y - yr[0]) / (yr[1] - yr[0])
                if (i == 0) path.moveTo(px(e.x), y) else path.lineTo(px(e.x), y)
            }
            paint.style = Paint.Style.STROKE
            paint.color = set.color
            paint.strokeWidth = set.lineWidth
            canvas.drawPath(path, paint)
        }
    }
}
