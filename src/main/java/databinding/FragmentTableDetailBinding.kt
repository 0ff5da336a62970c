/*
 * Gives the device detail screen's views as properties, each found once when the binding is built
 * from the inflated fragment_table_detail layout. The toolbar include is wrapped in its own
 * binding so that its Toolbar is looked up inside it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalleno.app.R

class FragmentTableDetailBinding private constructor(val root: View) {
    /**
     * The declared property type picks T, so a view of a different class fails with a
     * ClassCastException when the binding is built.
     */
    private fun <T : View> find(id: Int): T = root.findViewById(id)
    val appbarLayout = IncludeRideToolbarBinding(find(R.id.appbarLayout))
    val container: View = find(R.id.container)
    val deviceLogoImv: ImageView = find(R.id.device_logo_imv)
    val rideKmValueTv: TextView = find(R.id.ride_km_value_tv)
    val rideTimeValueTv: TextView = find(R.id.ride_time_value_tv)
    val rideAvValueTv: TextView = find(R.id.ride_av_value_tv)
    val rideCalValueTv: TextView = find(R.id.ride_cal_value_tv)
    val rideKmImv: ImageView = find(R.id.ride_km_imv)
    val rideTimeImv: ImageView = find(R.id.ride_time_imv)
    val rideAvImv: ImageView = find(R.id.ride_av_imv)
    val rideCalImv: ImageView = find(R.id.ride_cal_imv)
    val menuSycCountLayout: View = find(R.id.menu_syc_count_layout)
    val sycCountStatusTv: TextView = find(R.id.syc_count_status_tv)
    val menuBookLayout: View = find(R.id.menu_book_layout)
    val menuSettingLayout: View = find(R.id.menu_setting_layout)
    val titleConnectingTv: View = find(R.id.title_connecting_tv)
    val loadingBar: View = find(R.id.loading_bar)
    val connectFailedLayout: View = find(R.id.connect_failed_layout)
    val connectFailedBtn: View = find(R.id.connect_failed_btn)

    companion object {
        // Unlike BabyBinding, attach goes straight to inflate. When attach is true, root is
        // therefore the parent, not the layout's own root; the lookups still work because
        // findViewById searches the whole tree.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentTableDetailBinding(inflater.inflate(R.layout.fragment_table_detail, parent, attach))
    }
}
