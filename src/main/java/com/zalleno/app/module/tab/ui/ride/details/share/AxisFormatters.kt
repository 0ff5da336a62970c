/*
 * Axis labels for a chart: one decimal in km, whole metres, whole km/h; e.g. 3.0 gives "3.0km" and
 * 128.6 gives "129m", with the separator following the default locale.
 */
package com.zalleno.app.module.tab.ui.ride.details.share

import com.github.mikephil.charting.formatter.ValueFormatter

class AxisXFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float) = String.format("%.1fkm", value)
}

class AxisLeftFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float) = String.format("%.0fm", value)
}

class AxisRightFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float) = String.format("%.0fkm/h", value)
}
