/*
 * Sends one fixed message to the status callback, and does nothing else.
 */
package com.example.ntripclient

suspend fun reportMygpsConnected(onStatusUpdate: (String) -> Unit) {
    onStatusUpdate("MYGPS 블루투스 접속")
}
