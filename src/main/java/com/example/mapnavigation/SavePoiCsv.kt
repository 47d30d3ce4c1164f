package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun savePoiCsv(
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
