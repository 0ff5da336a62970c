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
import network.ServiceCreator
import sync.RideState
import sync.SyncProgress
import sync.SyncRide
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID

/**
 * The bike meter (frames of command.DeviceCommand): its detail and unbinding on the server, its state, and the
 * sync of its rides, uploaded through a file cache that keeps them until the server takes them.
 */
class TableDetailViewModel : BleDeviceViewModel() {
    private val deviceDetail = MutableLiveData<DeviceDetail>()
    private val unbindingDeviceOk = MutableLiveData<Boolean>()
    private val unSynDataCountInfo = MutableLiveData<Int>()
    private val rideStateInfo = MutableLiveData<RideState>()
    private val synDataProgress = MutableLiveData<SyncProgress>()
    private val synDataResult = MutableLiveData<List<SyncRide>>()
    private val syncedRides = mutableListOf<SyncRide>()
    private var dataNotifyEnable = false
    private val locationListener = LocationListener { }

    override fun getServiceUuid(): UUID = SERVICE

    override fun getWriteUuid(): UUID = COMMAND

    override fun onServicesReady() {
        dataNotifyEnable = false
        openNotify(COMMAND)
    }

    override fun onNotifyState(characteristic: UUID, state: String) {
        if (characteristic == DATA) dataNotifyEnable = state != "fail" else super.onNotifyState(characteristic, state)
    }

    override fun onReceive(characteristic: UUID, value: ByteArray) {
        if (value.size < 3 || value[0] != DeviceCommand.HEAD) return
        val p = ByteBuffer.wrap(value, 3, value.size - 3)
        when (value[1]) {
            DeviceCommand.STATE_ANSWER -> {
                unSynDataCountInfo.value = p.get().toInt() and 0xFF
                rideStateInfo.value = RideState(p.get().toInt())
            }
            DeviceCommand.SYNC_DATA -> {
                val progress = SyncProgress(p.get().toInt() and 0xFF, p.get().toInt() and 0xFF, p.get().toInt())
                if (progress.curGJPercent >= 100) syncedRides += SyncRide(p.long, p.int.toLong(),
                    "%.2f".format(Locale.US, p.int / 1000.0), "%.1f".format(Locale.US, p.short / 10.0),
                    "%.1f".format(Locale.US, p.short / 10.0), p.short.toString())
                synDataProgress.value = progress
                if (progress.isSyncEnd()) {
                    synDataResult.value = syncedRides.toList()
                    // the finished sync is not shown again to a new view
                    synDataProgress.value = SyncProgress(0, 0, 0)
                }
            }
        }
    }

    fun getDeviceDetail(): LiveData<DeviceDetail> = deviceDetail

    fun getDeviceDetail(imei: String?) {
        imei ?: return
        viewModelScope.launch {
            runCatching { DeviceApi.service.deviceDetail(imei, userId(), ServiceCreator.sign, ServiceCreator.companyId) }
                .getOrNull()?.takeIf { it.isSuccess() }?.data?.let { deviceDetail.value = it }
        }
    }

    fun getUnbindingDeviceOk(): LiveData<Boolean> = unbindingDeviceOk

    fun unbindingDevice(imei: String?) {
        imei ?: return
        viewModelScope.launch {
            unbindingDeviceOk.value = runCatching {
                DeviceApi.service.unbinding(imei, userId(), ServiceCreator.sign, ServiceCreator.companyId).isSuccess()
            }.getOrDefault(false)
        }
    }

    /** Asks the meter for its unsynced count and ride state once the connection has had time to come up. */
    fun delayGetDeviceInfo() = send(DeviceCommand.getDeviceState(), 1000)

    fun stopLocationUpdates() =
        (Utils.getApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)

    fun getUnSynDataCountInfo(): LiveData<Int> = unSynDataCountInfo

    fun getRideStateInfo(): LiveData<RideState> = rideStateInfo

    fun getSynDataProgress(): LiveData<SyncProgress> = synDataProgress

    fun getSynDataResult(): LiveData<List<SyncRide>> = synDataResult

    fun isDataNotifyEnable() = dataNotifyEnable

    fun openDataNotify() {
        openNotify(DATA)
    }

    fun resetRideSynData() {
        syncedRides.clear()
        synDataProgress.value = SyncProgress(0, 0, 0)
    }

    /** Keeps the synced rides in the cache, then uploads what the cache holds. */
    fun uploadWithCache(rides: List<SyncRide>, context: Context) {
        synDataResult.value = emptyList()
        File(cacheDir(context).apply { mkdirs() }, "${System.currentTimeMillis()}.json")
            .writeText(gson.toJson(CachedRides(getBleMac(), userId(), rides)))
        viewModelScope.launch { tryUploadAllCachedData(context) }
    }

    /** Uploads each cached batch and removes those the server took. */
    suspend fun tryUploadAllCachedData(context: Context) = uploadLock.withLock {
        cacheDir(context).listFiles()?.sorted()?.forEach { file ->
            val batch = gson.fromJson(file.readText(), CachedRides::class.java)
            if (runCatching {
                    DeviceApi.service.uploadRides(batch.imei, batch.userId, gson.toJson(batch.rides),
                        ServiceCreator.sign, ServiceCreator.companyId).isSuccess()
                }.getOrDefault(false)) file.delete()
        }
    }

    private fun userId() = UserHelper.user?.userId.orEmpty()

    private class CachedRides(val imei: String, val userId: String, val rides: List<SyncRide>)

    companion object {
        val SERVICE: UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb")
        /** Commands from the app, and the meter's answers to them (notify). */
        val COMMAND: UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb")
        /** The synced rides (notify, opened for a sync). */
        val DATA: UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")
        private val gson = Gson()
        private val uploadLock = Mutex()

        fun cacheDir(context: Context) = File(context.filesDir, "meter_rides")
    }
}
