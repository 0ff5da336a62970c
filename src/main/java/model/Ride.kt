package model

/** The ride list: the rider's sum, ranking and ride logs. */
data class RideData(
    val sum: RideSummaryData?,
    val ranking: RideRankingData?,
    val cyclingLogList: List<RideLog>
)

/** Totals; duration in seconds. Also a device's last ride. */
data class RideSummaryData(
    val duration: String?,
    val vehicleDistance: String?,
    val uniformSpeed: String?,
    val extremeSpeed: String?,
    val dischargeNum: String?
)

/**
 * The rider's ranking as the server sends it, as a string.
 */
data class RideRankingData(val ranking: String?)

/** One ride log of the list; startTime in epoch milliseconds, duration in seconds. */
data class RideLog(
    val cyclingLogId: String,
    val name: String?,
    val startTime: Long,
    val vehicleDistance: String?,
    val duration: Long?
)

/**
 * One ride's detail with its track. An empty gpsList leaves the map empty and the chart without
 * points.
 */
data class RideDetail(
    val cyclingLogId: String,
    val name: String?,
    val vehicleDistance: String?,
    val duration: Long?,
    val uniformSpeed: String?,
    val extremeSpeed: String?,
    val dischargeNum: String?,
    val gpsList: List<GpsPoint>
)

/** A track point (GCJ-02 as the meter records it); mileage in km, spd in km/h, altitude in m. */
data class GpsPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val mileage: Float?,
    val spd: Float?
)

data class ShareList(val total: Int, val list: List<ShareItem>)

data class ShareItem(
    val dynamicId: String,
    val userId: String,
    val content: String?,
    val likeNum: Int,
    val liked: Boolean
)
