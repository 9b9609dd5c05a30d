package com.privaza.port.wear

import android.app.Activity
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privaza.port.GameSurface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.time.Duration

/**
 * The start on this machine, not a test (surefire's default includes skip it): Robolectric, the
 * app's host here, launches the manifest's launcher activity, this drives its main looper in real
 * time and prints what the watch screen shows, until stopped or for -Dseconds=N.
 */
@RunWith(RobolectricTestRunner::class)
class WatchStart {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The watch's Wi-Fi address is this machine's loopback, so its browser reaches the inbox.
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        ShadowChoreographer.setPaused(true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activity, launch).setup()
        val seconds = System.getProperty("seconds")?.toLongOrNull() ?: (Long.MAX_VALUE / 2_000)
        val end = System.currentTimeMillis() + seconds * 1_000
        var shown = ""
        while (System.currentTimeMillis() < end) {
            Thread.sleep(16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            val screen = texts(controller.get().window.decorView)
            if (screen != shown) println("---- watch screen ----\n$screen")
            shown = screen
        }
        controller.pause().stop().destroy()
    }

    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is GameSurface -> "[game]\n${view.performance}"
        is ViewGroup -> (0 until view.childCount).joinToString("\n") { texts(view.getChildAt(it)) }.trim()
        else -> ""
    }
}
