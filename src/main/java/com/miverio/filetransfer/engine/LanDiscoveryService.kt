/*
 * Announces this device on the LAN and collects other devices' announcements over one shared UDP
 * socket. start opens the socket and launches two coroutines: one sends a JSON announcement every
 * three seconds, and the other parses incoming announcements into DeviceInfo entries keyed by
 * device id. Reading the list prunes stale entries, and each accepted packet pushes the pruned
 * list to onDevicesUpdated.
 */
package com.miverio.filetransfer.engine

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class LanDiscoveryService(
    private val deviceId: String,
    private val deviceName: String,
    private val transferPort: Int,
    private val fingerprint: String
) {
    companion object {
        const val DISCOVERY_PORT = 47704
    }

    private var scope: CoroutineScope? = null
    private var socket: DatagramSocket? = null
    private val discovered = ConcurrentHashMap<String, DeviceInfo>()

    var onDevicesUpdated: ((List<DeviceInfo>) -> Unit)? = null

    fun start() {
        // Calling start again before stop does nothing, so only one socket and one pair of loops
        // exist at a time.
        if (scope != null) return
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        try {
            // Binding the fixed port with address reuse lets this socket receive other devices'
            // broadcasts. If that fails, the fallback socket on a system-chosen port can still
            // send announcements.
            socket = DatagramSocket(null as SocketAddress?).apply {
                reuseAddress = true; broadcast = true; bind(InetSocketAddress(DISCOVERY_PORT))
            }
        } catch (_: Exception) {
            socket = DatagramSocket().apply { broadcast = true }
        }
        scope?.launch { broadcastLoop() }
        scope?.launch { listenLoop() }
    }

    private suspend fun broadcastLoop() {
        val json = JSONObject().apply {
            put("Magic", "MIVERIO_V1")
            put("DeviceId", deviceId)
            put("DeviceName", deviceName)
            put("Platform", "Android")
            put("Port", transferPort)
            put("Fingerprint", fingerprint)
        }
        val data = json.toString().toByteArray()
        // A setting, so that runs and tests here announce on loopback (127.0.0.1).
        val broadcastAddr = InetAddress.getByName(System.getProperty("miverio.broadcast", "255.255.255.255"))
        while (currentCoroutineContext().isActive) {
            // Send failures are swallowed, so a network error skips one announcement instead of
            // ending the loop. The loop ends when delay throws on cancellation.
            try {
                socket?.send(DatagramPacket(data, data.size, broadcastAddr, DISCOVERY_PORT))
            } catch (_: Exception) {}
            delay(3000)
        }
    }

    private suspend fun listenLoop() {
        // Packets longer than 4096 bytes are cut short, which normally breaks the JSON parse and
        // sends them to the skip path.
        val buf = ByteArray(4096)
        while (currentCoroutineContext().isActive) {
            try {
                val pkt = DatagramPacket(buf, buf.size)
                socket?.receive(pkt)
                val json = JSONObject(String(pkt.data, 0, pkt.length))
                if (json.optString("Magic") != "MIVERIO_V1") continue
                val id = json.optString("DeviceId")
                // Packets with no id or with this device's own id are ignored, including this
                // device's own broadcast heard back.
                if (id.isEmpty() || id == deviceId) continue
                // Any platform string other than Windows, ignoring case, maps to Android; for
                // example, "Linux" becomes Android. Missing fields fall back to the defaults
                // shown.
                val device = DeviceInfo(
                    deviceId = id,
                    deviceName = json.optString("DeviceName", "Appareil"),
                    platform = if (json.optString("Platform", "Windows").equals("Windows", true))
                        DevicePlatform.Windows else DevicePlatform.Android,
                    ipAddress = pkt.address.hostAddress ?: "",
                    port = json.optInt("Port", FileTransferEngine.DEFAULT_PORT),
                    certificateFingerprint = json.optString("Fingerprint", ""),
                    lastSeenMs = System.currentTimeMillis()
                )
                // A new announcement under the same id replaces the entry, which refreshes
                // lastSeenMs and any changed address.
                discovered[id] = device
                onDevicesUpdated?.invoke(getDiscoveredDevices())
            } catch (e: Exception) {
                // stop closing the socket makes receive throw. The loop ends only once its own
                // coroutine is cancelled (not a later start's), while malformed packets are just skipped.
                if (currentCoroutineContext().isActive) continue else break
            }
        }
    }

    fun getDiscoveredDevices(): List<DeviceInfo> {
        // An entry lasts about five missed three-second announcements. If it was seen at 10_000 ms
        // and the list is read at 25_001 ms, the cutoff is 10_001 and the entry is removed.
        val cutoff = System.currentTimeMillis() - 15_000
        discovered.entries.removeIf { it.value.lastSeenMs < cutoff }
        return discovered.values.toList()
    }

    fun stop() {
        // Cancel first so the listener sees itself cancelled when close interrupts receive.
        scope?.cancel()
        scope = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null
    }
}
