package chart

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.zalleno.app.module.tab.ui.ride.details.share.AxisLeftFormatter
import com.zalleno.app.module.tab.ui.ride.details.share.AxisRightFormatter
import com.zalleno.app.module.tab.ui.ride.details.share.AxisXFormatter
import ride.RideDetailViewModel

/** The ride details' chart page: altitude (left axis) and speed (right axis) over mileage. */
class ChartTabFragment : BaseFragment() {
    private lateinit var chart: LineChart

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        chart = LineChart(requireContext()).apply {
            description.isEnabled = false
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.valueFormatter = AxisXFormatter()
            axisLeft.valueFormatter = AxisLeftFormatter()
            axisRight.valueFormatter = AxisRightFormatter()
        }
        return chart
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ViewModelProvider(requireParentFragment())[RideDetailViewModel::class.java].rideDetail.observe(viewLifecycleOwner) { detail ->
            val altitude = detail.gpsList.map { Entry(it.mileage ?: 0f, (it.altitude ?: 0.0).toFloat()) }
            val speed = detail.gpsList.map { Entry(it.mileage ?: 0f, it.spd ?: 0f) }
            chart.data = LineData(
                LineDataSet(altitude, "Altitude").apply { color = Color.GRAY; axisDependency = YAxis.AxisDependency.LEFT },
                LineDataSet(speed, "Speed").apply { color = Color.BLUE; axisDependency = YAxis.AxisDependency.RIGHT }
            )
        }
    }
}
