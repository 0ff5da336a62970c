package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zalleno.app.R

class FragmentTableDetailBinding private constructor(val root: View) {
    class AppbarLayout(val toolbar: Toolbar)

    val appbarLayout = AppbarLayout(root.findViewById(R.id.toolbar))
    val container: View = root.findViewById(R.id.container)
    val deviceLogoImv: ImageView = root.findViewById(R.id.device_logo_imv)
    val rideKmValueTv: TextView = root.findViewById(R.id.ride_km_value_tv)
    val rideTimeValueTv: TextView = root.findViewById(R.id.ride_time_value_tv)
    val rideAvValueTv: TextView = root.findViewById(R.id.ride_av_value_tv)
    val rideCalValueTv: TextView = root.findViewById(R.id.ride_cal_value_tv)
    val rideKmImv: ImageView = root.findViewById(R.id.ride_km_imv)
    val rideTimeImv: ImageView = root.findViewById(R.id.ride_time_imv)
    val rideAvImv: ImageView = root.findViewById(R.id.ride_av_imv)
    val rideCalImv: ImageView = root.findViewById(R.id.ride_cal_imv)
    val menuSycCountLayout: View = root.findViewById(R.id.menu_syc_count_layout)
    val sycCountStatusTv: TextView = root.findViewById(R.id.syc_count_status_tv)
    val menuBookLayout: View = root.findViewById(R.id.menu_book_layout)
    val menuSettingLayout: View = root.findViewById(R.id.menu_setting_layout)
    val titleConnectingTv: View = root.findViewById(R.id.title_connecting_tv)
    val loadingBar: View = root.findViewById(R.id.loading_bar)
    val connectFailedLayout: View = root.findViewById(R.id.connect_failed_layout)
    val connectFailedBtn: View = root.findViewById(R.id.connect_failed_btn)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentTableDetailBinding(inflater.inflate(R.layout.fragment_table_detail, parent, attach))
    }
}
