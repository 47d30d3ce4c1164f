/*
 * Copies Ntrip bytes to the Bluetooth output until end of stream, an IO error or cancellation,
 * then posts an end status on the Main dispatcher. Each chunk is written out first, then handed to
 * a Main-thread callback.
 */
package com.example.ntripclient

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.pumpNtripStream(
    ntripIn: InputStream,
    btOut: OutputStream,
    onRtcmDataReceived: (ByteArray, Int) -> Unit,
    onError: (String) -> Unit,
    onStatusUpdate: (String) -> Unit
) {
    val buffer = ByteArray(4096)
    try {
        while (isActive) {
            val bytesRead = ntripIn.read(buffer)
            if (bytesRead <= 0) break

            btOut.write(buffer, 0, bytesRead)
            // The callback gets its own copy because the next read overwrites the shared buffer.
            val rtcmData = buffer.copyOf(bytesRead)
            withContext(Dispatchers.Main) {
                deliverRtcmData(onRtcmDataReceived, rtcmData, bytesRead)
            }
        }
    } catch (e: IOException) {
        // An IO error is reported only while the scope is still active.
        if (isActive) {
            withContext(Dispatchers.Main) {
                reportReadError(onError, e)
            }
        }
    }

    withContext(Dispatchers.Main) {
        reportNtripStreamEnded(onStatusUpdate)
    }
}
