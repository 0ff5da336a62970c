package com.zalleno.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the start and the tests share: running the main looper while the app's network and devices answer. */
object Host {
    /** Runs the main looper for [millis], or until [done] holds; its clock follows, so delayed posts run. */
    fun idle(millis: Long = 300, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
