/*
 * Tests NtripClient's GGA parsing, its source-table fetch in callback and coroutine form,
 * reconnection, and the relay in connectToNtripScope. Network tests run against a local
 * NtripCaster, and the relay test runs on in-memory streams. Results arrive on other threads, so
 * they are collected in CopyOnWriteArrayLists and awaited with Screen.waitUntil, which runs the
 * main looper while it polls. The shared caster is closed after each test.
 */
package com.example.ntripclient

import android.Manifest
import com.example.mapnavigation.Screen
import com.example.stubs.GnssReceiver
import com.example.stubs.NtripCaster
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NtripClientTest {
    /**
     * Read relative to the working directory, as in the other tests.
     */
    private val corrections = File("stubs/data/corrections.rtcm").readBytes()
    private val caster = NtripCaster(listOf("RTCM32", "VRS-RTCM31"), "user", "passwd", corrections)
    /**
     * Binds a free port and closes it at once, leaving a port with nothing listening, so a
     * connection to it is refused.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @After
    fun close() = caster.close()

    @Test
    fun parseGgaReadsDegreesWithTheirHemisphereAndGivesNothingForABadSentence() {
        // 3733.90000 S gives -(37 + 33.9 / 60) = -37.565, and 12658.70000 W gives -(126 + 58.7 /
        // 60) ≈ -126.978333. Fix quality is 4, 16 satellites, HDOP 0.5 and altitude 41.25.
        val south = NtripClient.parseGga("\$GNGGA,021500.00,3733.90000,S,12658.70000,W,4,16,0.5,41.25,M,23.4,M,1.0,0000*5C")
        assertEquals(-37.565, south.latitude!!, 1e-9)
        assertEquals(-126.978333, south.longitude!!, 1e-6)
        assertEquals(NmeaData(south.latitude, south.longitude, 41.25, 4, 16, 0.5), south)
        assertEquals("RTK고정(FIX)", NtripClient.getFixQualityDescription(south.fixQuality))
        // A sentence cut short gives an NmeaData with every field at its default, not an
        // exception.
        assertEquals(NmeaData(), NtripClient.parseGga("\$GNGGA,021500.00"))
    }

    @Test
    fun fetchMountPointsListsTheSourceTableOrReportsTheError() {
        val results = CopyOnWriteArrayList<Pair<List<String>, String?>>()
        NtripClient.fetchMountPoints("127.0.0.1", caster.port, "user", "passwd") { mounts, error -> results.add(mounts to error) }
        Screen.waitUntil { results.size == 1 }
        assertEquals(listOf("RTCM32", "VRS-RTCM31") to null, results[0])
        NtripClient.fetchMountPoints("127.0.0.1", closedPort, "user", "passwd") { mounts, error -> results.add(mounts to error) }
        Screen.waitUntil { results.size == 2 }
        // On failure the callback gets an empty list and the connection error's message.
        assertTrue(results[1].first.isEmpty() && results[1].second!!.contains("refused"))
        // an Ntrip 2.0 caster may send the table chunked, with no Content-Length
        NtripCaster(listOf("RTCM32"), "user", "passwd", corrections, chunkedTable = true).use { chunked ->
            NtripClient.fetchMountPoints("127.0.0.1", chunked.port, "user", "passwd") { mounts, error -> results.add(mounts to error) }
            Screen.waitUntil { results.size == 3 }
        }
        // Checked after use has closed the chunked caster, since the result is already stored.
        assertEquals(listOf("RTCM32") to null, results[2])
    }

    @Test
    fun connectingAgainEndsThePreviousRelay() {
        // connect is given a Bluetooth device, so the connect permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // no corrections come for a minute, so the first relay waits in its read of the caster
        val quiet = NtripCaster(listOf("RTCM32"), "user", "passwd", corrections, intervalMillis = 60_000)
        // The receiver sends only a non-GGA line.
        val receiver = GnssReceiver("00:11:22:33:44:55", "GNSS receiver", listOf("\$GNGSA,A,3*2F"), intervalMillis = 100)
        val events = CopyOnWriteArrayList<String>()
        // The first two callbacks record connect and disconnect under the relay's name, and the
        // rest do nothing.
        fun callbacks(name: String) = ConnectionCallbacks({ events.add("$name connected") }, { events.add("$name disconnected") },
            { }, { }, { }, { }, { _, _ -> })
        val client = NtripClient()
        try {
            client.connect("127.0.0.1", quiet.port, "user", "passwd", "RTCM32", receiver.device, callbacks("first"))
            Screen.waitUntil { "first connected" in events }
            // The second connect on the same client, made while the first relay is blocked
            // reading, must end the first, which is shown by its disconnect event.
            client.connect("127.0.0.1", quiet.port, "user", "passwd", "RTCM32", receiver.device, callbacks("second"))
            Screen.waitUntil { "first disconnected" in events }
        } finally {
            client.disconnect()
            receiver.close()
            quiet.close()
        }
    }

    @Test
    fun fetchMountPointsRoutineListsTheSourceTableOrReportsTheError() {
        val results = CopyOnWriteArrayList<Pair<List<String>?, String?>>()
        // Both fetches run one after the other in a single coroutine, so the results come in a
        // fixed order.
        CoroutineScope(Dispatchers.IO).launch {
            fetchMountPointsRoutine("127.0.0.1", caster.port, "user", "passwd") { mounts, error -> results.add(mounts to error) }
            fetchMountPointsRoutine("127.0.0.1", closedPort, "user", "passwd") { mounts, error -> results.add(mounts to error) }
        }
        Screen.waitUntil { results.size == 2 }
        assertEquals(listOf("RTCM32", "VRS-RTCM31") to null, results[0])
        // Unlike fetchMountPoints, this version reports a failure with a null list.
        assertTrue(results[1].first == null && results[1].second!!.contains("refused"))
    }

    @Test
    fun connectToNtripScopeRelaysRtcmToTheReceiverAndGgaToTheCaster() {
        // N and E hemispheres, so both coordinates stay positive.
        val gga = "\$GNGGA,021501.00,3733.90010,N,12658.70010,E,4,16,0.5,41.25,M,23.4,M,1.0,0000*58"
        val btOut = ByteArrayOutputStream()
        val ntripOut = ByteArrayOutputStream()
        val rtcm = CopyOnWriteArrayList<Int>()
        val lines = CopyOnWriteArrayList<String>()
        val parsed = CopyOnWriteArrayList<NmeaData>()
        val statuses = CopyOnWriteArrayList<String>()
        // Corrections read from the caster side go to btOut. The Bluetooth side sends a GST line
        // and then a GGA line, and anything forwarded upstream goes to ntripOut.
        CoroutineScope(Dispatchers.IO).connectToNtripScope(
            ByteArrayInputStream(corrections), btOut, { _, n -> rtcm.add(n) }, { statuses.add("error $it") }, { statuses.add(it) },
            ByteArrayInputStream("\$GNGST,1,2,3,4,5,0.01,0.01,0.02*4B\r\n$gga\r\n".toByteArray()), ntripOut,
            { lines.add(it) }, { parsed.add(it) }
        )
        // Both in-memory inputs reach their end, and each side reports it in its own status.
        Screen.waitUntil { "Ntrip stream ended." in statuses && "Bluetooth stream ended." in statuses }
        assertArrayEquals(corrections, btOut.toByteArray())
        // All the corrections arrive in one callback with their full length.
        assertEquals(listOf(corrections.size), rtcm)
        // Only the GGA line is forwarded upstream, with CRLF; the GST line is not.
        assertEquals("$gga\r\n", ntripOut.toString())
        // Both incoming lines are reported, but only the GGA is parsed.
        assertEquals(2, lines.size)
        assertEquals(listOf(NtripClient.parseGga(gga)), parsed)
        assertTrue("Sent GPGGA to Ntrip server." in statuses)
    }
}
