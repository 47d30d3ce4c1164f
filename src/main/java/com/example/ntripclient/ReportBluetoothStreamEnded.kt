/*
 * Posts a Bluetooth end-of-stream status, but only while the calling coroutine scope remains
 * active.
 */
package com.example.ntripclient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.reportBluetoothStreamEnded(onStatusUpdate: (String) -> Unit) {
    if (isActive) {
        onStatusUpdate("Bluetooth stream ended.")
    }
}
