/*
 * Stand-in GNSS receiver for the tests and the launcher: the Bluetooth SPP receiver the app talks
 * to, made of Robolectric's Bluetooth shadows. It is a bonded device; its socket input is fed with
 * the given NMEA lines, one every interval and over again, and what the app writes to the socket
 * (the RTCM corrections) is collected.
 */
package com.example.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

class GnssReceiver(
    address: String,
    name: String,
    private val nmeaLines: List<String>,
    private val intervalMillis: Long = 1000
) : Closeable {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val received = ByteArrayOutputStream()
    @Volatile private var closed = false

    init {
        shadowOf(device).setName(name)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        // Robolectric hands every caller the same SPP socket, so this is the one the app connects.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(SPP))
        thread(isDaemon = true, name = "gnss-receiver-out") {
            while (!closed) {
                for (line in nmeaLines) {
                    if (closed) break
                    try {
                        socket.inputStreamFeeder.write("$line\r\n".toByteArray(Charsets.US_ASCII))
                        socket.inputStreamFeeder.flush()
                    } catch (e: IOException) {
                        // The app's reader is not there yet or has gone; the line is lost, as on air.
                    }
                    Thread.sleep(intervalMillis)
                }
            }
        }
        thread(isDaemon = true, name = "gnss-receiver-in") {
            val buffer = ByteArray(4096)
            while (!closed) {
                try {
                    val n = socket.outputStreamSink.read(buffer)
                    if (n > 0) synchronized(received) { received.write(buffer, 0, n) } else Thread.sleep(50)
                } catch (e: IOException) {
                    Thread.sleep(50)
                }
            }
        }
    }

    /** All bytes the app has written to the receiver so far. */
    fun receivedBytes(): ByteArray = synchronized(received) { received.toByteArray() }

    override fun close() {
        closed = true
    }

    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
