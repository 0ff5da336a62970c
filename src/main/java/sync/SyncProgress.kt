package sync

/** The meter's sync of its unsynced tracks: track curGJCountIndex (from 1) of totalGJCount, at curGJPercent. */
data class SyncProgress(val totalGJCount: Int, val curGJCountIndex: Int, val curGJPercent: Int) {
    fun isSyncEnd() = totalGJCount > 0 && curGJCountIndex >= totalGJCount && curGJPercent >= 100
}

/** The meter's ride state: 1 while a ride is being recorded. */
data class RideState(val state: Int) {
    fun isRiding() = state == 1
}

/** A ride the meter recorded; startTime in epoch milliseconds, duration in seconds, distance in km. */
data class SyncRide(
    val startTime: Long,
    val duration: Long,
    val vehicleDistance: String,
    val uniformSpeed: String,
    val extremeSpeed: String,
    val dischargeNum: String
)
