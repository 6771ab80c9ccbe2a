/*
 * Runs the client side of pairing with a PC. It opens a TLS connection, sends one PAIR_REQUEST
 * control frame with this device's identity and the pairing code, and reads one reply. If the
 * reply is accepted, it records the PC as a paired Windows device. The result is (true, null) on
 * success, or (false, message) on refusal, a missing reply or any exception. It runs on the IO
 * dispatcher because connect and reads block.
 */
package com.miverio.filetransfer.engine

import java.net.InetSocketAddress
import javax.net.ssl.SSLSocket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FileTransferEngine.pairWithDevice(
    ipAddress          : String,
    port               : Int,
    pairingCode        : String,
    expectedFingerprint: String?
): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
    try {
        val sslCtx = SecurityUtils.createClientSslContext(expectedFingerprint)
        val socket = sslCtx.socketFactory.createSocket() as SSLSocket
        socket.use {
            // Connect times out after 8,000 ms; the handshake is started explicitly, so TLS
            // failures surface here, before any frame is written.
            socket.connect(InetSocketAddress(ipAddress, port), 8_000)
            socket.startHandshake()

            val out = socket.getOutputStream()
            val inp = socket.getInputStream()

            val req = org.json.JSONObject().apply {
                put("Type",        "PAIR_REQUEST")
                put("DeviceId",    deviceId)
                put("DeviceName",  deviceName)
                put("Platform",    1) // Android
                put("Fingerprint", serverFingerprint)
                put("PairingCode", pairingCode)
            }
            FrameIO.writeControl(out, req)

            val resp = FrameIO.readControl(inp)
                ?: return@withContext Pair(false, "Aucune réponse du PC ($ipAddress:$port).")

            // A missing Accepted key counts as a refusal.
            if (!resp.optBoolean("Accepted", false)) {
                return@withContext Pair(
                    false,
                    resp.optString("Reason", "Appairage refusé par le PC.")
                )
            }

            // Mémoriser le PC appairé (clé de confiance = son fingerprint)
            val pcId          = resp.optString("DeviceId",    java.util.UUID.randomUUID().toString())
            // Like the random UUID id above, these fall back to the IP address and to
            // expectedFingerprint, or an empty string, when absent.
            val pcName        = resp.optString("DeviceName",  ipAddress)
            val pcFingerprint = resp.optString("Fingerprint", expectedFingerprint ?: "")

            addPairedDevice(
                PairedDevice(
                    pcId,
                    pcName,
                    DevicePlatform.Windows,
                    pcFingerprint
                )
            )
            // socket.use closes the socket on every path, including the early returns above.
            Pair(true, null)
        }
    } catch (e: Exception) {
        // On remonte le type + message de l'exception.
        Pair(false, "${e.javaClass.simpleName}: ${e.message ?: "Erreur inconnue"}")
    }
}
