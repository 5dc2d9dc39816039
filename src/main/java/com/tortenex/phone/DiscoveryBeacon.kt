/*
 * Advertises this device on the network by sending a text datagram to UDP port 45653 from a
 * dedicated HandlerThread. start posts tick, which sends one packet to each target address and
 * then reschedules itself 1.5 s later. stop clears the flag and posts a socket close to the same
 * thread before quitting it, so the socket is only touched on that thread.
 */
package com.tortenex.phone

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Broadcasts "TORTENEX1|name|port|id" over UDP port 45653 every 1.5 s to the
 * limited broadcast address and to every interface's directed broadcast address, or to [host]
 * alone when one is given.
 */
class DiscoveryBeacon(
    private val name: String, private val tcpPort: Int, private val id: String,
    private val host: String? = null
) {

    companion object { const val PORT = 45653 }

    private var handler: Handler? = null
    private var thread: HandlerThread? = null
    /**
     * A tick that runs after stop returns without sending or rescheduling.
     */
    @Volatile private var running = false
    private var socket: DatagramSocket? = null

    fun start() {
        // Prevents a second HandlerThread when start is called twice.
        if (running) return
        running = true
        thread = HandlerThread("discovery-beacon").also { it.start() }
        handler = Handler(thread!!.looper)
        handler!!.post(::tick)
    }

    private fun tick() {
        if (!running) return
        try {
            if (socket == null) {
                socket = DatagramSocket().apply { broadcast = true }
            }
            // For name "Cam", port 8080 and id "a1" the payload is "TORTENEX1|Cam|8080|a1".
            val msg = "TORTENEX1|$name|$tcpPort|$id".toByteArray()
            for (bcast in broadcastAddresses()) {
                // A failed send to one address is skipped so the remaining addresses still get the
                // packet.
                try {
                    val pkt = DatagramPacket(msg, msg.size, bcast, PORT)
                    socket!!.send(pkt)
                } catch (e: Exception) { /* non-fatal */ }
            }
        } catch (e: Exception) {
            Log.w("RFbeacon", "send", e)
            // Any other failure, such as a host that can't be resolved, drops the socket so the
            // next tick creates a new one.
            socket?.close()
            socket = null
        }
        // Rescheduled after both success and failure, so sending continues until stop.
        handler?.postDelayed(::tick, 1500L)
    }

    /** The given host alone, else 255.255.255.255 plus each interface's directed broadcast. */
    private fun broadcastAddresses(): List<InetAddress> {
        if (host != null) return listOf(InetAddress.getByName(host))
        val out = mutableListOf<InetAddress>()
        try { out.add(InetAddress.getByName("255.255.255.255")) } catch (e: Exception) {}
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return out
            for (ni in ifaces) {
                // Down and loopback interfaces are skipped, and only addresses that report a
                // broadcast address add an entry.
                if (!ni.isUp || ni.isLoopback) continue
                for (ia in ni.interfaceAddresses) {
                    ia.broadcast?.let { out.add(it) }
                }
            }
        } catch (e: Exception) {}
        return out
    }

    fun stop() {
        running = false
        handler?.post {
            socket?.close()
            socket = null
        }
        // quitSafely still runs the close posted above, which is already due, but drops the
        // pending delayed tick.
        thread?.quitSafely()
        thread = null
        handler = null
    }
}
