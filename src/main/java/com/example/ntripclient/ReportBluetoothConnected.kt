/*
 * Sends a fixed Bluetooth-connected message to the status callback.
 */
package com.example.ntripclient

suspend fun reportBluetoothConnected(onStatusUpdate: (String) -> Unit) {
    onStatusUpdate("Bluetooth connected.")
}
