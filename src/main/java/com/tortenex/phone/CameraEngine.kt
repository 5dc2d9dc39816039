package com.tortenex.phone

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera2 capture pipeline: enumerates the device's cameras, encodes the
 * active one through [VideoEncoder] into [StreamServer], delivers a local
 * preview bitmap and applies remote [ControlState] changes.
 */
class CameraEngine(context: Context, private val server: StreamServer) {

    companion object {
        private const val TAG = "CameraEngine"
    }

    /** Receives downscaled, upright preview frames. */
    var onPreviewBitmap: ((Bitmap) -> Unit)? = null
    var onStatus: ((String) -> Unit)? = null

    /** Sensor orientation of the lens that is actually streaming
     *  (for the local preview overlay rotation). */
    fun activeSensorOrientation(): Int = lenses.firstOrNull { it.id == activeId }?.orientation ?: 90

    /** True when the active lens is the front-facing camera — the local
     *  preview mirrors it so it reads like a selfie. */
    fun activeIsFront(): Boolean = lenses.firstOrNull { it.id == activeId }?.facing == "front"

    /** Invoked on the camera thread once a camera has opened and its
     *  capture session was started. */
    var onCameraReady: (() -> Unit)? = null

    private val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var bg: HandlerThread? = null
    private var handler: Handler? = null

    // current encode geometry + control state
    private var width = 1280
    private var height = 720
    /**
     * wantFps carries over across lens switches, while fps is recomputed per lens from its AE
     * ranges, so switching lenses can change the encoded rate.
     */
    private var wantFps = 60           // what the PC requested
    private var fps = 30               // what the sensor can actually do (fallback)
    private var codec = "h264"
    private val jpegQuality = 90
    private var encoder: VideoEncoder? = null

    // lenses
    private var lenses: List<Lens> = emptyList()
    private var activeId = ""
    @Volatile private var wantedId = ""      // desired camera (may lag while opening)
    @Volatile private var opening = false     // a camera open is in flight
    @Volatile private var previewEnabled = true // preview ImageReader is a capture target
    /**
     * Written directly by setDeviceRotation, not via the handler, so the next preview frame picks
     * up the new rotation.
     */
    @Volatile private var deviceRotationDeg = 0 // 0/90/180/270 current UI rotation

    /**
     * Written by applyControl on the caller's thread and read on the camera thread whenever a
     * request is built.
     */
    private val control = AtomicReference(ControlState())

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null   // NV21/thumbnail tap (low rate)
    private var activeChars: CameraCharacteristics? = null
    private var previewTick = 0

    fun start() {
        val t = HandlerThread("phone-cam").also { it.start() }
        bg = t; handler = Handler(t.looper)
        handler?.post {
            lenses = enumerate()
            val first = lenses.firstOrNull { it.facing == "back" } ?: lenses.firstOrNull()
            if (first != null) openCamera(first.id)
            else status("Камеры не найдены")
        }
    }

    fun stop() {
        handler?.post {
            closeSession()
            device?.close(); device = null
        }
        // quitSafely still runs the close posted above, but delayed retries that are not yet due
        // are dropped. handler is nulled so later calls post nothing.
        bg?.quitSafely(); bg = null; handler = null
    }

    fun switchCamera() {
        handler?.post {
            if (lenses.isEmpty()) return@post
            // When activeId is not found, indexOfFirst gives -1, so the cycle starts at the first
            // lens.
            val i = (lenses.indexOfFirst { it.id == activeId } + 1) % lenses.size
            openCamera(lenses[i].id)
        }
    }

