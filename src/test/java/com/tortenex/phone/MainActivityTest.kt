/*
 * Drives the whole app through PhoneLauncher under Robolectric, with a loopback socket acting as
 * the PC viewer. Each test gets a freshly launched activity from its fields. connectViewer waits
 * for the camera status, connects to the default port and starts a thread that pushes every
 * message into a queue, ending with 'X' when the connection closes. Tests send 'C' control
 * messages and read HELLOs and audio from the queue. waitFor, idle and idleFor run the main looper
 * so posted UI work and timers happen. tearDown destroys the activity unless the test already did,
 * so the server stops and the fixed port is free for the next test.
 */
package com.tortenex.phone

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.View
import com.tortenex.phone.host.PhoneLauncher
import com.tortenex.phone.host.ShadowEncoderSurface
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCameraManager

/** What the app does, through MainActivity as the phone launcher starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEncoderSurface::class])
class MainActivityTest {

    /**
     * JUnit builds a new instance per test method, so each test launches its own activity.
     */
    private val phone = PhoneLauncher.launch()
    private val activity = phone.get()
    private var viewer: Socket? = null
    /**
     * Filled by the viewer's reader thread and drained by next().
     */
    private val messages = LinkedBlockingQueue<Pair<Char, ByteArray>>()

    @After
    fun tearDown() {
        viewer?.close()
        // Tests that destroy the activity themselves skip a second shutdown.
        if (!activity.isDestroyed) phone.pause().stop().destroy()
        ShadowAudioRecord.clearSource()
    }

    private fun status() = activity.findViewById<android.widget.TextView>(R.id.status)!!.text.toString()
    private fun overlayShown() = activity.findViewById<View>(R.id.screenOverlay)!!.visibility == View.VISIBLE
    private fun tap(id: Int) = PhoneLauncher.tap(activity, activity.findViewById(id)!!)

    /** Runs the main looper (without moving the clock) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // 500 tries with a 10 ms sleep give about 5 s of real time before failing; since the clock
        // stays still, only already-due tasks run.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun connectViewer(): JSONObject {
        waitFor("the camera") { status().startsWith("Камера: ") }
        // The default port is fixed, so only one activity's server can listen at a time.
        val s = Socket("127.0.0.1", StreamServer.DEFAULT_PORT).also { viewer = it }
        Thread {
            try {
                val inp = DataInputStream(s.getInputStream())
                while (true) {
                    val type = inp.readUnsignedByte().toChar()
                    // Same framing as StreamServer.write: type byte, big-endian length, then the
                    // payload.
                    messages.put(type to ByteArray(inp.readInt()).also { inp.readFully(it) })
                }
            } catch (e: Exception) { messages.put('X' to ByteArray(0)) }
        }.start()
        // Returns the first HELLO the viewer receives after connecting.
        return nextHello()
    }

    private fun control(json: String) {
        val b = json.toByteArray()
        DataOutputStream(viewer!!.getOutputStream()).apply { writeByte('C'.code); writeInt(b.size); write(b); flush() }
    }

    /** The next message of this type, skipping others; 'X' is the end of the connection. */
    private fun next(type: Char): ByteArray? {
        while (true) {
            // Gives null after 10 s of silence; messages of other types are skipped and lost.
            val (t, p) = messages.poll(10, TimeUnit.SECONDS) ?: return null
            if (t == type) return p
            if (t == 'X') return null
        }
    }

    private fun nextHello() = JSONObject(String(next('H') ?: throw AssertionError("no HELLO")))

    @Test
    fun startShowsTheMainLensServesHelloAndShutdownClosesTheViewer() {
        val hello = connectViewer()
        assertEquals("Камера: Основная", status())
        // "active" is the lens id as a string, not a number.
        assertEquals("0", hello.getString("active"))
        assertEquals(3, hello.getJSONArray("lenses").length())
        assertEquals("Сверхширокая", hello.getJSONArray("lenses").getJSONObject(1).getString("label"))
        assertEquals(listOf(15, 24, 30, 60), List(4) { hello.getJSONArray("fpsOptions").getInt(it) })
        // destroy stops the server, which closes the socket, so the reader thread queues 'X'.
        phone.pause().stop().destroy()
        assertTrue("shutdown closes the viewer",
            generateSequence { messages.poll(10, TimeUnit.SECONDS) }.any { it.first == 'X' })
    }

    @Test
    fun switchButtonCyclesToTheNextLens() {
        connectViewer()
        // The tap goes through dispatchTouchEvent, so it also restarts the auto-off timer.
        tap(R.id.switchBtn)
        assertEquals("1", nextHello().getString("active"))
        // The status is set through runOnUiThread, so waitFor must run the looper before it
        // changes.
        waitFor("the status of the wide lens") { status() == "Камера: Сверхширокая" }
    }

    @Test
    fun viewerControlsReopenTheCameraAndDriveTheMicrophone() {
        connectViewer()
        control("{\"fps\":30}")
        assertEquals(30, nextHello().getInt("fps"))
        // Malformed JSON must not stop later controls: the next HELLO still shows lens 2 with fps
        // 30 kept.
        control("{not json")
        control("{\"lensId\":\"2\"}")
        nextHello().let {
            assertEquals("2", it.getString("active"))
            assertEquals(30, it.getInt("fps"))
            // The capture width stays 1280 across the lens change.
            assertEquals(1280, it.getInt("width"))
        }
        control("{\"captureW\":640,\"captureH\":480}")
        nextHello().let { assertEquals(640, it.getInt("width")); assertEquals(480, it.getInt("height")) }
        // With an HEVC encoder present, resolve accepts "h265" and the HELLO reports it as "hevc".
        VideoEncoderTest.addHevcEncoder()
        control("{\"codec\":\"h265\"}")
        assertEquals("hevc", nextHello().getString("codec"))

        control("{\"mic\":true}")
        // Audio messages appear only once mic:true arrives.
        assertEquals(3840, next('A')?.size)
        control("{\"mic\":false}")
        val quietSince = System.currentTimeMillis()
        // Audio already sent may still be in flight, so the loop clears the queue and waits in 300
        // ms windows until one is silent. It fails if audio keeps coming for 5 s.
        while (true) {
            messages.clear()
            Thread.sleep(300)
            if (messages.none { it.first == 'A' }) break
            assertTrue("audio goes on after mic:false", System.currentTimeMillis() - quietSince < 5000)
        }
    }

    @Test
    fun screenOffButtonShowsTheOverlayAndATapOnItHidesIt() {
        // No viewer is needed; the overlay is purely local.
        waitFor("the camera") { status().startsWith("Камера: ") }
        tap(R.id.screenOffBtn)
        assertTrue(overlayShown())
        tap(R.id.screenOverlay)
        assertTrue(!overlayShown())
    }

    @Test
    fun autoOffComesOnAfterTheChosenDelayWithoutATouch() {
        val looper = shadowOf(Looper.getMainLooper())
        // Position 1 is the 30 s choice in AUTO_OFF.
        activity.findViewById<android.widget.Spinner>(R.id.autoOffSpinner)!!.setSelection(1)  // 30 s
        // Trace: 20 s pass, the tap restarts the delay, and 20 s more is still 10 s short. The
        // final 11 s brings it to 31 s since the tap, so the overlay shows.
        looper.idleFor(Duration.ofSeconds(20))
        // The status text has no click handler, so this tap only restarts the timer through
        // dispatchTouchEvent.
        tap(R.id.status)
        looper.idleFor(Duration.ofSeconds(20))
        assertTrue("a touch restarts the delay", !overlayShown())
        looper.idleFor(Duration.ofSeconds(11))
        assertTrue(overlayShown())
    }

    @Test
    fun displayRotationReachesTheNextHello() {
        // The display starts at rotation 0, which the HELLO reports as 90; after the display turns
        // to 90 it reports 0.
        assertEquals(90, connectViewer().getInt("rotation"))
        shadowOf(activity.windowManager.defaultDisplay).setRotation(1)  // 90 degrees
        // Idling delivers onDisplayChanged to the listener registered on the main-looper handler.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, nextHello().getInt("rotation"))
    }

    @Test
    fun backInTheForegroundRecoversADroppedCamera() {
        connectViewer()
        // Drops the camera device from under the running engine.
        Shadow.extract<ShadowCameraManager>(activity.getSystemService(CameraManager::class.java)).triggerDisconnect()
        // Pause then resume runs onResume, whose camera.resume() must reopen it; a fresh HELLO on
        // lens 0 shows it did.
        phone.pause().resume()
        assertEquals("0", nextHello().getString("active"))
    }

    @Test
    @Config(shadows = [ShadowFirstSessionFails::class])
    fun aSessionThatFailsToConfigureReopensTheCamera() {
        waitFor("a session on the reopened camera") {
            // Each try advances the clock 100 ms so a delayed retry can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))  // on to the retry
            // Two sessions: the one forced to fail and the one on the reopened camera.
            ShadowFirstSessionFails.sessions == 2
        }
    }

    @Test
    fun beaconAnnouncesThePhoneOnLoopbackEveryTick() {
        // Binding the beacon port on this host works because PhoneLauncher points the beacon at
        // 127.0.0.1.
        DatagramSocket(DiscoveryBeacon.PORT).use { udp ->
            udp.soTimeout = 10_000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))  // the next tick
            val p = DatagramPacket(ByteArray(512), 512)
            udp.receive(p)
            // Fields are split on '|': a fixed marker, the model name (Build.MODEL is
            // "robolectric" under Robolectric), the port, then the phone id.
            val parts = String(p.data, 0, p.length).split("|")
            assertEquals(listOf("TORTENEX1", "robolectric", "45654"), parts.take(3))
            assertTrue(parts[3].isNotEmpty())
        }
    }

    @Test
    fun sizeComparatorsOrderByArea() {
        // 46341 × 46341 is 2,147,488,281, just above Int.MAX_VALUE, so an area computed in Int
        // would overflow. The expected order shows the comparators still rank it largest.
        val sizes = listOf(Size(1920, 1080), Size(640, 480), Size(46341, 46341), Size(1280, 720))
        assertEquals(listOf(640, 1280, 1920, 46341), sizes.sortedWith(SizeAreaAscending()).map { it.width })
        assertEquals(listOf(46341, 1920, 1280, 640), sizes.sortedWith(SizeAreaDescending()).map { it.width })
    }
}

/** A camera whose first capture session fails to configure; counts the sessions asked for. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class ShadowFirstSessionFails : ShadowCameraDeviceImpl() {
    /**
     * Counts every createCaptureSession call; it is only ever incremented.
     */
    companion object { @Volatile var sessions = 0 }

    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) {
        // sessions++ > 0 is false only on the first call, which gets a wrapper that reports
        // onConfigureFailed even when configuration succeeds; later calls get the real callback.
        super.createCaptureSession(outputs, if (sessions++ > 0) callback else object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) = callback.onConfigureFailed(s)
            override fun onConfigureFailed(s: CameraCaptureSession) = callback.onConfigureFailed(s)
        }, handler)
    }
}
