package com.zalleno.app

import android.os.Looper
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.app.module.setting.ui.setting.zuo.ZuoFragment
import device.ZuoStandIn
import device.bleReady
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class ZuoTest {
    private val mac = "00:11:22:33:44:55"

    private fun open(): Pair<ZuoFragment, ZuoStandIn> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val belt = ZuoStandIn(mac).also { it.install() }
        bleReady(activity.application)
        activity.navController.navigate(R.id.zuo, bundleOf("imei" to mac))
        Host.idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment as ZuoFragment to belt
    }

    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun connectsAndShowsMacInTitle() {
        val (zuo, belt) = open()
        assertEquals("$mac connected", zuo.toolbar.title)
        later(2)
        assertEquals(listOf(0x03), belt.commands.map { it[0].toInt() })
        assertEquals("Key not connected", zuo.findPreference<Preference>("key_pref_search")!!.summary)
    }

    @Test
    fun searchListsDevicesAndConnectsByIndex() {
        val (zuo, belt) = open()
        val search = zuo.findPreference<Preference>("key_pref_search")!!
        search.performClick()
        Host.idle()
        search.performClick()
        assertEquals("Searching too often, try again in a moment", ShadowToast.getTextOfLatestToast())
        val rows = zuo.findPreference<PreferenceCategory>("KEY_PRE_CATE")!!
        val found = (0 until rows.preferenceCount).map(rows::getPreference)
        assertEquals(setOf("Meter A", "Meter B"), found.map { it.title.toString() }.toSet())
        found.last().performClick()
        later(2)
        assertEquals(1, belt.keyIndex)
        assertEquals("Key connected", search.summary)
    }
}