    fun applyControl(json: String) {
        val o = try { JSONObject(json) } catch (e: Exception) { Log.w(TAG, "bad control", e); return }
        // lens switch → full reopen
        if (o.has("lensId")) {
            val nid = o.getString("lensId")
            if (nid != activeId && lenses.any { it.id == nid }) {
                handler?.post { openCamera(nid) }
                return
            }
        }
        // resolution change → reopen
        if (o.has("captureW") && o.has("captureH")) {
            val nw = o.getInt("captureW"); val nh = o.getInt("captureH")
            if (nw != width || nh != height) {
                handler?.post { width = nw; height = nh; openCamera(activeId) }
                return
            }
        }
        // fps change → reopen. wantFps is kept separately from the
        // sensor's granted `fps`.
        if (o.has("fps")) {
            val nf = o.getInt("fps")
            // The granted rate is compared, not the requested one. Asking for 60 on a lens whose
            // best range tops out at 30, with fps already 30, causes no reopen.
            val granted = bestAeFpsRange(nf)?.upper ?: nf
            if (granted != fps) {
                handler?.post { wantFps = nf; openCamera(activeId) }
                return
            }
            handler?.post { wantFps = nf }
        }
        // codec change → reopen
        if (o.has("codec")) {
            val nc = VideoEncoder.resolve(o.getString("codec"))
            if (nc != codec) {
                handler?.post { codec = nc; openCamera(activeId) }
                return
            }
        }

        var c = control.get()
        if (o.has("iso")) c = c.copy(iso = if (o.isNull("iso")) null else o.getInt("iso"))
        if (o.has("exposureNs")) c = c.copy(exposureNs = if (o.isNull("exposureNs")) null else o.getLong("exposureNs"))
        if (o.has("exposureComp")) c = c.copy(exposureComp = o.getInt("exposureComp"))
        if (o.has("focusDist")) c = c.copy(focusDist = if (o.isNull("focusDist")) null else o.getDouble("focusDist").toFloat())
        // Setting af explicitly clears any tapped point, which returns focus to continuous or
        // manual mode.
        if (o.has("af")) c = c.copy(af = o.getBoolean("af"), afX = -1f, afY = -1f)
        if (o.has("awbMode")) c = c.copy(awbMode = o.getInt("awbMode"))
        // colour temperature is mapped to the nearest AWB preset in applyToRequest
        if (o.has("colorTemp")) c = c.copy(colorTemp = if (!o.isNull("colorTemp")) o.getInt("colorTemp") else null)
        if (o.has("aeBandingMode")) c = c.copy(aeBanding = o.getInt("aeBandingMode"))
        if (o.has("zoom")) c = c.copy(zoom = o.getDouble("zoom").toFloat())
        // Click-to-focus: a tapped point switches to single-point AF and
        // drops any manual focus distance.
        val hasAfPoint = o.has("afPoint")
        if (hasAfPoint) {
            val p = o.getJSONArray("afPoint")
            c = c.copy(
                focusDist = null, af = true,
                afX = p.getDouble(0).toFloat(), afY = p.getDouble(1).toFloat()
            )
        }
        control.set(c)
        // re-apply live (re-trigger AF if a point was tapped, or zoom moved while one is set)
        val hasAfTrack = hasAfPoint || (o.has("zoom") && c.afX >= 0f)
        // Live controls need no new session; the repeating request is rebuilt from the new state.
        handler?.post { updateRepeating(); if (hasAfTrack) triggerAf() }
    }

    // ---------- camera open ----------

