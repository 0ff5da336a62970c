/*
 * Runs the meter detail screen end to end in Robolectric. open starts the server, signs in, adds a
 * device and one ride for the user, installs MeterStandIn and navigates with the imei. The tests
 * check the frames sent on connect, the totals shown and how the screen looks, the retry,
 * Bluetooth-off and missing-imei paths, and the menu. They also check the command frames, a sync
 * with its refusals, and that cached batches are uploaded once the network returns.
 */
package com.zalleno.app

import account.UserHelper
import android.bluetooth.BluetoothAdapter
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ble.BleDeviceViewModel
import com.zalleno.app.module.tab.ui.ride.RideDataListFragmentN
import command.DeviceCommand
import device.MeterStandIn
import model.GpsPoint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import server.ServerStandIn
import server.addDevice
import viewmodel.TableDetailViewModel

@RunWith(AndroidJUnit4::class)
class MeterTest {
    private val mac = "AA:BB:CC:DD:EE:01"
    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var server: ServerStandIn
    private lateinit var meter: MeterStandIn
    private lateinit var activity: MainActivity

    private fun open(imei: String? = mac, bluetooth: Boolean = true, reachable: Boolean = true) {
        server = Host.startServerAndSignIn()
        val user = UserHelper.user!!.userId
        server.addDevice(user, mac, "City bike")
        // The one server ride lasts 3725 s and has one GPS point; meterConfiguredAndDetailShown
        // reads its totals from this ride.
        server.addRide(user, mac, null, System.currentTimeMillis(), 3725, "7", listOf(GpsPoint(0.0, 0.0, 0.0, 12.5f, 20f)))
        meter = MeterStandIn(mac).also { it.install(); it.reachable = reachable }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth)
        // Grants the BLE permissions up front so the screen does not stop to ask for them.
        shadowOf(app).grantPermissions(*BleDeviceViewModel.PERMISSION_BLE)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navController.navigate(R.id.table_detail, bundleOf("imei" to imei))
        Host.idle()
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Returns the latest dialog, which is an older one if the click opened none.
     */
    private fun tap(id: Int) = view<View>(id).performClick().let { ShadowDialog.getLatestDialog() }
    private fun bar() = view<Toolbar>(R.id.toolbar)
    private fun shown(id: Int) = view<View>(id).isShown
    private fun syncToast() = tap(R.id.menu_syc_count_layout).let { ShadowToast.getTextOfLatestToast() }
    private fun place() = activity.navController.currentBackStackEntry!!
    private fun back() = activity.navController.popBackStack().also { Host.idle() }
    /** To the settings and back: the screen resumes and asks the meter again. */
    private fun reenter() = tap(R.id.menu_setting_layout).also { Host.idle(); back() }
    /**
     * Host.idle runs until done holds or ms pass, and the assert then fails the test if done never
     * held.
     */
    private fun await(ms: Long = 3000, done: () -> Boolean) = Host.idle(ms, done).also { assertTrue(done()) }
    /**
     * Waits for the sync count text, which follows the meter's state answer.
     */
    private fun count(n: Int) = await(4000) { text(R.id.syc_count_status_tv) == "$n rides to sync" }
    private fun cache() = TableDetailViewModel.cacheDir(app).listFiles().orEmpty().size
    private fun ServerStandIn.fromMeter() = rides.values.count { it.imei == mac }

    /**
     * The connected look is full alpha with dark text; the other look is half alpha with grey
     * text.
     */
    private fun assertLooks(on: Boolean) = assertEquals(if (on) listOf(1f, 0xFF212121.toInt()) else listOf(0.5f, 0xFF9E9E9E.toInt()),
        listOf(view<View>(R.id.device_logo_imv).alpha, view<TextView>(R.id.ride_km_value_tv).currentTextColor))

    @Test
    fun meterConfiguredAndDetailShown() {
        open()
        count(3)
        // On connect the screen sends OWNER and then USER_INFO before any other command.
        assertEquals(listOf(DeviceCommand.OWNER, DeviceCommand.USER_INFO), meter.commands.take(2).map { it[1] })
        assertEquals(listOf(8f, listOf(65, 175, 1, 25, 12, 2100, 2)), listOf(meter.timeZone, meter.userInfo))
        // From the ride in open: 3725 s shows as 01:02:05, the distance as 12.50, and the average
        // as 12.5 / (3725 / 3600 h), about 12.08.
        assertEquals(listOf("City bike", "12.50", "01:02:05", "12.08", "7"), listOf(bar().title) +
            listOf(R.id.ride_km_value_tv, R.id.ride_time_value_tv, R.id.ride_av_value_tv, R.id.ride_cal_value_tv).map { text(it) })
        assertLooks(true)
    }

