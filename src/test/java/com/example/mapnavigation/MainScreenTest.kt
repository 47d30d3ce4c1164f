/*
 * Drives MainActivity through Robolectric, mostly with phone location fixes delivered through
 * ShadowLocationServices and clicks found by on-screen text. Each test starts from fresh
 * preferences or stores them before TestApp.start, and the @After step finishes the app. Tests
 * that restart the activity destroy the first instance before starting again, so restored tracks
 * and POIs come only from storage.
 */
package com.example.mapnavigation

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class MainScreenTest {
    @After
    fun finish() = TestApp.finish()

    /**
     * 38N 127E is the origin of the default EPSG 5186 system, so this fix shows as X 200000, Y
     * 600000.
     */
    private val seoul = TestApp.fix(38.0, 127.0)

    @Test
    fun startShowsMainScreenWithTheBluetoothDialogOverIt() {
        TestApp.start()
        // Destructuring expects at least two windows: the main screen and the Bluetooth dialog
        // over it.
        val (main, dialog) = Screen.windows().map { Screen.texts(it) }
        assertEquals(listOf("지도 파일을 선택해주세요.", "Menu", "T:0\nP:0", "+", "Rec", "GPS", "About", "Altitude", "POI"), main)
        assertEquals(listOf("Bluetooth", "Bluetooth", "연결", "설정", "닫기"), dialog)
        // no saved NTRIP settings: the reconnect at start asks for them
        assertTrue(ShadowToast.showedToast("NTRIP 설정이 완료되지 않았습니다."))
    }

    @Test
    fun bluetoothDialogOpensSettingsOrCloses() {
        // Destroying the first instance shows that the next start opens the dialog again.
        val first = TestApp.start()
        Screen.click("설정")
        assertTrue(Screen.has("RTK 조사 간격(Sec), 기본 5초"))
        assertFalse(Screen.texts().contains("연결"))
        first.pause().stop().destroy()
        TestApp.start()
        Screen.click("닫기")
        assertEquals(listOf("T:0\nP:0"), Screen.texts().filter { it.startsWith("T:") })
        assertFalse(Screen.texts().contains("연결"))
    }

    @Test
    fun tracksAndPoisSavedOnStopComeBackAtTheNextStart() {
        // An interval of 0 records every delivered fix.
        TestApp.prefs.edit().putFloat("recording_interval", 0f).commit()
        val first = TestApp.start()
        // A fix before Rec gives "+" a position but is not recorded. Only the two later fixes
        // count, hence T:2.
        TestApp.deliver(seoul)
        Screen.click("Rec")
        TestApp.deliver(TestApp.fix(38.0001, 127.0))
        TestApp.deliver(TestApp.fix(38.0002, 127.0))
        Screen.click("+")
        Screen.click("저장")
        first.pause().stop().destroy()
        TestApp.start()
        assertTrue(Screen.has("T:2\nP:1"))
    }

    @Test
    fun badStoredDataIsReportedAndCleared() {
        // Only tracks is malformed, yet both keys must be cleared.
        TestApp.prefs.edit().putString("tracks", "{not a list").putString("pois", "[]").commit()
        TestApp.start()
        assertTrue(ShadowToast.showedToast("데이터 복원 오류"))
        assertFalse(TestApp.prefs.contains("tracks") || TestApp.prefs.contains("pois"))
    }

    @Test
    fun phoneFixGivesThePositionUnlessWorseThan30m() {
        TestApp.start()
        // "+" stays disabled until a usable fix has arrived.
        assertFalse(Screen.enabled("+"))
        // An accuracy of 31 m is just over the 30 m limit, so no position appears.
        TestApp.deliver(TestApp.fix(38.0, 127.0, accuracy = 31f))
        assertFalse(Screen.has("X:"))
        TestApp.deliver(seoul)
        // EPSG 5186 is the default; its origin is 38N 127E at X 200000, Y 600000
        assertTrue(Screen.has("X: 200000.000, Y: 600000.000 오차: 3.000m, 고도: 40.00m NTRIP 비활성"))
    }

    @Test
    fun epsg4326ShowsLatitudeAndLongitude() {
        // With 4326 the info bar switches to latitude and longitude with seven decimals.
        TestApp.prefs.edit().putString("epsg_code", "4326").commit()
        TestApp.start()
        TestApp.deliver(TestApp.fix(37.5, 127.25))
        assertTrue(Screen.has("Lat: 37.5000000, Lon: 127.2500000"))
    }

    @Test
    fun recordingStopsIntoThePreviousTrack() {
        TestApp.prefs.edit().putFloat("recording_interval", 0f).commit()
        TestApp.start()
        Screen.click("Rec")
        TestApp.deliver(seoul)
        TestApp.deliver(TestApp.fix(38.0001, 127.0))
        assertTrue(Screen.has("T:2"))
        // Stop opens a confirmation dialog; "기록 중지" confirms it.
        Screen.click("Stop")
        Screen.click("기록 중지")
        // A fix after stopping leaves the count at 2, and the button reads Rec again.
        TestApp.deliver(TestApp.fix(38.0002, 127.0))
        assertTrue(Screen.has("T:2") && Screen.has("Rec"))
    }

    @Test
    fun addedPoisAreNumberedAndBadCoordinatesRefused() {
        TestApp.start()
        TestApp.deliver(seoul)
        Screen.click("+")
        // New POIs are numbered in sequence and prefilled with the current position in EPSG
        // coordinates.
        assertTrue(Screen.has("POI_001 지점 이름") && Screen.has("200000.000 X (Easting)"))
        Screen.click("저장")
        Screen.click("+")
        assertTrue(Screen.has("POI_002 지점 이름"))
        // A non-numeric easting is refused with a toast, and P stays at 1.
        Screen.type("X (Easting)", "abc")
        Screen.click("저장")
        assertTrue(ShadowToast.showedToast("잘못된 좌표값입니다."))
        assertTrue(Screen.has("T:0\nP:1"))
    }

    @Test
    fun navigationToAPoiShowsDistanceAndDirectionUntilStopped() {
        // far lies about 1.1 km north and near about 88 m east (0.001 degrees of longitude times
        // the cosine of 38 degrees).
        TestApp.store(emptyList(), listOf(PoiPoint(TestApp.fix(38.01, 127.0), "far"), PoiPoint(TestApp.fix(38.0, 127.001), "near")))
        TestApp.start()
        TestApp.deliver(seoul)
        Screen.click("POI")
        // Without sorting, POIs keep their stored order.
        assertEquals(listOf("far", "near"), Screen.texts().filter { it.startsWith("far ") || it.startsWith("near ") }.map { it.substringBefore(" ") })
        Screen.clickRadioButton(1) // 거리순
        assertEquals(listOf("near", "far"), Screen.texts().filter { it.startsWith("far ") || it.startsWith("near ") }.map { it.substringBefore(" ") })
        Screen.click("near") { it.startsWith("near ") }
        // The regex accepts either decimal separator, and E is the compass point of the 90-degree
        // bearing.
        assertTrue(Screen.texts().any { it.contains(Regex("목적지: near - 87[.,]\\d\\dm, E")) })
        Screen.click("POI")
        Screen.click("안내 중지")
        assertFalse(Screen.has("목적지"))
    }

    @Test
    fun altitudeProfileShowsLowestAndHighest() {
        val first = TestApp.start()
        Screen.click("Altitude")
        assertTrue(Screen.has("표시할 경로가 없습니다."))
        first.pause().stop().destroy()
        // Two stored points give 12.5 m as the lowest altitude and 30 m as the highest.
        TestApp.store(listOf(TestApp.fix(38.0, 127.0, altitude = 12.5), TestApp.fix(38.001, 127.0, altitude = 30.0)))
        TestApp.start()
        Screen.click("Altitude")
        assertTrue(Screen.has("고도 프로필") && Screen.has("최저: 12.50m, 최고: 30.00m"))
    }

    @Test
    fun aboutOpensTheVideo() {
        val activity = TestApp.start().get()
        Screen.click("About")
        Screen.click("Watch")
        // The Watch button must start an ACTION_VIEW intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("youtu.be", intent.data!!.host)
    }

    @Test
    fun deleteClearsTracksAndPoisAlsoFromStorage() {
        TestApp.store(listOf(seoul), listOf(PoiPoint(seoul, "A")))
        TestApp.start()
        assertTrue(Screen.has("T:1\nP:1"))
        Screen.click("Menu")
        Screen.click("Delete")
        Screen.click("삭제")
        assertTrue(Screen.has("T:0\nP:0"))
        // Deleting removes the stored tracks, not only the counters on screen.
        assertNull(TestApp.prefs.getString("tracks", null))
    }

    @Test
    fun backAsksThenFinishes() {
        val activity = TestApp.start().get()
        // Back opens a confirmation dialog first; idling lets it appear before "종료" is clicked.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        Screen.click("종료")
        assertTrue(activity.isFinishing)
    }
}
