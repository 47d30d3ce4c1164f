/*
 * Sends a fixed handshake-success message to the status callback.
 */
package com.example.ntripclient

suspend fun reportHandshakeSuccessful(onStatusUpdate: (String) -> Unit) {
    onStatusUpdate("Ntrip server handshake successful.")
}
