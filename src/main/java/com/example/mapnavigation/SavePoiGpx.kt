/*
 * Builds GPX text from the current POI state, writes it as UTF-8 to the chosen URI, then shows a
 * success or failure toast on the main dispatcher.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePoiGpx(
    context: Context,
    uri: Uri,
    poiListState: MutableState<List<PoiPoint>>
) {
    // Any exception from building the text, opening the stream or writing to it ends in the catch,
    // which logs it and shows its message.
    try {
        val gpxContent = createGpxPoiString(poiListState.value)
        context.contentResolver.openOutputStream(uri)?.use { os ->
            os.write(gpxContent.toByteArray(Charsets.UTF_8))
        }
        withContext(Dispatchers.Main) {
            savePoiGpxSucceeded(context)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            savePoiGpxFailed(context, e)
        }
    }
}

fun savePoiGpxSucceeded(context: Context) {
    Toast.makeText(context, "POI를 GPX 파일로 저장했습니다.", Toast.LENGTH_SHORT).show()
}

fun savePoiGpxFailed(context: Context, e: Exception) {
    Toast.makeText(context, "GPX 저장 실패: ${e.message}", Toast.LENGTH_SHORT).show()
}
