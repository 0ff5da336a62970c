package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ble.BleDeviceViewModel
import java.util.UUID

/**
 * The oximeter: commands go to cmd_output; its answers and, while it works, its working-data packets come on cmd_input
 * (byte 0 header, bytes 1-64 samples, 65 heart rate, 66 SpO2, 67 voltage).
 */
class BabyViewModel : BleDeviceViewModel() {
    private val _workingData = MutableLiveData<ByteArray>()
    private val _deviceWorkingState = MutableLiveData<Int>()

    val workingData: LiveData<ByteArray> = _workingData

    /** 0 when the device does not send working data. */
    val deviceWorkingState: LiveData<Int> = _deviceWorkingState

    override fun getServiceUuid(): UUID = SERVICE

    override fun getWriteUuid(): UUID = CMD_OUTPUT

    /**
     * The first byte picks the packet and other headers are ignored. A state packet needs at least
     * two bytes.
     */
    override fun onReceive(characteristic: UUID, value: ByteArray) {
        when (value[0]) {
            // The whole packet, header included, is posted, so the byte offsets in the class
            // comment apply to it.
            WORKING_DATA -> _workingData.value = value
            WORKING_STATE -> _deviceWorkingState.value = value[1].toInt()
        }
    }

    fun openCMDNotify() = openNotify(CMD_INPUT)

    fun getWorkingState() = send(byteArrayOf(QUERY_STATE), 0)

    /**
     * 1 asks the device to upload working data, 0 stops it.
     */
    fun uploadWorkingDataNow(on: Boolean) = send(byteArrayOf(SET_STATE, if (on) 1 else 0), 0)

    companion object {
        val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val CMD_INPUT: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val CMD_OUTPUT: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        const val QUERY_STATE: Byte = 0x01
        const val SET_STATE: Byte = 0x02
        // 0x81 does not fit a signed Byte, so toByte() makes it -127, the value value[0] holds for
        // this packet.
        const val WORKING_STATE: Byte = 0x81.toByte()
        const val WORKING_DATA: Byte = 0x55
    }
}
