/*
 * Looks up the oximeter screen's views once, at construction, so callers read them as properties
 * instead of calling findViewById. The title bar include is wrapped in IncludeRideToolbarBinding,
 * which finds its toolbar inside that include.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.github.mikephil.charting.charts.LineChart
import com.zalleno.app.R

/** Hand-written binding of the oximeter screen (layout baby). */
class BabyBinding private constructor(val root: View) {
    val includeTitleBar = IncludeRideToolbarBinding(root.findViewById(R.id.include_title_bar))
    val lineChart: LineChart = root.findViewById(R.id.line_chart)
    val heartRateTv: TextView = root.findViewById(R.id.heart_rate_tv)
    val spo2Tv: TextView = root.findViewById(R.id.spo2_tv)
    val connectStateTv: TextView = root.findViewById(R.id.connect_state_tv)
    val workingStateTv: TextView = root.findViewById(R.id.working_state_tv)
    val workingDataSwitch: SwitchCompat = root.findViewById(R.id.working_data_switch)
    val actionConnectBtn: Button = root.findViewById(R.id.action_connect_btn)
    val actionGetWorkingStateBtn: Button = root.findViewById(R.id.action_get_working_state_btn)

    companion object {
        // The layout is inflated unattached and added to the parent by hand only when asked. That
        // step needs a non-null parent, so attachToParent true with a null parent throws.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            BabyBinding(inflater.inflate(R.layout.baby, parent, false).also { if (attachToParent) parent!!.addView(it) })
    }
}
