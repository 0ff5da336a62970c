package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.github.mikephil.charting.charts.LineChart
import com.huawei.hms.maps.MapView
import com.ui.appcompat.tablayout.UITabLayout
import com.zalleno.app.R

/** Hand-written bindings of the ride details and ride picture screens, and their toolbar include. */
class IncludeRideToolbarBinding(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
}

class FragmentRideDetailTabBinding private constructor(val root: View) {
    val container: View = root.findViewById(R.id.container)
    val appbarLayout = IncludeRideToolbarBinding(root.findViewById(R.id.appbarLayout))
    val tabLayout: UITabLayout = root.findViewById(R.id.tabLayout)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentRideDetailTabBinding(inflater.inflate(R.layout.fragment_ride_detail_tab, parent, attachToParent))
    }
}

class FragmentDetailShareBinding private constructor(val root: View) {
    val container: View = root.findViewById(R.id.container)
    val appbarLayout = IncludeRideToolbarBinding(root.findViewById(R.id.appbarLayout))
    val scrollview: ScrollView = root.findViewById(R.id.scrollview)
    val mapView: MapView = root.findViewById(R.id.mapView)
    val mapViewImv: ImageView = root.findViewById(R.id.mapViewImv)
    val lineChart: LineChart = root.findViewById(R.id.lineChart)
    val cardRideInfoCard: View = root.findViewById(R.id.cardRideInfoCard)
    val cardRideInfoCard2: View = root.findViewById(R.id.cardRideInfoCard2)
    val rideNameTv: TextView = root.findViewById(R.id.rideNameTv)
    val rideKmValueTv: TextView = root.findViewById(R.id.rideKmValueTv)
    val rideTimeValueTv: TextView = root.findViewById(R.id.rideTimeValueTv)
    val rideAvValueTv: TextView = root.findViewById(R.id.rideAvValueTv)
    val rideHvValueTv: TextView = root.findViewById(R.id.rideHvValueTv)
    val rideCalValueTv: TextView = root.findViewById(R.id.rideCalValueTv)
    val rideUpValueTv: TextView = root.findViewById(R.id.rideUpValueTv)
    val rideMaxAltValueTv: TextView = root.findViewById(R.id.rideMaxAltValueTv)
    val userIconImv: ImageView = root.findViewById(R.id.userIconImv)
    val userNameTv: TextView = root.findViewById(R.id.userNameTv)
    val userSignalTv: TextView = root.findViewById(R.id.userSignalTv)
    val appLogoImv: ImageView = root.findViewById(R.id.appLogoImv)
    val bossWordImv: ImageView = root.findViewById(R.id.bossWordImv)
    val appVersionTv: TextView = root.findViewById(R.id.appVersionTv)
    val horizontalContainer: LinearLayout = root.findViewById(R.id.horizontalContainer)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentDetailShareBinding(inflater.inflate(R.layout.fragment_detail_share, parent, attachToParent))
    }
}
