/*
 * Writes and reads GPX 1.1 through the content resolver. Both writers build the whole document as
 * one string from shared point and wrapper builders. One pull-parser routine serves both readers:
 * it collects every element of a given tag along with its child values. Errors in writing and
 * reading are printed and swallowed, so callers get either a full result or nothing.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.net.Uri
import android.util.Xml
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser

// GPX 1.1 files: the recorded track as trk/trkseg/trkpt, POIs as wpt with their names.

private fun gpxTimeFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * & is replaced first. Otherwise the ampersands added by the later replacements would be escaped
 * again, turning "<" into "&amp;lt;".
 */
private fun escapeXml(text: String) =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

/**
 * Only waypoints pass a name. Times are formatted in UTC with second precision by the caller's
 * formatter.
 */
private fun gpxPoint(tag: String, location: Location, name: String?, indent: String, timeFormat: SimpleDateFormat): String {
    return "$indent<$tag lat=\"${location.latitude}\" lon=\"${location.longitude}\">\n" +
        "$indent  <ele>${location.altitude}</ele>\n" +
        "$indent  <time>${timeFormat.format(location.time)}</time>\n" +
        (name?.let { "$indent  <name>${escapeXml(it)}</name>\n" } ?: "") +
        "$indent</$tag>\n"
}

/**
 * The body must already be indented, newline-terminated elements, since it is inserted unchanged.
 */
private fun gpxDocument(body: String) =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<gpx version=\"1.1\" creator=\"MapNavigation\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n" +
        body +
        "</gpx>\n"

/**
 * One formatter per call, because SimpleDateFormat is not thread-safe and is not shared between
 * calls.
 */
fun createGpxPoiString(pois: List<PoiPoint>): String {
    val timeFormat = gpxTimeFormat()
    return gpxDocument(pois.joinToString("") { gpxPoint("wpt", it.location, it.name, "  ", timeFormat) })
}

/**
 * The whole track goes into one trk with one trkseg. If openOutputStream returns null, nothing is
 * written and no error is reported.
 */
fun writeTrack(context: Context, uri: Uri, track: List<Location>) {
    val timeFormat = gpxTimeFormat()
    val points = track.joinToString("") { gpxPoint("trkpt", it, null, "      ", timeFormat) }
    try {
        context.contentResolver.openOutputStream(uri)?.use { os ->
            os.write(gpxDocument("  <trk>\n    <trkseg>\n$points    </trkseg>\n  </trk>\n").toByteArray(Charsets.UTF_8))
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/** Every element named tag (trkpt or wpt) of the GPX file with its lat, lon, ele, time and name. */
private fun readGpxPoints(context: Context, uri: Uri, tag: String): List<PoiPoint> {
    // Points are built with a small state machine: the current point, its name, and the child
    // element whose text comes next.
    val points = mutableListOf<PoiPoint>()
    context.contentResolver.openInputStream(uri)?.use { input ->
        val timeFormat = gpxTimeFormat()
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        var location: Location? = null
        var name = ""
        var field: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                // A missing or non-numeric lat or lon throws. The exception reaches readTrack or
                // readPois, so the whole file yields nothing.
                XmlPullParser.START_TAG -> if (parser.name == tag) {
                    location = Location("gpx").apply {
                        latitude = parser.getAttributeValue(null, "lat").toDouble()
                        longitude = parser.getAttributeValue(null, "lon").toDouble()
                    }
                    name = ""
                } else {
                    // Any other start tag, such as ele, time or name, only records which field the
                    // next text belongs to.
                    field = parser.name
                }
                // Text outside a target element is ignored because location is null there.
                XmlPullParser.TEXT -> location?.let { point ->
                    val text = parser.text.trim()
                    when (field) {
                        "ele" -> point.altitude = text.toDouble()
                        // Fractions of a second after the seconds are not read.
                        "time" -> point.time = timeFormat.parse(text)?.time ?: 0L
                        "name" -> name = text
                    }
                }
                // On the closing target tag the finished point is added. A point without a name
                // child keeps the "" set when it started.
                XmlPullParser.END_TAG -> {
                    if (parser.name == tag) {
                        location?.let { points.add(PoiPoint(it, name)) }
                        location = null
                    }
                    field = null
                }
            }
        }
    }
    return points
}

/** Hands the track points of the GPX file to onTrack; a file that cannot be read hands nothing. */
fun readTrack(context: Context, uri: Uri, onTrack: (List<Location>) -> Unit) {
    try {
        // Names are dropped; only the Location of each point is passed on.
        onTrack(readGpxPoints(context, uri, "trkpt").map { it.location })
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/** Hands the waypoints of the GPX file to onPois; a file that cannot be read hands nothing. */
fun readPois(context: Context, uri: Uri, onPois: (List<PoiPoint>) -> Unit) {
    // The try also covers onPois, so an exception thrown by the callback is printed and swallowed
    // as well.
    try {
        onPois(readGpxPoints(context, uri, "wpt"))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
