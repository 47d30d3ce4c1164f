/*
 * Shows an offline map from a user-chosen map file and optional render theme, with tracks, points
 * of interest, a location cursor and a straight guidance line drawn over it, plus a compass on
 * top. MapViewContainer keeps one MapView and one set of overlay objects for as long as it is
 * composed. One effect rebuilds the tile layer whenever the map or theme URI changes, and another
 * refills the overlays whenever location, tracks, POIs or destination change. The helper functions
 * build marker bitmaps and line paints, and CompassView draws heading, travel and destination
 * arrows relative to the phone's heading.
 */
package com.example.mapnavigation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.location.Location
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.io.FileOutputStream
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.datastore.MultiMapDataStore
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.InternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme

@Composable
fun MapViewContainer(
    modifier: Modifier = Modifier,
    mapUri: Uri,
    themeUri: Uri?,
    currentLocation: Location?,
    centerOnGpsTrigger: Int,
    previousTrackPoints: List<LatLong>,
    recordingTrackPoints: List<LatLong>,
    poiPoints: List<PoiPoint>,
    destination: PoiPoint?,
    phoneBearing: Float,
    gpsBearing: Float
) {
    val context = LocalContext.current

    // Remembered so that recompositions reuse the same view; the layers added by both effects
    // below live on it.
    val mapView = remember {
        MapView(context).apply {
            isClickable = true
            setBuiltInZoomControls(true)
            mapScaleBar.isVisible = true
            // Lets the user zoom in past the usual mapsforge maximum.
            model.mapViewPosition.setZoomLevelMax(25.toByte())
        }
    }
    // Its layers, tile cache, map data store and layer thread end when the map leaves composition
    DisposableEffect(mapView) { onDispose { mapView.destroyAll() } }

    // The overlay objects are created once and only have their points or positions changed later,
    // so the tile-layer rebuild can add the same instances back after clearing the layer list.
    val cursorMarker = remember { createCursorDotMarker(context) }

    val previousTrackPolyline = remember { createTrackPolyline(AndroidColor.BLUE) }
    val recordingTrackPolyline = remember { createTrackPolyline(AndroidColor.RED) }

    // Holds two markers per POI (circle and label), so the update effect can remove exactly the
    // markers it added last time.
    val poiMarkers = remember { mutableListOf<Marker>() }

    val guidanceLine = remember { createGuidanceLine() }

    // Restarts whenever either URI changes, and the previous run is cancelled. The old tile layer
    // is taken out and its data store closed on the main thread before the new one is built on IO,
    // so the old and new files are never rendered together.
    LaunchedEffect(mapUri, themeUri) {
        val oldMapLayer = mapView.layerManager.layers.filterIsInstance<TileRendererLayer>().firstOrNull()
        if (oldMapLayer != null) {
            mapView.layerManager.layers.remove(oldMapLayer)
            try {
                oldMapLayer.mapDataStore.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            oldMapLayer.onDestroy()
        }

        withContext(Dispatchers.IO) {
            try {
                // MapFile needs a real file, so the content URI is copied into the cache first; the
                // copy is deleted once MapFile has opened it (its open channel keeps the data)
                val tempMapFile = File.createTempFile("map", ".map", context.cacheDir)
                // If the resolver gives no stream, the temporary file stays empty and opening it
                // below fails into the catch at the end.
                context.contentResolver.openInputStream(mapUri)?.use { inputStream ->
                    FileOutputStream(tempMapFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                // The finally block removes the temporary copy whether or not MapFile manages to
                // open it.
                val mapDataStore = try { MapFile(tempMapFile) } finally { tempMapFile.delete() }

                val themeStyle: XmlRenderTheme = if (themeUri != null) {
                    // The theme is read again whenever it is compiled, so one copy is kept and
                    // overwritten by the next selection
                    val themeFile = File(context.cacheDir, "theme.xml")
                    // With no stream, the previous theme.xml, if any, is used unchanged.
                    context.contentResolver.openInputStream(themeUri)?.use { inputStream ->
                        FileOutputStream(themeFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    ExternalRenderTheme(themeFile)
                } else {
                    InternalRenderTheme.DEFAULT
                }

                val tileCache = AndroidUtil.createTileCache(context, "mapcache",
                    mapView.model.displayModel.tileSize, 1f, 1.0)

                // With one store added the data policy has little effect.
                val mapDataStores = MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_FIRST)
                // Both flags are false, so the store's own start zoom and position are not used;
                // the centre and zoom are set explicitly once the layer is attached.
                mapDataStores.addMapDataStore(mapDataStore, false, false)

                val newMapLayer = TileRendererLayer(tileCache, mapDataStores, mapView.model.mapViewPosition, AndroidGraphicFactory.INSTANCE)
                newMapLayer.setXmlRenderTheme(themeStyle)

                // Layer changes happen on the main thread. Clearing and re-adding fixes the
                // drawing order from bottom to top: tiles, previous track, recording track,
                // guidance line, cursor, then POI markers.
                withContext(Dispatchers.Main) {
                    mapView.layerManager.layers.clear()
                    mapView.layerManager.layers.add(newMapLayer)
                    mapView.layerManager.layers.add(previousTrackPolyline)
                    mapView.layerManager.layers.add(recordingTrackPolyline)
                    mapView.layerManager.layers.add(guidanceLine)
                    mapView.layerManager.layers.add(cursorMarker)
                    poiMarkers.forEach { mapView.layerManager.layers.add(it) }

                    // Opens at the map file's start position at zoom 17, replacing any earlier
                    // view.
                    mapView.model.mapViewPosition.center = mapDataStore.startPosition()
                    mapView.model.mapViewPosition.zoomLevel = 17.toByte()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Only a change in the trigger value recentres the map, so a caller can request centring again
    // by incrementing it. The initial 0 never moves the map, and nothing happens while there is no
    // fix.
    LaunchedEffect(centerOnGpsTrigger) {
        if (centerOnGpsTrigger > 0 && currentLocation != null) {
            mapView.model.mapViewPosition.center = LatLong(currentLocation.latitude, currentLocation.longitude)
        }
    }

    // Runs again when any of these values change and rebuilds every overlay from them. Overlays
    // start out empty or hidden until the first run.
    LaunchedEffect(currentLocation, previousTrackPoints, recordingTrackPoints, poiPoints, destination) {
        // The cursor prefers the newest recorded track point over the raw GPS fix. With recording
        // points [A, B] it sits on B; with no recording it sits on the fix; with neither it is
        // hidden.
        val finalTrackingPoint = recordingTrackPoints.lastOrNull() ?: currentLocation?.let { LatLong(it.latitude, it.longitude) }

        if (finalTrackingPoint != null) {
            cursorMarker.latLong = finalTrackingPoint
            cursorMarker.isVisible = true
        } else {
            cursorMarker.isVisible = false
        }

        // The polylines are cleared and refilled in place because they are the same objects that
        // the map rebuild adds as layers.
        previousTrackPolyline.latLongs.clear()
        previousTrackPolyline.latLongs.addAll(previousTrackPoints)

        recordingTrackPolyline.latLongs.clear()
        recordingTrackPolyline.latLongs.addAll(recordingTrackPoints)

        // POI markers are recreated each time rather than updated. With 3 POIs, 6 markers are
        // removed and 6 new ones added, each placed on top of the existing layers.
        poiMarkers.forEach { mapView.layerManager.layers.remove(it) }
        poiMarkers.clear()
        poiPoints.forEach { poi ->
            val circleMarker = createPoiCircleMarker(context).apply { latLong = LatLong(poi.location.latitude, poi.location.longitude) }
            val textMarker = createPoiTextMarker(context, poi.name).apply { latLong = LatLong(poi.location.latitude, poi.location.longitude) }
            poiMarkers.add(circleMarker)
            poiMarkers.add(textMarker)
            mapView.layerManager.layers.add(circleMarker)
            mapView.layerManager.layers.add(textMarker)
        }

        // The guidance line is a single straight segment from the current fix to the destination,
        // not a route. It is hidden whenever either end is missing.
        if (currentLocation != null && destination != null) {
            guidanceLine.latLongs.clear()
            guidanceLine.latLongs.add(LatLong(currentLocation.latitude, currentLocation.longitude))
            guidanceLine.latLongs.add(LatLong(destination.location.latitude, destination.location.longitude))
            guidanceLine.isVisible = true
        } else {
            guidanceLine.isVisible = false
        }

        // Changing overlay points alone does not trigger a repaint, so a redraw is requested once
        // after all changes.
        mapView.layerManager.redrawLayers()
    }

    // Recomputed on every recomposition. Location.bearingTo gives degrees east of true north, in
    // the range -180 to 180.
    val destinationBearing = if (currentLocation != null && destination != null) {
        currentLocation.bearingTo(destination.location)
    } else null

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        // The padding comes after size, so the compass canvas is 84 dp wide and 100 dp high,
        // giving a 42 dp radius.
        CompassView(
            phoneBearing = phoneBearing,
            gpsBearing = gpsBearing,
            destinationBearing = destinationBearing,
            modifier = Modifier
                .size(100.dp)
                .align(Alignment.TopStart)
                .offset(y = 110.dp)
                .padding(start = 16.dp)
        )
    }
}

private fun createCursorDotMarker(context: Context): Marker {
    // The ring's outer edge reaches 33 + 7 / 2 = 36.5 px from the centre, which fits inside the 45
    // px half-width.
    val bitmapSize = 90
    val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = bitmapSize / 2f
    val paint = Paint().apply {
        isAntiAlias = true
    }

    paint.color = AndroidColor.RED
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 7f
    canvas.drawCircle(center, center, 33f, paint)

    paint.style = Paint.Style.FILL
    canvas.drawCircle(center, center, 12f, paint)

    val mapsforgeBitmap = AndroidBitmap(bitmap)
    // Marker centres its bitmap on the location itself, so no offset is needed.
    val marker = Marker(null, mapsforgeBitmap, 0, 0)
    // Starts hidden; the update effect shows it once a track point or fix exists.
    marker.isVisible = false
    return marker
}

/**
 * Used twice: blue for the previous track and red for the one being recorded, both 12 px wide.
 */
private fun createTrackPolyline(color: Int): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        setStrokeWidth(12f)
        setColor(color)
    }
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

private fun createGuidanceLine(): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        setStrokeWidth(10f)
        setColor(AndroidColor.GREEN)
    }
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

private fun createPoiCircleMarker(context: Context): Marker {
    val iconRadius = 15f
    // A radius of 15 gives a 30 px square that the filled circle touches on all four sides.
    val bitmapSize = (iconRadius * 2).toInt()
    val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint().apply {
        color = AndroidColor.BLUE
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    canvas.drawCircle(iconRadius, iconRadius, iconRadius, paint)
    val mapsforgeBitmap = AndroidBitmap(bitmap)
    return Marker(null, mapsforgeBitmap, 0, 0).apply {
        isVisible = true
    }
}

private fun createPoiTextMarker(context: Context, title: String): Marker {
    val paint = Paint().apply {
        color = AndroidColor.BLACK
        textAlign = Paint.Align.CENTER
        textSize = 30f
        isAntiAlias = true
    }
    val textWidth = paint.measureText(title)
    // The ascent is negative, so this sum is the full line height from the top of the tallest
    // glyphs to the bottom of the descenders.
    val textHeight = paint.descent() - paint.ascent()
    // A bitmap needs a width of at least one pixel, even for an empty title
    val bitmap = Bitmap.createBitmap(textWidth.toInt().coerceAtLeast(1), textHeight.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // With CENTER alignment, x is the middle of the text. A baseline at -ascent puts the glyph
    // tops at the bitmap's top edge.
    canvas.drawText(title, (textWidth / 2), -paint.ascent(), paint)
    val mapsforgeBitmap = AndroidBitmap(bitmap)
    // Placed centered above the POI circle: Marker centres the bitmap, so it is raised by half its
    // height and the circle's radius
    val marker = Marker(null, mapsforgeBitmap, 0, -mapsforgeBitmap.height / 2 - 15)
    marker.isVisible = true
    return marker
}

@Composable
fun CompassView(
    phoneBearing: Float,
    gpsBearing: Float,
    destinationBearing: Float?,
    modifier: Modifier = Modifier
) {
    // Labels are measured again on every draw; the measurer caches layouts for repeated text.
    val textMeasurer = rememberTextMeasurer()

    androidx.compose.foundation.Canvas(modifier = modifier) {
        // The circle fits the smaller side, so a non-square canvas still shows a full circle.
        val radius = size.minDimension / 2
        val center = Offset(size.width / 2, size.height / 2)

        drawCircle(Color.Black.copy(alpha = 0.6f), radius, center)
        drawCircle(Color.White, radius, center, style = Stroke(width = 2.dp.toPx()))

        // Cardinal labels rotate against the phone heading so that N points north
        val directions = listOf("N", "E", "S", "W")
        // In screen coordinates y grows downward, so -90° puts N straight up before rotation. For
        // example, with phoneBearing 90 the rotation is -90°, which moves E to the top.
        val angles = listOf(-90f, 0f, 90f, 180f)
        directions.forEachIndexed { index, dir ->
            val angleRad = Math.toRadians(angles[index].toDouble()).toFloat()
            withTransform({ rotate(-phoneBearing, center) }) {
                val textLayout = textMeasurer.measure(
                    text = dir,
                    style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                )
                // The labels sit on 85% of the radius, shifted by half their measured size so that
                // each is centred on its point.
                val textX = center.x + (radius * 0.85f) * cos(angleRad) - (textLayout.size.width / 2)
                val textY = center.y + (radius * 0.85f) * sin(angleRad) - (textLayout.size.height / 2)
                drawText(textLayout, topLeft = Offset(textX, textY))
            }
        }

        // Not rotated: this fixed white triangle at the top marks the direction the phone is
        // facing.
        drawPath(Path().apply {
            moveTo(center.x, center.y - radius * 0.8f)
            lineTo(center.x - 10.dp.toPx(), center.y - radius * 0.6f)
            lineTo(center.x + 10.dp.toPx(), center.y - radius * 0.6f)
            close()
        }, color = Color.White)

        // The green arrow shows the GPS course relative to the phone. With gpsBearing 45 and
        // phoneBearing 90 it turns -45°, pointing up and to the left.
        withTransform({ rotate(gpsBearing - phoneBearing, center) }) {
            drawPath(Path().apply {
                moveTo(center.x, center.y - radius * 0.7f)
                lineTo(center.x - 8.dp.toPx(), center.y)
                lineTo(center.x, center.y + 10.dp.toPx())
                lineTo(center.x + 8.dp.toPx(), center.y)
                close()
            }, color = Color.Green)
        }

        // The red triangle sits on the rim, beyond the white one, and is drawn only when a fix and
        // a destination both exist. A negative bearingTo value rotates correctly because rotation
        // angles wrap.
        if (destinationBearing != null) {
            withTransform({ rotate(destinationBearing - phoneBearing, center) }) {
                drawPath(Path().apply {
                    moveTo(center.x, center.y - radius * 0.9f)
                    lineTo(center.x - 6.dp.toPx(), center.y - radius * 0.7f)
                    lineTo(center.x + 6.dp.toPx(), center.y - radius * 0.7f)
                    close()
                }, color = Color.Red)
            }
        }
    }
}
