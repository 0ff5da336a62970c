/*
 * Keeps one BLE connection, to the device named by a mac, and publishes its state through
 * LiveData. The caller sets the mac with initBleEnvi, which also starts watching the adapter's
 * on/off broadcasts, then calls connectDevice. The GATT callback discovers services after a
 * successful connect and posts every result to the main-thread handler, so LiveData setters and
 * subclass hooks run on one thread. Commands go out through send, which queues a write on that
 * same handler. Notify is turned on per characteristic with openNotify once onServicesReady has
 * run, and onCleared unregisters the receiver, drops pending posts and closes the connection.
 */
package ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.blankj.utilcode.util.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * Base of the Bluetooth LE devices' view models, on Android's own Bluetooth API: one device, by its mac.
 * A subclass names the device's service and command characteristic, and reads what the device notifies.
 */
public abstract class BleDeviceViewModel extends ViewModel {

    /**
     * These are the runtime permissions to request before connecting: the Bluetooth scan and
     * connect permissions from Android 12 on, and location on older releases.
     */
    public static final String[] PERMISSION_BLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The client characteristic configuration descriptor, which turns notify on. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every callback result and every delayed send runs through this main-looper handler;
     * rmBleCallBack empties its queue.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to true only after a successful connect; a disconnect or any error status posts false.
     */
    private final MutableLiveData<Boolean> bleConnectedState = new MutableLiveData<>();
    /**
     * Whether the adapter is on, re-read on each state broadcast and on each connect or enable
     * attempt.
     */
    private final MutableLiveData<Boolean> bleEnableOk = new MutableLiveData<>();
    private final MutableLiveData<String> bleNotifyState = new MutableLiveData<>();
    private String bleMac;
    /**
     * This is null before connectDevice and after disconnectDevice, and while it is null,
     * characteristic() finds nothing, so write returns false and openNotify reports "fail".
     */
    private BluetoothGatt gatt;
    /**
     * The receiver is registered on the application context, so it keeps running past any screen
     * until rmBleCallBack removes it.
     */
    private BroadcastReceiver stateReceiver;

    /**
     * The one service searched for both the write characteristic and the characteristics that
     * openNotify enables.
     */
    protected abstract UUID getServiceUuid();

    /** The characteristic that send() writes commands to. */
    protected abstract UUID getWriteUuid();

    /** A notification or indication from the device, on the main thread. */
    protected abstract void onReceive(UUID characteristic, byte[] value);

    /** The device's services are discovered: it takes notify and commands from now on. */
    protected void onServicesReady() {
    }

    /** Notify of a characteristic is "notification", "indication" or "fail". */
    protected void onNotifyState(UUID characteristic, String state) {
        // Subclasses that override onNotifyState must call super to keep this LiveData current. It
        // must run on the main thread: onDescriptorWrite posts it through the handler, while
        // openNotify's fail path calls it on the caller's thread.
        bleNotifyState.setValue(state);
    }

    public String getBleMac() {
        return bleMac;
    }

    public LiveData<Boolean> getBleConnectedState() {
        return bleConnectedState;
    }

    public LiveData<Boolean> getBleEnableOk() {
        return bleEnableOk;
    }

    public LiveData<String> getBleNotifyState() {
        return bleNotifyState;
    }

    public boolean isConnected() {
        // A value that was never set counts as not connected.
        return Boolean.TRUE.equals(bleConnectedState.getValue());
    }

    public void initBleEnvi(String mac) {
        bleMac = mac;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The current state is published at once, so observers need not wait for a broadcast; the
        // receiver then re-reads isEnabled on every ACTION_STATE_CHANGED, including the turning-on
        // and turning-off steps.
        bleEnableOk.setValue(adapter.isEnabled());
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bleEnableOk.setValue(adapter.isEnabled());
            }
        };
        Utils.getApp().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void connectDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, it reports false and makes no attempt.
        if (!adapter.isEnabled()) {
            bleEnableOk.setValue(false);
            return;
        }
        // Any earlier connection is closed first so that only one BluetoothGatt stays open.
        // autoConnect false then makes a direct attempt, whose result arrives in callback.
        if (gatt != null) {
            gatt.close();
        }
        gatt = adapter.getRemoteDevice(bleMac).connectGatt(Utils.getApp(), false, callback);
    }

    public void disconnectDevice() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // Nulled so that later writes and openNotify see no connection.
            gatt = null;
        }
    }

    public void enableBle() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // enable() returns before the adapter has turned on, so the value set next may still be
        // false; the receiver reports true once the adapter is on.
        adapter.enable();
        bleEnableOk.setValue(adapter.isEnabled());
    }

    public void rmBleCallBack(String mac) {
        // The null check makes a second call do nothing here. Removing every post cancels queued
        // send writes and callback results not yet delivered.
        if (stateReceiver != null) {
            Utils.getApp().unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /** Writes a command to the device after delayMs. */
    public void send(byte[] data, long delayMs) {
        // Each call posts its own write, so commands with equal delays run in call order. The
        // characteristic is looked up when the post runs; if there is no connection or
        // characteristic by then, write returns false and nothing is sent.
        handler.postDelayed(() -> write(getWriteUuid(), data), delayMs);
    }

    protected boolean write(UUID uuid, byte[] data) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        // True means only that the write was started; the device's answer comes later, if at all.
        return gatt.writeCharacteristic(characteristic);
    }

    /** Turns notify of a characteristic on; onNotifyState tells the outcome. */
    protected boolean openNotify(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        // setCharacteristicNotification only turns on local delivery; the device sends nothing
        // until its CCCD is written below.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            onNotifyState(uuid, "fail");
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        // Indication is chosen whenever the characteristic supports it, even if it also supports
        // notify. For example, properties with bit 0x20 (PROPERTY_INDICATE) set get
        // ENABLE_INDICATION_VALUE, and any others get ENABLE_NOTIFICATION_VALUE.
        descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Success here means only that the write was queued; onDescriptorWrite reports the real
        // outcome through onNotifyState.
        return gatt.writeDescriptor(descriptor);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        // Null when there is no connection or services have not been discovered yet.
        BluetoothGattService service = gatt == null ? null : gatt.getService(getServiceUuid());
        return service == null ? null : service.getCharacteristic(uuid);
    }

    @Override
    protected void onCleared() {
        // The receiver and pending posts are removed first, so queued writes are dropped before
        // the connection closes.
        rmBleCallBack(bleMac);
        disconnectDevice();
    }

    // The system calls these on its own threads: hand each result to the main thread.
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Any non-success status counts as disconnected, even when newState is
            // STATE_CONNECTED.
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            handler.post(() -> bleConnectedState.setValue(connected));
            if (connected) {
                // Discovery starts on the callback thread; onServicesReady follows only if it
                // succeeds.
                g.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery posts nothing, so the subclass gets no ready signal and lookups
            // of characteristics keep returning null.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.post(BleDeviceViewModel.this::onServicesReady);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The value that was written tells which kind was enabled, matching the choice made in
            // openNotify.
            String state = status != BluetoothGatt.GATT_SUCCESS ? "fail"
                    : Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                    ? "indication" : "notification";
            handler.post(() -> onNotifyState(descriptor.getCharacteristic().getUuid(), state));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The value array comes with the call, so the posted lambda reads no state that the
            // characteristic shares.
            handler.post(() -> onReceive(characteristic.getUuid(), value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Older releases call this form. The value is cloned so that the posted lambda keeps
            // this notification's bytes even if the characteristic's value changes before it runs.
            onCharacteristicChanged(g, characteristic, characteristic.getValue().clone());
        }
    };
}
