/*
 * Posts a fixed status message, then calls the disconnect callback, in that order.
 */
package com.example.ntripclient

suspend fun notifyDisconnected(onStatusUpdate: (String) -> Unit, onDisconnected: () -> Unit) {
    onStatusUpdate("접속이 끊겼습니다")
    onDisconnected()
}
