package device

import android.os.Handler
import android.os.Looper
import viewmodel.BabyViewModel
import viewmodel.BabyViewModel.Companion.CMD_INPUT
import java.util.UUID

/** Stand-in for the oximeter: while [working], one working-data packet a second on cmd_input, once its notify is on. */
class BabyStandIn(mac: String) : BleDeviceStandIn(mac, BabyViewModel.SERVICE, CMD_INPUT, BabyViewModel.CMD_OUTPUT) {
    var working = true
    var heartRate = 72
    private val main = Handler(Looper.getMainLooper())
    private var sample = 0
    /** The chart samples (0..255) of each packet that reached the app. */
    val sent = mutableListOf<Int>()
    private val tick: Runnable = Runnable {
        if (working) {
            val wave = List(64) { (110 + 60 * Math.sin(sample++ / 8.0)).toInt() }
            if (notify(CMD_INPUT, packet(wave))) sent += wave
        }
        main.postDelayed(tick, 1000)
    }

    init {
        main.postDelayed(tick, 1000)
    }

    private fun packet(wave: List<Int>) = ByteArray(68) {
        when (it) {
            0 -> BabyViewModel.WORKING_DATA
            65 -> heartRate.toByte()
            66 -> 98
            67 -> 37
            else -> wave[it - 1].toByte()
        }
    }

    override fun onCommand(characteristic: UUID, bytes: ByteArray) {
        if (bytes[0] == BabyViewModel.SET_STATE) working = bytes[1].toInt() != 0
        notify(CMD_INPUT, byteArrayOf(BabyViewModel.WORKING_STATE, if (working) 1 else 0))
    }
}
