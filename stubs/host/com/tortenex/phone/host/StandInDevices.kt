// Stand-ins for the phone's devices under Robolectric (the host): its three cameras, its
// microphone and its hardware video encoder's input surface. Used by the phone launcher and tests.
package com.tortenex.phone.host

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.AudioRecord
import android.media.MediaCodec
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The hardware encoder's input surface, which Robolectric's MediaCodec does not make. */
@Implements(MediaCodec::class)
class ShadowEncoderSurface : ShadowMediaCodec() {
    /**
     * Unlike MediaCodec, which throws IllegalStateException unless this is called after configure
     * with the encode flag and before start, this gives a new Surface at any time and never checks
     * the codec's state.
     */
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}

object StandInDevices {

    /** Registers a back main lens ("0"), a back wide lens ("1") and a front lens ("2"). */
    fun installCameras(context: Context) {
        val cm = Shadow.extract<ShadowCameraManager>(context.getSystemService(CameraManager::class.java))
        cm.addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK, 5.4f, SizeF(7.4f, 5.6f), 90, true,
            listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720), Size(640, 480)), 60))
        cm.addCamera("1", lens(CameraCharacteristics.LENS_FACING_BACK, 2.2f, SizeF(4.0f, 3.0f), 90, false,
            listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480)), 30))
        cm.addCamera("2", lens(CameraCharacteristics.LENS_FACING_FRONT, 3.0f, SizeF(4.6f, 3.4f), 270, false,
            listOf(Size(1280, 720), Size(640, 480)), 30))
    }

    private fun lens(facing: Int, focalMm: Float, sensor: SizeF, orientation: Int, manual: Boolean,
                     sizes: List<Size>, maxFps: Int): CameraCharacteristics {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = Shadow.extract<ShadowCameraCharacteristics>(chars)
        val caps = mutableListOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        if (manual) caps += CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, caps.toIntArray())
        s.set(CameraCharacteristics.LENS_FACING, facing)
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focalMm))
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, sensor)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 200_000_000L))
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, if (facing == CameraCharacteristics.LENS_FACING_FRONT) 0f else 10f)
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, if (manual) 8f else 2f))
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO,
            CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT))
        val fpsRanges = mutableListOf(Range(15, 30), Range(30, 30))
        if (maxFps >= 60) fpsRanges += listOf(Range(30, 60), Range(60, 60))
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges.toTypedArray())
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (size in sizes) { map.addOutputSize(ImageFormat.YUV_420_888, size); map.addOutputSize(size) }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        return chars
    }

    /** A microphone that hears a 440 Hz tone and, like a real one, delivers it in real time. */
    fun installMicrophone() {
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> Tone() }
    }

    private class Tone : ShadowAudioRecord.AudioRecordSource {
        private var sample = 0L

        /**
         * isBlocking is ignored: every read fills the whole request and then sleeps, whereas a
         * real AudioRecord in non-blocking mode returns at once with only what is buffered. The
         * tone is also timed at a fixed 48 kHz, whatever sample rate the recorder was built with.
         */
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val buf = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
            val samples = sizeInBytes / 2
            repeat(samples) {
                buf.putShort((sin(2 * PI * 440 * sample++ / 48_000) * 8_000).toInt().toShort())
            }
            // As long as the block takes to hear (Thread.sleep is real time under Robolectric).
            Thread.sleep(samples * 1_000L / 48_000)
            return samples * 2
        }
    }
}