    @Test
    fun retryBluetoothOffAndNoImei() {
        open(reachable = false)
        // While unreachable, the failed layout shows and the server totals still load, greyed out.
        await { shown(R.id.connect_failed_layout) && text(R.id.ride_km_value_tv).isNotEmpty() }
        assertLooks(false)
        assertEquals("The meter is not connected", syncToast())
        Host.idle(1500)
        // With one ride removed and the meter reachable, the retry connects and the count drops to
        // 2.
        meter.rides.removeAt(0)
        meter.reachable = true
        tap(R.id.connect_failed_btn)
        count(2)
        assertLooks(true)

        // With Bluetooth off, the dialog's positive button must turn the adapter on and close the
        // dialog.
        open(bluetooth = false)
        val off = ShadowDialog.getLatestDialog() as AlertDialog
        off.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { BluetoothAdapter.getDefaultAdapter().isEnabled && !off.isShowing }

        // Without an imei the screen goes back to the ride list and shows a toast.
        open(imei = null)
        await { place().destination.id == R.id.ride_list && ShadowToast.getTextOfLatestToast() == "No device number" }
    }

    @Test
    fun menuDeleteSettingsGuide() {
        open()
        await { bar().title == "City bike" }
        tap(R.id.menu_setting_layout)
        // Settings receives the imei, the device name and the value "0" as arguments.
        assertEquals(listOf(mac, "City bike", "0"), listOf("imei", "deviceName", "value").map { place().arguments!!.getString(it) })
        back()
        tap(R.id.menu_book_layout)
        assertEquals("https://example.com/meter-guide", place().arguments!!.getString("key_url"))
        back()
        bar().menu.performIdentifierAction(R.id.meter_delete_vehicle, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.meter_dialog_confirm).performClick()
        await { place().destination.id == R.id.ride_list }
        // After the delete, the device is gone from the server and meter.notify on COMMAND returns
        // false.
        assertEquals(listOf(false, false), listOf(mac in server.devices, meter.notify(TableDetailViewModel.COMMAND, byteArrayOf())))
    }

    @Test
    fun frames() {
        // The exact bytes of two frames, so any change to DeviceCommand's frame layout shows up
        // here.
        assertArrayEquals(byteArrayOf(0x5A, 1, 13, 0, 0, 0, 0, 0, 0, 0, 9, 0x41, 0, 0, 0, 0x61),
            DeviceCommand.updateDeviceOwnerTimeStampAndZone("a", 9, 8f))
        assertArrayEquals(byteArrayOf(0x5A, 2, 14, 0, 68, 0, -86, 0, 1, 0, 25, 0, 10, 8, 52, 0, 2),
            DeviceCommand.updateDeviceUserInfo(68, 170, 1, 25, 10, 2100, 2))
    }

    private fun sync(n: Int = 3) = tap(R.id.menu_syc_count_layout).also {
        assertEquals("Sync $n rides from the meter?", it.findViewById<TextView>(R.id.meter_dialog_text).text.toString())
        it.findViewById<View>(R.id.meter_dialog_confirm).performClick()
    }

    @Test
    fun syncUploadsToTheRideList() {
        open()
        count(3)
        val confirm = sync()
        // The progress dialog must be a new dialog, not the confirm dialog.
        await { ShadowDialog.getLatestDialog().let { it !== confirm && it.isShowing } }
        val progress = ShadowDialog.getLatestDialog()
        count(0)
        // The sync is done once the progress dialog has closed, the rides are on the server and
        // the cache is empty again.
        await { !progress.isShowing && server.fromMeter() == 7 && cache() == 0 }

        // A meter that reports a ride only once it is complete: the one update also ends the sync.
        meter.rides += MeterStandIn.ride(0, 60, 100, 60, 90, 1)
        meter.percents = listOf(100)
        reenter()
        count(1)
        val one = sync(1)
        // The meter's ride count on the server grows by exactly one.
        await { ShadowDialog.getLatestDialog().let { it !== one && !it.isShowing } && server.fromMeter() == 8 }

        back()
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment
            as RideDataListFragmentN).listRideData("1", "3")
        // The ride list fragment is asked for its logs directly, and its adapter must show all 8
        // rides.
        await { view<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 8 }
    }

    @Test
    fun syncRefusals() {
        open()
        count(3)
        // With the meter empty, the count reads 0 and a tap on sync is refused with a toast.
        meter.rides.clear()
        reenter()
        count(0)
        assertEquals("No rides to sync", syncToast())

        meter.rides += MeterStandIn.ride(0, 60, 100, 60, 90, 1)
        // A meter that reports riding refuses the sync even though it has a ride.
        meter.riding = true
        reenter()
        count(1)
        assertEquals("Riding: sync after the ride", syncToast())
    }

    @Test
    fun cachedRidesGoUpWhenNetworkIsBack() {
        open()
        count(3)
        // With the server closed, the sync still empties the meter, and its rides land in one
        // cache file.
        server.close()
        sync()
        await(5000) { meter.rides.isEmpty() && cache() > 0 }
        assertEquals(1, cache())

        // A new server plus a network-available callback make the app upload the cache, after
        // which no files remain.
        val back = Host.startServerAndSignIn()
        // Calls onAvailable on every registered network callback, as happens when the network
        // comes back.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            it.onAvailable(ShadowNetwork.newInstance(1))
        }
        await { back.fromMeter() == 6 && cache() == 0 }
    }
}
