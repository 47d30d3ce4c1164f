/*
 * Drives the app's Save and Load menus through Screen and answers each document picker with a
 * content URI registered on Robolectric's shadow content resolver. save backs that URI with an
 * in-memory stream and returns the bytes the app wrote. load serves bytes back to the app and
 * waits for the track and POI counts to show. Each test seeds prefs with TestApp.store before
 * TestApp.start, because the app reads them when it starts.
 */
package com.example.mapnavigation

import android.app.Activity
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class SaveLoadTest {
    /**
     * The app's reads and writes of a document go to whatever stream is registered here for its
     * URI.
     */
    private val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
    /**
     * Altitudes 10.0 and 11.5 come back after loading as the altitude dialog's "최저: 10.00m, 최고:
     * 11.50m".
     */
    private val track = listOf(TestApp.fix(38.0, 127.0, altitude = 10.0), TestApp.fix(38.001, 127.001, altitude = 11.5))
    /**
     * "A&B" checks that GPX escapes the ampersand, and the second name checks that non-ASCII text
     * survives a round trip.
     */
    private val pois = listOf(PoiPoint(TestApp.fix(38.0, 127.0, altitude = 5.0), "A&B"), PoiPoint(TestApp.fix(37.5, 126.5), "기준점"))

    @After
    fun finish() = TestApp.finish()

    /** Menu -> Save -> the given buttons, written to a new document; returns its bytes once done. */
    private fun save(activity: Activity, name: String, vararg buttons: String, done: () -> Boolean = { false }): ByteArray {
        // Each name gives its own URI, so two saves in one test write to separate streams.
        val uri = Uri.parse("content://documents/$name")
        val document = ByteArrayOutputStream()
        resolver.registerOutputStream(uri, document)
        // The Menu is clicked only when no Load entry is on screen, so a second save works whether
        // or not the menu is still open.
        if (!Screen.has("Load")) Screen.click("Menu")
        Screen.click("Save")
        buttons.forEach { Screen.click(it) }
        // answerPicker answers the last activity started for a result, so it must follow the click
        // that opens the picker.
        TestApp.answerPicker(activity, uri)
        // A GPX file is done once it ends with the closing tag. Other formats never match that, so
        // callers pass done, or waitUntil fails after ten seconds.
        Screen.waitUntil { document.toString().endsWith("</gpx>\n") || done() }
        return document.toByteArray()
    }

    private fun load(activity: Activity, document: ByteArray, counts: String) {
        // Including the size in the URI keeps two loaded files of different lengths on different
        // URIs.
        val uri = Uri.parse("content://documents/load-${document.size}")
        // A supplier hands the resolver a new stream each time the document is opened.
        resolver.registerInputStreamSupplier(uri) { document.inputStream() }
        Screen.click("Load")
        TestApp.answerPicker(activity, uri)
        // counts must appear inside one node's text, for example "T:2\nP:0".
        Screen.waitUntil { Screen.has(counts) }
    }

    @Test
    fun trackIsSavedAsGpxWithEveryPoint() {
        TestApp.store(track)
        val gpx = String(save(TestApp.start().get(), "track.gpx", "경로 저장"))
        // One trkpt element for each of the two stored fixes.
        assertEquals(2, Regex("<trkpt ").findAll(gpx).count())
        assertTrue(gpx.contains("<trkpt lat=\"38.001\" lon=\"127.001\">") && gpx.contains("<ele>11.5</ele>"))
    }

    @Test
    fun poisAreSavedAsGpxOrAsCsvInTheChosenEpsg() {
        TestApp.store(emptyList(), pois)
        val activity = TestApp.start().get()
        val gpx = String(save(activity, "pois.gpx", "POI 저장", "GPX(WGS84)로 저장"))
        assertTrue(gpx.contains("<wpt lat=\"38.0\" lon=\"127.0\">") && gpx.contains("<name>A&amp;B</name>") && gpx.contains("<name>기준점</name>"))
        // Waiting for the GPX toast keeps the first save from still running when the CSV save
        // starts.
        Screen.waitUntil { ShadowToast.showedToast("POI를 GPX 파일로 저장했습니다.") }
        // A CSV file has no closing tag, so its toast ends the wait.
        val csv = save(activity, "pois.csv", "POI 저장", "CSV로 저장") { ShadowToast.showedToast("POI를 CSV 파일로 저장했습니다.") }
        assertArrayEquals(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()), csv.copyOf(3))
        // The rows are decoded from the bytes after the three checked above.
        val rows = String(csv, 3, csv.size - 3).lines()
        assertEquals("Name,X(EPSG:5186),Y(EPSG:5186),Altitude,Accuracy,Time", rows[0])
        // Under EPSG:5186 the fix at 38.0, 127.0 is expected at 200000.000, 600000.000. The time
        // column is not checked because it holds the fix's current time.
        assertTrue(rows[1].startsWith("\"A&B\",200000.000,600000.000,5.000,3.000,"))
    }

    @Test
    fun gpxFilesSavedByTheAppLoadBackAsTheSameTrackAndPois() {
        TestApp.store(track, pois)
        val activity = TestApp.start().get()
        val trackFile = save(activity, "track.gpx", "경로 저장")
        val poiFile = save(activity, "pois.gpx", "POI 저장", "GPX(WGS84)로 저장")
        // Loading the track file leaves zero POIs even though two were stored, and the POI file
        // below leaves zero track points.
        load(activity, trackFile, "T:2\nP:0")
        Screen.click("Altitude")
        assertTrue(Screen.has("최저: 10.00m, 최고: 11.50m"))
        // The altitude dialog is closed before the next load's clicks.
        Screen.click("닫기")
        load(activity, poiFile, "T:0\nP:2")
        Screen.click("POI")
        // Each POI is listed as its name, then latitude and longitude with seven decimals.
        assertEquals(listOf("A&B 38.0000000, 127.0000000", "기준점 37.5000000, 126.5000000"), Screen.texts().filter { it.startsWith("A&B") || it.startsWith("기준점") })
    }

    @Test
    fun aFailedWriteShowsTheFailureToast() {
        TestApp.store(emptyList(), pois)
        val activity = TestApp.start().get()
        val uri = Uri.parse("content://documents/full.gpx")
        resolver.registerOutputStream(uri, object : OutputStream() {
            // Every write fails, and the exception's message appears in the toast.
            override fun write(b: Int) = throw IOException("disk full")
        })
        Screen.click("Menu")
        Screen.click("Save")
        Screen.click("POI 저장")
        Screen.click("GPX(WGS84)로 저장")
        TestApp.answerPicker(activity, uri)
        Screen.waitUntil { ShadowToast.showedToast("GPX 저장 실패: disk full") }
    }
}
