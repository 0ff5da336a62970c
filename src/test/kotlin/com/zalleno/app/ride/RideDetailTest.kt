package com.zalleno.app.ride

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import chart.ChartTabFragment
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.UtilsTransActivity
import com.github.mikephil.charting.charts.LineChart
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.MapView
import com.ui.appcompat.tablayout.UITabLayout
import com.zalleno.app.Host
import com.zalleno.app.MainActivity
import com.zalleno.app.R
import data.DataTabFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import trajectory.TrajectoryTabFragment
import java.io.File

@RunWith(AndroidJUnit4::class)
class RideDetailTest {
    /**
     * Property initializers run in order, so the server is started and the rider signed in before
     * MainActivity is built. JUnit makes a new instance, and so a new server, for each test
     * method.
     */
    private val ride = Host.startServerAndSignIn().rides.values.first().detail
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)

    /**
     * The fragment nav_host currently shows; the !! fails the test when no fragment is primary.
     */
    private fun screen(): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!

    /**
     * Idles first so the activity's own start settles, then navigates and allows 1500 ms for the
     * screen's requests and drawing.
     */
    private fun open(dest: Int): Fragment {
        Host.idle()
        activity.navController.navigate(dest, bundleOf("id" to ride.cyclingLogId))
        Host.idle(1500)
        return screen()
    }

    /**
     * getMapAsync may answer later, so the looper runs until the callback lands. Host.idle stops
     * after its default 300 ms even if it has not, and map!! then throws.
     */
    private fun map(view: MapView): HuaweiMap {
        var map: HuaweiMap? = null
        view.getMapAsync { map = it }
        Host.idle { map != null }
        return map!!
    }

    private fun share() = activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_share, 0)

    @Test
    fun detailIsRequestedAndEachTabShowsItsPage() {
        val pages = open(R.id.ride_details).childFragmentManager
        fun page() = pages.findFragmentById(R.id.fragmentContainerView)!!
        val tabs = activity.findViewById<UITabLayout>(R.id.tabLayout)
        assertEquals(3, tabs.tabCount)
        // The first tab's map draws one polyline point per gps point of the ride.
        assertEquals(ride.gpsList.size, map((page() as TrajectoryTabFragment).view as MapView).polylines[0].points.size)
        tabs.getTabAt(1)!!.select()
        Host.idle()
        // Selecting a tab swaps the page in fragmentContainerView; the chart's second data set
        // holds one value per gps point.
        assertEquals(ride.gpsList.size, ((page() as ChartTabFragment).view as LineChart).data!!.dataSets[1].values.size)
        tabs.getTabAt(2)!!.select()
        Host.idle()
        assertTrue(((page() as DataTabFragment).view as TextView).text.contains(ride.vehicleDistance!!))
    }

    @Test
    fun shareOpensThePictureWithStoragePermissionAndToastsADenial() {
        open(R.id.ride_details)
        share()
        val ask = Robolectric.buildActivity(UtilsTransActivity::class.java, app.nextStartedActivity).setup().get()
        val req = shadowOf(ask).lastRequestedPermission
        // Answers the permission request with -1 (PERMISSION_DENIED) for every permission; the app
        // should then stay on the detail screen and show a toast.
        ask.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { -1 })
        Host.idle()
        assertEquals("onDenied", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.ride_details, activity.navController.currentDestination!!.id)
        // With both storage permissions granted, sharing goes on to ride_share and passes the same
        // ride id.
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        share()
        Host.idle()
        assertEquals(ride.cyclingLogId, screen().requireArguments().getString("id"))
        assertEquals(R.id.ride_share, activity.navController.currentDestination!!.id)
    }

    @Test
    fun pictureShowsTheRideAndGoesToEachPlatform() {
        // Mounts external storage so the share picture can be written under the app's DCIM path,
        // which the send check below reads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        open(R.id.ride_share)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals(listOf(ride.vehicleDistance, "00:45:00", "27.00", "Rider"),
            listOf(R.id.rideKmValueTv, R.id.rideTimeValueTv, R.id.rideMaxAltValueTv, R.id.userNameTv).map(::text))
        val map = map(activity.findViewById(R.id.mapView))
        // Expects two markers and ceil(n/3) polyline points for n gps points, e.g. 10 points give
        // (10 + 2) / 3 = 4.
        assertEquals(listOf(2, (ride.gpsList.size + 2) / 3), listOf(map.markers.size, map.polylines[0].points.size))
        assertTrue(map.camera!!.bounds != null)
        assertEquals(2, activity.findViewById<LineChart>(R.id.lineChart).data!!.dataSets.size)
        val buttons = activity.findViewById<ViewGroup>(R.id.horizontalContainer)
        // The third button sends the picture to the com.tencent.mm package as a single
        // EXTRA_STREAM uri named after the ride id; the file it names must not be empty.
        buttons.getChildAt(2).performClick()
        Host.idle()
        val send = app.nextStartedActivity
        assertEquals("com.tencent.mm", send.`package`)
        val picture = "content://com.zalleno.app.fileProvide/dcim/${ride.cyclingLogId}_"
        val uri = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        assertTrue(uri.toString().startsWith(picture) && File(PathUtils.getExternalAppDcimPath(), uri.lastPathSegment!!).length() > 0)
        // The first button downloads the picture, and the second opens route_pub with that
        // picture's uri as its only "data" entry.
        buttons.getChildAt(0).performClick()
        Host.idle()
        assertEquals(activity.getString(R.string.download_success), ShadowToast.getTextOfLatestToast())
        buttons.getChildAt(1).performClick()
        Host.idle()
        assertEquals(R.id.route_pub, activity.navController.currentDestination!!.id)
        assertTrue(screen().requireArguments().getStringArray("data")!!.single().startsWith(picture))
    }
}
