/*
 * Runs MainActivity under Robolectric against a local NTRIP caster and Bluetooth GNSS receiver, so
 * the app's own start-up reconnect uses them. The order matters: permissions, media shadow and
 * preferences must all be in place before setup() creates the activity, because start-up reads
 * them at once. After a six-second run in real time, the decor view is drawn into a bitmap, which
 * needs the NATIVE graphics mode to produce real pixels.
 */
package com.example.mapnavigation

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.stubs.GnssReceiver
import com.example.stubs.NtripCaster
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Starts the app on Robolectric (run with `mvn -B test -Dtest=Launch`): the caster and receiver
 * stand-ins from stubs/, their address stored in the settings as a user would enter it, then
 * MainActivity. It prints the text of every window at once and again a few seconds later, then
 * writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // With both permissions granted, the start-up Bluetooth code can read bonded devices
        // instead of launching a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Every media source is given a 200 ms duration and no preparation delay, so playback the
        // app starts can proceed under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val caster = NtripCaster(listOf("RTCM32"), "user", "passwd", File("stubs/data/corrections.rtcm").readBytes())
        val receiver = GnssReceiver("00:11:22:33:44:55", "GNSS receiver", File("stubs/data/receiver.nmea").readLines())
        // commit() writes synchronously, so the values are stored before the activity reads them.
        // The device address is the receiver's own, so the reconnect can find it among bonded
        // devices.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("ntrip_server", "127.0.0.1")
            .putString("ntrip_port", caster.port.toString())
            .putString("ntrip_user", "user")
            .putString("ntrip_password", "passwd")
            .putString("ntrip_mountpoint", "RTCM32")
            .putString("last_bt_device_address", receiver.device.address)
            .commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        printWindows("at start")
        // Six seconds of wall-clock time, alternating Screen.idle with 20 ms sleeps, give the
        // network and Bluetooth threads real time to run between idles.
        val end = System.currentTimeMillis() + 6000
        while (System.currentTimeMillis() < end) {
            Screen.idle()
            Thread.sleep(20)
        }
        printWindows("6 s later")
        val view = activity.window.decorView
        // The size comes from the laid-out decor view, which exists only because setup() already
        // ran.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== wrote target/main-screen.png")
        receiver.close()
        caster.close()
    }

    /**
     * Prints the non-empty texts of each window's nodes under a header carrying the window's
     * index.
     */
    private fun printWindows(moment: String) = Screen.windows().forEachIndexed { index, window ->
        println("== $moment, window $index")
        Screen.nodes(window).map { Screen.run { it.text() } }.filter { it.isNotEmpty() }.forEach { println(it) }
    }
}
