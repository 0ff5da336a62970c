/*
 * Runs the oximeter and waist-belt screens in Robolectric with BabyStandIn and ZuoStandIn
 * installed, and drives them through clicks and main-looper time. open builds MainActivity,
 * installs the device, readies BLE and navigates with the MAC as the imei. later advances the
 * paused looper so that delayed sends and device packets arrive. Thread.sleep waits out real time
 * between clicks that must not be dropped. The tests check texts, the chart, toasts for a missing
 * imei, repeated clicks, and the belt's search list and key state.
 */
package com.zalleno.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.github.mikephil.charting.charts.LineChart
import com.zalleno.app.module.setting.ui.setting.zuo.ZuoFragment
import device.BabyStandIn
import device.BleDeviceStandIn
import device.ZuoStandIn
import device.bleReady
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import viewmodel.BabyViewModel
import viewmodel.ZuoViewModel
import java.time.Duration

/** The oximeter (baby) and waist-belt (zuo) screens against their device stand-ins. */
@RunWith(AndroidJUnit4::class)
class BleScreensTest {
    /**
     * Passed to both the device and the screen's imei argument.
     */
    private val mac = "00:11:22:33:44:55"
    private lateinit var activity: MainActivity

    /** Opens [screen] on [device]; [missingImeiFirst] first opens it without an imei, which must go back. */
    private fun <D : BleDeviceStandIn> open(screen: Int, device: D, missingImeiFirst: Boolean = false): D {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        device.install()
        bleReady(activity.application)
        // Navigating without arguments must end on another destination, so the screen leaves by
        // itself when the imei is missing.
        if (missingImeiFirst) activity.navController.navigate(screen).also { Host.idle() }
            .also { assertNotEquals(screen, activity.navController.currentDestination!!.id) }
        activity.navController.navigate(screen, bundleOf("imei" to mac))
        Host.idle()
        return device
    }

    /**
     * The zuo screen as the nav host's primary fragment; valid only after open has navigated to
     * R.id.zuo.
     */
    private val zuo get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment as ZuoFragment
    /**
     * Advances the main looper's clock, running work posted within that time, such as delayed
     * queries and timed packets.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { Host.idle() }

    @Test
    fun babyConnectThenPacketsFillTextsAndChart() {
        val oximeter = open(R.id.baby, BabyStandIn(mac))
        click(R.id.action_connect_btn)
        assertEquals("设备连接状态：connected", text(R.id.connect_state_tv))
        // A second after connecting, the screen has opened notify on CMD_INPUT and on nothing
        // else.
        later(1)
        assertEquals(setOf(BabyViewModel.CMD_INPUT), oximeter.notifying)
        oximeter.heartRate = 150
        later(2)
        assertEquals("BMP/心率：150" to "血氧：98 %", text(R.id.heart_rate_tv) to text(R.id.spo2_tv))
        // The chart's first data set must equal every sample the device sent, in order, 128 of
        // them here.
        assertEquals(128, oximeter.sent.size)
        assertEquals(oximeter.sent, activity.findViewById<LineChart>(R.id.line_chart).data!!.dataSets[0].values.map { it.y.toInt() })
    }

    @Test
    fun babyStateQueryAndSwitch() {
        val oximeter = open(R.id.baby, BabyStandIn(mac).apply { working = false })
        click(R.id.action_connect_btn)
        later(1)
        click(R.id.action_get_working_state_btn)
        assertEquals("设备工作状态：关闭", text(R.id.working_state_tv))
        assertFalse(activity.findViewById<SwitchCompat>(R.id.working_data_switch).isChecked)
        // Switching on changes the state text at once, and working data then arrives within two
        // seconds.
        click(R.id.working_data_switch)
        assertEquals("设备工作状态：监测中", text(R.id.working_state_tv))
        later(2)
        assertEquals("BMP/心率：72", text(R.id.heart_rate_tv))
        // Real time, which later() does not pass; the switch click that follows depends on this
        // wait.
        Thread.sleep(3000)
        click(R.id.working_data_switch)
        // Switching off must reach the device (working false) as well as the state text.
        assertEquals(false to "设备工作状态：关闭", oximeter.working to text(R.id.working_state_tv))
    }

    @Test
    fun babyConnectDebounceAlreadyConnectedAndMissingImei() {
        val oximeter = open(R.id.baby, BabyStandIn(mac).apply { reachable = false }, missingImeiFirst = true)
        assertEquals("The device's address is missing", getTextOfLatestToast())
        // The first click fails because the device is unreachable; the click right after it must
        // be ignored, so the state stays disconnected even though the device is now reachable.
        click(R.id.action_connect_btn)
        oximeter.reachable = true
        click(R.id.action_connect_btn)
        assertEquals("设备连接状态：disconnected", text(R.id.connect_state_tv))
        Thread.sleep(3000)
        // After the wait, the first click connects and the second is refused with the
        // already-connected toast.
        click(R.id.action_connect_btn)
        click(R.id.action_connect_btn)
        assertEquals("已连接 无需重新连接", getTextOfLatestToast())
    }

    @Test
    fun zuoConnectsAndShowsMacInTitle() {
        val belt = open(R.id.zuo, ZuoStandIn(mac), missingImeiFirst = true)
        assertEquals("The waist belt's address is missing", getTextOfLatestToast())
        // Right after open, the title shows the MAC followed by connected.
        assertEquals("$mac connected", zuo.toolbar.title)
        later(2)
        // Within two seconds the belt gets exactly one command, the key-state query, and its
        // answer sets the search preference's summary.
        assertEquals(listOf(ZuoViewModel.QUERY_KEY_STATE), belt.commands.map { it[0] })
        assertEquals("Key not connected", zuo.findPreference<Preference>("key_pref_search")!!.summary)
    }

    @Test
    fun zuoSearchListsDevicesOnceAndConnectsByIndex() {
        val names = listOf("Tourer 1", "Roadster 2", "Folding 3")
        val belt = open(R.id.zuo, ZuoStandIn(mac, names))
        val search = zuo.findPreference<Preference>("key_pref_search")!!
        fun rows() = zuo.findPreference<PreferenceCategory>("KEY_PRE_CATE")!!.let { (0 until it.preferenceCount).map(it::getPreference) }
        // A second search click straight after the first is refused with a toast, and the list
        // holds each name once.
        search.performClick()
        Host.idle()
        search.performClick()
        assertEquals("Searching too often, try again in a moment", getTextOfLatestToast())
        assertEquals(names, rows().map { it.title.toString() })
        Thread.sleep(3000)
        search.performClick()
        Host.idle()
        // A new search after the wait clears the list first, so the names are not doubled.
        assertEquals(names, rows().map { it.title.toString() })
        // The third row connects by index 2, after which the key state reads connected.
        rows()[2].performClick()
        later(2)
        assertEquals(2 to "Key connected", belt.keyIndex to search.summary)
    }
}
