package device

import android.os.Handler
import android.os.Looper
import command.DeviceCommand
import viewmodel.TableDetailViewModel
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Stand-in for the bike meter (hardware): keeps the owner and user info the app writes, answers the state query
 * with its unsynced count and ride state, and on start-sync sends its unsynced rides with progress (frames of
 * command.DeviceCommand), then its new state.
 */
class MeterStandIn(mac: String) :
    BleDeviceStandIn(mac, TableDetailViewModel.SERVICE, TableDetailViewModel.COMMAND, TableDetailViewModel.DATA) {
    private val main = Handler(Looper.getMainLooper())

    /** Unsynced rides of the last days as the meter stores them (the ride part of a SYNC_DATA frame). */
    val rides = System.currentTimeMillis().let { now ->
        mutableListOf(ride(now - 50 * HOUR, 1800, 9_500, 190, 320, 210), ride(now - 26 * HOUR, 3600, 21_250, 212, 405, 480),
            ride(now - 2 * HOUR, 900, 4_000, 160, 250, 95))
    }
    var riding = false
    var owner: String? = null
    var timeZone = 0f
    var userInfo = emptyList<Int>()

    override fun onCommand(characteristic: UUID, bytes: ByteArray) {
        val p = ByteBuffer.wrap(bytes, 3, bytes.size - 3)
        when (bytes[1]) {
            DeviceCommand.OWNER -> {
                p.long
                timeZone = p.float
                owner = String(bytes, 15, bytes.size - 15)
            }
            DeviceCommand.USER_INFO -> userInfo = List(7) { p.short.toInt() }
            DeviceCommand.STATE -> sendState()
            DeviceCommand.START_SYNC -> sync()
        }
    }

    fun sendState() = notify(TableDetailViewModel.COMMAND,
        DeviceCommand.frame(DeviceCommand.STATE_ANSWER, byteArrayOf(rides.size.toByte(), if (riding) 1 else 0)))

    private fun sync() {
        val frames = rides.flatMapIndexed { i, ride ->
            listOf(50, 100).map { percent ->
                DeviceCommand.frame(DeviceCommand.SYNC_DATA, byteArrayOf(rides.size.toByte(), (i + 1).toByte(),
                    percent.toByte()) + (if (percent == 100) ride else ByteArray(0)))
            }
        }
        var sent = true
        frames.forEachIndexed { n, frame ->
            main.postDelayed({ sent = notify(TableDetailViewModel.DATA, frame) && sent }, 100L * (n + 1))
        }
        main.postDelayed({
            if (sent) rides.clear()
            sendState()
        }, 100L * (frames.size + 1))
    }

    companion object {
        const val HOUR = 3_600_000L

        fun ride(startMs: Long, seconds: Int, meters: Int, avgTenthKmh: Int, topTenthKmh: Int, calories: Int): ByteArray =
            ByteBuffer.allocate(22).putLong(startMs).putInt(seconds).putInt(meters).putShort(avgTenthKmh.toShort())
                .putShort(topTenthKmh.toShort()).putShort(calories.toShort()).array()
    }
}
