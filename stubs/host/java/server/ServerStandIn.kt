// Stands in for the app's server (the dev-api endpoints of AccountApi): an in-memory store behind MockWebServer on loopback.
package server

import api.ApiResult
import com.dalvik.base.bean.user.ItemRanking
import com.dalvik.base.bean.user.UserPage
import com.google.gson.Gson
import model.GpsPoint
import model.RideData
import model.RideDetail
import model.RideLog
import model.RideRankingData
import model.RideSummaryData
import model.ShareItem
import model.ShareList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.URLDecoder
import kotlin.random.Random

/**
 * Answers every AccountApi call from the store, seeded from [seed]. Ride periods (type): 1 day, 2 week, 3 month,
 * other all time; group "1" keeps the given imei's logs only, other groups all of the user's devices.
 * A failure is code [FAILURE] in the envelope with the reason in msg.
 */
class ServerStandIn(seed: File = File("stubs/host/java/server/seed.json")) {
    class StoredRide(val userId: String, val imei: String, val startTime: Long, var detail: RideDetail)
    class StoredShare(val item: ShareItem, val likers: MutableSet<String> = mutableSetOf())
    private class Fail(msg: String) : Exception(msg)
    private class Seed(val users: List<UserPage>, val rides: List<SeedRide>, val shares: List<ShareItem>)
    private class SeedRide(val userId: String, val imei: String, val name: String, val daysAgo: Int, val duration: Long,
                           val dischargeNum: String, val gps: List<DoubleArray>)

    val users = linkedMapOf<String, UserPage>()
    val passwords = mutableMapOf<String, String>()
    val rides = linkedMapOf<String, StoredRide>()
    val shares = linkedMapOf<String, StoredShare>()
    val devices = linkedMapOf<String, Pair<String, bean.Vehicle>>() // imei to (userId, vehicle)
    private val codes = mutableMapOf<String, String>()
    private var lastId = 0
    private val gson = Gson()
    private val web = MockWebServer()
    val url: String get() = web.url("/").toString()

    init {
        val s = gson.fromJson(seed.readText(), Seed::class.java)
        s.users.forEach { users[it.userId] = it }
        s.rides.forEach { r ->
            addRide(r.userId, r.imei, r.name, System.currentTimeMillis() - r.daysAgo * DAY, r.duration, r.dischargeNum,
                r.gps.map { GpsPoint(it[0], it[1], it[2], it[3].toFloat(), it[4].toFloat()) })
        }
        s.shares.forEach { addShare(it.userId, it.content) }
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        web.start()
    }

    fun close() = web.shutdown()

    /** The code the last requestEmailCode made for [account]. */
    @Synchronized
    fun codeFor(account: String) = codes[account]

    /** Stores a ride log; distance and speeds come from the gps points (mileage in km, spd in km/h). */
    @Synchronized
    fun addRide(userId: String, imei: String, name: String?, startTime: Long, duration: Long, dischargeNum: String,
                gps: List<GpsPoint>): RideDetail {
        val km = (gps.lastOrNull()?.mileage ?: 0f).toDouble()
        val detail = RideDetail(newId("r"), name, fmt(km), duration, fmt(if (duration > 0) km * 3600 / duration else 0.0),
            fmt(gps.maxOfOrNull { it.spd ?: 0f }?.toDouble() ?: 0.0), dischargeNum, gps)
        rides[detail.cyclingLogId] = StoredRide(userId, imei, startTime, detail)
        return detail
    }

    @Synchronized
    fun addShare(userId: String, content: String?): ShareItem =
        ShareItem(newId("s"), userId, content, 0, false).also { shares[it.dynamicId] = StoredShare(it) }

    private fun newId(prefix: String) = prefix + ++lastId
    private fun fmt(v: Double) = String.format("%.2f", v)
    private fun km(r: StoredRide) = r.detail.vehicleDistance?.toDoubleOrNull() ?: 0.0

    private fun inPeriod(r: StoredRide, type: String): Boolean {
        val days = when (type) { "1" -> 1; "2" -> 7; "3" -> 30; else -> return true }
        return r.startTime >= System.currentTimeMillis() - days * DAY
    }

    private fun ranking(type: String) = rides.values.filter { inPeriod(it, type) }.groupBy { it.userId }
        .map { (id, list) -> id to list.sumOf { km(it) } }.sortedByDescending { it.second }
        .mapIndexed { i, (id, km) -> ItemRanking(i + 1, id, users[id]?.userName, users[id]?.headUrl, fmt(km)) }

