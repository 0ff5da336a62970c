// Stand-in for MPAndroidChart's chart data: entries, line data sets and the chart's set of them.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.components.YAxis

class Entry(val x: Float, val y: Float)

class LineDataSet(var values: List<Entry>, val label: String) {
    enum class Mode { LINEAR, CUBIC_BEZIER }
    var color = Color.CYAN
    var lineWidth = 1f
    var fillColor = Color.CYAN
    var fillAlpha = 85
    var mode = Mode.LINEAR
    var axisDependency = YAxis.AxisDependency.LEFT

    /**
     * These drawing switches are ignored here; MPAndroidChart honours them.
     */
    fun setDrawFilled(enabled: Boolean) {}
    fun setDrawValues(enabled: Boolean) {}
    fun setDrawCircles(enabled: Boolean) {}
    fun setDrawCircleHole(enabled: Boolean) {}
    fun setDrawHighlightIndicators(enabled: Boolean) {}
    /** A copy under the list's lock: the list may be filled from another thread. */
    fun snapshot() = synchronized(values) { values.toList() }
}

class LineData(vararg sets: LineDataSet) {
    val dataSets = sets.toList()
    fun setValueTextSize(size: Float) {}
    fun notifyDataChanged() {}
}
