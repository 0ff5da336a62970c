// Stands in for the app's server (the dev-api endpoints of AccountApi): an in-memory store behind MockWebServer on loopback.
package server

import api.ApiResult
import com.dalvik.base.bean.user.ItemRanking
import com.dalvik.base.bean.user.UserPage
import com.google.gson.Gson
import model.*
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.*
import java.io.File
import kotlin.random.Random

/** Ride periods (type): 1 day, 2 week, 3 month, else all; group "1": the imei's logs, else all the user's. */
class ServerStandIn(seed: File = File("stubs/host/java/server/seed.json")) {
    class StoredRide(val userId: String, val imei: String, val startTime: Long, var detail: RideDetail)
    class StoredShare(val item: ShareItem, val likers: MutableSet<String> = mutableSetOf())
    private class Fail(msg: String) : Exception(msg)
    private class SeedRide(val userId: String, val imei: String, val name: String, val daysAgo: Int, val duration: Long,
                           val dischargeNum: String, val gps: List<DoubleArray>)
    private class Seed(val users: List<UserPage>, val rides: List<SeedRide>, val shares: List<ShareItem>)

    val users = linkedMapOf<String, UserPage>()
    val rides = linkedMapOf<String, StoredRide>()
    val shares = linkedMapOf<String, StoredShare>()
    val devices = linkedMapOf<String, Pair<String, bean.Vehicle>>() // imei to (userId, vehicle)
    private val codes = mutableMapOf<String, String>()
    private var lastId = 0
    private val gson = Gson()
    private val web = MockWebServer()
    val url: String get() = web.url("/").toString()

    init {
        val seeded = gson.fromJson(seed.readText(), Seed::class.java)
        seeded.users.forEach { users[it.userId] = it }
        seeded.rides.forEach { r ->
            addRide(r.userId, r.imei, r.name, System.currentTimeMillis() - r.daysAgo * DAY, r.duration, r.dischargeNum,
                r.gps.map { GpsPoint(it[0], it[1], it[2], it[3].toFloat(), it[4].toFloat()) })
        }
        seeded.shares.forEach { shares[it.dynamicId] = StoredShare(it) }
        web.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        web.start()
    }

    fun close() = web.shutdown()

    /** The code the last requestEmailCode made for [account] (no mail is sent). */
    @Synchronized
    fun codeFor(account: String) = codes[account]

    /** Stores a ride log; its distance and speeds come from the gps points. */
    @Synchronized
    fun addRide(userId: String, imei: String, name: String?, startTime: Long, duration: Long, dischargeNum: String,
                gps: List<GpsPoint>): RideDetail {
        val km = (gps.lastOrNull()?.mileage ?: 0f).toDouble()
        val detail = RideDetail(newId("r"), name, fmt(km), duration, fmt(speed(km, duration)),
            fmt(gps.maxOfOrNull { it.spd ?: 0f }?.toDouble() ?: 0.0), dischargeNum, gps)
        rides[detail.cyclingLogId] = StoredRide(userId, imei, startTime, detail)
        return detail
    }

    private fun newId(prefix: String) = prefix + ++lastId
    private fun fmt(v: Double) = "%.2f".format(v)
    private fun speed(km: Double, secs: Long) = if (secs > 0) km * 3600 / secs else 0.0
    private fun num(s: String?) = s?.toDoubleOrNull() ?: 0.0

    private fun inPeriod(r: StoredRide, type: String?): Boolean {
        val days = when (type) { "1" -> 1; "2" -> 7; "3" -> 30; else -> return true }
        return r.startTime >= System.currentTimeMillis() - days * DAY
    }

    private fun ranking(type: String?) = rides.values.filter { inPeriod(it, type) }.groupBy { it.userId }
        .map { (id, list) -> id to list.sumOf { num(it.detail.vehicleDistance) } }.sortedByDescending { it.second }
        .mapIndexed { i, (id, km) -> ItemRanking(i + 1, id, users[id]?.userName, users[id]?.headUrl, fmt(km)) }

    private fun rideData(f: Map<String, String>): RideData {
        val userId = f["userId"]?.takeIf { it in users } ?: throw Fail("unknown user")
        val logs = rides.values.filter {
            it.userId == userId && (f["group"] != "1" || it.imei == f["imei"]) && inPeriod(it, f["type"])
        }.sortedByDescending { it.startTime }.map { it.startTime to it.detail }
        val secs = logs.sumOf { it.second.duration ?: 0 }
        val km = logs.sumOf { num(it.second.vehicleDistance) }
        val sum = RideSummaryData("$secs", fmt(km), fmt(speed(km, secs)),
            fmt(logs.maxOfOrNull { num(it.second.extremeSpeed) } ?: 0.0), "${logs.sumOf { num(it.second.dischargeNum).toInt() }}")
        val rank = ranking(f["type"]).find { it.userId == userId }?.ranking?.toString()
        return RideData(sum, RideRankingData(rank),
            logs.map { (start, d) -> RideLog(d.cyclingLogId, d.name, start, d.vehicleDistance, d.duration) })
    }

    private fun share(f: Map<String, String>) = shares[f["dynamicId"]] ?: throw Fail("unknown share")

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val form = "http://form/?${request.body.readUtf8()}".toHttpUrl()
        val f = form.queryParameterNames.associateWith { form.queryParameter(it).orEmpty() }
        val account = f["account"].orEmpty()
        val ride by lazy { rides[f["cyclingLogId"]] ?: throw Fail("unknown ride") }
        val result = try {
            val data: Any? = when (request.requestUrl?.encodedPath?.removePrefix("/dev-api/api/")) {
                "vehicle/cyclingLog/getUserForCyclingLog" -> rideData(f)
                "vehicle/cyclingLog/getCyclingLogDetail" -> ride.detail
                "vehicle/cyclingLog/getUserRanking" -> ranking(f["type"])
                "vehicle/cyclingLog/updateCyclingLogForName" -> ride.run { detail = detail.copy(name = f["name"]); detail.name }
                "dynamic/getDynamic" -> {
                    val list = shares.values.filter { f["userId"].isNullOrEmpty() || it.item.userId == f["userId"] }
                    val size = f["pageSize"]!!.toInt()
                    ShareList(list.size, list.drop((f["pageNum"]!!.toInt() - 1) * size).take(size).map {
                        it.item.copy(likeNum = it.likers.size, liked = f["loginUserId"] in it.likers)
                    })
                }
                "dynamic/delDynamic" -> share(f).item.dynamicId.takeIf { shares[it]!!.item.userId == f["userId"] }
                    ?.also { shares.remove(it) } ?: throw Fail("not the owner")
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
                    newId("u").also { users[it] = UserPage(it, account, account.substringBefore('@'), null, null, null, null, null, null, null, null, null, null) }
                }
                else -> throw Fail("unknown path")
            }
            ApiResult(ApiResult.SUCCESS, "success", data)
        } catch (e: Exception) {
            ApiResult(FAILURE, e.message ?: e.toString(), null)
        }
        return MockResponse().setBody(gson.toJson(result))
    }

    companion object {
        const val FAILURE = 500
        const val DAY = 86_400_000L
        /** The seeded rider the start signs in. */
        const val RIDER = "rider@example.com"
    }
}
