package com.zalleno.app

import account.UserHelper
import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.zalleno.app.module.tab.ui.ride.RideDataListFragmentN
import com.zalleno.app.module.tab.data.AccountApi
import kotlinx.coroutines.runBlocking
import network.ServiceCreator
import org.robolectric.Shadows.shadowOf
import server.ServerStandIn
import java.time.Duration

/** What the start and the tests share: running the main looper while the app's network and devices answer. */
object Host {
    var server: ServerStandIn? = null

    /** Starts a fresh server stand-in, points the app at it and signs [account] in as the login screen would. */
    fun startServerAndSignIn(account: String = ServerStandIn.RIDER): ServerStandIn {
        server?.close()
        val started = ServerStandIn().also { server = it }
        SPUtils.getInstance().put(ServiceCreator.KEY_BASE_URL, started.url)
        val (sign, company) = ServiceCreator.sign to ServiceCreator.companyId
        runBlocking {
            val api = AccountApi.service
            api.requestEmailCode(account, "email", sign, "login", company)
            val userId = api.verifyEmailCode(account, started.codeFor(account)!!, sign, "login", company).data!!
            UserHelper.user = api.account(userId, sign, company).data
        }
        return started
    }

    /** As the ride tab of the full app: loads the shown ride list once (the device's logs, the list's default type). */
    fun listRides(activity: MainActivity) {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        (host.childFragmentManager.primaryNavigationFragment as? RideDataListFragmentN)?.listRideData("1", "3")
        idle(3000) { (activity.findViewById<RecyclerView>(R.id.recycler_view)?.childCount ?: 0) > 0 }
    }

    /** Runs the main looper for [millis], or until [done] holds; its clock follows, so delayed posts run. */
    fun idle(millis: Long = 300, done: () -> Boolean = { false }) {
        var last = System.currentTimeMillis()
        val end = last + millis
        do {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
