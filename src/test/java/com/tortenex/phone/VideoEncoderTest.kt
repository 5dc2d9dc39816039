/*
 * Tests VideoEncoder under Robolectric. resolve is checked against a codec list the test edits
 * through ShadowMediaCodecList. prepare and release are checked by watching for the drain thread
 * by its name. addHevcEncoder is shared with MainActivityTest, which calls it before asking for
 * h265.
 */
package com.tortenex.phone

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import com.tortenex.phone.host.ShadowEncoderSurface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEncoderSurface::class])
class VideoEncoderTest {

    @Test
    fun resolveTakesHevcOnlyWhereThePhoneHasItsEncoder() {
        addHevcEncoder()
        assertEquals("hevc", VideoEncoder.resolve("hevc"))
        assertEquals("hevc", VideoEncoder.resolve("h265"))
        assertEquals("h264", VideoEncoder.resolve("h264"))
        // Resetting the list removes the added encoder, so HEVC falls back to h264.
        ShadowMediaCodecList.reset()
        assertEquals("h264", VideoEncoder.resolve("hevc"))
    }

    @Test
    fun prepareGivesAnInputSurfaceAndReleaseEndsTheDrainThread() {
        // Drain threads are found by name; ones left from earlier tests are subtracted.
        fun drains() = Thread.getAllStackTraces().keys.filter { it.name == "video-drain" }
        val earlier = drains()
        val encoder = VideoEncoder(1280, 720, 30, "h264") { }
        val surface = encoder.prepare()
        assertNotNull(surface)
        assertEquals(surface, encoder.inputSurface)
        // single() requires exactly one new drain thread from this prepare.
        val drain = (drains() - earlier.toSet()).single()
        encoder.release()
        // release joins the drain thread, so it is dead once release returns.
        assertFalse(drain.isAlive)
        assertNull(encoder.inputSurface)
    }

    companion object {
        fun addHevcEncoder() {
            // Adds an HEVC encoder supporting surface input to Robolectric's codec list, enough
            // for hasEncoder to find the HEVC MIME type.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("stand-in.hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                    .setIsEncoder(true)
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                        profile = CodecProfileLevel.HEVCProfileMain; level = CodecProfileLevel.HEVCMainTierLevel41
                    }))
                    .setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                    .build())
                .build())
        }
    }
}
