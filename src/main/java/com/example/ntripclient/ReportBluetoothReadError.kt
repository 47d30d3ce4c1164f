/*
 * Turns a Bluetooth IOException's message into an error callback string.
 */
package com.example.ntripclient

import java.io.IOException

internal fun reportBluetoothReadError(onError: (String) -> Unit, e: IOException) {
    onError("Bluetooth read error: ${e.message}")
}
