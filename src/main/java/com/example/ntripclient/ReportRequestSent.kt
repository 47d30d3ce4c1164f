/*
 * Sends a fixed request-sent message to the status callback.
 */
package com.example.ntripclient

suspend fun reportRequestSent(onStatusUpdate: (String) -> Unit) {
    onStatusUpdate("Sent Ntrip request.")
}
