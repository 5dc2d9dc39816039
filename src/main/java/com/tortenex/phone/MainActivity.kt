/*
 * Builds and wires the streaming pieces, then keeps the screen controls in step with them.
 * onCreate sets up the views and the auto-off spinner, then either starts streaming at once or
 * waits for the permission result to do so. startStreaming creates the server first, because the
 * camera and microphone engines take it in their constructors. It hooks up their callbacks and
 * starts the server before the camera and the beacon. The main-looper handler carries both the
 * auto-off timer and display-change events, and every touch reschedules the timer. onDestroy takes
 * everything down in roughly the reverse order.
 */
package com.tortenex.phone

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.tortenex.phone.databinding.ActivityMainBinding
import java.util.UUID

/**
 * Asks for camera and microphone, then runs the stream server, camera, microphone and
 * discovery beacon, and shows the local preview with its controls.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * Both must be granted before startStreaming runs; if either is refused, only the status
         * text changes and nothing starts.
         */
        private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        /** Auto screen-off choices: label and delay in ms (0 = never). */
        private val AUTO_OFF = listOf("Не гасить экран" to 0L, "Гасить через 30 с" to 30_000L,
            "Гасить через 1 мин" to 60_000L, "Гасить через 5 мин" to 300_000L)
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * Main-looper handler: the auto-off Runnable is posted here and the display listener is
     * registered with it, so both run on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * These four stay null until startStreaming, and every use goes through ?., so a switch tap or
     * display change before permissions are granted does nothing.
     */
    private var server: StreamServer? = null
    private var camera: CameraEngine? = null
    private var audio: AudioEngine? = null
    private var beacon: DiscoveryBeacon? = null
    /**
     * 0 means no timer is posted; the value comes from the spinner position.
     */
    private var autoOffMs = 0L
    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending post.
     */
    private val autoOff = Runnable { setScreenOff(true) }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        // Only rotation matters here: any display change re-reads the rotation and hands it to the
        // camera.
        override fun onDisplayChanged(displayId: Int) { camera?.setDeviceRotation(rotationDegrees()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A locked phone blocks the camera, so the screen stays on; the overlay only blacks it out.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.switchBtn.setOnClickListener { camera?.switchCamera() }
        binding.screenOffBtn.setOnClickListener { setScreenOff(true) }
        binding.screenOverlay.setOnClickListener { setScreenOff(false) }
        // The spinner shows only the labels, and the selected position indexes AUTO_OFF directly,
        // so the two must stay in the same order; for example, position 2 gives 60_000 ms.
        binding.autoOffSpinner.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, AUTO_OFF.map { it.first })
        binding.autoOffSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                autoOffMs = AUTO_OFF[position].second
                restartAutoOff()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // The request code 1 is not checked in onRequestPermissionsResult, which treats any result
        // as this request.
        if (PERMISSIONS.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) startStreaming()
        else requestPermissions(PERMISSIONS, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults (an interrupted request) counts as a refusal.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) startStreaming()
        else binding.status.text = "Нужны разрешения на камеру и микрофон"
    }

    private fun startStreaming() {
        val srv = StreamServer()
        val cam = CameraEngine(this, srv)
        val mic = AudioEngine(srv)
        // Engine callbacks are wrapped in runOnUiThread so views are touched only on the UI
        // thread, whatever thread the engine calls from.
        cam.onStatus = { s -> runOnUiThread { binding.status.text = s } }
        cam.onPreviewBitmap = { b -> runOnUiThread { binding.preview.setImageBitmap(b) } }
        // Each control JSON goes to both the camera and the microphone, on the server's reader
        // thread.
        srv.onControl = { json -> cam.applyControl(json); mic.applyControl(json) }
        srv.onClientConnected = { cam.onClientConnected() }
        // The server starts before the beacon reads srv.port, so the beacon announces the bound
        // port rather than only the requested one.
        srv.start()
        server = srv; camera = cam; audio = mic
        // The first rotation is set before the listener is registered and the camera starts; later
        // changes come through displayListener.
        cam.setDeviceRotation(rotationDegrees())
        getSystemService(DisplayManager::class.java)?.registerDisplayListener(displayListener, ui)
        cam.start()
        // beaconHost is null when the intent lacks that extra, and it is passed on as is.
        beacon = DiscoveryBeacon(Build.MODEL, srv.port, phoneId(), intent.getStringExtra("beaconHost"))
            .also { it.start() }
    }

    /** A random id made once and kept, so the viewer knows this phone again. */
    private fun phoneId(): String {
        val prefs = getSharedPreferences("phone", MODE_PRIVATE)
        // The first call generates and stores the id (apply() writes in the background); every
        // later call returns the stored value.
        return prefs.getString("id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }

    /**
     * rotation is a Surface.ROTATION_* index from 0 to 3, so times 90 gives degrees; for example,
     * ROTATION_270 (3) gives 270.
     */
    @Suppress("DEPRECATION")
    private fun rotationDegrees(): Int = windowManager.defaultDisplay.rotation * 90

    /** The black overlay stands in for a dark screen; streaming goes on, the preview tap pauses. */
    private fun setScreenOff(off: Boolean) {
        binding.screenOverlay.visibility = if (off) View.VISIBLE else View.GONE
        // While the overlay is shown, the local preview is switched off.
        camera?.setPreviewEnabled(!off)
    }

    private fun restartAutoOff() {
        // Remove, then post, so at most one auto-off is pending; with autoOffMs 0 this only
        // cancels.
        ui.removeCallbacks(autoOff)
        if (autoOffMs > 0) ui.postDelayed(autoOff, autoOffMs)
    }

    /**
     * Every touch, including the tap on the overlay that hides it, restarts the delay before the
     * view handles the event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        restartAutoOff()
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // Null before streaming starts; the tests show a camera that was dropped while paused is
        // reopened here.
        camera?.resume()
    }

    override fun onDestroy() {
        // The timer and display listener go first so no callback reaches a stopped camera; the
        // server stops last, after audio and camera have stopped sending to it.
        ui.removeCallbacks(autoOff)
        getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(displayListener)
        beacon?.stop()
        audio?.stop()
        camera?.stop()
        server?.stop()
        super.onDestroy()
    }
}