    private fun rideData(f: Map<String, String>): RideData {
        val userId = f["userId"].orEmpty()
        if (userId !in users) throw Fail("unknown user")
        val logs = rides.values.filter {
            it.userId == userId && (f["group"] != "1" || it.imei == f["imei"]) && inPeriod(it, f["type"].orEmpty())
        }.sortedByDescending { it.startTime }
        val secs = logs.sumOf { it.detail.duration ?: 0 }
        val km = logs.sumOf { km(it) }
        val sum = RideSummaryData("$secs", fmt(km), fmt(if (secs > 0) km * 3600 / secs else 0.0),
            fmt(logs.maxOfOrNull { it.detail.extremeSpeed?.toDoubleOrNull() ?: 0.0 } ?: 0.0),
            "${logs.sumOf { it.detail.dischargeNum?.toIntOrNull() ?: 0 }}")
        val rank = ranking(f["type"].orEmpty()).find { it.userId == userId }?.ranking?.toString()
        return RideData(sum, RideRankingData(rank),
            logs.map { RideLog(it.detail.cyclingLogId, it.detail.name, it.startTime, it.detail.vehicleDistance, it.detail.duration) })
    }

    private fun share(f: Map<String, String>) = shares[f["dynamicId"]] ?: throw Fail("unknown share")

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val f = request.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val account = f["account"].orEmpty()
        val result = try {
            val data: Any? = when (request.requestUrl?.encodedPath?.removePrefix("/dev-api/api/")) {
                "vehicle/cyclingLog/getUserForCyclingLog" -> rideData(f)
                "vehicle/cyclingLog/getCyclingLogDetail" -> rides[f["cyclingLogId"]]?.detail ?: throw Fail("unknown ride")
                "vehicle/cyclingLog/getUserRanking" -> ranking(f["type"].orEmpty())
                "vehicle/cyclingLog/updateCyclingLogForName" -> (rides[f["cyclingLogId"]] ?: throw Fail("unknown ride"))
                    .run { detail = detail.copy(name = f["name"]); detail.name }
                "dynamic/getDynamic" -> {
                    val list = shares.values.filter { f["userId"].isNullOrEmpty() || it.item.userId == f["userId"] }
                    val size = f["pageSize"]!!.toInt()
                    ShareList(list.size, list.drop((f["pageNum"]!!.toInt() - 1) * size).take(size).map {
                        it.item.copy(likeNum = it.likers.size, liked = f["loginUserId"] in it.likers)
                    })
                }
                "dynamic/delDynamic" -> share(f).takeIf { it.item.userId == f["userId"] }
                    ?.let { shares.remove(it.item.dynamicId); it.item.dynamicId } ?: throw Fail("not the owner")
                "dynamic/like" -> share(f).likers.run { add(f["userId"].orEmpty()); "$size" }
                "dynamic/cancelLike" -> share(f).likers.run { remove(f["userId"]); "$size" }
                "vehicle/device/getDeviceDetail" -> deviceDetail(f)
                "vehicle/device/unbinding" -> unbind(f)
                "vehicle/cyclingLog/uploadCyclingLog" -> uploadRides(f)
                "vehicle/user/getUserData" -> users[f["userId"]] ?: throw Fail("unknown user")
                "vehicle/user/sendVerificationCode" -> { codes[account] = "%06d".format(Random.nextInt(1_000_000)); null }
                "vehicle/user/verificationCodeLogin" -> {
                    if (f["code"].isNullOrEmpty() || codes[account] != f["code"]) throw Fail("wrong code")
                    codes.remove(account)
                    users.values.find { it.account == account }?.userId ?: throw Fail("unknown account")
                }
                "vehicle/user/register" -> {
                    if (account.isEmpty() || users.values.any { it.account == account }) throw Fail("account taken")
                    val id = newId("u")
                    users[id] = UserPage(id, account, account.substringBefore('@'), null, null, null, null, null, null, null, null, null, null)
                    passwords[id] = f["password"].orEmpty()
                    id
                }
                else -> return MockResponse().setResponseCode(404)
            }
            ApiResult(ApiResult.SUCCESS, "success", data)
        } catch (e: Exception) {
            ApiResult(FAILURE, e.message ?: e.toString(), null)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(result))
    }

    companion object {
        const val FAILURE = 500
        const val DAY = 86_400_000L
        /** The seeded rider the start signs in. */
        const val RIDER = "rider@example.com"
    }
}
