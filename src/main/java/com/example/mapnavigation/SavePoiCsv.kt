package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun savePoiCsv(
    context: Context,
    uri: Uri,
    poiListState: MutableState<List<PoiPoint>>,
    epsgCodeState: MutableState<String>
) {
    try {
        val csvContent = createCsvPoiString(poiListState.value, epsgCodeState.value)
        // A null stream from the resolver skips writing silently yet still reports success.
        context.contentResolver.openOutputStream(uri)?.use { os ->
            // UTF-8 BOM
            os.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
            os.write(csvContent.toByteArray(Charsets.UTF_8))
        }
        // 성공 후 결과 알림을 메인 스레드에서 실행
        withContext(Dispatchers.Main) {
            savePoiCsvSucceeded(context)
        }
    } catch (e: Exception) {
        // Any failure, including building the CSV, ends here and is reported instead of
        // propagating.
        e.printStackTrace()
        // 실패 후 결과 알림을 메인 스레드에서 실행
        withContext(Dispatchers.Main) {
            savePoiCsvFailed(context, e)
        }
    }
}

/**
 * A header, then one row per POI: name, X and Y in the EPSG system (longitude and latitude for
 * 4326), altitude, accuracy and time. A point that cannot be transformed keeps its longitude and
 * latitude, as the main screen shows it.
 */
fun createCsvPoiString(pois: List<PoiPoint>, epsgCode: String): String {
    val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val header = if (epsgCode == "4326") "Name,Longitude,Latitude" else "Name,X(EPSG:$epsgCode),Y(EPSG:$epsgCode)"
    val rows = pois.map { poi ->
        val location = poi.location
        val projected = if (epsgCode == "4326") null else transformCoordinates(location, epsgCode)
        val coordinates = projected?.let { String.format(Locale.US, "%.3f,%.3f", it.x, it.y) }
            ?: String.format(Locale.US, "%.7f,%.7f", location.longitude, location.latitude)
        val name = "\"" + poi.name.replace("\"", "\"\"") + "\""
        "$name,$coordinates," + String.format(Locale.US, "%.3f,%.3f", location.altitude, location.accuracy) +
            ",${timeFormat.format(Date(location.time))}"
    }
    return (listOf("$header,Altitude,Accuracy,Time") + rows).joinToString("\r\n", postfix = "\r\n")
}

fun savePoiCsvSucceeded(context: Context) {
    Toast.makeText(context, "POI를 CSV 파일로 저장했습니다.", Toast.LENGTH_SHORT).show()
}

fun savePoiCsvFailed(context: Context, e: Exception) {
    Toast.makeText(context, "CSV 저장 실패: ${e.message}", Toast.LENGTH_SHORT).show()
}
