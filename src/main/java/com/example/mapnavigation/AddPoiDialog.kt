/*
 * Shows a Compose dialog that turns a captured Location into a named point of interest, where the
 * user can edit the name and the coordinates in the chosen EPSG system before saving. The fields
 * start from the location projected by transformToEpsg. On save, transformFromEpsg converts the
 * edited text back to longitude and latitude on a copy of the original Location. A successful save
 * hands the PoiPoint to the caller, stores the next suggested name in shared preferences and
 * closes the dialog, while a failed conversion only shows a message and leaves the dialog open.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

@Composable
fun AddPoiDialog(poiLocation: Location, epsgCode: String, onDismissRequest: () -> Unit, onPoiSaved: (PoiPoint) -> Unit) {
    val context = LocalContext.current
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    val baseName = sharedPrefs.getString("poi_base_name", "POI") ?: "POI"
    val poiIndex = sharedPrefs.getInt("poi_index", 1)
    // The suggested name joins the stored base and a zero-padded index, so base "POI" with index 7
    // gives "POI_007", and index 1000 gives "POI_1000" because the padding is only a minimum
    // width.
    var poiName by remember { mutableStateOf("${baseName}_${String.format("%03d", poiIndex)}") }
    
    // Store the initial transformed coordinates; when the projection fails, the fields show
    // longitude and latitude and the user is told
    val initialCoords = remember(poiLocation, epsgCode) {
        transformToEpsg(poiLocation, epsgCode) ?: ProjCoordinate(poiLocation.longitude, poiLocation.latitude).also {
            Toast.makeText(context, "EPSG:$epsgCode 좌표 변환에 실패했습니다.", Toast.LENGTH_SHORT).show()
        }
    }
    var xCoord by remember { mutableStateOf(if (epsgCode == "4326") String.format(Locale.US, "%.7f", poiLocation.longitude) else String.format(Locale.US, "%.3f", initialCoords.x)) }
    var yCoord by remember { mutableStateOf(if (epsgCode == "4326") String.format(Locale.US, "%.7f", poiLocation.latitude) else String.format(Locale.US, "%.3f", initialCoords.y)) }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("새 지점 추가 (POI)") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TextField(value = poiName, onValueChange = { poiName = it }, label = { Text("지점 이름") })
                Row {
                    TextField(value = xCoord, onValueChange = { xCoord = it }, label = { Text(if (epsgCode == "4326") "경도 (Longitude)" else "X (Easting)") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Spacer(Modifier.width(8.dp))
                    TextField(value = yCoord, onValueChange = { yCoord = it }, label = { Text(if (epsgCode == "4326") "위도 (Latitude)" else "Y (Northing)") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                // Altitude, accuracy and time are shown read-only and are not parsed back; they
                // reach the saved point through the Location copy made in transformFromEpsg.
                Text("고도: ${String.format("%.1f", poiLocation.altitude)}m")
                Text("오차: ${String.format("%.1f", poiLocation.accuracy)}m")
                Text("시각: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(poiLocation.time))}")
            }
        },
        confirmButton = {
            Button(onClick = {
                val newLocation = transformFromEpsg(xCoord, yCoord, epsgCode, poiLocation)
                if (newLocation != null) {
                    val newPoi = PoiPoint(newLocation, poiName)
                    onPoiSaved(newPoi)
                    // The next suggestion comes from the name actually saved. "Well_A_012" gives
                    // base "Well_A" and index 13. "Site" keeps "Site" as the base, and because its
                    // last part is not a number the index becomes poiIndex + 1.
                    val nameParts = poiName.split('_')
                    val newBaseName = if (nameParts.size > 1) nameParts.dropLast(1).joinToString("_") else poiName
                    val newIndex = (nameParts.lastOrNull()?.toIntOrNull() ?: poiIndex) + 1
                    // The next dialog reads these keys when it builds its default name.
                    sharedPrefs.edit().putString("poi_base_name", newBaseName).putInt("poi_index", newIndex).apply()
                    Toast.makeText(context, "지점 '$poiName'이(가) 추가되었습니다.", Toast.LENGTH_SHORT).show()
                    // The dialog closes only after a successful save; a failed conversion leaves
                    // it open with the typed values.
                    onDismissRequest()
                } else {
                    Toast.makeText(context, "잘못된 좌표값입니다.", Toast.LENGTH_SHORT).show()
                }
            }) { Text("저장") }
        },
        dismissButton = { Button(onClick = onDismissRequest) { Text("취소") } }
    )
}

/**
 * Projects WGS84 longitude and latitude into EPSG:epsgCode, with x as longitude or easting. Code
 * "4326" skips proj4j and returns the raw degrees.
 */
private fun transformToEpsg(location: Location, epsgCode: String): ProjCoordinate? {
    if (epsgCode == "4326") {
        return ProjCoordinate(location.longitude, location.latitude)
    }
    // Null when the projection fails
    return try {
        val csFactory = CRSFactory()
        val wgs84 = csFactory.createFromName("EPSG:4326")
        // An unknown code or a failed projection throws here or below, and the catch turns it into
        // null.
        val targetSrs = csFactory.createFromName("EPSG:$epsgCode")
        val transformFactory = CoordinateTransformFactory()
        val transform = transformFactory.createTransform(wgs84, targetSrs)

        val srcCoord = ProjCoordinate(location.longitude, location.latitude)
        val dstCoord = ProjCoordinate()
        transform.transform(srcCoord, dstCoord)
        dstCoord
    } catch (e: Exception) {
        null
    }
}

/**
 * Inverts transformToEpsg for the text typed into the fields, returning null when the text or the
 * projection fails.
 */
private fun transformFromEpsg(x: String, y: String, epsgCode: String, originalLocation: Location): Location? {
    return try {
        // The copy keeps altitude, accuracy and time from the capture, so only the position and
        // provider change.
        val newLocation = Location(originalLocation) // Copy original metadata
        if (epsgCode == "4326") {
            newLocation.longitude = x.toDouble()
            newLocation.latitude = y.toDouble()
        } else {
            val csFactory = CRSFactory()
            val wgs84 = csFactory.createFromName("EPSG:4326")
            val sourceSrs = csFactory.createFromName("EPSG:$epsgCode")
            val transformFactory = CoordinateTransformFactory()
            val transform = transformFactory.createTransform(sourceSrs, wgs84)

            val srcCoord = ProjCoordinate(x.toDouble(), y.toDouble())
            val dstCoord = ProjCoordinate()
            transform.transform(srcCoord, dstCoord)
            // proj4j keeps the longitude-first order used for the source coordinate, so x is
            // longitude and y is latitude.
            newLocation.longitude = dstCoord.x
            newLocation.latitude = dstCoord.y
        }
        newLocation.provider = "manual" // Mark as manually created
        newLocation
    } catch (e: NumberFormatException) {
        null // Input was not a valid double
    } catch (e: Exception) {
        e.printStackTrace()
        null // Coordinate transformation or other error
    }
}
