/*
 * Sends a status message that names the server address and port.
 */
package com.example.ntripclient

suspend fun reportConnecting(
    onStatusUpdate: (String) -> Unit, serverIp: String, port: Int
) {
    onStatusUpdate("Connecting to Ntrip server: $serverIp:$port")
}
