/*
 * Stand-in NTRIP caster for the tests and the launcher; it replaces a real caster on the internet
 * (Debian's str2str ends its mount answer without the empty line that NtripClient waits for).
 * It listens on 127.0.0.1 only: "GET /" gets the source table, one STR; line per mount point
 * (with a Content-Length, or chunked with none, as an Ntrip 2.0 caster may send it);
 * "GET /<mount>" with the right Basic credentials gets "200 OK", then the correction bytes again
 * every interval, like a live stream, while each line the client sends back (its GGA) is kept.
 * Wrong credentials get 401, an unknown mount point 404.
 */
package com.example.stubs

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class NtripCaster(
    private val mountPoints: List<String>,
    private val user: String,
    private val password: String,
    private val corrections: ByteArray,
    private val intervalMillis: Long = 1000,
    private val chunkedTable: Boolean = false
) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Socket>()

    /** The port it listens on, chosen by the system. */
    val port: Int get() = server.localPort

    /** Every line the clients sent after the handshake, in the order they came. */
    val receivedLines: MutableList<String> = CopyOnWriteArrayList()

    init {
        thread(isDaemon = true, name = "ntrip-caster") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                clients.add(socket)
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) = try {
        socket.use {
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.US_ASCII))
            val out = socket.getOutputStream()
            val path = reader.readLine()?.split(" ")?.getOrNull(1) ?: "/"
            val headers = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
            val credentials = headers.firstOrNull { it.startsWith("Authorization:", ignoreCase = true) }
                ?.substringAfter("Basic ", "")?.trim()
            val expected = Base64.getEncoder().encodeToString("$user:$password".toByteArray())
            when {
                path == "/" -> {
                    val table = mountPoints.joinToString("") {
                        "STR;$it;$it;RTCM 3.2;1005(10),1033(10);2;GPS+GLO;STUB;KOR;37.56;126.98;1;0;stub;none;B;N;0;\r\n"
                    } + "ENDSOURCETABLE\r\n"
                    out.write((if (chunkedTable) "HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/sourcetable\r\n" +
                        "Transfer-Encoding: chunked\r\n\r\n${table.length.toString(16)}\r\n$table\r\n0\r\n\r\n"
                    else "SOURCETABLE 200 OK\r\nServer: NTRIP stub caster\r\nContent-Type: text/plain\r\n" +
                        "Content-Length: ${table.length}\r\n\r\n$table").toByteArray(Charsets.US_ASCII))
                }
                path.removePrefix("/") !in mountPoints -> out.write("HTTP/1.0 404 Not Found\r\n\r\n".toByteArray())
                credentials != expected -> out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".toByteArray())
                else -> {
                    out.write("HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/data\r\n\r\n".toByteArray())
                    out.flush()
                    thread(isDaemon = true) {
                        try { reader.lineSequence().forEach { receivedLines.add(it) } } catch (e: Exception) { }
                    }
                    while (!socket.isClosed) {
                        Thread.sleep(intervalMillis)
                        out.write(corrections)
                        out.flush()
                    }
                }
            }
            out.flush()
        }
    } catch (e: Exception) {
        // The client went away; its stream ends here.
    } finally {
        clients.remove(socket)
    }

    override fun close() {
        server.close()
        clients.forEach { it.close() }
    }
}
