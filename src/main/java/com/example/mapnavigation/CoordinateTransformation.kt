package com.example.mapnavigation

import android.location.Location
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

/**
 * Makes and keeps the WGS84 (lon/lat) -> EPSG transform. A new one is made only when another
 * code is asked for; SettingsDialog prepares it as soon as a code is chosen.
 */
object WGS84LonLatTransformation {
    private var epsgCode: String? = null
    private var transform: CoordinateTransform? = null

    @Synchronized
    fun initProj(epsg: String): CoordinateTransform {
        val current = transform
        if (current != null && epsgCode == epsg) return current
        val crsFactory = CRSFactory()
        val created = CoordinateTransformFactory().createTransform(
            crsFactory.createFromName("EPSG:4326"),
            crsFactory.createFromName("EPSG:$epsg")
        )
        transform = created
        epsgCode = epsg
        return created
    }
}

/** The point's x (easting or longitude) and y in the given EPSG system, or null if it cannot be transformed. */
fun transformCoordinates(location: Location, epsgCode: String): ProjCoordinate? = try {
    // The transform keeps intermediate values of its own, so one call at a time uses it.
    synchronized(WGS84LonLatTransformation) {
        val result = ProjCoordinate()
        WGS84LonLatTransformation.initProj(epsgCode).transform(ProjCoordinate(location.longitude, location.latitude), result)
        result
    }
} catch (e: Exception) {
    null
}

/** 0..360 degrees to one of the eight compass points, each covering 45 degrees around it. */
fun degreesToCardinalDirection(degrees: Float): String {
    val directions = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    return directions[((degrees + 22.5f) / 45f).toInt() % 8]
}
