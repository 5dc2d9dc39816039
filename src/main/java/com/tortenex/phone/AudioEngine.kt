/*
 * Streams microphone audio to a StreamServer on a background thread that is switched on and off by
 * control messages or direct calls. setEnabled, guarded by a lock, either starts the capture
 * thread or calls stop. The thread builds an AudioRecord, then reads fixed blocks and forwards
 * each one only while the server reports a connection. stop clears the flags, waits for the thread
 * to end and only then stops and releases the recorder.
 */
package com.tortenex.phone

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Captures the phone microphone as 16-bit mono PCM at 48 kHz and hands it to
 * the stream server while a client is connected. Runs only while mic capture
 * is enabled.
 */
class AudioEngine(private val server: StreamServer) {

    companion object { private const val TAG = "AudioEngine"
        const val SAMPLE_RATE = 48000
        const val CHANNELS = 1
        const val BITS = 16
    }

    /**
     * The loop checks this before each block, so clearing it ends the read loop and lets stop's
     * join return.
     */
    @Volatile private var running = false
    @Volatile var enabled = false
        private set
    private var thread: Thread? = null
    private var record: AudioRecord? = null
    private val lock = Any()

    /**
     * Acts only on a boolean "mic" key; malformed JSON or a non-boolean value is swallowed and
     * changes nothing.
     */
    fun applyControl(json: String) {
        try {
            val o = JSONObject(json)
            if (o.has("mic")) setEnabled(o.getBoolean("mic"))
        } catch (e: Exception) { /* ignore */ }
    }

    fun setEnabled(on: Boolean) {
        synchronized(lock) {
            // Repeating the current state does nothing, so duplicate control messages don't
            // restart capture.
            if (on == enabled) return
            enabled = on
            if (on) start() else stop()
        }
    }

    private fun start() {
        if (running) return
        running = true
        thread = thread(name = "phone-audio") { loop() }
    }

    fun stop() {
        synchronized(lock) {
            running = false
            enabled = false
            val t = thread; thread = null
            // Joining first means the loop thread has left read() before the recorder is stopped
            // and released.
            t?.let { try { it.join() } catch (e: InterruptedException) { } }
            try { record?.stop() } catch (e: Exception) { }
            try { record?.release() } catch (e: Exception) { }
            record = null
        }
    }

    private fun loop() {
        try {
            val ch = AudioFormat.CHANNEL_IN_MONO
            val enc = AudioFormat.ENCODING_PCM_16BIT
            val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, ch, enc)
            // 48000*1*16/8/5 = 19200 bytes, so the buffer holds at least 200 ms even when the
            // platform minimum is smaller.
            val bufSize = maxOf(min, SAMPLE_RATE * CHANNELS * BITS / 8 / 5) // ~200ms
            val rec = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, ch, enc, bufSize)
            // Stored before the state check so that stop can still release a recorder that failed
            // to initialise.
            record = rec
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord init failed"); return
            }
            rec.startRecording()
            // ~40 ms blocks of 16-bit mono 48k = 48000*2/25 = 3840 bytes
            val block = ByteArray(1920 * 2)
            while (running) {
                val n = rec.read(block, 0, block.size)
                // Only the n bytes actually read are passed on; blocks read while no client is
                // connected are dropped.
                if (n > 0 && server.isConnected()) server.sendAudio(block, n)
            }
        } catch (e: Exception) { Log.e(TAG, "audio loop", e) }
    }
}
