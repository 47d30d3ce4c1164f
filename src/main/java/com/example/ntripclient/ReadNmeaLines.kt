/*
 * Reads NMEA lines from the receiver until the stream ends or the coroutine is cancelled, echoing
 * every line to the UI and forwarding GGA sentences to the caster. Callbacks run on the Main
 * dispatcher, while the blocking reads and writes stay on the caller's dispatcher.
 */
package com.example.ntripclient

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.readNmeaLines(
    btIn: InputStream?,
    ntripOut: OutputStream,
    onNmeaLineReceived: (String) -> Unit,
    onStatusUpdate: (String) -> Unit,
    onNmeaReceived: (NmeaData) -> Unit,
    onError: (String) -> Unit,
) {
    // A null btIn throws NullPointerException here, before any reading starts.
    val btReader = BufferedReader(InputStreamReader(btIn!!, Charsets.UTF_8), 8192)
    try {
        while (isActive) {
            // A null result marks the end of the stream and leaves the loop normally.
            val nmeaLine = btReader.readLine() ?: break
            withContext(Dispatchers.Main) { onNmeaLineReceived(nmeaLine) }

            // Only GGA position sentences are sent on to the caster
            if (nmeaLine.startsWith("\$GPGGA") || nmeaLine.startsWith("\$GNGGA")) {
                // readLine strips the line terminator, so CRLF is appended again before writing.
                ntripOut.write("$nmeaLine\r\n".toByteArray(Charsets.UTF_8))
                withContext(Dispatchers.Main) { reportGgaSent(onStatusUpdate, onNmeaReceived, nmeaLine) }
            }
        }
    } catch (e: IOException) {
        // Read failures that happen after cancellation are not reported.
        if (isActive) withContext(Dispatchers.Main) { reportBluetoothReadError(onError, e) }
    }
    // Runs after both a normal end and a caught IOException.
    withContext(Dispatchers.Main) { reportBluetoothStreamEnded(onStatusUpdate) }
}
