/*
 * prepare builds the format, creates the encoder, takes its input surface, starts the codec and
 * then a drain thread. The camera may draw into the surface only after prepare returns non-null.
 * The drain thread polls output with a 10 ms timeout, copies each buffer into a new Frame, calls
 * onFrame on that thread and hands the buffer back. release clears the running flag, waits for the
 * drain thread unless it is that thread, and frees the codec and surface. A failing prepare also
 * calls release so nothing half-built is kept. resolve is a static check of what this phone can
 * encode, used before choosing a codec name.
 */
package com.tortenex.phone

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.Surface
import kotlin.concurrent.thread

/**
 * MediaCodec video encoder with surface input: the camera draws into [inputSurface], and a drain
 * thread hands every encoded output buffer to [onFrame].
 */
class VideoEncoder(
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private val codec: String,
    private val onFrame: (Frame) -> Unit
) {

    /** One encoded output buffer. */
    class Frame(val data: ByteArray, val ptsUs: Long, val keyFrame: Boolean, val config: Boolean)

    companion object {
        private const val TAG = "VideoEncoder"
        /**
         * Seconds between sync frames, passed to the codec as its I-frame interval.
         */
        private const val KEY_FRAME_INTERVAL_S = 2

        /** The codec that will really run: "hevc" where the phone has an HEVC encoder, else "h264". */
        fun resolve(name: String): String {
            // Case-insensitive: "hevc", "H265" and similar count; any other name falls to h264.
            val wantsHevc = name.equals("hevc", true) || name.equals("h265", true)
            // Asking for HEVC on a phone without an HEVC encoder quietly gives h264.
            return if (wantsHevc && hasEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC)) "hevc" else "h264"
        }

        /**
         * True if any regular codec is an encoder listing this MIME type.
         */
        private fun hasEncoder(mime: String): Boolean =
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                info.isEncoder && info.supportedTypes.any { it.equals(mime, true) }
            }
    }

    var inputSurface: Surface? = null
        private set
    private var mediaCodec: MediaCodec? = null
    @Volatile private var running = false
    private var drain: Thread? = null

    /** Starts the encoder; its input surface, or null (codec released) when it cannot start. */
    fun prepare(): Surface? {
        // Only the exact lowercase "hevc", which resolve returns, picks HEVC; anything else
        // encodes AVC.
        val mime = if (codec == "hevc") MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        return try {
            val format = MediaFormat.createVideoFormat(mime, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                // About 0.1 bit per pixel per frame: 1280x720 at 30 fps gives ~2.8 Mbit/s.
                setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 10)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL_S)
            }
            val c = MediaCodec.createEncoderByType(mime)
            // Stored before configure so that release in the catch can free a codec whose
            // configure or start fails.
            mediaCodec = c
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // MediaCodec requires createInputSurface after configure and before start.
            val surface: Surface = c.createInputSurface() ?: throw IllegalStateException("no input surface")
            inputSurface = surface
            c.start()
            // Set before the thread starts, so the loop does not exit at once.
            running = true
            drain = thread(name = "video-drain") { drainLoop(c) }
            surface
        } catch (e: Exception) {
            Log.e(TAG, "$mime ${width}x$height@$fps failed to start", e)
            release()
            null
        }
    }

    private fun drainLoop(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                // The timeout is 10_000 µs (10 ms), so the loop re-checks running regularly;
                // negative indexes (try again, format or buffer changes) are skipped.
                val i = c.dequeueOutputBuffer(info, 10_000)
                if (i < 0) continue
                val buf = c.getOutputBuffer(i)
                if (buf != null && info.size > 0) {
                    // Copied because the buffer goes back to the codec at releaseOutputBuffer and
                    // may then be overwritten.
                    val bytes = ByteArray(info.size)
                    // Reads info.size bytes from info.offset. Zero-size buffers make no Frame but
                    // are still released below.
                    buf.position(info.offset); buf.get(bytes)
                    onFrame(Frame(bytes, info.presentationTimeUs,
                        info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0,
                        info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0))
                }
                // false means nothing is rendered: the encoder has no output surface.
                c.releaseOutputBuffer(i, false)
            }
        } catch (e: IllegalStateException) {
            // A codec that has left the executing state throws IllegalStateException, which ends
            // the drain without killing the process.
            Log.w(TAG, "drain ended", e)
        }
    }

    /** Asks the running codec for a sync frame. */
    fun requestKeyFrame() {
        try {
            // The value 0 is what the MediaCodec API expects; on a stopped or released codec the
            // call throws and is only logged.
            mediaCodec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        } catch (e: IllegalStateException) { Log.w(TAG, "requestKeyFrame", e) }
    }

    fun release() {
        running = false
        // The join is skipped when release is called from onFrame on the drain thread itself,
        // which would otherwise deadlock. Otherwise it waits at most one 10 ms poll plus any
        // onFrame in progress.
        drain?.let { if (it !== Thread.currentThread()) it.join() }
        drain = null
        // Each step is guarded so a failing stop still lets release run; a second release call
        // finds only nulls.
        try { mediaCodec?.stop() } catch (_: Exception) { }
        try { mediaCodec?.release() } catch (_: Exception) { }
        mediaCodec = null
        // The surface is released last, after the codec that used it.
        inputSurface?.release(); inputSurface = null
    }
}
