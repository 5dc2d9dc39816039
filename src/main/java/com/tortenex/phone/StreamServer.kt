/*
 * Runs an accept thread that swaps in each new socket under the lock and starts a reader thread
 * for it. All writers (hello, audio, video) go through write under that same lock, and a failed
 * write drops the viewer. Video passes a gate: after a connect or resetFrameStream, frames are
 * discarded until a key frame, while the latest codec config is cached and sent just ahead of it.
 * Before any viewer connects, or after stop, out is null and every send is quietly dropped.
 */
package com.tortenex.phone

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * The phone's TCP server for one PC viewer at a time. Every message, both ways, is 1 type byte,
 * a 4-byte big-endian payload length and the payload: 'H' HELLO JSON, 'V' video (8-byte ptsUs,
 * flags byte: bit 0 key frame, bit 1 codec config, then the encoded bytes) and 'A' PCM audio go
 * to the viewer; 'C' control JSON comes from it. A new viewer replaces the old one.
 */
class StreamServer(private val requestedPort: Int = DEFAULT_PORT) {

    companion object {
        private const val TAG = "StreamServer"
        const val DEFAULT_PORT = 45654
        const val FLAG_KEY = 1
        const val FLAG_CONFIG = 2
    }

    /** Called on the viewer's reader thread with each control JSON. */
    var onControl: ((String) -> Unit)? = null
    /** Called on the accept thread when a viewer has connected. */
    var onClientConnected: (() -> Unit)? = null

    /** The port the server listens on (the bound one once started). */
    val port: Int get() = serverSocket?.localPort ?: requestedPort

    /**
     * Volatile because port and isConnected read these without the lock, from other threads.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var client: Socket? = null
    private var out: DataOutputStream? = null
    // Guards client, out and the video state, so writes from the camera, encoder and audio
    // threads never interleave.
    private val lock = Any()
    /**
     * Starts true, so even the first viewer waits for a key frame.
     */
    private var waitingForKey = true
    private var lastConfig: VideoEncoder.Frame? = null

    fun start() {
        // A requestedPort of 0 binds a free ephemeral port, which port then reports. An
        // IOException from binding (for example, port in use) propagates out of start.
        val ss = ServerSocket(requestedPort)
        serverSocket = ss
        thread(name = "stream-accept", isDaemon = true) {
            // stop closes ss, which makes accept throw and ends this loop.
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (e: IOException) { break }
                // Disables Nagle so small audio and control-sized messages go out without delay.
                s.tcpNoDelay = true
                synchronized(lock) {
                    // Closing the old socket makes its reader thread fail and exit; that reader's
                    // identity check then sees a different client and leaves the new one open.
                    closeClient()
                    client = s
                    out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                    waitingForKey = true
                }
                thread(name = "stream-read", isDaemon = true) { readLoop(s) }
                // Runs outside the lock, after the reader thread has started.
                onClientConnected?.invoke()
            }
        }
    }

    fun stop() {
        try { serverSocket?.close() } catch (e: IOException) { }
        serverSocket = null
        synchronized(lock) { closeClient() }
    }

    /**
     * Unlocked snapshot; the answer can change right after it is read.
     */
    fun isConnected(): Boolean = client != null

    fun sendHello(json: String) {
        val b = json.toByteArray(Charsets.UTF_8)
        // The length is the UTF-8 byte count, not the character count: "Камера" is 6 characters
        // but 12 bytes.
        synchronized(lock) { write('H', b.size) { it.write(b) } }
    }

    fun sendAudio(pcm: ByteArray, length: Int) {
        // Only the first length bytes go out, so a caller can pass a larger reusable buffer;
        // sendAudio(4 bytes, 3) sends 3.
        synchronized(lock) { write('A', length) { it.write(pcm, 0, length) } }
    }

    /** Video waits for a key frame after a reset or a new viewer; the newest codec config goes
     *  out right before that key frame. */
    fun sendFrame(f: VideoEncoder.Frame) {
        synchronized(lock) {
            // Config frames are always cached. While waiting, they are only cached; once video
            // flows, they are also sent at once.
            if (f.config) {
                lastConfig = f
                if (waitingForKey) return
            } else if (waitingForKey) {
                if (!f.keyFrame) return
                // lastConfig survives viewer changes and resets, so a late viewer still gets a
                // config before its first key frame.
                lastConfig?.let { writeFrame(it) }
                waitingForKey = false
            }
            writeFrame(f)
        }
    }

    /** A new encoder starts: hold video back until its first key frame. */
    fun resetFrameStream() {
        synchronized(lock) { waitingForKey = true }
    }

    private fun writeFrame(f: VideoEncoder.Frame) {
        // For example, a frame that is both key and config gets flags 3.
        val flags = (if (f.keyFrame) FLAG_KEY else 0) or (if (f.config) FLAG_CONFIG else 0)
        // 9 is the 8-byte pts plus the flags byte, so a 100-byte frame is announced as 109.
        write('V', 9 + f.data.size) {
            it.writeLong(f.ptsUs); it.writeByte(flags); it.write(f.data)
        }
    }

    private fun write(type: Char, length: Int, payload: (DataOutputStream) -> Unit) {
        // With no viewer, the message is dropped without error.
        val o = out ?: return
        try {
            // Flushing each message pushes it out of the BufferedOutputStream immediately instead
            // of waiting for the buffer to fill.
            o.writeByte(type.code); o.writeInt(length); payload(o); o.flush()
        } catch (e: IOException) {
            Log.i(TAG, "viewer dropped: ${e.message}")
            // After this, out is null, so later writes return early until a new viewer connects;
            // every caller already holds the lock.
            closeClient()
        }
    }

    private fun readLoop(s: Socket) {
        try {
            val inp = DataInputStream(BufferedInputStream(s.getInputStream()))
            while (true) {
                val type = inp.readUnsignedByte()
                // The length is a signed int: a negative value throws and, like end of stream,
                // ends the loop.
                val payload = ByteArray(inp.readInt())
                inp.readFully(payload)
                // Messages of any other type are read and ignored; onControl runs here, outside
                // the lock.
                if (type == 'C'.code) onControl?.invoke(String(payload, Charsets.UTF_8))
            }
        } catch (e: Exception) { /* closed or replaced */ }
        // Only closes if this socket is still the current one, so a replaced reader never closes
        // its successor.
        synchronized(lock) { if (client === s) closeClient() }
    }

    /**
     * Must be called with the lock held, since it clears client and out that writers read under
     * it.
     */
    private fun closeClient() {
        try { client?.close() } catch (e: IOException) { }
        client = null; out = null
    }
}
