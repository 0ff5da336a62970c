package bean

import model.RideSummaryData

/** A device of the rider: its vehicle and its last ride. */
data class DeviceDetail(val vehicle: Vehicle, val cyclingLog: RideSummaryData?)

/** storage: "1" when the vehicle is kept in storage, else "0". */
data class Vehicle(val vehicleName: String?, val imgUrl: String?, val storage: String?) {
    /**
     * Returns storage as it stands: "1", "0" or null.
     */
    fun isStorage() = storage
}
