package command

import java.nio.ByteBuffer

/**
 * The bike meter's frames: HEAD, command, payload length, payload (big-endian). The app writes OWNER, USER_INFO,
 * STATE and START_SYNC; the meter answers STATE_ANSWER (unsynced count, ride state) and SYNC_DATA (total, index,
 * percent, and at 100 % the ride: start ms (8), seconds (4), metres (4), average and top 0.1 km/h (2, 2), calories (2)).
 */
object DeviceCommand {
    const val HEAD: Byte = 0x5A
    const val OWNER: Byte = 1
    const val USER_INFO: Byte = 2
    const val STATE: Byte = 3
    const val START_SYNC: Byte = 4
    const val STATE_ANSWER: Byte = 0x43
    const val SYNC_DATA: Byte = 0x44

    /**
     * The header is three bytes, e.g. frame(STATE) -> 5A 03 00. The length field is one byte.
     */
    fun frame(command: Byte, payload: ByteArray = ByteArray(0)) = byteArrayOf(HEAD, command, payload.size.toByte()) + payload

    /** Payload: time stamp ms (8), time zone in hours (float), the owner's code in UTF-8. */
    fun updateDeviceOwnerTimeStampAndZone(ownerCode: String?, timeStamp: Long, zone: Float) =
        frame(OWNER, ByteBuffer.allocate(12).putLong(timeStamp).putFloat(zone).array() + ownerCode.orEmpty().toByteArray())

    /** Payload: two bytes each, in this order. */
    fun updateDeviceUserInfo(weight: Int, height: Int, sex: Int, age: Int, wheelWidth: Int, wheelCircle: Int, calorie: Int) =
        frame(USER_INFO, ByteBuffer.allocate(14).apply {
            // Each value is cut to 16 bits, e.g. weight 70 -> 00 46.
            listOf(weight, height, sex, age, wheelWidth, wheelCircle, calorie).forEach { putShort(it.toShort()) }
        }.array())

    fun getDeviceState() = frame(STATE)

    fun startSynchronousFile() = frame(START_SYNC)
}
