/*
 * Hand-written view holders for the ride detail screens: a toolbar include, the tabbed detail page
 * and the share page. Each looks up its views once in its constructor, and the two pages wrap
 * their toolbar include in IncludeRideToolbarBinding.
 */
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

/**
 * The constructor is public so other bindings can pass an include's root; the toolbar is looked up
 * only within that root.
 */
class IncludeRideToolbarBinding(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
}

class FragmentRideDetailTabBinding private constructor(val root: View) {
    val container: View = root.findViewById(R.id.container)
    val appbarLayout = IncludeRideToolbarBinding(root.findViewById(R.id.appbarLayout))
    val tabLayout: UITabLayout = root.findViewById(R.id.tabLayout)

    companion object {
        // attach goes straight to inflate. When it is true, root is the parent, and the lookups
        // search the parent's whole tree.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentRideDetailTabBinding(inflater.inflate(R.layout.fragment_ride_detail_tab, parent, attach))
    }
}

class FragmentDetailShareBinding private constructor(val root: View) {
    /**
     * v lets each property's declared type choose the view class, while t fixes TextView so the
     * text fields can leave their type out.
     */
    private fun <T : View> v(id: Int): T = root.findViewById(id)
    private fun t(id: Int): TextView = root.findViewById(id)
    val container: View = v(R.id.container)
    /**
     * The include's root is found first, and its toolbar is then looked up inside that root.
     */
    val appbarLayout = IncludeRideToolbarBinding(v(R.id.appbarLayout))
    val scrollview: ScrollView = v(R.id.scrollview)
    val mapView: MapView = v(R.id.mapView)
    val mapViewImv: ImageView = v(R.id.mapViewImv)
    val lineChart: LineChart = v(R.id.lineChart)
    val cardRideInfoCard: View = v(R.id.cardRideInfoCard)
    val cardRideInfoCard2: View = v(R.id.cardRideInfoCard2)
    val rideNameTv = t(R.id.rideNameTv)
    val rideKmValueTv = t(R.id.rideKmValueTv)
    val rideTimeValueTv = t(R.id.rideTimeValueTv)
    val rideAvValueTv = t(R.id.rideAvValueTv)
    val rideHvValueTv = t(R.id.rideHvValueTv)
    val rideCalValueTv = t(R.id.rideCalValueTv)
    val rideUpValueTv = t(R.id.rideUpValueTv)
    val rideMaxAltValueTv = t(R.id.rideMaxAltValueTv)
    val userIconImv: ImageView = v(R.id.userIconImv)
    val userNameTv = t(R.id.userNameTv)
    val userSignalTv = t(R.id.userSignalTv)
    val appLogoImv: ImageView = v(R.id.appLogoImv)
    val bossWordImv: ImageView = v(R.id.bossWordImv)
    val appVersionTv = t(R.id.appVersionTv)
    val horizontalContainer: LinearLayout = v(R.id.horizontalContainer)

    companion object {
        // Same inflate rule as the tab page: with attach true, root is the parent.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentDetailShareBinding(inflater.inflate(R.layout.fragment_detail_share, parent, attach))
    }
}
