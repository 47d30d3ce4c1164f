/*
 * Runs the app against a local NTRIP caster and Bluetooth GNSS receiver, checking that RTK
 * positions, correction bytes and GGA lines travel both ways. The caster is created once per test
 * instance. A receiver exists only when a test creates one, so a missing receiver can be tested.
 * @After finishes the app before closing the receiver and caster. Tests poll the screen with
 * Screen.waitUntil because the data arrives on other threads.
 */
package com.example.mapnavigation

import android.Manifest
import com.example.stubs.GnssReceiver
import com.example.stubs.NtripCaster
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class RtkTest {
    private val corrections = File("stubs/data/corrections.rtcm").readBytes()
    private val caster = NtripCaster(listOf("RTCM32"), "user", "passwd", corrections, intervalMillis = 200)
    private var receiver: GnssReceiver? = null

    private fun receiver(lines: List<String> = File("stubs/data/receiver.nmea").readLines()) =
        GnssReceiver("00:11:22:33:44:55", "GNSS receiver", lines, intervalMillis = 100).also { receiver = it }

    /**
     * Stores exactly the keys reconnect reads. The device address matches the receiver's, and the
     * password can be varied to test rejection.
     */
    private fun saveSettings(password: String = "passwd") = TestApp.prefs.edit()
        .putString("ntrip_server", "127.0.0.1").putString("ntrip_port", caster.port.toString())
        .putString("ntrip_user", "user").putString("ntrip_password", password)
        .putString("ntrip_mountpoint", "RTCM32").putString("last_bt_device_address", "00:11:22:33:44:55")
        .commit()

    private fun bluetoothDialogShown() = Screen.texts().contains("연결")

    /**
     * Granting before each test lets the Bluetooth code read bonded devices without asking for
     * permission.
     */
    @Before
    fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    @After
    fun finish() {
        TestApp.finish()
        receiver?.close()
        caster.close()
    }

    @Test
    fun savedSettingsConnectAtStartAndGiveRtkPositions() {
        val gnss = receiver()
        saveSettings()
        TestApp.start()
        assertTrue(ShadowToast.showedToast("마지막 장치에 다시 연결합니다: GNSS receiver"))
        // The receiver data must lead to an RTK fixed status with 16 or 17 satellites.
        Screen.waitUntil { Screen.texts().any { it.contains(Regex("RTK: RTK고정\\(FIX\\) \\(1[67] 위성\\)")) } }
        assertFalse(bluetoothDialogShown())
        // the corrections reach the receiver, and its GGA reaches the caster
        Screen.waitUntil { gnss.receivedBytes().size >= corrections.size }
        // Only the first corrections.size bytes are compared, because the receiver may have
        // received more by then.
        assertArrayEquals(corrections, gnss.receivedBytes().copyOf(corrections.size))
        Screen.waitUntil { caster.receivedLines.any { it.startsWith("\$GNGGA,") } }
        // Clicking the info bar opens a log holding the GGA lines and the timed byte counts.
        Screen.click("info bar") { it.startsWith("X: ") }
        assertTrue(Screen.texts().any { it.startsWith("\$GNGGA,") })
        assertTrue(Screen.texts().any { it.matches(Regex("\\d\\d:\\d\\d:\\d\\d: \\d+ bytes 수신")) })
    }

    @Test
    fun wrongPasswordEndsInAnErrorAndTheBluetoothDialog() {
        receiver()
        saveSettings(password = "wrong")
        TestApp.start()
        TestApp.deliver(TestApp.fix(38.0, 127.0))
        // The caster answers the wrong password with 401, which must end in an error message and
        // the Bluetooth dialog.
        Screen.waitUntil { Screen.texts().any { it.contains("NTRIP 오류: ") && it.contains("401 Unauthorized") } }
        assertTrue(bluetoothDialogShown())
    }

    @Test
    fun bluetoothDialogConnectsOnceTheReceiverIsThereAndRejectsFixesWorseThan30m() {
        saveSettings()
        TestApp.start()
        // With no receiver yet, the start-up reconnect cannot find the bonded device.
        assertTrue(ShadowToast.showedToast("저장된 장치를 찾을 수 없습니다. 설정을 확인하세요."))
        TestApp.deliver(TestApp.fix(38.0, 127.0))
        // no GST, HDOP 45
        receiver(listOf("\$GNGGA,021500.00,3733.90000,N,12658.70000,E,1,05,45.0,41.20,M,23.4,M,,*6B"))
        // The receiver now exists, so the dialog's connect button succeeds.
        Screen.click("연결")
        // An HDOP of 45 without GST is over the 30 m limit. The position stays at the phone's fix.
        Screen.waitUntil { Screen.texts().any { it.contains("오차범위 초과: 45.00m") } }
        assertTrue(Screen.has("X: 200000.000, Y: 600000.000"))
        assertFalse(bluetoothDialogShown())
    }
}
