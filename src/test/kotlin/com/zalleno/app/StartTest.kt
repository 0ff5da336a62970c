/*
 * Launches MainActivity under Robolectric and checks that the first screen is the ride list, both
 * by the nav controller's current destination and by the type of fragment nav_host shows.
 */
package com.zalleno.app

import androidx.navigation.fragment.NavHostFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.app.module.tab.ui.ride.RideDataListFragmentN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class StartTest {
    @Test
    fun startShowsTheRideList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the main looper for Host.idle's default 300 ms so the first navigation settles
        // before it is read.
        Host.idle()
        assertEquals(R.id.ride_list, activity.navController.currentDestination!!.id)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        assertTrue(host.childFragmentManager.primaryNavigationFragment is RideDataListFragmentN)
    }
}
