/*
 * Calls AccountApi against the server started in start(), which also signs a user in, and checks
 * the data, codes and messages of the replies. The tests cover the signed-in user's ride logs,
 * renaming a ride and the ranking, paging shares with like and unlike and then a delete,
 * registering and signing in by email code, and the failure replies for a wrong code and an
 * unknown ride.
 */
package com.zalleno.app

import account.UserHelper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.app.module.tab.data.AccountApi
import kotlinx.coroutines.runBlocking
import network.ServiceCreator.companyId
import network.ServiceCreator.sign
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import server.ServerStandIn
import server.ServerStandIn.Companion.FAILURE

@RunWith(AndroidJUnit4::class)
class AccountApiTest {
    private val api get() = AccountApi.service
    /**
     * Read on each use, so it depends on start() having signed in; before that the !! throws.
     */
    private val me get() = UserHelper.user!!.userId

    @Before
    fun start() { Host.startServerAndSignIn() }

    @Test
    fun rideLogs() = runBlocking {
        val month = api.listRideData("1", "3", UserHelper.user!!.imei!!, me, sign, companyId).data!!
        assertEquals(listOf("Morning ride", "Bay loop", "Park trip"), month.cyclingLogList.map { it.name })
        val id = month.cyclingLogList[1].cyclingLogId
        // After the rename, the detail call returns the new name along with the ride's 8 GPS
        // points, which shows the rename is stored.
        assertEquals("Evening", api.updateRideName(id, "Evening", sign, companyId).data)
        assertEquals("Evening" to 8, api.requestRideDetail(id, sign, companyId).data!!.run { name to gpsList.size })
        assertEquals(listOf("u1" to "37.30", "u2" to "8.10"),
            api.listMileageRankingData("3", sign, companyId).data!!.map { it.userId to it.mileage })
    }

    @Test
    fun shares() = runBlocking {
        val page2 = api.listShare(me, "1", "2", "2", "", sign, companyId).data!!
        val id = page2.list.single().dynamicId
        // u2 likes the share and gets "1"; u2's listing then shows likeNum 1 and liked true, and
        // unliking replies "0".
        assertEquals("1", api.actionDo("1", id, "u2", sign, companyId).data)
        assertEquals(1 to true, api.listShare("u2", "1", "2", "2", "", sign, companyId).data!!.list.single().run { likeNum to liked })
        assertEquals("0", api.actionUnDo("1", id, "u2", sign, companyId).data)
        assertEquals(id, api.deleteShare(id, me, sign, companyId).data)
        // page2 was read before the delete with a total of 3; after the delete, the user's listing
        // totals 1.
        assertEquals(3 to 1, page2.total to api.listShare(me, "1", "10", "1", me, sign, companyId).data!!.total)
    }

    @Test
    fun accountAndSignIn() = runBlocking {
        val account = "new@example.com"
        val id = api.register(account, "pw", "86", "CN", sign, "1", companyId).data!!
        // Registering the same account a second time must fail with FAILURE.
        assertEquals(FAILURE, api.register(account, "pw", "86", "CN", sign, "1", companyId).code)
        api.requestEmailCode(account, "email", sign, "login", companyId)
        // The code is read from Host.server by codeFor, so verifying it returns the id of the
        // newly registered user.
        assertEquals(id, api.verifyEmailCode(account, Host.server!!.codeFor(account)!!, sign, "login", companyId).data)
        assertEquals(account, api.account(id, sign, companyId).data!!.account)
    }

    @Test
    fun failures() = runBlocking {
        api.requestEmailCode(ServerStandIn.RIDER, "email", sign, "login", companyId)
        val code = api.verifyEmailCode(ServerStandIn.RIDER, "wrong", sign, "login", companyId)
        val ride = api.requestRideDetail("nope", sign, companyId)
        // A wrong code gives FAILURE with "wrong code"; an unknown ride gives FAILURE, "unknown
        // ride" and null data.
        assertEquals(listOf(FAILURE, "wrong code", FAILURE, "unknown ride", null), listOf(code.code, code.msg, ride.code, ride.msg, ride.data))
    }
}
