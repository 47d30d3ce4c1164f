/*
 * Passes a raw NMEA line to the line callback unchanged.
 */
package com.example.ntripclient

internal fun reportNmeaLine(onNmeaLineReceived: (String) -> Unit, nmeaLine: String) {
    onNmeaLineReceived(nmeaLine)
}
