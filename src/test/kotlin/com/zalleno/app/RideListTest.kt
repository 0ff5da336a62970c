/*
 * Checks the ride list tab after sign-in and Host.listRides. It covers the summary header and
 * first row, the empty state and the ranking labels. It also covers opening a ride through a
 * permission dialog when permission is denied and when it is granted, and the ranking header and
 * share button that both lead to the overview.
 */
package com.zalleno.app

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.blankj.utilcode.util.UtilsTransActivity
import com.zalleno.app.module.tab.ui.ride.wedge.RideSummaryView
import model.RideRankingData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class RideListTest {
    private lateinit var activity: MainActivity
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * The first visible row, which is null until the list has loaded.
     */
    private val row get() = activity.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown() = activity.navController.run { currentDestination!!.id to currentBackStackEntry!!.arguments?.getString("id") }
    private fun click(v: View) { v.performClick(); Host.idle() }
    /**
     * After going back, waits up to a second for the list to show a row again.
     */
    private fun back() { activity.navController.popBackStack(); Host.idle(1000) { row != null } }

    @Before
    fun start() {
        Host.startServerAndSignIn()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.listRides(activity)
    }

    @Test
    fun listAndSummary() {
        // Taken from the server's three rides: the header totals, then the first row's name,
        // distance and duration.
        assertEquals(listOf("3 rides", "TOP1", "02:15:00", "37.30", "16.58", "20.60", "12", "Morning ride", "12.60 km", "00:45:00"),
            listOf(R.id.ride_num_times, R.id.tvRanking, R.id.tvDuration, R.id.tvVehicleDistance, R.id.tvUniformSpeed, R.id.tvExtremeSpeed,
                R.id.tvDischarge, R.id.tvRideName, R.id.tvRideDistance, R.id.tvRideDuration).map { text(it) })
        val background = activity.findViewById<View>(R.id.ride_item_list_bg_ll)
        assertEquals(View.VISIBLE, background.visibility)
        Host.server!!.rides.clear()
        Host.listRides(activity)
        Host.idle(3000) { text(R.id.ride_num_times) == "0 rides" }
        // With no rides, the row background is invisible and the ranking shows "1w+".
        assertEquals(listOf(View.INVISIBLE, "0 rides", "1w+"), listOf(background.visibility, text(R.id.ride_num_times), text(R.id.tvRanking)))
        val summary = activity.findViewById<RideSummaryView>(R.id.ride_summary_view)
        // Ranking "2" and "3" show as TOP2 and TOP3, while a larger value shows as its plain
        // number, e.g. "15".
        assertEquals(listOf("TOP2", "TOP3", "15"), listOf("2", "3", "15").map { summary.setRideSummary(null, RideRankingData(it), "3"); text(R.id.tvRanking) })
    }

    @Test
    fun openRideWithAndWithoutPermission() {
        // Clicks the row, then clicks the given button of the dialog that opens.
        fun dialogButton(which: Int) = click(row).let { (ShadowDialog.getLatestDialog() as AlertDialog).also { click(it.getButton(which)) } }
        // The negative button closes the dialog and the list stays shown.
        assertEquals(false to (R.id.ride_list to null), dialogButton(BUTTON_NEGATIVE).isShowing to shown())
        // The positive button starts the permission request activity; answer builds it, grants the
        // permissions or not, and passes the result back.
        fun answer(grant: Boolean) {
            dialogButton(BUTTON_POSITIVE)
            val intent = app.nextStartedActivity
            val request = Robolectric.buildActivity(UtilsTransActivity::class.java, intent).setup().get()
            val asked = shadowOf(request).lastRequestedPermission
            if (grant) app.grantPermissions(*asked.requestedPermissions)
            // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, one value for each of the two
            // permissions.
            request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { if (grant) 0 else -1 })
            Host.idle()
        }
        answer(false)
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        answer(true)
        assertEquals(R.id.ride_details to "r1", shown())
        back()
        // Once permission is granted, a row click opens the ride details directly.
        click(row)
        assertEquals(R.id.ride_details to "r1", shown())
    }

    @Test
    fun headerAndShareOpenOverview() {
        // The mileage ranking header and the share button both open the overview with id "3".
        click(activity.findViewById(R.id.tvMileageRanking))
        assertEquals(R.id.ride_overview to "3", shown())
        back()
        click(row.findViewById(R.id.btnRideShare))
        assertEquals(R.id.ride_overview to "3", shown())
    }
}
