// Stand-in for MPAndroidChart's chart components: description, legend and axes (range, labels, grid settings).
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Grid, axis-line and dash setters do nothing, granularity is never applied, and an unset axis
 * minimum or maximum reads 0, not the computed bound.
 */
open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    private var min: Float? = null
    private var max: Float? = null
    var axisMinimum: Float
        get() = min ?: 0f
        set(v) { min = v }
    var axisMaximum: Float
        get() = max ?: 0f
        set(v) { max = v }
    @JvmField var granularity = 0f
    @JvmField var labelCount = 6
    var gridColor = Color.GRAY
    var gridLineWidth = 1f
    var axisLineWidth = 1f
    var valueFormatter: ValueFormatter? = null

    fun setGranularity(v: Float) { granularity = v }
    fun setLabelCount(count: Int, force: Boolean = false) { labelCount = count }
    fun setDrawGridLines(enabled: Boolean) {}
    fun setDrawAxisLine(enabled: Boolean) {}
    fun enableGridDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {}
    fun label(v: Float) = valueFormatter?.getFormattedValue(v) ?: v.toString()

    /** The drawn range: the fixed minimum/maximum where set, otherwise the data's own. */
    fun range(dataMin: Float, dataMax: Float): FloatArray {
        val lo = min ?: dataMin
        val hi = max ?: dataMax
        return floatArrayOf(lo, if (hi > lo) hi else lo + 1f)
    }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }
    var position = XAxisPosition.TOP
}

class YAxis : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }
}
