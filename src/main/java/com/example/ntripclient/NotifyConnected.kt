/*
 * Invokes the connection callback directly, with no status message.
 */
package com.example.ntripclient

suspend fun notifyConnected(onConnected: () -> Unit) {
    onConnected()
}
