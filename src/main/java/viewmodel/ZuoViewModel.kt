package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ble.BleDeviceViewModel
import com.blankj.utilcode.util.Utils
import com.zalleno.app.R
import java.util.UUID

/**
 * The waist belt: it searches the meters around it, connects to the one chosen and tells whether its key is connected.
 * Commands and answers go over one characteristic; an answer's first byte names it.
 */
class ZuoViewModel : BleDeviceViewModel() {
    /**
     * Grows with each FOUND packet until the next sendToSearch.
     */
    private val devices = mutableListOf<String>()
    private val _searchDeviceList = MutableLiveData<List<String>>()
    private val _zuoConnectKeyState = MutableLiveData<String>()

    /** The devices found by the current search, growing as the belt reports them. */
    val searchDeviceList: LiveData<List<String>> = _searchDeviceList
    val zuoConnectKeyState: LiveData<String> = _zuoConnectKeyState

    override fun getServiceUuid(): UUID = SERVICE

    override fun getWriteUuid(): UUID = DATA

    override fun onServicesReady() {
        openNotify(DATA)
    }

    override fun onReceive(characteristic: UUID, value: ByteArray) {
        when (value[0]) {
            FOUND -> {
                // The name is byte 1 to the end, decoded with the default charset.
                devices += String(value, 1, value.size - 1)
                // A copy is posted, so later finds do not change a list that observers already
                // hold.
                _searchDeviceList.value = devices.toList()
            }
            // A byte 1 of 0 means disconnected; any other value means connected.
            KEY_STATE -> _zuoConnectKeyState.value = Utils.getApp().getString(
                if (value[1].toInt() == 0) R.string.setting_vehicle_zuo_key_disconnected
                else R.string.setting_vehicle_zuo_key_connected)
        }
    }

    fun sendToSearch() {
        // Cleared first so a repeated search lists each device once. The emptied list is posted
        // only with the next find.
        devices.clear()
        send(byteArrayOf(SEARCH), 0)
    }

    /**
     * The index is the position in searchDeviceList. toByte() keeps the low 8 bits, so 256 would
     * go as 0.
     */
    fun toConnectDevIndex(index: Int) = send(byteArrayOf(CONNECT, index.toByte()), 0)

    fun getZuoConnectState() = send(byteArrayOf(QUERY_KEY_STATE), 0)

    companion object {
        val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val DATA: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        const val SEARCH: Byte = 0x01
        const val CONNECT: Byte = 0x02
        const val QUERY_KEY_STATE: Byte = 0x03
        const val FOUND: Byte = 0x81.toByte()
        const val KEY_STATE: Byte = 0x83.toByte()
    }
}
