/*
 * Connects to an NTRIP caster, requests its source table with Basic authentication, and reports
 * the mount point names through onResult on the main thread. The socket work runs in the caller's
 * coroutine context, so callers should start it off the main thread. Only the callback is switched
 * to Dispatchers.Main. Any exception reports null together with its message, and the socket is
 * closed in every case.
 */
package com.example.ntripclient

import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchMountPointsRoutine(
    serverIp: String,
    port: Int,
    id: String,
    pass: String,
    onResult: (List<String>?, String?) -> Unit
) {
    var socket: Socket? = null
    try {
        socket = Socket(serverIp, port)
        val outputStream: OutputStream = socket.getOutputStream()
        val inputStream: InputStream = socket.getInputStream()

        // Request the source table with Basic authentication
        val credentials = "$id:$pass"
        val base64Credentials = Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val request = "GET / HTTP/1.1\r\n" + "Host: $serverIp:$port\r\n" + "Ntrip-Version: Ntrip/2.0\r\n" + "User-Agent: NTRIP Client\r\n" + "Authorization: Basic $base64Credentials\r\n" + "Connection: close\r\n\r\n"
        outputStream.write(request.toByteArray(Charsets.UTF_8))

        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        // Reads until the server closes the stream, which the Connection: close header asks for.
        val response = reader.readText()

        // Mount point names are the second field of each STR; line
        val mountPointList = response
            .lines()
            .filter { it.startsWith("STR;") }
            .map {
                // A bare "STR;" line still splits into two fields, which gives an empty name.
                val fields = it.split(";")
                fields[1] // mount point name
            }

        withContext(Dispatchers.Main) {
            if (mountPointList.isNotEmpty()) {
                Log.d("RtkGet", "ğŸ“¡ ë§ˆìš´íŠ¸ í¬ì¸íŠ¸ ë¦¬ìŠ¤íŠ¸ íšë“: $mountPointList")
                onResult(mountPointList, null)
            } else {
                val fallbackList = listOf("[Error] STR; ì‘ë‹µì´ ì—†ìŠµë‹ˆë‹¤")
                Log.d("RtkGet", "âš ï¸ STR ì‘ë‹µ ì—†ìŒ, fallback ë¦¬ìŠ¤íŠ¸ ì‚¬ìš©: $fallbackList")
                onResult(fallbackList, null)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            onResult(null, e.message)
        }
    } finally {
        socket?.close()
    }
}
