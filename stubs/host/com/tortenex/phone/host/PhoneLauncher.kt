// Stand-in for the phone itself: runs MainActivity under Robolectric (the host) with the stand-in
// devices, permissions granted as a user would and the beacon pointed at 127.0.0.1. Robolectric's
// clock follows real time; commands come from standard input:
//   tap <view id name> | select <spinner position> | rotate <degrees> | pause | resume | screen | quit
package com.tortenex.phone.host

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.tortenex.phone.MainActivity
import com.tortenex.phone.R
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

fun main() {
    val result = JUnitCore.runClasses(PhoneLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEncoderSurface::class])
class PhoneLauncher {

    companion object {
        /** Starts MainActivity from the launcher with the stand-in devices; the user grants
         *  what it asks for. */
        fun launch(): ActivityController<MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            StandInDevices.installCameras(app)
            StandInDevices.installMicrophone()
            val intent = Intent(app, MainActivity::class.java).putExtra("beaconHost", "127.0.0.1")
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            val activity = controller.get()
            shadowOf(activity).lastRequestedPermission?.let { asked ->
                shadowOf(app).grantPermissions(*asked.requestedPermissions)
                // On a phone, the system calls onRequestPermissionsResult after the user answers
                // the dialog; here it is called at once. The zero-filled IntArray makes every
                // entry PERMISSION_GRANTED, which is 0.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size))
            }
            return controller
        }

        /** A finger tap in the middle of the view, as the screen would deliver it. */
        fun tap(activity: MainActivity, view: View) {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val x = at[0] + view.width / 2f
            val y = at[1] + view.height / 2f
            val t = SystemClock.uptimeMillis()
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // Events go straight to dispatchTouchEvent on the calling thread, rather than
                // arriving through the window's input pipeline as on a device.
                activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun screen(activity: MainActivity): String {
            val status = activity.findViewById<TextView>(R.id.status)!!.text
            val overlay = activity.findViewById<View>(R.id.screenOverlay)!!.visibility == View.VISIBLE
            val preview = activity.findViewById<ImageView>(R.id.preview)!!.drawable != null
            return "status: $status | overlay: ${if (overlay) "shown" else "hidden"} | " +
                "preview: ${if (preview) "bitmap" else "empty"}"
        }
    }

    @Test
    fun run() {
        val controller = launch()
        val activity = controller.get()
        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { commands.put(it) }
            commands.put("quit")
        }
        println("phone: running; commands: tap <id>, select <n>, rotate <deg>, pause, resume, screen, quit")
        var last = Instant.now()
        while (true) {
            val line = commands.poll()
            if (line == null) {
                Thread.sleep(20)
                val now = Instant.now()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.between(last, now))
                last = now
                continue
            }
            val words = line.trim().split(Regex("\\s+"))
            try {
                when (words[0]) {
                    "tap" -> {
                        val view = activity.findViewById<View>(
                            activity.resources.getIdentifier(words[1], "id", activity.packageName))
                        if (view == null || !view.isShown) println("tap: ${words[1]} is not on screen")
                        else tap(activity, view)
                    }
                    "select" -> activity.findViewById<Spinner>(R.id.autoOffSpinner)!!.setSelection(words[1].toInt())
                    "rotate" -> shadowOf(activity.windowManager.defaultDisplay).setRotation(words[1].toInt() / 90 % 4)
                    "pause" -> controller.pause()
                    "resume" -> controller.resume()
                    "screen" -> println(screen(activity))
                    "quit" -> break
                    "" -> {}
                    else -> println("unknown command: $line")
                }
            } catch (e: RuntimeException) {
                println("${words[0]}: ${e.message}")
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        controller.pause().stop().destroy()
        println("phone: stopped")
    }
}
