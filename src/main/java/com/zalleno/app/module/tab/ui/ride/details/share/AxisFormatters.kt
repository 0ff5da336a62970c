package com.zalleno.app.module.tab.ui.ride.details.share

import com.github.mikephil.charting.formatter.ValueFormatter

/** The ride chart's x labels: mileage in km. */
class AxisXFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float) = String.format("%.1fkm", value)
}

/** The left y labels: altitude in m. */
class AxisLeftFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float) = String.format("%.0fm", value)
}

/** The right y labels: speed in km/h. */
class AxisRightFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float) = String.format("%.0fkm/h", value)
}
