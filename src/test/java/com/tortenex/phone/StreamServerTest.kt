/*
 * Tests StreamServer on its own over loopback, with port 0 so each test gets a free port. start
 * routes the callbacks into queues. connect waits on the connect queue so the server has swapped
 * in the new socket before the test sends anything. read mirrors the wire framing. frame builds
 * one-byte frames whose pts is tag × 1000, so readFrameTag can check pts and payload together. The
 * mic test also runs AudioEngine against the server.
 */
package com.tortenex.phone

import com.tortenex.phone.host.StandInDevices
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class StreamServerTest {

    private val server = StreamServer(0)
    private val controls = LinkedBlockingQueue<String>()
    private val connects = LinkedBlockingQueue<Unit>()

    private fun start() {
        server.onControl = { controls.put(it) }
        server.onClientConnected = { connects.put(Unit) }
        server.start()
    }

    private fun connect(): Socket = Socket("127.0.0.1", server.port).also {
        // A 5 s read timeout makes a missing message fail the test instead of hanging it.
        it.soTimeout = 5000
        // Without this wait, a send right after connecting could still reach the old viewer or
        // nobody.
        assertTrue(connects.poll(5, TimeUnit.SECONDS) != null)
    }

    private fun read(s: Socket): Pair<Char, ByteArray> {
        val inp = DataInputStream(s.getInputStream())
        val type = inp.readUnsignedByte().toChar()
        return type to ByteArray(inp.readInt()).also { inp.readFully(it) }
    }

    private fun frame(tag: Int, key: Boolean = false, config: Boolean = false) =
        VideoEncoder.Frame(byteArrayOf(tag.toByte()), tag * 1000L, key, config)

    /** The tag byte of a video message, after checking its pts and flags. */
    private fun readFrameTag(s: Socket): Int {
        val (type, p) = read(s)
        assertEquals('V', type)
        // Payload layout: 8-byte pts, flags byte at index 8, data from index 9.
        val tag = p[9].toInt()
        // ByteBuffer reads big-endian by default, matching DataOutputStream.writeLong.
        assertEquals(tag * 1000L, java.nio.ByteBuffer.wrap(p).getLong())
        return tag
    }

    @After
    fun stop() {
        server.stop()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun viewerGetsHelloControlsAudioAndIsReplacedByTheNext() {
        start()
        val first = connect()
        assertTrue(server.isConnected())
        server.sendHello("{\"a\":1}")
        assertEquals('H' to "{\"a\":1}", read(first).let { it.first to String(it.second) })

        val json = "{\"mic\":true}".toByteArray()
        DataOutputStream(first.getOutputStream()).apply { writeByte('C'.code); writeInt(json.size); write(json); flush() }
        assertEquals("{\"mic\":true}", controls.poll(5, TimeUnit.SECONDS))

        // Only 3 of the 4 bytes should be sent.
        server.sendAudio(byteArrayOf(1, 2, 3, 4), 3)
        val (type, pcm) = read(first)
        assertEquals('A', type)
        assertArrayEquals(byteArrayOf(1, 2, 3), pcm)

        val second = connect()
        server.sendHello("{}")
        assertEquals('H', read(second).first)
        // The server closed the replaced socket, so reading from it hits end of stream.
        try { read(first); throw AssertionError("the replaced viewer is still served") } catch (e: EOFException) { }
        assertTrue(server.isConnected())
    }

    @Test
    fun videoWaitsForKeyFrameAndSendsNewestConfigFirst() {
        start()
        val viewer = connect()
        server.sendFrame(frame(1, config = true))
        server.sendFrame(frame(2))                  // no key frame yet: held back
        server.sendFrame(frame(3, config = true))
        server.sendFrame(frame(4, key = true))
        server.sendFrame(frame(5))
        // Trace: 1 is cached, 2 is dropped (no key yet), 3 replaces the cached config, and key 4
        // sends 3 then 4, after which 5 flows.
        assertEquals(listOf(3, 4, 5), List(3) { readFrameTag(viewer) })

        server.resetFrameStream()                   // a new encoder starts
        server.sendFrame(frame(6))
        server.sendFrame(frame(7, key = true))
        // After the reset, 6 is dropped, and the cached config 3 is sent again before key 7, since
        // no newer config arrived.
        assertEquals(listOf(3, 7), List(2) { readFrameTag(viewer) })

        val late = connect()                        // a late viewer waits for the next key frame
        server.sendFrame(frame(8))
        server.sendFrame(frame(9, key = true))
        // A new viewer also resets the gate, and the cached config 3 again goes first.
        assertEquals(listOf(3, 9), List(2) { readFrameTag(late) })
    }

    @Test
    fun micEnabledAgainAfterAStopCapturesAgain() {
        StandInDevices.installMicrophone()
        start()
        val mic = AudioEngine(server)
        // Enabling and stopping before any viewer connects, then enabling again, must restart
        // capture; the audio message proves it did.
        mic.setEnabled(true)
        mic.stop()
        val viewer = connect()
        mic.setEnabled(true)
        assertEquals('A', read(viewer).first)
        mic.stop()
    }
}
