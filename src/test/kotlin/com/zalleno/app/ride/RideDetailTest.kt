package com.zalleno.app.ride

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import chart.ChartTabFragment
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.UtilsTransActivity
import com.github.mikephil.charting.charts.LineChart
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.MapView
import com.zalleno.app.Host
import com.zalleno.app.MainActivity
import com.zalleno.app.R
import com.zalleno.app.module.tab.ui.ride.details.RideDetailTabFragment
import data.DataTabFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import trajectory.TrajectoryTabFragment
import java.io.File

@RunWith(AndroidJUnit4::class)
class RideDetailTest {
    private val server = Host.startServerAndSignIn()
    private val ride = server.rides.values.first().detail
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun screen(): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!

    private fun open(dest: Int): Fragment {
        Host.idle()
        activity.navController.navigate(dest, bundleOf("id" to ride.cyclingLogId))
        Host.idle(3000) { activity.findViewById<TextView>(R.id.rideKmValueTv)?.text?.isNotEmpty() == true }
        return screen()
    }

    private fun mapOf(view: MapView): HuaweiMap {
        var map: HuaweiMap? = null
        view.getMapAsync { map = it }
        Host.idle { map != null }
        return map!!
    }

    @Test
    fun detailIsRequestedAndEachTabShowsItsPage() {
        val details = open(R.id.ride_details) as RideDetailTabFragment
        Host.idle(2000)
        val tabs = activity.findViewById<com.ui.appcompat.tablayout.UITabLayout>(R.id.tabLayout)
        assertEquals(3, tabs.tabCount)
        fun page() = details.childFragmentManager.findFragmentById(R.id.fragmentContainerView)!!
        val trajectory = page() as TrajectoryTabFragment
        assertEquals(ride.gpsList.size, mapOf(trajectory.view as MapView).polylines[0].points.size)
        tabs.getTabAt(1)!!.select()
        Host.idle()
        val chart = (page() as ChartTabFragment).view as LineChart
        assertEquals(ride.gpsList.size, chart.data!!.dataSets[1].values.size)
        tabs.getTabAt(2)!!.select()
        Host.idle()
        assertTrue(((page() as DataTabFragment).view as TextView).text.contains(ride.vehicleDistance!!))
    }
}
