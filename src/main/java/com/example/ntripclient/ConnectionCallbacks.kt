package com.example.ntripclient

/** What NtripClient.connect reports, in the order connectToNtrip destructures it. */
data class ConnectionCallbacks(
    val onConnected: () -> Unit,
    val onDisconnected: () -> Unit,
    val onError: (Exception) -> Unit,
    val onStatusUpdate: (String) -> Unit,
    val onNmeaReceived: (NmeaData) -> Unit,
    val onNmeaLineReceived: (String) -> Unit,
    val onRtcmDataReceived: (ByteArray, Int) -> Unit
)
