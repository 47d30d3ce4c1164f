/*
 * Starts two sibling coroutines in the receiver scope: one relays caster correction data from
 * ntripIn to btOut, the other reads receiver NMEA lines from btIn and sends GGA sentences to
 * ntripOut. Only the second Job is returned, so cancelling it leaves the first relay running;
 * cancelling the scope cancels both.
 */
package com.example.ntripclient

import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.connectToNtripScope(
    ntripIn: InputStream,
    btOut: OutputStream,
    onRtcmDataReceived: (ByteArray, Int) -> Unit,
    onError: (String) -> Unit,
    onStatusUpdate: (String) -> Unit,
    btIn: InputStream?,
    ntripOut: OutputStream,
    onNmeaLineReceived: (String) -> Unit,
    onNmeaReceived: (NmeaData) -> Unit,
): Job {
    // NTRIP → Bluetooth (RTCM correction data)
    launch {
        pumpNtripStream(
            ntripIn,
            btOut,
            onRtcmDataReceived,
            onError,
            onStatusUpdate
        )
    }

    // Bluetooth → NTRIP (stream NMEA sentences + extract GPGGA)
    return launch {
        readNmeaLines(
            btIn,
            ntripOut,
            onNmeaLineReceived,
            onStatusUpdate,
            onNmeaReceived,
            onError
        )
    }
}
