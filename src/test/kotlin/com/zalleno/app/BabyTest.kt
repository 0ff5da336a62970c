package com.zalleno.app

import android.os.Looper
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.github.mikephil.charting.charts.LineChart
import com.zalleno.app.module.setting.ui.setting.baby.BabyFragment
import device.BabyStandIn
import device.bleReady
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class BabyTest {
    private val mac = "00:11:22:33:44:66"
    private lateinit var activity: MainActivity

    private fun open(oximeter: BabyStandIn = BabyStandIn(mac)): BabyStandIn {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        oximeter.install()
        bleReady(activity.application)
        activity.navController.navigate(R.id.baby, bundleOf("imei" to mac))
        Host.idle()
        return oximeter
    }

    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun text(id: Int) = activity.findViewById<android.widget.TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick().also { Host.idle() }

    @Test
    fun connectThenPacketsFillTextsAndChart() {
        val oximeter = open()
        click(R.id.action_connect_btn)
        assertEquals("设备连接状态：connected", text(R.id.connect_state_tv))
        later(1)
        assertEquals(setOf(viewmodel.BabyViewModel.CMD_INPUT), oximeter.notifying)
        oximeter.heartRate = 81
        later(2)
        assertEquals("BMP/心率：81", text(R.id.heart_rate_tv))
        assertEquals("血氧：98 %", text(R.id.spo2_tv))
        assertEquals(128, activity.findViewById<LineChart>(R.id.line_chart).data.dataSets[0].values.size)
        click(R.id.action_connect_btn)
        assertEquals("已连接 无需重新连接", ShadowToast.getTextOfLatestToast())
    }
}
