package device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import ble.BleDeviceViewModel
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Stand-in for a Bluetooth LE device (the real devices are hardware), on Robolectric's Bluetooth shadows: it accepts
 * the app's connection, offers one service with its characteristics, takes notify, reads the commands the app
 * writes (onCommand) and notifies its answers (notify). A subclass plays one device.
 */
abstract class BleDeviceStandIn(val mac: String, private val serviceUuid: UUID, vararg characteristicUuids: UUID) {
    private val main = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        characteristicUuids.forEach { uuid ->
            addCharacteristic(BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                addDescriptor(BluetoothGattDescriptor(BleDeviceViewModel.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
    }
    private var gatt: BluetoothGatt? = null
    private lateinit var app: BluetoothGattCallback

    /** The characteristics whose notify the app has turned on. */
    val notifying = mutableSetOf<UUID>()

    /** Every command the app wrote, in order. */
    val commands = mutableListOf<ByteArray>()

    /** When false, a connection attempt fails as with a device out of reach. */
    var reachable = true

    /** Makes the device answer connections to its mac. */
    fun install() = apply {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor { attach(it) }
    }

    private fun attach(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        gatt = newGatt
        app = shadow.gattCallback
        notifying.clear()
        service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        shadow.addDiscoverableService(service)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                if (!descriptor.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    notifying += descriptor.characteristic.uuid
                }
                app.onDescriptorWrite(g, descriptor, status)
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, characteristic, status)
                val bytes = characteristic.value.clone()
                commands += bytes
                main.post { onCommand(characteristic.uuid, bytes) }
            }
        })
        main.post {
            if (reachable) shadow.notifyConnection(mac)
            else app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    /** Sends bytes to the app on a characteristic, if its notify is on; true when sent. */
    fun notify(uuid: UUID, bytes: ByteArray): Boolean {
        val g = gatt ?: return false
        if (uuid !in notifying || !shadowOf(g).isConnected) return false
        main.post { app.onCharacteristicChanged(g, service.getCharacteristic(uuid), bytes) }
        return true
    }

    /** A command the app wrote to a characteristic. */
    protected abstract fun onCommand(characteristic: UUID, bytes: ByteArray)
}
