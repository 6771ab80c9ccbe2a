/*
 * PC stand-in (stubs/): a small working replacement for the Windows PC program, which can't be had
 * here. It speaks the app's own protocol (FrameIO frames, the JSON of FileTransferEngine and
 * LanDiscoveryService) on loopback: MIVERIO_V1 announcements, TLS pairing, files both ways.
 *   serve [port] [folder]          announce, pair, receive files into folder (prints its QR payload)
 *   send <host> <port> <code> <files...>  pair with the phone (the code it shows), then offer and
 *                                          stream the files; the stand-in presents its certificate
 */
package com.miverio.filetransfer.stubs

import com.miverio.filetransfer.engine.FrameIO
import com.miverio.filetransfer.engine.FrameType
import com.miverio.filetransfer.engine.LanDiscoveryService
import com.miverio.filetransfer.engine.MessageTypes
import com.miverio.filetransfer.engine.SecurityUtils
import com.miverio.filetransfer.engine.TransferFileItem
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONObject

class PcStandIn(
    val port: Int = 47706,
    val folder: File = File("pc-received"),
    val address: String = "127.0.0.1",
    val deviceName: String = "PC-WINDOWS"
) {
    val deviceId = "PC-" + UUID.randomUUID().toString().take(8)
    val code = (100_000 + SecureRandom().nextInt(900_000)).toString()
    private val tls = SecurityUtils.createServerSslContext(deviceId)
    val fingerprint: String = tls.second
    val pairedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var server: ServerSocket? = null
    @Volatile private var running = false

    /** The JSON that the PC shows as its QR code. */
    fun qrPayload(): String = JSONObject().put("Ip", address).put("Port", port).put("Code", code)
        .put("Fingerprint", fingerprint).put("DeviceName", deviceName).toString()

    fun start() {
        folder.mkdirs()
        val socket = tls.first.serverSocketFactory.createServerSocket(port, 50, InetAddress.getByName(address))
        server = socket
        running = true
        thread(isDaemon = true) {
            while (running) {
                val client = try { socket.accept() as SSLSocket } catch (_: Exception) { break }
                thread(isDaemon = true) { runCatching { handle(client) } }
            }
        }
        thread(isDaemon = true) { announce() }
    }

    fun stop() {
        running = false
        runCatching { server?.close() }
    }

    private fun announce() = DatagramSocket().use { udp ->
        val data = JSONObject().put("Magic", "MIVERIO_V1").put("DeviceId", deviceId).put("DeviceName", deviceName)
            .put("Platform", "Windows").put("Port", port).put("Fingerprint", fingerprint).toString().toByteArray()
        val target = InetSocketAddress(address, LanDiscoveryService.DISCOVERY_PORT)
        while (running) {
            runCatching { udp.send(DatagramPacket(data, data.size, target)) }
            Thread.sleep(2_000)
        }
    }

    private fun handle(client: SSLSocket) = client.use { socket ->
        val input = socket.inputStream
        val output = socket.outputStream
        val request = FrameIO.readControl(input) ?: return
        when (request.optString("Type")) {
            MessageTypes.PAIR_REQUEST -> {
                val given = request.optString("PairingCode")
                val response = JSONObject().put("Type", MessageTypes.PAIR_RESPONSE)
                // An empty code is the manual LAN pairing.
                if (given.isNotEmpty() && given != code) {
                    response.put("Accepted", false).put("Reason", "Code d'appairage incorrect.")
                } else {
                    pairedIds += request.optString("DeviceId")
                    response.put("Accepted", true).put("DeviceId", deviceId).put("DeviceName", deviceName)
                        .put("Platform", 0).put("Fingerprint", fingerprint)
                }
                FrameIO.writeControl(output, response)
            }
            MessageTypes.TRANSFER_OFFER -> receive(request, socket)
        }
    }

    private fun receive(offer: JSONObject, socket: SSLSocket) {
        val input = socket.inputStream
        val output = socket.outputStream
        val transferId = offer.optString("TransferId")
        if (offer.optString("DeviceId") !in pairedIds) {
            FrameIO.writeControl(output, JSONObject().put("Type", MessageTypes.TRANSFER_REJECT)
                .put("TransferId", transferId).put("Reason", "Appareil non appairé."))
            return
        }
        FrameIO.writeControl(output, JSONObject().put("Type", MessageTypes.TRANSFER_ACCEPT).put("TransferId", transferId))
        repeat(offer.optJSONArray("Files")?.length() ?: 0) {
            val header = FrameIO.readControl(input) ?: return
            val fileId = header.optString("FileId")
            val size = header.optLong("FileSize")
            val target = SecurityUtils.resolveSafeDestinationPath(folder, header.optString("RelativePath"))
            target.parentFile?.mkdirs()
            // A partial file from an earlier attempt is resumed from its length.
            val part = File(target.path + ".part")
            if (part.length() > size) part.delete()
            val offset = part.length()
            FrameIO.writeControl(output, JSONObject().put("Type", MessageTypes.RESUME_INFO)
                .put("FileId", fileId).put("ResumeOffset", offset))
            RandomAccessFile(part, "rw").use { raf ->
                raf.seek(offset)
                var received = offset
                while (received < size) {
                    val (type, data) = FrameIO.readFrame(input) ?: break
                    if (type == FrameType.FileChunk) { raf.write(data); received += data.size }
                }
            }
            val ack = JSONObject().put("Type", MessageTypes.FILE_ACK).put("FileId", fileId)
            if (SecurityUtils.computeSha256(part).equals(header.optString("Sha256"), ignoreCase = true)) {
                target.delete()
                part.renameTo(target)
                ack.put("Accepted", true)
                println("Reçu : ${target.path} ($size octets, SHA-256 vérifié)")
            } else {
                part.delete()
                ack.put("Accepted", false).put("Reason", "Échec SHA-256")
            }
            FrameIO.writeControl(output, ack)
        }
    }

    private fun connect(host: String, port: Int, fingerprint: String?): SSLSocket {
        val socket = SecurityUtils.createClientSslContext(fingerprint, tls.third).socketFactory.createSocket() as SSLSocket
        socket.connect(InetSocketAddress(host, port), 10_000)
        socket.startHandshake()
        return socket
    }

    /** Pairs with the phone, offers the files and streams them; returns the phone's answers (refusal, reject or FILE_ACKs). */
    fun sendFiles(host: String, port: Int, phoneCode: String, files: List<File>): List<JSONObject> {
        val phoneFingerprint = connect(host, port, null).use { socket ->
            FrameIO.writeControl(socket.outputStream, JSONObject().put("Type", MessageTypes.PAIR_REQUEST)
                .put("DeviceId", deviceId).put("DeviceName", deviceName).put("Platform", 0)
                .put("Fingerprint", fingerprint).put("PairingCode", phoneCode))
            val response = FrameIO.readControl(socket.inputStream)
            if (response?.optBoolean("Accepted") != true) return listOfNotNull(response)
            response.optString("Fingerprint")
        }
        return connect(host, port, phoneFingerprint).use { socket ->
            val input = socket.inputStream
            val output = socket.outputStream
            val items = files.map {
                TransferFileItem(UUID.randomUUID().toString(), it.name, it.name, it.length(), SecurityUtils.computeSha256(it))
            }
            FrameIO.writeControl(output, JSONObject().put("Type", MessageTypes.TRANSFER_OFFER)
                .put("TransferId", UUID.randomUUID().toString()).put("DeviceId", deviceId)
                .put("DeviceName", deviceName).put("Platform", 0).put("Fingerprint", fingerprint)
                .put("Files", FrameIO.filesToJsonArray(items)))
            val answer = FrameIO.readControl(input)
            if (answer?.optString("Type") != MessageTypes.TRANSFER_ACCEPT) return listOfNotNull(answer)
            items.zip(files).map { (item, file) ->
                FrameIO.writeControl(output, JSONObject().put("Type", MessageTypes.FILE_HEADER)
                    .put("FileId", item.fileId).put("RelativePath", item.relativePath)
                    .put("FileSize", item.sizeBytes).put("Sha256", item.sha256))
                val offset = FrameIO.readControl(input)?.optLong("ResumeOffset") ?: 0L
                FileInputStream(file).use { stream ->
                    var skipped = 0L
                    while (skipped < offset) skipped += stream.skip(offset - skipped).takeIf { it > 0 } ?: break
                    val buffer = ByteArray(FrameIO.CHUNK_SIZE)
                    while (true) {
                        val n = stream.read(buffer)
                        if (n <= 0) break
                        FrameIO.writeChunk(output, buffer, n)
                    }
                    output.flush()
                }
                FrameIO.readControl(input) ?: JSONObject().put("Accepted", false).put("Reason", "Connexion fermée")
            }
        }
    }
}

fun main(args: Array<String>) {
    when (args.firstOrNull() ?: "serve") {
        "serve" -> {
            val pc = PcStandIn(args.getOrNull(1)?.toInt() ?: 47706, File(args.getOrNull(2) ?: "pc-received"))
            pc.start()
            println("PC stand-in ${pc.deviceName} (${pc.deviceId}) sur ${pc.address}:${pc.port}")
            println("Dossier de réception : ${pc.folder.absolutePath}")
            println("QR : ${pc.qrPayload()}")
            Thread.currentThread().join()
        }
        "send" -> PcStandIn().sendFiles(args[1], args[2].toInt(), args[3], args.drop(4).map(::File))
            .forEach { println(it.toString()) }
        else -> println("usage: serve [port] [folder] | send <host> <port> <code> <files...>")
    }
}
