package device

import android.app.Application
import android.bluetooth.BluetoothAdapter
import ble.BleDeviceViewModel
import org.robolectric.Shadows.shadowOf

/** A phone set up for the devices: Bluetooth on, the BLE permissions granted. */
fun bleReady(app: Application) {
    BluetoothAdapter.getDefaultAdapter().enable()
    shadowOf(app).grantPermissions(*BleDeviceViewModel.PERMISSION_BLE)
}
