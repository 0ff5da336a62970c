// Stands in for the server's device endpoints (DeviceApi): the riders' meters, their detail, unbinding and synced-ride upload.
package server

import bean.DeviceDetail
import bean.Vehicle
import com.google.gson.Gson
import model.RideSummaryData
import sync.SyncRide

class StoredDevice(val userId: String, val vehicle: Vehicle)

/** Binds a meter to a rider, as adding it in the full app's device list would. */
fun ServerStandIn.addDevice(userId: String, imei: String, vehicleName: String) = synchronized(this) {
    devices[imei] = StoredDevice(userId, Vehicle(vehicleName, null, "0"))
}

private fun ServerStandIn.device(f: Map<String, String>) =
    devices[f["imei"]]?.takeIf { it.userId == f["userId"] } ?: error("unknown device")

/** The vehicle and the device's last ride. */
internal fun ServerStandIn.deviceDetail(f: Map<String, String>) = DeviceDetail(device(f).vehicle,
    rides.values.filter { it.imei == f["imei"] }.maxByOrNull { it.startTime }?.detail?.run {
        RideSummaryData("${duration ?: 0}", vehicleDistance, uniformSpeed, extremeSpeed, dischargeNum)
    })

internal fun ServerStandIn.unbind(f: Map<String, String>) = f["imei"].also { device(f); devices.remove(it) }

/** Stores the synced rides (cyclingLogList, a JSON array of sync.SyncRide) as the user's ride logs. */
internal fun ServerStandIn.uploadRides(f: Map<String, String>): String {
    val userId = f["userId"]?.takeIf { it in users } ?: error("unknown user")
    val list = Gson().fromJson(f["cyclingLogList"], Array<SyncRide>::class.java)
    list.forEach { r ->
        val detail = addRide(userId, f["imei"].orEmpty(), null, r.startTime, r.duration, r.dischargeNum, emptyList())
        rides[detail.cyclingLogId]!!.detail =
            detail.copy(vehicleDistance = r.vehicleDistance, uniformSpeed = r.uniformSpeed, extremeSpeed = r.extremeSpeed)
    }
    return "${list.size}"
}
