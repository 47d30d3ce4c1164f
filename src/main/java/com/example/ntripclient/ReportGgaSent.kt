/*
 * Posts a sent-GGA status, then hands the NtripClient.parseGga result to the NMEA callback.
 */
package com.example.ntripclient

internal fun reportGgaSent(
    onStatusUpdate: (String) -> Unit,
    onNmeaReceived: (NmeaData) -> Unit,
    nmeaLine: String
) {
    onStatusUpdate("Sent GPGGA to Ntrip server.")
    onNmeaReceived(NtripClient.parseGga(nmeaLine))
}
