package com.zalleno.app

import account.UserHelper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import device.BabyStandIn
import device.ZuoStandIn
import device.bleReady
import device.MeterStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import server.addDevice
import java.io.File

/**
 * The start: runs the app in Robolectric with the stand-ins of stubs/host, as the full app would.
 *   mvn -q test -Dtest=LaunchApp [-Dlaunch.screen=table_detail|baby|zuo -Dlaunch.imei=IMEI] [-Dlaunch.screen=ride_details|ride_share -Dlaunch.id=r1]
 * Prints the visible views and saves target/screenshots/launch.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun run() {
        Host.startServerAndSignIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        Host.idle()
        Host.listRides(activity)
        val screen = System.getProperty("launch.screen", "")
        if (screen.isNotEmpty()) {
            val imei = System.getProperty("launch.imei", "")
            val id = activity.resources.getIdentifier(screen, "id", activity.packageName)
            if (imei.isNotEmpty()) when (screen) {
                "zuo" -> ZuoStandIn(imei)
                "baby" -> BabyStandIn(imei)
                "table_detail" -> MeterStandIn(imei).also { Host.server!!.addDevice(UserHelper.user!!.userId, imei, "City bike") }
                else -> null
            }?.install()
            bleReady(activity.application)
            activity.navController.navigate(id, bundleOf("imei" to imei, "id" to System.getProperty("launch.id")))
            Host.idle(4000)
        }
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?: activity.window.decorView
        dump(root, 0)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/launch.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(">>> screen=${activity.navController.currentDestination?.id?.let { activity.resources.getResourceEntryName(it) }} screenshot=${out.absolutePath}")
        controller.pause().stop().destroy()
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " @id/$it" } ?: "") + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