    @SuppressLint("MissingPermission")
    private fun openCamera(id: String) {
        // Each request records its target first. While an open is in flight the call returns here,
        // and onOpened reopens with the latest wantedId, so rapid switches collapse into one extra
        // open instead of overlapping opens.
        wantedId = id                      // remember even if we can't open yet
        if (opening) return                // already in flight; we'll follow wantedId
        opening = true
        closeSession(); device?.close(); device = null
        activeId = id
        // activeChars must be set before bestAeFpsRange reads it. If the lookup fails it stays
        // null and fps falls back to 30.
        activeChars = try { cm.getCameraCharacteristics(id) } catch (_: Exception) { null }
        // Choose the sensor-granted fps closest below the wanted rate.
        val range = bestAeFpsRange(wantFps)
        fps = range?.upper ?: 30
        Log.i(TAG, "fps: want $wantFps → AE-max $fps (AE ranges ${activeChars?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.joinToString()})")
        // Log the maximum frame rate per PRIV (SurfaceTexture) output size,
        // derived from the minimum frame duration; informational only.
        activeChars?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.let { map ->
            val privRates = map.getOutputSizes(SurfaceTexture::class.java)?.joinToString {
                val d = try { map.getOutputMinFrameDuration(SurfaceTexture::class.java, it) } catch (_: Exception) { 0L }
                "${it.width}x${it.height}:${if (d > 0) (1e9 / d).toInt() else 0}"
            }
            Log.i(TAG, "PRIV sensor maxfps/size: $privRates")
        }
        try {
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(cam: CameraDevice) {
                    opening = false
                    // The selection changed during the open, so this device is closed and the
                    // newest wanted camera is opened instead.
                    if (id != wantedId) {              // selection moved on while opening
                        cam.close(); openCamera(wantedId); return
                    }
                    val range = bestAeFpsRange(wantFps)
                    val grantedFps = range?.upper ?: fps
                    // fps was fixed before the open. If the best AE range now gives a different
                    // ceiling, the device is reopened so the encoder is built with the rate the
                    // sensor delivers.
                    if (grantedFps != fps) {
                        cam.close(); openCamera(id); return // wrong fps for encoder → reopen
                    }
                    device = cam
                    startSession(cam)
                    sendHello()
                    status("Камера: ${labelOf(id)}")
                    onCameraReady?.invoke()
                }
                override fun onDisconnected(cam: CameraDevice) {
                    opening = false
                    // device is cleared only if it is this camera, so a callback from an older
                    // camera cannot drop a newer device.
                    cam.close(); if (cam == device) device = null
                    scheduleRetry()
                }
                override fun onError(cam: CameraDevice, error: Int) {
                    opening = false
                    cam.close(); if (cam == device) device = null
                    Log.e(TAG, "camera error $error")
                    status("Камера занята/заблокирована (код $error). Разблокируйте телефон…")
                    scheduleRetry()
                }
            }, handler)
        } catch (e: Exception) {
            opening = false
            Log.e(TAG, "openCamera", e)
            status("Не удалось открыть камеру, повтор…")
            scheduleRetry()
        }
    }

    private fun scheduleRetry() {
        handler?.postDelayed({
            // The retry is skipped if a camera opened meanwhile. An empty wantedId means no camera
            // was ever requested.
            if (device == null && wantedId.isNotEmpty()) openCamera(wantedId)
        }, 1500)
    }

    /** Called when returning to foreground — recover a dropped camera. */
    fun resume() {
        handler?.post {
            if (device == null && wantedId.isNotEmpty()) openCamera(wantedId)
        }
    }

    /** Pause/resume the local preview tap (ImageReader/JPEG copy) without
     *  touching the encoding path. */
    fun setPreviewEnabled(on: Boolean) {
        handler?.post {
            if (previewEnabled == on) return@post
            previewEnabled = on
            updateRepeating()   // add/remove the ImageReader target
        }
    }

    /** The current UI rotation (0/90/180/270). Used to compute the
     *  effective orientation each lens needs; re-sends HELLO while a
     *  camera is open. */
    fun setDeviceRotation(deg: Int) {
        deviceRotationDeg = deg
        handler?.post {
            if (device != null) sendHello()
        }
    }

    /** The viewer connected: push a fresh HELLO and ask for a keyframe.
     *  No-op when no camera is open. */
    fun onClientConnected() {
        handler?.post {
            if (device != null) {
                sendHello()
                // HELLO goes first so the viewer knows the geometry, then a keyframe lets it start
                // decoding.
                encoder?.requestKeyFrame()
            }
        }
    }

    /** If the configured capture size isn't one this camera actually
     *  offers, snap to a real size of this camera no larger than it,
     *  preferring the same aspect. Applied before the encoder/session
     *  is created. */
    private fun clampCaptureToLens() {
        val lens = lenses.firstOrNull { it.id == activeId } ?: return
        if (lens.sizes.isEmpty()) return
        if (lens.sizes.any { it.width == width && it.height == height }) return
        val aspect = width.toDouble() / height
        // lens.sizes is sorted largest first, so the first match is the biggest size that fits.
        // When nothing is small enough, the lens's smallest size is used.
        val pool = lens.sizes.filter { it.width <= width && it.height <= height }
        // A tolerance of 0.02 separates 16:9 (1.778) from 16:10 (1.6) and 4:3 (1.333).
        val snapped = pool.firstOrNull { Math.abs(it.width.toDouble() / it.height - aspect) < 0.02 }
            ?: pool.firstOrNull() ?: lens.sizes.last()
        width = snapped.width; height = snapped.height
    }

    // ---------- session ----------

    private fun startSession(cam: CameraDevice) {
        try {
            // Encoder + ImageReader + capture session.
            clampCaptureToLens()
            codec = VideoEncoder.resolve(codec)
            var enc = VideoEncoder(width, height, fps, codec) { f -> server.sendFrame(f) }
            var inputSurface = enc.prepare()
            // A null input surface means the encoder could not start. Only non-H.264 codecs get a
            // second try with H.264, and codec is updated so HELLO reports what actually runs.
            if (inputSurface == null && codec != "h264") {
                // the requested codec failed to start; retry with H.264
                Log.w(TAG, "$codec encoder failed to start → falling back to h264")
                codec = "h264"
                enc = VideoEncoder(width, height, fps, codec) { f -> server.sendFrame(f) }
                inputSurface = enc.prepare()
            }
            if (inputSurface == null) throw RuntimeException("video encoder unavailable")
            encoder = enc
            // Fresh session never continues a stale stream.
            server.resetFrameStream()

            val preview = pickPreviewSize()
            reader = ImageReader.newInstance(preview.width, preview.height, ImageFormat.YUV_420_888, 2)
                .apply {
                    setOnImageAvailableListener({ r ->
                        val img = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                        try {
                            // Only every second frame is converted, which halves the JPEG and
                            // bitmap work.
                            if (onPreviewBitmap != null && (++previewTick % 2 == 0)) { // cap preview rate
                                emitPreview(img.jpegFrom())
                            }
                        } catch (e: Exception) { Log.w(TAG, "preview frame", e) }
                        finally { img.close() }
                    }, handler)
                }

            // The reader surface is always part of the session. Toggling the preview only adds it
            // to or drops it from the request, so no new session is needed.
            val targets = listOf(inputSurface, reader!!.surface)
            cam.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    session = s; updateRepeating()
                }
                override fun onConfigureFailed(s: CameraCaptureSession) {
                    Log.e(TAG, "session config failed")
                    cam.close(); if (cam == device) device = null
                    scheduleRetry()
                }
            }, handler)
        } catch (e: Exception) {
            Log.e(TAG, "startSession", e)
            device?.close(); device = null
            status("Камера отключилась, повтор…")
            scheduleRetry()
        }
    }

    private fun updateRepeating() {
        val cam = device ?: return; val s = session ?: return
        val lens = lenses.firstOrNull { it.id == activeId } ?: return
        try {
            val b = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            encoder?.inputSurface?.let { b.addTarget(it) }
            if (previewEnabled) reader?.let { b.addTarget(it.surface) }
            applyToRequest(b, control.get(), lens)
            s.setRepeatingRequest(b.build(), null, handler)
        } catch (e: Exception) { Log.e(TAG, "updateRepeating", e) }
    }

    private fun applyToRequest(b: CaptureRequest.Builder, c: ControlState, lens: Lens) {
        // exposure / ISO
        if (c.iso != null || c.exposureNs != null) {
            // Manual exposure needs the MANUAL_SENSOR capability. Without it, ISO and exposure are
            // ignored and AE with compensation stays on. When only one of ISO or exposure is
            // given, the other defaults to the lens minimum ISO (or 100) or to 16 ms.
            if (lens.manual) {
                b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
                val iso = (c.iso ?: lens.isoRange?.lower ?: 100).let { lens.isoRange?.clamp(it) ?: it }
                b.set(CaptureRequest.SENSOR_SENSITIVITY, iso)
                val exp = (c.exposureNs ?: 16_000_000L).let { lens.expRange?.clamp(it) ?: it }
                b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exp)
            } else {
                b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
                val comp = lens.aeComp?.clamp(c.exposureComp) ?: c.exposureComp
                b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, comp)
            }
        } else {
            b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            val comp = lens.aeComp?.clamp(c.exposureComp) ?: c.exposureComp
            b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, comp)
        }
        // frame rate: the best AE range for the granted fps
        if (fps > 0) {
            bestAeFpsRange(fps)?.let { b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        }
        // focus
        val regions = if (c.afX >= 0f) afRegions(c) else null
        // A tapped point takes precedence over a manual distance. AF_MODE_AUTO with regions lets
        // triggerAf run a single scan, and the same region drives metering.
        if (regions != null) {
            b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
            b.set(CaptureRequest.CONTROL_AF_REGIONS, regions)
            b.set(CaptureRequest.CONTROL_AE_REGIONS, regions)
        } else if (c.focusDist != null && !c.af) {
            b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
            // Minimum focus distance is in diopters, and 0 marks a fixed-focus lens. In that case
            // 10 is used as the upper bound.
            val maxD = if (lens.maxDiopter > 0f) lens.maxDiopter else 10f
            b.set(CaptureRequest.LENS_FOCUS_DISTANCE, c.focusDist.coerceIn(0f, maxD))
        } else {
            b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        }
        // white balance: a Kelvin value snaps to the nearest AWB preset;
        // otherwise the AWB mode is set directly.
        if (c.colorTemp != null) b.set(CaptureRequest.CONTROL_AWB_MODE, awbPresetForKelvin(c.colorTemp))
        else b.set(CaptureRequest.CONTROL_AWB_MODE, c.awbMode)
        b.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, c.aeBanding)
        // zoom
        val z = c.zoom.coerceIn(1f, lens.maxZoom)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.set(CaptureRequest.CONTROL_ZOOM_RATIO, z)
        } else if (z > 1f) {
            activeChars?.let { ch ->
                val arr = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return@let
                // Before R, zoom crops the centre of the active array; 4000×3000 at z = 2 gives
                // Rect(1000, 750, 3000, 2250). At 1× no crop region is set.
                val cw = (arr.width() / z).toInt(); val ch2 = (arr.height() / z).toInt()
                val cx = arr.left + (arr.width() - cw) / 2
                val cy = arr.top + (arr.height() - ch2) / 2
                b.set(CaptureRequest.SCALER_CROP_REGION, Rect(cx, cy, cx + cw, cy + ch2))
            }
        }
    }

    /** Nearest AWB preset supported by the active camera for a colour
     *  temperature in Kelvin; AUTO when none of the presets is available. */
    private fun awbPresetForKelvin(kelvin: Int): Int {
        val avail = activeChars?.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)?.toHashSet()
            ?: HashSet<Int>()
        val presets = listOf(
            CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT to 2700,
            CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT to 3000,
            CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT to 4200,
            CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT to 5500,
            CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT to 6500,
            CameraMetadata.CONTROL_AWB_MODE_SHADE to 7500,
        ).filter { it.first in avail }
        if (presets.isEmpty()) return CameraMetadata.CONTROL_AWB_MODE_AUTO
        // Example: 4800 K is 600 from 4200 and 700 from 5500, so FLUORESCENT is chosen. On a tie
        // the earlier, warmer preset wins, because minByOrNull keeps the first minimum.
        return presets.minByOrNull { abs(it.second - kelvin) }!!.first
    }

    /** Approximate per-channel white-balance gains for a colour temperature. */
    private fun gainsForTemp(kelvin: Int): RggbChannelVector {
        val t = ((kelvin - 2800) / 3700f).coerceIn(0f, 1f) // 0=warm..1=cold
        val r = (1.8f - t * 1.0f).coerceAtLeast(1.0f)
        val bch = (0.8f + t * 1.0f).coerceAtLeast(1.0f)
        return RggbChannelVector(r, 1.0f, 1.0f, bch)
    }

    /** Best AE target-fps range for [target]: among ranges whose ceiling
     *  ≤ target, the highest ceiling (ties → higher floor), e.g. wanting
     *  240 picks [120,240] over [15,240]. */
    private fun bestAeFpsRange(target: Int): Range<Int>? {
        val ranges = activeChars?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?: return null
        // Scoring upper * 1000 + lower ranks ranges by ceiling first and floor second, which holds
        // while floors stay below 1000. For target 60 with [15,60] and [60,60], the scores are
        // 60015 and 60060, so [60,60] wins. When every ceiling is above the target, the highest
        // ceiling is used, so the result can exceed the target.
        return ranges.filter { it.upper <= target }
            .maxByOrNull { it.upper * 1000 + it.lower }
            ?: ranges.maxByOrNull { it.upper } // all above target → highest ceiling
    }

    private fun closeSession() {
        // The session is closed before the encoder and reader so it stops targeting their surfaces
        // first. Each step is wrapped so that one failure does not leave the others open.
        try { session?.close() } catch (_: Exception) {} ; session = null
        try { encoder?.release() } catch (_: Exception) {} ; encoder = null
        try { reader?.close() } catch (_: Exception) {} ; reader = null
    }

    private fun pickPreviewSize(): Size {
        val map = activeChars?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Sizes are turned landscape so the area and aspect checks compare against the landscape
        // capture size.
        val sizes = (map?.getOutputSizes(ImageFormat.YUV_420_888) ?: emptyArray())
            .map { if (it.width < it.height) Size(it.height, it.width) else it }
            .filter { it.width * it.height >= 640 * 270 } // at least 640×270 pixels
            .sortedBy { it.width * it.height }            // smallest fit wins
        if (sizes.isEmpty()) return Size(640, 480)
        // Prefer a preview size with the capture aspect.
        val wantA = width.toDouble() / height.toDouble()
        // Sizes are sorted ascending, so this picks the smallest size above the 640×270 = 172,800
        // pixel floor whose aspect is within 0.12. For a 16:9 capture that accepts 5:3 (diff
        // 0.111) but not 4:3.
        return sizes.firstOrNull { Math.abs(it.width.toDouble() / it.height - wantA) < 0.12 }
            ?: sizes.first()
    }

    // ---------- enumeration ----------

    private fun enumerate(): List<Lens> {
        val out = ArrayList<Lens>()
        for (id in cm.cameraIdList) {
            val ch = try { cm.getCameraCharacteristics(id) } catch (_: Exception) { continue }
            val caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: intArrayOf()
            // Only cameras reporting the backward-compatible capability are listed, since the
            // standard capture templates used here are guaranteed only for those.
            if (!caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) continue
            val facing = when (ch.get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                else -> "ext"
            }
            val focals = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ?: floatArrayOf()
            val manual = caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
            val iso = ch.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
            val exp = ch.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
            val aeComp = ch.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            val diop = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
            val maxZoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ch.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.upper ?: 1f
            else ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
            val orient = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val phys = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            val area = if (phys != null) phys.width * phys.height else 0f
            // Supported sizes, normalised to landscape (w>h), deduplicated,
            // empty if the map is unreadable. Sort big→small.
            val smap = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val raw = (smap?.getOutputSizes(ImageFormat.YUV_420_888) ?: emptyArray())
                .map { if (it.width < it.height) Size(it.height, it.width) else it }
                .filter { it.width in 640..1920 }   // cap size list at 1080p
                .let { l ->
                    val seen = HashSet<Int>(); l.filter { seen.add(it.width * 10_000 + it.height) }
                }
                .sortedByDescending { it.width * it.height }
            out.add(Lens(id, "", facing, focals.firstOrNull() ?: 0f, manual, iso, exp, aeComp, diop, maxZoom, orient, area, raw))
        }
        // assign labels with the back camera's largest sensor as main
        val mainFocal = out.filter { it.facing == "back" }.maxByOrNull { it.sensorArea }?.focalMm ?: 0f
        val labelled = out.map { l ->
            val label = when {
                l.facing == "front" -> "Фронтальная"
                // Example: with the main lens at 5 mm, lenses under 3 mm are ultra-wide and lenses
                // over 8.5 mm are telephoto.
                mainFocal > 0f && l.focalMm < 0.6f * mainFocal -> "Сверхширокая"
                mainFocal > 0f && l.focalMm > 1.7f * mainFocal -> "Телефото"
                else -> "Основная"
            }
            l.copy(label = label)
        }
        // uniquify duplicate labels by order
        val seen = HashMap<String, Int>()
        return labelled.map { l ->
            val n = (seen[l.label] ?: 0) + 1; seen[l.label] = n
            // Repeated labels get a counter from the second occurrence on, so two main lenses
            // become "Основная" and "Основная 2".
            if (n > 1) l.copy(label = "${l.label} $n") else l
        }
    }

    private fun labelOf(id: String) = lenses.firstOrNull { it.id == id }?.label ?: id

    /** Rotation the raw frame needs to appear upright:
     *  (sensor − device) for back-facing and (sensor + device) for
     *  front-facing lenses. */
    private fun effectiveRotation(lens: Lens): Int {
        // Example: a back lens with sensor 90 on a device turned to 90 needs 0. A front lens with
        // sensor 270 at device 90 gives (270+90)%360 = 0. The +360 keeps the back-facing result
        // non-negative.
        return if (lens.facing == "front") {
            (lens.orientation + deviceRotationDeg) % 360
        } else {
            (lens.orientation - deviceRotationDeg + 360) % 360
        }
    }

    /** Effective rotation of the currently-active lens, 0 if none. */
    private fun activeLensRotation(): Int {
        return lenses.firstOrNull { it.id == activeId }?.let { effectiveRotation(it) } ?: 0
    }

    /** Map a normalized point from the displayed (upright) frame back into
     *  the raw frame for rotation [r]. Unchanged for 0. */
    private fun unrotate(nx: Float, ny: Float, r: Int): Pair<Float, Float> {
        // This normalises r into 0..359, so -90 is treated as 270.
        return when ((r % 360 + 360) % 360) {
            // Example for r = 90: a tap at displayed (0.2, 0.1) becomes raw (0.1, 0.8).
            90 -> Pair(ny, 1f - nx)
            180 -> Pair(1f - nx, 1f - ny)
            270 -> Pair(1f - ny, nx)
            else -> Pair(nx, ny)
        }
    }

    /**
     * Build a focus+metering region around the tapped point, mapped from
     * the displayed frame into the active array at the current zoom crop.
     */
    private fun afRegions(c: ControlState): Array<MeteringRectangle>? {
        val ch = activeChars ?: return null
        val arr = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null
        val du = c.afX.coerceIn(0f, 1f)
        val dv = c.afY.coerceIn(0f, 1f)
        // The tap is in displayed coordinates. It is rotated back into raw sensor orientation
        // before it is scaled into the crop.
        val (u, v) = unrotate(du, dv, activeLensRotation())
        val cz = c.zoom.coerceAtLeast(1f)                  // only the crop shrinks the field
        // Example: a 4000×3000 active array at zoom 2 gives a 2000×1500 crop at (1000, 750). A
        // centre tap maps to (2000, 1500), and the half-size is 1500 × 0.07 = 105.
        val sw = arr.width() / cz
        val sh = arr.height() / cz
        val ox = arr.left + (arr.width() - sw) / 2f
        val oy = arr.top + (arr.height() - sh) / 2f
        val fx = (ox + u * sw).toInt()
        val fy = (oy + v * sh).toInt()
        // half-size: 7% of the crop's short side
        val r = (minOf(sw, sh) * 0.07f).toInt().coerceAtLeast(1)
        // Corners are clamped so the rectangle stays inside the active array and keeps at least
        // one pixel of width and height, even for taps at the edges.
        val rect = Rect(
            (fx - r).coerceIn(arr.left, arr.right - 1),
            (fy - r).coerceIn(arr.top, arr.bottom - 1),
            (fx + r).coerceIn(arr.left + 1, arr.right),
            (fy + r).coerceIn(arr.top + 1, arr.bottom)
        )
        return arrayOf(MeteringRectangle(rect, 1000))
    }

    /**
     * One-shot AF trigger: a single capture with the current controls and
     * CONTROL_AF_TRIGGER_START, so each tap starts a new focus scan.
     */
    private fun triggerAf() {
        val cam = device ?: return
        val s = session ?: return
        val lens = lenses.firstOrNull { it.id == activeId } ?: return
        try {
            val b = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            encoder?.inputSurface?.let { b.addTarget(it) }
            if (previewEnabled) reader?.let { b.addTarget(it.surface) }
            applyToRequest(b, control.get(), lens)   // keeps the tapped region metered too
            // The trigger goes in a single capture rather than the repeating request, so it fires
            // once per tap instead of on every frame.
            b.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
            s.capture(b.build(), null, handler)
        } catch (e: Exception) { Log.e(TAG, "triggerAf", e) }
    }

    // ---------- info + preview ----------

    private fun sendHello() {
        val lens = lenses.firstOrNull { it.id == activeId } ?: return
        val lensArr = JSONArray().apply {
            for (l in lenses) put(JSONObject().apply {
                put("id", l.id); put("label", l.label); put("facing", l.facing)
                put("focalMm", l.focalMm.toDouble()); put("manual", l.manual)
            })
        }
        val hello = JSONObject().apply {
            put("protoVer", 1)
            put("device", Build.MODEL)
            put("active", activeId)
            put("codec", codec)
            put("width", width); put("height", height); put("fps", fps)
            // raw sensor orientation + this lens' facing
            put("orientation", lens.orientation)
            put("facing", lens.facing)
            // effective rotation for this lens at the current device rotation
            put("rotation", effectiveRotation(lens))
            put("lenses", lensArr)
            // supported resolutions for the active lens (landscape),
            // largest → smallest
            put("sizes", JSONArray().apply { lens.sizes.forEach { put("${it.width}x${it.height}") } })
            // fps presets the active lens's AE range actually supports
            val aeMax = bestAeFpsRange(60)?.upper ?: 30
            // A lens whose best range up to 60 tops out at 30 offers only 15, 24 and 30.
            put("fpsOptions", JSONArray().apply { listOf(15, 24, 30, 60).filter { it <= aeMax }.forEach { put(it) } })
            put("iso", JSONObject().apply {
                put("supported", lens.manual && lens.isoRange != null)
                put("min", lens.isoRange?.lower ?: 0); put("max", lens.isoRange?.upper ?: 0)
            })
            put("exposureNs", JSONObject().apply {
                put("supported", lens.manual && lens.expRange != null)
                put("min", lens.expRange?.lower ?: 0L); put("max", lens.expRange?.upper ?: 0L)
            })
            put("exposureComp", JSONObject().apply {
                put("min", lens.aeComp?.lower ?: 0); put("max", lens.aeComp?.upper ?: 0)
            })
            put("focus", JSONObject().apply {
                put("supported", lens.maxDiopter > 0f)
                put("minDiopter", 0.0); put("maxDiopter", lens.maxDiopter.toDouble())
            })
            put("zoom", JSONObject().apply {
                put("supported", lens.maxZoom > 1f)
                put("min", 1.0); put("max", lens.maxZoom.toDouble())
            })
            put("audio", JSONObject().apply {
                put("sampleRate", AudioEngine.SAMPLE_RATE); put("channels", AudioEngine.CHANNELS); put("bits", AudioEngine.BITS)
            })
        }
        Log.i(TAG, "HELLO: rotation=${effectiveRotation(lens)} facing=${lens.facing} devRot=${deviceRotationDeg} sensor=${lens.orientation}")
        server.sendHello(hello.toString())
    }

    private fun emitPreview(jpeg: ByteArray) {
        val cb = onPreviewBitmap ?: return
        try {
            // inSampleSize 2 halves each side, so a 1280×720 JPEG decodes to 640×360.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            var bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) ?: return
            // Apply the lens's effective rotation so the local preview is
            // displayed upright.
            val lens = lenses.firstOrNull { it.id == activeId }
            val rot = lens?.let { effectiveRotation(it) } ?: 0
            val front = lens?.facing == "front"
            if (rot != 0 || front) {
                val m = Matrix().apply {
                    // Rotating first and then scaling mirrors the already upright frame, so the
                    // flip is always horizontal on screen.
                    if (rot != 0) postRotate(rot.toFloat())
                    // Mirror only the front camera so the local preview reads
                    // like a selfie.
                    if (front) postScale(-1f, 1f)
                }
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            }
            cb(bmp)
        } catch (e: Exception) { Log.w(TAG, "preview", e) }
    }

    private fun Image.jpegFrom(): ByteArray {
        val nv21 = yuv420ToNv21(this)
        val out = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val bos = ByteArrayOutputStream(width * height / 2)
        out.compressToJpeg(Rect(0, 0, width, height), jpegQuality, bos)
        return bos.toByteArray()
    }

    private fun yuv420ToNv21(image: Image): ByteArray {
        val w = image.width; val h = image.height
        // NV21 is a full Y plane followed by interleaved V/U at quarter resolution; 640×480 gives
        // 307,200 + 153,600 = 460,800 bytes.
        val nv21 = ByteArray(w * h * 3 / 2)
        val yPlane = image.planes[0]
        val yBuf = yPlane.buffer; val yRow = yPlane.rowStride
        var pos = 0
        // The single bulk copy is used only when rows carry no padding. Otherwise each row is read
        // from its own stride offset, and the padding is dropped.
        if (yRow == w) { yBuf.get(nv21, 0, w * h); pos = w * h }
        else for (row in 0 until h) { yBuf.position(row * yRow); yBuf.get(nv21, pos, w); pos += w }
        val uP = image.planes[1]; val vP = image.planes[2]
        val uBuf = uP.buffer; val vBuf = vP.buffer
        val uRow = uP.rowStride; val vRow = vP.rowStride
        val uPx = uP.pixelStride; val vPx = vP.pixelStride
        var outPos = w * h
        for (r in 0 until h / 2) {
            var uIdx = r * uRow; var vIdx = r * vRow
            for (c in 0 until w / 2) {
                // NV21 puts V before U. Stepping by pixelStride covers both planar and interleaved
                // YUV_420_888 chroma layouts.
                nv21[outPos++] = vBuf.get(vIdx); nv21[outPos++] = uBuf.get(uIdx)
                uIdx += uPx; vIdx += vPx
            }
        }
        return nv21
    }

    private fun status(s: String) { onStatus?.invoke(s) }

    // ---------- data ----------

    data class Lens(
        val id: String, val label: String, val facing: String,
        val focalMm: Float, val manual: Boolean,
        val isoRange: Range<Int>?, val expRange: Range<Long>?,
        val aeComp: Range<Int>?, val maxDiopter: Float, val maxZoom: Float,
        val orientation: Int, val sensorArea: Float, val sizes: List<Size>
    )

    /**
     * A null field means the camera decides that value; afX below 0 means no tap point.
     */
    data class ControlState(
        val iso: Int? = null,
        val exposureNs: Long? = null,
        val exposureComp: Int = 0,
        val focusDist: Float? = null,
        // Default to continuous auto-focus; manual focus only when a focus
        // distance is set with af=false.
        val af: Boolean = true,
        val awbMode: Int = CameraMetadata.CONTROL_AWB_MODE_AUTO,
        val colorTemp: Int? = null,
        val aeBanding: Int = CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO,
        val zoom: Float = 1f,
        // Tap-to-focus(+meter) point, normalized in the displayed
        // (UI-rotated) frame ([0,0] top-left … [1,1] bottom-right).
        // Turned into sensor coords together with the active zoom/crop and
        // the lens rotation in afRegions(). -1 = no point.
        val afX: Float = -1f,
        val afY: Float = -1f
    )
}
