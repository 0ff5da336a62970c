// Stands in for the server's device endpoints (DeviceApi): the riders' meters, their detail, unbinding and ride upload.
package server

import bean.DeviceDetail
import bean.Vehicle
import com.google.gson.Gson
import model.RideSummaryData
import sync.SyncRide

/** Binds a meter to a rider, as the full app's device list would. */
fun ServerStandIn.addDevice(userId: String, imei: String, name: String) =
    synchronized(this) { devices[imei] = userId to Vehicle(name, null, "0") }

private fun ServerStandIn.device(f: Map<String, String>) =
    devices[f["imei"]]?.takeIf { it.first == f["userId"] }?.second ?: error("unknown device")

/** The vehicle and the device's last ride. */
internal fun ServerStandIn.deviceDetail(f: Map<String, String>) = DeviceDetail(device(f),
    rides.values.filter { it.imei == f["imei"] }.maxByOrNull { it.startTime }?.detail
        ?.run { RideSummaryData("${duration ?: 0}", vehicleDistance, uniformSpeed, extremeSpeed, dischargeNum) })

internal fun ServerStandIn.unbind(f: Map<String, String>) = f["imei"].also { device(f); devices.remove(it) }

/** Stores the synced rides (cyclingLogList: sync.SyncRide in JSON) as the user's ride logs. */
internal fun ServerStandIn.uploadRides(f: Map<String, String>) = f["userId"]!!.let { user ->
    if (user !in users) error("unknown user")
    Gson().fromJson(f["cyclingLogList"], Array<SyncRide>::class.java).onEach {
        val detail = addRide(user, f["imei"]!!, null, it.startTime, it.duration, it.dischargeNum, emptyList())
        rides[detail.cyclingLogId]!!.detail = detail.copy(vehicleDistance = it.vehicleDistance, uniformSpeed = it.uniformSpeed,
            extremeSpeed = it.extremeSpeed)
    }.size
}
