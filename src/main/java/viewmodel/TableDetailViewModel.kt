/*
 * Drives the bike meter over BLE together with its server records. Once services are ready, the
 * COMMAND notify is opened. When that notify comes on, a state query is sent a second later.
 * onReceive parses the answers into the unsynced count, the ride state and the sync progress.
 * During a sync, complete rides collect in syncedRides until the end packet publishes them. The
 * caller then passes them to uploadWithCache, which writes a JSON batch file and uploads every
 * cached batch under one lock shared by all instances.
 */
package viewmodel

import account.UserHelper
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import ble.BleDeviceViewModel
import bean.DeviceDetail
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.zalleno.app.module.device.data.DeviceApi
import command.DeviceCommand
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.ServiceCreator.companyId
import network.ServiceCreator.sign
import sync.RideState
import sync.SyncProgress
import sync.SyncRide
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

/** The bike meter: its detail and unbinding, its state, and its rides' sync, uploaded through a file cache. */
class TableDetailViewModel : BleDeviceViewModel() {
    private val deviceDetail = MutableLiveData<DeviceDetail>()
    private val unbindingDeviceOk = MutableLiveData<Boolean>()
    private val unSynDataCountInfo = MutableLiveData<Int>()
    private val rideStateInfo = MutableLiveData<RideState>()
    private val synDataProgress = MutableLiveData<SyncProgress>()
    private val synDataResult = MutableLiveData<List<SyncRide>>()
    private val syncedRides = mutableListOf<SyncRide>()
    /**
     * Set by the outcome of DATA's notify and reset on each services-ready, so after a reconnect
     * DATA must be opened again.
     */
    private var dataNotifyEnable = false
    /**
     * Does nothing with updates; its only use is being removed in stopLocationUpdates.
     */
    private val locationListener = LocationListener { }

    override fun getServiceUuid(): UUID = SERVICE

    override fun getWriteUuid(): UUID = COMMAND

    override fun onServicesReady() {
        dataNotifyEnable = false
        openNotify(COMMAND)
    }

    override fun onNotifyState(characteristic: UUID, state: String) {
        // DATA's outcome only sets the flag; COMMAND and any other characteristic go to the base
        // class first.
        if (characteristic == DATA) dataNotifyEnable = state != "fail" else {
            super.onNotifyState(characteristic, state)
            // each time the command notify comes on (first connect, retry), the meter is asked for its state
            if (state != "fail") delayGetDeviceInfo()
        }
    }

    override fun onReceive(characteristic: UUID, value: ByteArray) {
        // A frame is HEAD, a type byte, one byte not read here, then the payload; shorter frames
        // and frames with another head are ignored.
        if (value.size < 3 || value[0] != DeviceCommand.HEAD) return
        // The buffer starts at position 3 and each helper below reads and advances it, so the
        // order of the calls is the order of the fields.
        val payload = ByteBuffer.wrap(value, 3, value.size - 3)
        fun u8() = payload.get().toInt() and 0xFF
        // Reads a big-endian short and divides it by ten, e.g. 125 gives "12.5".
        fun tenths() = "${payload.short / 10.0}"
        when (value[1]) {
            DeviceCommand.STATE_ANSWER -> {
                // The first payload byte is the unsynced count and the second is the ride state;
                // swapping these two calls swaps the values.
                unSynDataCountInfo.value = u8()
                rideStateInfo.value = RideState(u8())
            }
            DeviceCommand.SYNC_DATA -> {
                val progress = SyncProgress(u8(), u8(), u8())
                // Only a packet at 100 % or more carries a ride record after its three progress
                // bytes.
                if (progress.curGJPercent >= 100) {
                    // The record is a long, an int widened to Long, an int in thousandths
                    // formatted with two decimals (12500 gives "12.50"), two tenths shorts, then a
                    // plain short.
                    syncedRides += SyncRide(payload.long, payload.int.toLong(), "%.2f".format(payload.int / 1000.0), tenths(), tenths(), "${payload.short}")
                }
                synDataProgress.value = progress
                // The copy published here is not changed by later clears of syncedRides.
                if (progress.isSyncEnd()) {
                    synDataResult.value = syncedRides.toList()
                    // a new view is not shown the ended sync
                    synDataProgress.value = SyncProgress(0, 0, 0)
                }
            }
        }
    }

