package sync

/** The meter's sync: track curGJCountIndex (from 1) of totalGJCount, at curGJPercent. */
data class SyncProgress(val totalGJCount: Int, val curGJCountIndex: Int, val curGJPercent: Int) {
    /**
     * Ends only when the last track reaches 100 %, e.g. 3 of 3 at 100. A total of 0 never ends.
     */
    fun isSyncEnd() = totalGJCount > 0 && curGJCountIndex >= totalGJCount && curGJPercent >= 100
}

/** state 1: riding. */
data class RideState(val state: Int) {
    fun isRiding() = state == 1
}

/** A ride from the meter; startTime in ms, duration in s, distance in km. */
data class SyncRide(val startTime: Long, val duration: Long, val vehicleDistance: String, val uniformSpeed: String,
                    val extremeSpeed: String, val dischargeNum: String)
