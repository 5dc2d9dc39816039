// Stand-in for the PC viewer (another program): waits for the phone's beacon on UDP 45653, or takes
// host and port, connects, prints one line per message received, and sends each line typed on
// standard input as a control message.
package com.tortenex.phone.host

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

fun main(args: Array<String>) {
    val (host, port) = if (args.size >= 2) args[0] to args[1].toInt() else awaitBeacon()
    val socket = Socket(host, port)
    println("CONNECTED $host:$port")
    val reader = thread(name = "viewer-read") {
        try {
            val inp = DataInputStream(BufferedInputStream(socket.getInputStream()))
            while (true) {
                val type = inp.readUnsignedByte().toChar()
                val payload = ByteArray(inp.readInt()).also { inp.readFully(it) }
                println(describe(type, payload))
            }
        } catch (e: Exception) {
            println("CLOSED ${e.message ?: ""}".trim())
        }
    }
    val out = DataOutputStream(socket.getOutputStream())
    System.`in`.bufferedReader().forEachLine { line ->
        if (line.isBlank()) return@forEachLine
        val b = line.toByteArray(Charsets.UTF_8)
        out.writeByte('C'.code); out.writeInt(b.size); out.write(b); out.flush()
    }
    reader.join()
}

private fun awaitBeacon(): Pair<String, Int> {
    DatagramSocket(45653).use { udp ->
        val p = DatagramPacket(ByteArray(1024), 1024)
        while (true) {
            udp.receive(p)
            val text = String(p.data, 0, p.length, Charsets.UTF_8)
            val parts = text.split("|")
            if (parts.size == 4 && parts[0] == "TORTENEX1") {
                println("BEACON ${p.address.hostAddress} $text")
                return p.address.hostAddress to parts[2].toInt()
            }
        }
    }
}

private fun describe(type: Char, payload: ByteArray): String = when (type) {
    'H' -> "HELLO ${String(payload, Charsets.UTF_8)}"
    'V' -> {
        val b = ByteBuffer.wrap(payload)
        val pts = b.getLong(); val flags = b.get().toInt()
        "VIDEO size=${payload.size - 9} pts=$pts key=${flags and 1 != 0} config=${flags and 2 != 0}"
    }
    'A' -> "AUDIO size=${payload.size}"
    else -> "UNKNOWN type=$type size=${payload.size}"
}
