/*
 * Plots the ride's altitude and speed against distance as a two-axis line chart, from the detail
 * held by the parent fragment's RideDetailViewModel, and redraws each time that detail changes.
 */
package chart

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import ride.RideDetailViewModel

class ChartTabFragment : BaseFragment() {
    /**
     * The chart is the whole view, so onViewCreated can cast view to LineChart.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LineChart(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model is scoped to the parent, so this tab shares its siblings' detail. A
        // missing mileage puts a point at x 0, and a missing altitude or speed puts it at y 0; for
        // example, mileage 2.5 with no speed plots (2.5, 0) on the speed line.
        ViewModelProvider(requireParentFragment())[RideDetailViewModel::class.java].rideDetail.observe(viewLifecycleOwner) { ride ->
            fun set(label: String, c: Int, dep: YAxis.AxisDependency, y: (model.GpsPoint) -> Float) =
                LineDataSet(ride.gpsList.map { Entry(it.mileage ?: 0f, y(it)) }, label).apply { color = c; axisDependency = dep }
            (view as LineChart).data = LineData(
                set("Altitude", Color.GRAY, YAxis.AxisDependency.LEFT) { (it.altitude ?: 0.0).toFloat() },
                set("Speed", Color.BLUE, YAxis.AxisDependency.RIGHT) { it.spd ?: 0f }
            )
        }
    }
}
