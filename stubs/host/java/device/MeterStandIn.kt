package device

import android.os.Handler
import android.os.Looper
import command.DeviceCommand
import viewmodel.TableDetailViewModel.Companion.COMMAND
import viewmodel.TableDetailViewModel.Companion.DATA
import viewmodel.TableDetailViewModel.Companion.SERVICE
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Stand-in for the bike meter (hardware): keeps the time zone and user info the app writes, answers the state query,
 * and on start-sync sends its unsynced rides with progress, then its new state (frames of command.DeviceCommand).
 */
class MeterStandIn(mac: String) : BleDeviceStandIn(mac, SERVICE, COMMAND, DATA) {
    private val main = Handler(Looper.getMainLooper())

    /** Unsynced rides of the last days (the ride part of a SYNC_DATA frame). */
    val rides = mutableListOf(ride(50, 1800, 9_500, 190, 320, 210), ride(26, 3600, 21_250, 212, 405, 480), ride(2, 900, 4_000, 160, 250, 95))
    var riding = false
    var timeZone = 0f
    var userInfo = emptyList<Int>()
    /** The progress (percent) it reports for each ride it syncs. */
    var percents = listOf(50, 100)

    override fun onCommand(characteristic: UUID, bytes: ByteArray) {
        val payload = ByteBuffer.wrap(bytes, 3, bytes.size - 3)
        when (bytes[1]) {
            DeviceCommand.OWNER -> timeZone = payload.getFloat(11)
            DeviceCommand.USER_INFO -> userInfo = List(7) { payload.short.toInt() }
            DeviceCommand.STATE -> sendState()
            DeviceCommand.START_SYNC -> sync()
        }
    }

    fun sendState() = notify(COMMAND, DeviceCommand.frame(DeviceCommand.STATE_ANSWER, byteArrayOf(rides.size.toByte(), if (riding) 1 else 0)))

    private fun sync() {
        val frames = rides.flatMapIndexed { i, ride ->
            percents.map {
                DeviceCommand.frame(DeviceCommand.SYNC_DATA, byteArrayOf(rides.size.toByte(), (i + 1).toByte(), it.toByte()) +
                    (if (it == 100) ride else ByteArray(0)))
            }
        }
        var sent = true
        frames.forEachIndexed { n, frame -> main.postDelayed({ sent = notify(DATA, frame) && sent }, 100L * (n + 1)) }
        main.postDelayed({
            if (sent) rides.clear()
            sendState()
        }, 100L * (frames.size + 1))
    }

    companion object {
        fun ride(hoursAgo: Int, seconds: Int, metres: Int, avgTenthKmh: Int, topTenthKmh: Int, calories: Int): ByteArray =
            ByteBuffer.allocate(22).putLong(System.currentTimeMillis() - hoursAgo * 3_600_000L).putInt(seconds).putInt(metres).putShort(avgTenthKmh.toShort())
                .putShort(topTenthKmh.toShort()).putShort(calories.toShort()).array()
    }
}
