package device

import viewmodel.ZuoViewModel
import java.util.UUID

/** Stand-in for the waist belt: answers a search with [found], connects its key to the one at the index it is given. */
class ZuoStandIn(mac: String, private val found: List<String> = listOf("Meter A", "Meter B")) :
    BleDeviceStandIn(mac, ZuoViewModel.SERVICE, ZuoViewModel.DATA) {
    /** The index of the device the key is connected to, or -1. */
    var keyIndex = -1

    override fun onCommand(characteristic: UUID, bytes: ByteArray) {
        when (bytes[0]) {
            ZuoViewModel.SEARCH -> found.forEach { notify(characteristic, byteArrayOf(ZuoViewModel.FOUND) + it.toByteArray()) }
            ZuoViewModel.CONNECT -> keyIndex = bytes[1].toInt().takeIf { it in found.indices } ?: -1
            ZuoViewModel.QUERY_KEY_STATE ->
                notify(characteristic, byteArrayOf(ZuoViewModel.KEY_STATE, if (keyIndex >= 0) 1 else 0))
        }
    }
}
