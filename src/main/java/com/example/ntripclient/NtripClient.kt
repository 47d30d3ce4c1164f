/*
 * Relays RTK correction data from an NTRIP caster to a Bluetooth GNSS receiver, and sends the
 * receiver's GGA positions back to the caster. The companion object fetches the caster's source
 * table to list mount points, parses GGA sentences into NmeaData and turns fix-quality codes into
 * labels. connect tears down any earlier session and then runs connectToNtrip on an IO coroutine.
 * connectToNtrip opens the caster socket, checks the reply header, opens an RFCOMM socket and runs
 * two relay loops until both streams end or the job is cancelled. Every callback is invoked on the
 * Main dispatcher.
 */
package com.example.ntripclient

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Base64
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NtripClient {

    /**
     * Each field is set as soon as its socket is created, so disconnect can close it from another
     * thread and end a blocking read, which cancelling the job alone does not interrupt.
     */
    private var ntripSocket: Socket? = null
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * The coroutine of the current session. Each connect replaces it.
     */
    private var connectionJob: Job? = null

    companion object {
        /**
         * Returns at once and does its work on a new IO scope tied to no lifecycle. onResult runs
         * on Main with the mount names on success, or with an empty list and the exception's
         * message, which may be null, on any failure.
         */
        fun fetchMountPoints(
            serverIp: String, port: Int, id: String, pass: String,
            onResult: (mounts: List<String>, error: String?) -> Unit
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                var socket: Socket? = null
                try {
                    socket = Socket(serverIp, port)
                    val out = socket.getOutputStream()
                    val inp = socket.getInputStream()

                    // NO_WRAP keeps the base64 credentials on one line so they cannot break the
                    // header.
                    val auth = Base64.encodeToString("$id:$pass".toByteArray(), Base64.NO_WRAP)
                    val req = "GET / HTTP/1.1\r\n" +
                            "Host: $serverIp:$port\r\n" +
                            "Ntrip-Version: Ntrip/2.0\r\n" +
                            "User-Agent: NTRIP-Client/1.0\r\n" +
                            "Authorization: Basic $auth\r\n\r\n"
                    out.write(req.toByteArray())

                    val reader = BufferedReader(InputStreamReader(inp))
                    var line: String?
                    var header = ""
                    // Stays -1 when no Content-Length header arrives. An unparsable or negative
                    // value becomes 0, which leaves the body empty and yields no mounts.
                    var contentLength = -1

                    // Read header
                    while (reader.readLine().also { line = it } != null) {
                        // A blank line ends the HTTP header block.
                        if (line!!.isEmpty()) break
                        header += line + "\n"
                        if (line!!.lowercase().startsWith("content-length:")) {
                            contentLength = line!!.substringAfter(":").trim().toIntOrNull()?.takeIf { it >= 0 } ?: 0
                        }
                    }

                    // This is a substring test over the whole header text, not a parse of the
                    // status line.
                    if (!header.contains("200 OK")) {
                        throw IOException("Server returned status: $header")
                    }

                    val responseBody = StringBuilder()
                    val chunk = CharArray(8192)
                    // Reads exactly contentLength characters or stops at end of stream. For
                    // example, 20000 is read as 8192, 8192 and then 3616.
                    var remaining = contentLength
                    while (remaining > 0) {
                        val n = reader.read(chunk, 0, minOf(chunk.size, remaining))
                        if (n == -1) break
                        responseBody.append(chunk, 0, n)
                        remaining -= n
                    }
                    // Without a content length (e.g. chunked), lines are read up to the table's end
                    if (contentLength < 0) {
                        // Stops at the ENDSOURCETABLE line or at end of stream. The marker line
                        // itself is not added to the body.
                        while (reader.readLine().also { line = it } != null && !line!!.startsWith("ENDSOURCETABLE")) {
                            responseBody.append(line).append('\n')
                        }
                    }
                    val body = responseBody.toString()

                    // Source table STR records are semicolon-separated with the mount name second,
                    // so "STR;MOUNT1;..." gives "MOUNT1". CAS and NET lines are dropped.
                    val mounts = body.lines()
                        .filter { it.startsWith("STR;") }
                        .mapNotNull { it.split(";").getOrNull(1) }

                    withContext(Dispatchers.Main) {
                        onResult(mounts, null)
                    }

                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        onResult(emptyList(), e.message)
                    }
                } finally {
                    // socket is still null if the constructor threw. Errors while closing are
                    // ignored.
                    try { socket?.close() } catch (e: IOException) { }
                }
            }
        }

        /**
         * Fields are taken by position after splitting on commas: 2/3 are latitude ddmm.mmmm and
         * N/S, 4/5 are longitude dddmm.mmmm and E/W, then fix quality, satellites, HDOP and
         * altitude. Empty fields become null. A sentence with fewer than ten fields throws on
         * indexing and yields NmeaData() built with no arguments.
         */
        fun parseGga(ggaSentence: String): NmeaData {
            val parts = ggaSentence.split(",")
            return try {
                var lat = parts[2].toDoubleOrNull()
                val latDir = parts[3]
                var lon = parts[4].toDoubleOrNull()
                val lonDir = parts[5]
                val fix = parts[6].toIntOrNull()
                val sats = parts[7].toIntOrNull()
                val hdop = parts[8].toDoubleOrNull()
                val alt = parts[9].toDoubleOrNull()

                lat = lat?.let {
                    // Converts degrees-minutes to decimal degrees. For example, 3723.4567 gives
                    // deg 37 and min 23.4567, so 37 + 0.390945 = 37.390945, which is negated for
                    // "S".
                    val deg = (it / 100).toInt()
                    val min = it - (deg * 100)
                    deg + (min / 60)
                }?.let { if (latDir == "S") -it else it }

                // Longitude uses the same conversion. For example, 12658.1234 gives 126 +
                // 58.1234/60 = 126.968723, which is negated for "W".
                lon = lon?.let {
                    val deg = (it / 100).toInt()
                    val min = it - (deg * 100)
                    deg + (min / 60)
                }?.let { if (lonDir == "W") -it else it }

                NmeaData(lat, lon, alt, fix, sats, hdop)
            } catch (e: Exception) {
                NmeaData()
            }
        }

        /**
         * A null or unlisted code gives "N/A".
         */
        fun getFixQualityDescription(quality: Int?): String = when (quality) {
            0 -> "Invalid"
            1 -> "GPS fix (SPS)"
            2 -> "DGPS fix"
            3 -> "PPS fix"
            4 -> "RTK고정(FIX)"
            5 -> "유동(부동)"
            6 -> "Estimated (dead reckoning)"
            7 -> "Manual input mode"
            8 -> "Simulation mode"
            else -> "N/A"
        }
    }

    /**
     * Only one session runs per instance, because starting one first stops the previous one.
     */
    fun connect(
        serverIp: String,
        port: Int,
        id: String,
        password: String,
        mountPoint: String,
        device: BluetoothDevice,
        callbacks: ConnectionCallbacks
    ) {
        disconnect() // Cancel the previous job and close its sockets, which ends its blocking reads
        connectionJob = CoroutineScope(Dispatchers.IO).launch {
            connectToNtrip(serverIp, port, id, password, mountPoint, device, callbacks)
        }
    }

    /**
     * With nothing connected, the null checks make this do nothing. The session's own finally
     * block also closes both of its sockets.
     */
    fun disconnect() {
        connectionJob?.cancel()
        try {
            ntripSocket?.close()
            bluetoothSocket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Runs in a fixed order: caster first, then Bluetooth only after a 200 reply, then the relay.
     * coroutineScope returns once both relay loops end. A failure in either loop cancels the other
     * and reaches the catch. onDisconnected fires in every outcome, while onError fires only for
     * failures that are not cancellations.
     */
    private suspend fun connectToNtrip(
        serverIp: String, port: Int, id: String, password: String, mountPoint: String,
        device: BluetoothDevice, callbacks: ConnectionCallbacks
    ) {
        // Destructuring is positional, so this order must match the order of ConnectionCallbacks'
        // component functions.
        val (onConnected, onDisconnected, onError, onStatusUpdate, onNmeaReceived, onNmeaLineReceived, onRtcmDataReceived) = callbacks
        // This connection's own sockets: the fields may hold a newer connection's by the time it ends
        var ntripSocket: Socket? = null
        var bluetoothSocket: BluetoothSocket? = null
        try {
            withContext(Dispatchers.Main) { onStatusUpdate("Connecting to NTRIP server $serverIp:$port...") }

            // 1. Connect to NTRIP Server
            ntripSocket = Socket(serverIp, port).also { this.ntripSocket = it }
            val ntripOut = ntripSocket!!.getOutputStream()
            val ntripIn = ntripSocket!!.getInputStream()

            // 2. Send NTRIP Request
            val auth = Base64.encodeToString("$id:$password".toByteArray(), Base64.NO_WRAP)
            val ntripRequest = "GET /$mountPoint HTTP/1.1\r\n" +
                    "Host: $serverIp:$port\r\n" +
                    "Ntrip-Version: Ntrip/2.0\r\n" +
                    "User-Agent: NTRIP-Client/1.0\r\n" +
                    "Authorization: Basic $auth\r\n\r\n"
            ntripOut.write(ntripRequest.toByteArray())
            withContext(Dispatchers.Main) { onStatusUpdate("Request sent, waiting for response...") }

            // 3. Read NTRIP Response Header
            // Read a byte at a time, so correction bytes sent with the header stay in the stream
            val reader = DataInputStream(ntripIn)
            var line: String?
            var header = ""
            // readLine strips the line terminator. Once the blank line is read, the stream sits at
            // the first payload byte.
            while (reader.readLine().also { line = it } != null) {
                if (line!!.isEmpty()) break
                header += "$line\n"
            }

            // The "200 OK" test also matches the NTRIP 1 status "ICY 200 OK".
            if (header.contains("200 OK") || header.contains("ICY 200 OK")) {
                withContext(Dispatchers.Main) { onStatusUpdate("✅ NTRIP connected.") }
                withContext(Dispatchers.Main) { onStatusUpdate("Connecting Bluetooth...") }

                // 4. Connect to Bluetooth GNSS
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                try {
                    // Discovery is cancelled because it slows an RFCOMM connect. A
                    // SecurityException from a missing permission is only logged, and the
                    // connection attempt goes on.
                    if (bluetoothAdapter?.isDiscovering == true) {
                        bluetoothAdapter.cancelDiscovery()
                    }
                } catch (e: SecurityException) {
                    e.printStackTrace()

                }

                val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") // Standard SPP
                bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid).also { this.bluetoothSocket = it }
                // Blocks until connected or throws IOException. The caster socket is already open,
                // so the finally block closes it on failure.
                bluetoothSocket!!.connect()

                val btOutputStream = bluetoothSocket!!.getOutputStream()
                val btInputStream = bluetoothSocket!!.getInputStream()
                withContext(Dispatchers.Main) { onStatusUpdate("✅ Bluetooth connected. Data relay started.") }
                withContext(Dispatchers.Main) { onConnected() }

                // 5. Start Data Relay
                coroutineScope {
                    // Forwards caster bytes to the receiver unchanged. copyOf gives the callback
                    // its own array because buffer is reused on the next read; a 512-byte read,
                    // for example, passes a 512-byte copy and 512.
                    launch { // NTRIP (RTCM) -> BT (GNSS)
                        val buffer = ByteArray(4096)
                        var bytes: Int
                        while (reader.read(buffer).also { bytes = it } != -1) {
                            btOutputStream.write(buffer, 0, bytes)
                            withContext(Dispatchers.Main) { onRtcmDataReceived(buffer.copyOf(bytes), bytes) }
                        }
                    }

                    // This local reader shadows the DataInputStream, and only this coroutine
                    // writes to ntripOut.
                    launch { // BT (NMEA) -> NTRIP (for GGA if needed)
                        val reader = BufferedReader(InputStreamReader(btInputStream))
                        var nmeaLine: String?
                        while (reader.readLine().also { nmeaLine = it } != null) {
                            withContext(Dispatchers.Main) { onNmeaLineReceived(nmeaLine!!) }
                            // Only GN and GP talker GGA sentences are sent upstream. The CRLF is
                            // appended because readLine removed the terminator.
                            if (nmeaLine!!.startsWith("\$GNGGA") || nmeaLine!!.startsWith("\$GPGGA")) {
                                // Send GGA to NTRIP server
                                ntripOut.write("$nmeaLine\r\n".toByteArray())

                                // Update UI with parsed data
                                val parsedData = parseGga(nmeaLine!!)
                                withContext(Dispatchers.Main) { onNmeaReceived(parsedData) }
                            }
                        }
                    }
                }
                // Reached only when both streams reach end of stream without an exception.
                withContext(Dispatchers.Main) { onStatusUpdate("Disconnected") }
            } else {
                throw IOException("Ntrip server connection failed. Response:\n$header")
            }
        } catch (e: Exception) {
            // Cancellation from disconnect or a new connect is not reported as an error.
            if (e !is CancellationException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { onError(e) }
            }
        } finally {
            // Also after a cancel (disconnect or a new connect), so the end is reported and the sockets closed
            withContext(NonCancellable + Dispatchers.Main) {
                // NonCancellable lets this switch to Main run inside a cancelled job, where a
                // plain withContext would throw at once.
                onDisconnected()
            }
            try {
                // These are the local sockets, not the fields, so a newer session's sockets are
                // never closed here.
                ntripSocket?.close()
                bluetoothSocket?.close()
            } catch (e: IOException) { e.printStackTrace() }
        }
    }
}
