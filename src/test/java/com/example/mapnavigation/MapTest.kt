package com.example.mapnavigation

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// empty.map: the smallest map file of the mapsforge binary format (version 3): a header with a
// bounding box around 37.99N 126.99E and one sub-file (base zoom 14) holding one empty tile.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class MapTest {
    @After
    fun finish() = TestApp.finish()

    private val app = RuntimeEnvironment.getApplication()

    /** Picks a test resource in the document picker that Menu -> label opens. */
    private fun pick(activity: Activity, label: String, resource: String) {
        val uri = Uri.parse("content://documents/$resource")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { File("src/test/resources/$resource").inputStream() }
        if (!Screen.has("Load")) Screen.click("Menu")
        Screen.click(label)
        TestApp.answerPicker(activity, uri)
    }

    private fun mapView(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { mapView(view.getChildAt(it)) }
        else -> null
    }

    private fun tileLayer(activity: Activity) =
        mapView(activity.window.decorView)?.layerManager?.layers?.filterIsInstance<TileRendererLayer>()?.firstOrNull()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the POI name's bitmap is measured from its text
    fun mapAndThemeFilesOpenAsATileLayerUnderTheOverlays() {
        TestApp.store(emptyList(), listOf(PoiPoint(TestApp.fix(38.0, 127.001), "A")))
        val activity = TestApp.start().get()
        TestApp.deliver(TestApp.fix(38.0, 127.0))
        pick(activity, "Map", "empty.map")
        Screen.waitUntil { tileLayer(activity) != null }
        val mapView = mapView(activity.window.decorView)!!
        val layers = mapView.layerManager.layers
        assertTrue(layers.indexOf(tileLayer(activity)) == 0 && layers.size() == 7)
        // the cursor and the POI dot are centred on their points (Marker centres its bitmap), the
        // POI's name stands above its dot
        val (cursor, dot, name) = layers.filterIsInstance<Marker>()
        assertTrue(cursor.contains(Point(0.0, 0.0), Point(10.0, 10.0)) && dot.contains(Point(0.0, 0.0), Point(10.0, 10.0)))
        assertTrue(name.contains(Point(0.0, 0.0), Point(0.0, -20.0)) && !name.contains(Point(0.0, 0.0), Point(0.0, 0.0)))
        val center = mapView.model.mapViewPosition.center
        assertTrue(center.distance(LatLong(37.99, 126.99)) < 1e-9)
        val defaultThemeLayer = tileLayer(activity)
        pick(activity, "Theme", "theme.xml")
        Screen.waitUntil { tileLayer(activity).let { it != null && it !== defaultThemeLayer } }
        assertEquals("content://documents/theme.xml", TestApp.prefs.getString("theme_uri", null))
        // no map copy is left in the cache, and one theme copy
        assertEquals(listOf("theme.xml"), app.cacheDir.list()!!.filter { it.endsWith(".map") || it.endsWith(".xml") })
        // leaving the screen destroys the map view's layers
        TestApp.finish()
        assertEquals(0, layers.size())
    }

    @Test
    fun fileThatIsNotAMapGivesNoTileLayer() {
        val activity = TestApp.start().get()
        pick(activity, "Map", "theme.xml")
        Thread.sleep(500)
        Screen.idle()
        assertFalse(Screen.has("지도 파일을 선택해주세요."))
        assertEquals(null, tileLayer(activity))
        assertTrue(Screen.enabled("Menu"))
    }

    @Test
    fun gpsButtonRecentresOnTheFix() {
        val activity = TestApp.start().get()
        pick(activity, "Map", "empty.map")
        Screen.waitUntil { tileLayer(activity) != null }
        val position = mapView(activity.window.decorView)!!.model.mapViewPosition
        TestApp.deliver(TestApp.fix(38.0, 127.0))
        Screen.click("GPS")
        assertEquals(LatLong(38.0, 127.0), position.center)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun compassDialTurnsWithThePhone() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        val activity = TestApp.start().get()
        pick(activity, "Map", "theme.xml") // no tiles: only the compass draws over the empty map
        Screen.click("Menu")
        fun compass(): List<Int> {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return (0 until 140).flatMap { x -> (90 until 240).map { y -> bitmap.getPixel(x, y) } }
        }
        val facingNorth = compass()
        // the phone turned 90 degrees about its vertical axis (rotation vector x, y, z)
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, 0.7071068f)).setTimestamp(1).build()
        )
        Screen.idle()
        assertNotEquals(facingNorth, compass())
    }
}
