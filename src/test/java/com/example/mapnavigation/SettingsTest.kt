/*
 * Exercises the settings screen: the saved EPSG choice across restarts, server presets, mount
 * points fetched from a local NtripCaster, the checks made before an NTRIP connection, and
 * Bluetooth discovery. Each test starts MainActivity, closes the Bluetooth dialog that start
 * opens, and opens Settings through the menu. The caster, and the GnssReceiver where a test makes
 * one, run on their own threads, so waits use Screen.waitUntil. Both are closed after each test.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.provider.Settings
import com.example.stubs.GnssReceiver
import com.example.stubs.NtripCaster
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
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
class SettingsTest {
    /**
     * The caster listens on a system-chosen port, and its credentials match the ones enterCaster
     * types.
     */
    private val caster = NtripCaster(listOf("RTCM32", "VRS-RTCM31"), "user", "passwd", File("stubs/data/corrections.rtcm").readBytes())
    /**
     * Only the connect test creates a receiver; otherwise it stays null and is not closed.
     */
    private var receiver: GnssReceiver? = null

    /**
     * Grants both Bluetooth permissions before each test, so the app finds them already granted.
     */
    @Before
    fun grant() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    @After
    fun finish() {
        TestApp.finish()
        receiver?.close()
        caster.close()
    }

    private fun openSettings() {
        // Closes the dialog first so that the clicks below reach the menu.
        Screen.click("닫기") // the Bluetooth dialog
        Screen.click("Menu")
        Screen.click("Settings")
    }

    private fun enterCaster() {
        // Screen only sees composed nodes, so the list is scrolled until the last field is shown
        // before typing.
        Screen.scrollTo("사용자")
        Screen.type("서버 주소", "127.0.0.1")
        Screen.type("포트", caster.port.toString())
        Screen.type("사용자", "user")
        Screen.type("비밀번호", "passwd")
    }

    @Test
    fun chosenEpsgIsSavedAndShownAtTheNextStart() {
        val first = TestApp.start()
        openSettings()
        // Clicking the current choice opens the list, and then WGS84 is picked.
        Screen.click("5186 - Korea 2000 / Central Belt 2010")
        Screen.click("4326 - WGS84")
        Screen.click("저장")
        assertEquals("4326", TestApp.prefs.getString("epsg_code", null))
        // Ending the first activity makes the second start read the EPSG code back from prefs.
        first.pause().stop().destroy()
        TestApp.start()
        TestApp.deliver(TestApp.fix(37.5, 127.0))
        // With 4326 the position is shown as latitude and longitude in degrees.
        assertTrue(Screen.has("Lat: 37.5000000, Lon: 127.0000000"))
    }

    @Test
    fun serverPresetFillsTheFields() {
        TestApp.start()
        openSettings()
        Screen.scrollTo("서버 목록에서 선택")
        Screen.click("서버 목록에서 선택")
        Screen.click("RTS2 (rts2.ngii.go.kr:2101)")
        Screen.scrollTo("마운트포인트 조회")
        // A field's text is its value, a space, then its label, as Screen.text joins them; so
        // "2101 포트" is the port field holding 2101.
        assertTrue(Screen.has("rts2.ngii.go.kr 서버 주소") && Screen.has("2101 포트") && Screen.has("VRS-RTCM32 마운트포인트"))
    }

    @Test
    fun mountPointsAreFetchedFromTheCaster() {
        TestApp.start()
        openSettings()
        enterCaster()
        Screen.scrollTo("마운트포인트 조회")
        Screen.click("마운트포인트 조회")
        // The fetch answers from another thread, and waitUntil keeps the main looper running until
        // the list shows.
        Screen.waitUntil { Screen.has("VRS-RTCM31") }
        Screen.click("VRS-RTCM31")
        assertTrue(Screen.has("VRS-RTCM31 마운트포인트"))
    }

    @Test
    fun connectNeedsAReceiverAndTheServerThenConnectsThePairedReceiver() {
        // A bonded receiver that sends the lines of receiver.nmea every 100 ms.
        receiver = GnssReceiver("00:11:22:33:44:55", "GNSS receiver", File("stubs/data/receiver.nmea").readLines(), intervalMillis = 100)
        TestApp.start()
        openSettings()
        Screen.scrollTo("NTRIP 연결")
        Screen.click("NTRIP 연결")
        // With no receiver chosen, connecting only shows a toast.
        assertTrue(ShadowToast.showedToast("수신기를 먼저 선택해주세요."))
        Screen.scrollTo("기기를 선택해주세요")
        // The label is used only in the failure message; the matcher finds the device dropdown by
        // its prompt.
        Screen.click("receiver") { it.startsWith("기기를 선택해주세요") }
        Screen.click("GNSS receiver (00:11:22:33:44:55)")
        Screen.scrollTo("NTRIP 연결")
        Screen.click("NTRIP 연결")
        // With a receiver chosen but no server filled in, a second toast is shown.
        assertTrue(ShadowToast.showedToast("NTRIP 서버 정보를 확인해주세요."))
        enterCaster()
        Screen.scrollTo("마운트포인트 조회")
        Screen.type("마운트포인트", "RTCM32")
        Screen.scrollTo("NTRIP 연결")
        Screen.click("NTRIP 연결")
        // A GGA line reaching the caster shows that the receiver's NMEA is being relayed upstream.
        Screen.waitUntil { caster.receivedLines.any { it.startsWith("\$GNGGA,") } }
        assertEquals("00:11:22:33:44:55", TestApp.prefs.getString("last_bt_device_address", null))
        Screen.click("닫기")
        // After connecting, no text on screen is exactly "연결", and an RTK status line is shown.
        assertFalse(Screen.texts().contains("연결"))
        assertTrue(Screen.texts().any { it.contains("RTK: ") })
    }

    @Test
    fun discoveryListsEachFoundDeviceOnceAndOffersPairing() {
        val app = RuntimeEnvironment.getApplication()
        val found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")
        shadowOf(found).setName("Other receiver")
        val activity = TestApp.start().get()
        openSettings()
        Screen.scrollTo("검색 시작")
        Screen.click("검색 시작")
        // While discovery runs, the button reads "검색 중..." and is disabled.
        assertFalse(Screen.enabled("검색 중..."))
        // The same device is reported twice and must be listed once.
        repeat(2) { app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)) }
        Screen.idle()
        assertEquals(1, Screen.texts().count { it == "Other receiver (AA:BB:CC:DD:EE:FF)" })
        Screen.click("페어링")
        // Pairing sends the user to the system Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The discovery-finished broadcast brings back the start button and shows a toast.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        Screen.idle()
        assertTrue(ShadowToast.showedToast("검색 완료") && Screen.enabled("검색 시작"))
    }
}