    fun getDeviceDetail(): LiveData<DeviceDetail> = deviceDetail

    /**
     * A null imei returns null and launches nothing; thrown errors and unsuccessful replies leave
     * deviceDetail unchanged.
     */
    fun getDeviceDetail(imei: String?) = imei?.let {
        viewModelScope.launch {
            runCatching { DeviceApi.service.deviceDetail(it, userId(), sign, companyId) }.getOrNull()
                ?.takeIf { r -> r.isSuccess() }?.data?.let { d -> deviceDetail.value = d }
        }
    }

    fun getUnbindingDeviceOk(): LiveData<Boolean> = unbindingDeviceOk

    /**
     * Posts false on a thrown error as well as on an unsuccessful reply; a null imei posts
     * nothing.
     */
    fun unbindingDevice(imei: String?) = imei?.let {
        viewModelScope.launch {
            unbindingDeviceOk.value = runCatching { DeviceApi.service.unbinding(it, userId(), sign, companyId).isSuccess() }
                .getOrDefault(false)
        }
    }

    /** Asks the meter for its unsynced count and ride state once the connection is likely up. */
    fun delayGetDeviceInfo() = send(DeviceCommand.getDeviceState(), 1000)

    fun stopLocationUpdates() =
        (Utils.getApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)

    fun getUnSynDataCountInfo(): LiveData<Int> = unSynDataCountInfo

    fun getRideStateInfo(): LiveData<RideState> = rideStateInfo

    fun getSynDataProgress(): LiveData<SyncProgress> = synDataProgress

    fun getSynDataResult(): LiveData<List<SyncRide>> = synDataResult

    fun isDataNotifyEnable() = dataNotifyEnable

    fun openDataNotify() = openNotify(DATA)

    /**
     * Call this before a new sync; otherwise rides from the previous sync stay in syncedRides and
     * are published again.
     */
    fun resetRideSynData() {
        syncedRides.clear()
        synDataProgress.value = SyncProgress(0, 0, 0)
    }

    /** Keeps the synced rides in the cache (the result, handed over, is emptied), then uploads what it holds. */
    fun uploadWithCache(rides: List<SyncRide>, context: Context) {
        synDataResult.value = emptyList()
        // Files are named by the current milliseconds. The batch stores the values of getBleMac()
        // and userId() at write time, and those are the values the upload uses later.
        File(cacheDir(context).apply { mkdirs() }, "${System.currentTimeMillis()}.json")
            .writeText(gson.toJson(CachedRides(getBleMac(), userId(), rides)))
        // The file is written synchronously before the launch, so a failed upload leaves the batch
        // on disk for the next call.
        viewModelScope.launch { tryUploadAllCachedData(context) }
    }

    /** Uploads each cached batch, removing those the server took. */
    suspend fun tryUploadAllCachedData(context: Context) = uploadLock.withLock {
        // listFiles gives null when the directory does not exist, and then nothing runs; sorting
        // compares paths, so batches go in name order.
        cacheDir(context).listFiles()?.sorted()?.forEach { file ->
            val batch = gson.fromJson(file.readText(), CachedRides::class.java)
            // runCatching keeps one failed request from stopping the rest; a batch that is not
            // taken stays for a later call.
            val taken = runCatching {
                DeviceApi.service.uploadRides(batch.imei, batch.userId, gson.toJson(batch.rides), sign, companyId).isSuccess()
            }
            if (taken.getOrDefault(false)) file.delete()
        }
    }

    private fun userId() = UserHelper.user?.userId.orEmpty()

    private class CachedRides(val imei: String, val userId: String, val rides: List<SyncRide>)

    companion object {
        private fun uuid(n: Int) = UUID.fromString("0000ff1$n-0000-1000-8000-00805f9b34fb")
        val SERVICE: UUID = uuid(0)
        /** Commands, and the meter's answers (notify); the synced rides (notify, opened for a sync). */
        val COMMAND: UUID = uuid(1)
        val DATA: UUID = uuid(2)
        private val gson = Gson()
        // The lock lives in the companion, so uploads started from different instances never run
        // at the same time.
        private val uploadLock = Mutex()

        fun cacheDir(context: Context) = File(context.filesDir, "meter_rides")
    }
}
