/*
 * Runs both ends of a TLS file exchange with a paired peer: a listening server that answers
 * pairing requests and receives offered files, and client calls that pair with a remote device or
 * push content URIs to it. Each exchange is a sequence of JSON control messages and binary chunk
 * frames through FrameIO, with SecurityUtils supplying SSL contexts, fingerprints, hashes and
 * destination paths. Pairing records the peer's id and certificate fingerprint in pairedDevices,
 * and an incoming offer goes ahead only when the TLS peer certificate matches that record.
 * Received files resume from an existing partial file, are checked against the sender's SHA-256,
 * and are reported through the progress, file and completion callbacks.
 */
package com.miverio.filetransfer.engine

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Moteur de transfert de fichiers TLS avec reprise, progression et vérification SHA-256.
 * Port par défaut: 47705
 */
class FileTransferEngine(
    val deviceId: String,
    val deviceName: String,
    val receiveDir: File,
    private val contentResolver: ContentResolver? = null
) {
    companion object {
        /**
         * Used by startServer when no port is given; pairWithDevice and sendUris always take an
         * explicit port.
         */
        const val DEFAULT_PORT = 47705
    }

    /**
     * Asked once per incoming offer with the sender name, the number of files and the sum of their
     * announced sizes in bytes. Returning false sends TRANSFER_REJECT. When no callback is set,
     * the offer is accepted without asking.
     */
    var confirmIncomingTransfer: (suspend (String, Int, Long) -> Boolean)? = null
    /**
     * Called once per received file, only when the MediaStore save returned a result. Files moved
     * into receiveDir because no ContentResolver was given do not trigger it.
     */
    var onFileReceived: ((ReceivedFileRecord) -> Unit)? = null
    /**
     * Fed by reportProgress after every chunk written on receive and every chunk sent on send, so
     * it can fire many times per second. It is also the only place a sender's caller can learn the
     * transferId it needs for pause, resume or cancel.
     */
    var onProgressChanged: ((TransferProgressInfo) -> Unit)? = null
    /**
     * Fires only for transfers that reach their end normally. Rejected, cancelled or failed sends
     * return their report from sendUris without calling it, and a receive that throws outside the
     * per-file loop never reports.
     */
    var onTransferCompleted: ((TransferReport) -> Unit)? = null

    /**
     * Non-null only while the server is running; startServer uses it as its "already started"
     * guard.
     */
    private var serverSocket: ServerSocket? = null
    private var serverScope: CoroutineScope? = null
    /**
     * Keyed by the remote deviceId; adding a device with an existing id replaces its earlier
     * fingerprint. Concurrent because the accept coroutines and the client calls may use it at the
     * same time.
     */
    private val pairedDevices = ConcurrentHashMap<String, PairedDevice>()

    /**
     * Holds an entry only while sendUris runs for that id. Receives never register here, so pause,
     * resume and cancel affect outgoing transfers only.
     */
    private val activeTransfers = ConcurrentHashMap<String, TransferControl>()
    /**
     * The flags are written from the caller's thread and polled inside the send loop, which is why
     * both are volatile.
     */
    private class TransferControl {
        @Volatile var isPaused = false
        @Volatile var isCancelled = false
    }

    /**
     * Empty until startServer sets it. pairWithDevice sends this value, so pairing before the
     * server starts announces an empty fingerprint.
     */
    var serverFingerprint: String = ""
        private set

    /** Code affiché sur le téléphone : un PC qui lance l'appairage doit l'envoyer. */
    val pairingCode = (100_000 + SecureRandom().nextInt(900_000)).toString()

    init {
        // mkdirs failing is not checked here; a missing directory would only surface later, when a
        // file is written.
        if (!receiveDir.exists()) receiveDir.mkdirs()
    }

    /**
     * Idempotent: a second call while running returns at once and keeps the existing socket and
     * fingerprint.
     */
    fun startServer(port: Int = DEFAULT_PORT) {
        if (serverSocket != null) return

        // The SSL context and its certificate fingerprint come from SecurityUtils as a pair
        // derived from deviceId. The fingerprint is kept so pairing responses can hand it to the
        // peer.
        val (sslContext, fingerprint) = SecurityUtils.createServerSslContext(deviceId)
        serverFingerprint = fingerprint

        // Binds immediately, so a port already in use throws from startServer before any state is
        // assigned.
        val ss = sslContext.serverSocketFactory.createServerSocket(port)
        // Le PC présente son certificat ; handleIncomingClient le compare à celui de l'appairage.
        (ss as SSLServerSocket).wantClientAuth = true

        serverSocket = ss
        // SupervisorJob keeps one failing client coroutine from cancelling the accept loop or its
        // sibling clients.
        serverScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Boucle d'acceptation : chaque client est traité dans sa propre coroutine
        serverScope?.launch { acceptConnections(ss, this@FileTransferEngine) }
    }

    /**
     * Cancelling the scope alone does not interrupt a blocking accept. Closing the server socket
     * is what ends it. Close errors are ignored so that both fields are always reset, and
     * startServer can run again afterwards.
     */
    fun stopServer() {
        serverScope?.cancel()
        serverScope = null
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
    }

    /**
     * Traite une connexion TLS entrante (appairage ou offre de transfert).
     */
    internal suspend fun handleIncomingClient(client: SSLSocket) {
        // Any exception, including a failed handshake or a dropped connection outside the per-file
        // loop, is swallowed by the outer catch. The client then gets no reply and no report is
        // produced.
        try {
            // use closes the socket on every exit path. The early returns inside this inline
            // lambda leave the whole function after closing it.
            client.use { socket ->
                socket.startHandshake()

                val stream = socket.inputStream
                val output = socket.outputStream

                // Lire le message de contrôle
                val request = FrameIO.readControl(stream) ?: return
                // A missing Type yields an empty string. It matches neither PAIR_REQUEST nor
                // TRANSFER_OFFER, so the connection closes without any reply.
                val kind = request.optString("Type")

                if (kind == "PAIR_REQUEST") {
                    // The peer must send the six-digit code shown on this device. A wrong code is
                    // answered with a refusal and nothing is stored.
                    if (request.optString("PairingCode") != pairingCode) {
                        val refusal = JSONObject()
                        refusal.put("Type", "PAIR_RESPONSE")
                        refusal.put("Accepted", false)
                        refusal.put("Reason", "Code d'appairage incorrect.")
                        FrameIO.writeControl(output, refusal)
                        return
                    }
                    // Missing fields fall back to a random UUID, a default name and an empty
                    // fingerprint. Whatever arrives is stored as-is under that id.
                    val pairedId = request.optString("DeviceId", UUID.randomUUID().toString())
                    val pairedName = request.optString("DeviceName", "PC Windows")
                    val pairedFingerprint = request.optString("Fingerprint", "")
                    addPairedDevice(PairedDevice(pairedId, pairedName, DevicePlatform.Windows, pairedFingerprint))

                    val response = JSONObject()
                    response.put("Type", "PAIR_RESPONSE")
                    response.put("Accepted", true)
                    response.put("DeviceId", deviceId)
                    response.put("DeviceName", deviceName)
                    // The Platform value is sent unchanged, exactly as pairWithDevice and sendUris
                    // send it.
                    response.put("Platform", 1)
                    response.put("Fingerprint", serverFingerprint)
                    FrameIO.writeControl(output, response)
                    return
                }

                // Any other message type ends the connection silently.
                if (kind != "TRANSFER_OFFER") return

                val transferId = request.optString("TransferId", UUID.randomUUID().toString())
                val senderDeviceId = request.optString("DeviceId", "")
                val senderName = request.optString("DeviceName", "Inconnu")
                val filesArray = request.optJSONArray("Files")
                // A missing Files array gives 0 files and a total of 0. In that case the receive
                // loop never runs and the report ends Completed with sha256Verified false, because
                // success stays 0.
                val totalFiles = filesArray?.length() ?: 0
                var totalSize = 0L
                for (i in 0 until totalFiles) {
                    // Entries without SizeBytes add 0. For example, sizes 1000 and 2500 plus one
                    // missing entry give a totalSize of 3500.
                    totalSize += filesArray?.getJSONObject(i)?.optLong("SizeBytes", 0) ?: 0L
                }

                // Vérifier appairage : l'émetteur doit présenter le certificat retenu à l'appairage
                val peerFingerprint = runCatching {
                    // runCatching turns a peer that presented no certificate into null. This
                    // matters because wantClientAuth asks for a certificate but does not require
                    // one.
                    SecurityUtils.computeSha256(socket.session.peerCertificates.first().encoded.inputStream())
                }.getOrNull()
                // Three conditions each reject the offer: the claimed DeviceId is not paired, no
                // certificate was presented, or its hash differs from the one stored at pairing.
                // The comparison ignores case.
                if (!isDevicePaired(senderDeviceId) || peerFingerprint == null ||
                    !peerFingerprint.equals(pairedDevices[senderDeviceId]?.certificateFingerprint, ignoreCase = true)) {
                    val reject = JSONObject()
                    reject.put("Type", "TRANSFER_REJECT")
                    reject.put("TransferId", transferId)
                    reject.put("Reason", "Appareil non appairé.")
                    FrameIO.writeControl(output, reject)
                    return
                }

                // Demande de confirmation
                val confirmed = confirmIncomingTransfer?.invoke(senderName, totalFiles, totalSize) ?: true
                if (!confirmed) {
                    val reject = JSONObject()
                    reject.put("Type", "TRANSFER_REJECT")
                    reject.put("TransferId", transferId)
                    reject.put("Reason", "Refusé par l'utilisateur.")
                    FrameIO.writeControl(output, reject)
                    return
                }

                // Accepter
                val acceptMsg = JSONObject()
                acceptMsg.put("Type", "TRANSFER_ACCEPT")
                acceptMsg.put("TransferId", transferId)
                // Only after this message does the sender start sending FILE_HEADER frames.
                FrameIO.writeControl(output, acceptMsg)

                // Recevoir les fichiers
                var totalReceived = 0L
                var success = 0
                var failed = 0
                var allSha256ok = true
                val savedNames = mutableListOf<String>()
                // This clock starts after acceptance, so the time spent waiting for the user does
                // not count toward the average speed.
                val startTime = System.currentTimeMillis()

                // Une connexion coupée ou une écriture ratée fait échouer le transfert
                for (idx in 0 until totalFiles) try {
                    val header = FrameIO.readControl(stream) ?: break
                    // A missing or unexpected frame also stops the loop. Those files then make
                    // success fall short of totalFiles, and the transfer is reported as Failed.
                    if (header.optString("Type") != "FILE_HEADER") break

                    val fileId = header.optString("FileId")
                    val relativePath = header.optString("RelativePath", "fichier")
                    val fileSize = header.optLong("FileSize", 0L)
                    val receivedSha256 = header.optString("Sha256", "")

                    // SecurityUtils maps the sender's relative path to a file under receiveDir.
                    // With the Rename policy it may then pick a different name, or return null.
                    val safePath = SecurityUtils.resolveSafeDestinationPath(receiveDir, relativePath)
                    val finalPath = SecurityUtils.applyDuplicatePolicy(safePath, DuplicatePolicy.Rename)
                    // With no usable destination, the ack announces the full file size as the
                    // resume offset, so the sender has nothing to stream. The file then counts as
                    // a success.
                    if (finalPath == null) {
                        val ack = JSONObject()
                        ack.put("Type", "RESUME_INFO")
                        ack.put("FileId", fileId)
                        ack.put("ResumeOffset", fileSize)
                        FrameIO.writeControl(output, ack)
                        success++
                        continue
                    }

                    finalPath.parentFile?.mkdirs()
                    // The partial file sits next to the final path. It is left in place on a
                    // caught exception, so a later offer resolving to the same final path can
                    // resume from its length.
                    val tempFile = File(finalPath.parentFile, "${finalPath.name}.m704part")

                    var resumeOffset = 0L
                    // Resume only when the partial file is not longer than the announced size. For
                    // example, a 300-byte partial file for a 1000-byte file resumes at 300 and
                    // expects 700 more bytes, while a 1200-byte partial file restarts at 0.
                    if (tempFile.exists() && tempFile.length() <= fileSize) {
                        resumeOffset = tempFile.length()
                    }

                    val ack = JSONObject()
                    ack.put("Type", "RESUME_INFO")
                    ack.put("FileId", fileId)
                    ack.put("ResumeOffset", resumeOffset)
                    FrameIO.writeControl(output, ack)

                    var fileReceived = resumeOffset
                    // Bytes already on disk count toward the progress totals and the reported
                    // speed, even though they were not sent on this connection.
                    totalReceived += resumeOffset

                    RandomAccessFile(tempFile, "rw").use { raf ->
                        // Une partie plus longue que le fichier annoncé repart de zéro, sans ses anciens octets
                        raf.setLength(resumeOffset)
                        raf.seek(resumeOffset)
                        // A null frame, for example at end of stream, ends the read early. The
                        // hash check below then runs on the incomplete file. Frames other than
                        // FileChunk are read and dropped.
                        while (fileReceived < fileSize) {
                            val (fType, content) = FrameIO.readFrame(stream) ?: break
                            if (fType == FrameType.FileChunk) {
                                raf.write(content)
                                fileReceived += content.size
                                totalReceived += content.size

                                reportProgress(transferId, finalPath.name, idx + 1, totalFiles,
                                    totalReceived, totalSize, startTime)
                            }
                        }
                    }

                    // Vérification intégrité
                    val actualSha256 = SecurityUtils.computeSha256(tempFile)
                    if (actualSha256.equals(receivedSha256, ignoreCase = true)) {
                        // With a ContentResolver, the file goes to MediaStore under its final
                        // name. Without one, result is null and the file is moved into receiveDir
                        // below.
                        val result = if (contentResolver != null) {
                            MediaStoreHelper.saveToMediaStore(contentResolver, tempFile, finalPath.name)
                        } else {
                            null
                        }

                        if (result != null) {
                            tempFile.delete()
                            onFileReceived?.invoke(
                                ReceivedFileRecord(finalPath.name, fileSize, result.second, result.first)
                            )
                            success++
                            savedNames.add(finalPath.name)

                            val finalAck = JSONObject()
                            finalAck.put("Type", "FILE_ACK")
                            finalAck.put("FileId", fileId)
                            finalAck.put("Accepted", true)
                            FrameIO.writeControl(output, finalAck)
                        } else {
                            // Without a ContentResolver, any existing file at finalPath is deleted
                            // and the partial file is renamed over it. The renameTo result is not
                            // checked before the file is counted as a success.
                            if (contentResolver == null) {
                                if (finalPath.exists()) finalPath.delete()
                                tempFile.renameTo(finalPath)
                                success++
                                savedNames.add(finalPath.name)
                                val fAck = JSONObject()
                                fAck.put("Type", "FILE_ACK")
                                fAck.put("FileId", fileId)
                                fAck.put("Accepted", true)
                                FrameIO.writeControl(output, fAck)
                            } else {
                                // A MediaStore save that returned null discards the received data.
                                // The partial file is deleted, so a retry starts from zero.
                                failed++
                                tempFile.delete()
                                val fAck = JSONObject()
                                fAck.put("Type", "FILE_ACK")
                                fAck.put("FileId", fileId)
                                fAck.put("Accepted", false)
                                fAck.put("Reason", "Échec d'enregistrement MediaStore")
                                FrameIO.writeControl(output, fAck)
                            }
                        }
                    } else {
                        // A hash mismatch deletes the partial file, so a retry starts from zero,
                        // and it marks the whole transfer as not verified.
                        failed++
                        tempFile.delete()
                        val fAck = JSONObject()
                        fAck.put("Type", "FILE_ACK")
                        fAck.put("FileId", fileId)
                        fAck.put("Accepted", false)
                        fAck.put("Reason", "Échec SHA-256")
                        FrameIO.writeControl(output, fAck)
                        allSha256ok = false
                    }
                } catch (e: Exception) {
                    failed++
                    break
                }

                val elapsedSec = (System.currentTimeMillis() - startTime) / 1000.0
                // Completed needs both no failures and a success for every offered file. For
                // example, 3 files offered, 2 saved and then a closed stream gives Failed with
                // failed = 0.
                val finalState = if (failed == 0 && success == totalFiles) TransferState.Completed else TransferState.Failed
                // The time is clamped to 0.1 s so an instant transfer cannot divide by zero. For
                // example, 10 MiB in 4 s gives 2.5 MB/s.
                val speedMbPerSec = totalReceived / (1024.0 * 1024.0) / elapsedSec.coerceAtLeast(0.1)

                val report = TransferReport(
                    transferId = transferId,
                    direction = TransferDirection.Receive,
                    remoteDeviceId = senderDeviceId,
                    remoteDeviceName = senderName,
                    finalState = finalState,
                    totalFiles = totalFiles,
                    succeededFiles = success,
                    failedFiles = failed,
                    totalBytesTransferred = totalReceived,
                    averageSpeedMBps = speedMbPerSec,
                    sha256Verified = allSha256ok && success > 0,
                    fileNames = savedNames
                )
                onTransferCompleted?.invoke(report)
            }
        } catch (ex: Exception) {
            // Erreur de connexion (socket fermée ou autre)
        }
    }

    /**
     * Checks the id only. handleIncomingClient adds the certificate fingerprint check on top of
     * this.
     */
    fun isDevicePaired(remoteId: String): Boolean = pairedDevices.containsKey(remoteId)
    fun getPairedDevices(): List<PairedDevice> = pairedDevices.values.toList()
    /**
     * Used both when a peer pairs with this device and when this device pairs with a peer. The
     * later entry for an id always wins.
     */
    fun addPairedDevice(device: PairedDevice) {
        pairedDevices[device.deviceId] = device
    }

    fun pauseTransfer(transferId: String) {
        // Has no effect unless the id belongs to a sendUris call still running. The send loop sees
        // the flag at its next chunk.
        activeTransfers[transferId]?.isPaused = true
    }

    fun resumeTransfer(transferId: String) {
        activeTransfers[transferId]?.isPaused = false
    }

    fun cancelTransfer(transferId: String) {
        // Takes effect at the next chunk boundary, or within about 100 ms while paused. sendUris
        // then returns a Cancelled report.
        activeTransfers[transferId]?.isCancelled = true
    }

    /**
     * Appairage TLS avec un appareil distant.
     */
    suspend fun pairWithDevice(ipAddress: String, port: Int, pairingCode: String, expectedFingerprint: String? = null): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            try {
                // The client context is built from expectedFingerprint, which may be null when the
                // remote fingerprint is not yet known.
                val client = SecurityUtils.createClientSslContext(expectedFingerprint)
                    .socketFactory.createSocket() as SSLSocket
                client.use { socket ->
                    socket.connect(InetSocketAddress(ipAddress, port), 10000)
                    socket.startHandshake()

                    val request = JSONObject()
                    request.put("Type", "PAIR_REQUEST")
                    request.put("DeviceId", deviceId)
                    request.put("DeviceName", deviceName)
                    request.put("Platform", 1)
                    request.put("Fingerprint", serverFingerprint)
                    request.put("PairingCode", pairingCode)
                    FrameIO.writeControl(socket.outputStream, request)

                    val response = FrameIO.readControl(socket.inputStream)
                    if (response == null || !response.optBoolean("Accepted", false)) {
                        // Returns the remote reason when one is given. A missing response, or one
                        // without Accepted true, gives the default refusal text.
                        return@withContext Pair(false, response?.optString("Reason") ?: "Appairage refusé.")
                    }

                    // Missing remote fields fall back to the IP address for id and name, and to
                    // expectedFingerprint, or an empty string, for the fingerprint.
                    val remoteId = response.optString("DeviceId", ipAddress)
                    val remoteName = response.optString("DeviceName", ipAddress)
                    val remoteFingerprint = response.optString("Fingerprint", expectedFingerprint ?: "")
                    // Storing the remote device is what later lets sendUris look up the
                    // fingerprint it expects from that device.
                    addPairedDevice(PairedDevice(remoteId, remoteName, DevicePlatform.Windows, remoteFingerprint))
                    Pair(true, remoteName)
                }
            } catch (err: Exception) {
                Pair(false, err.message ?: "Échec de l'appairage.")
            }
        }

    /**
     * Each Triple holds a content URI, the relative path announced to the receiver, and the size
     * in bytes announced for it. These values are trusted as given: the announced size is not
     * compared with the bytes actually read from the URI.
     */
    suspend fun sendUris(
        contentResolver: ContentResolver,
        ipAddress: String,
        port: Int,
        remoteDeviceId: String,
        filesToSend: List<Triple<Uri, String, Long>>
    ): TransferReport = withContext(Dispatchers.IO) {
        // A random UUID without dashes, 32 hex characters. It is registered before connecting so
        // pause and cancel work from the first chunk.
        val transferId = UUID.randomUUID().toString().replace("-", "")
        val control = TransferControl()
        activeTransfers[transferId] = control

        val items = filesToSend.map { (uri, relPath, size) ->
            TransferFileItem(
                fileId = UUID.randomUUID().toString().replace("-", ""),
                relativePath = relPath,
                fileName = relPath.substringAfterLast('/'),
                sizeBytes = size
            )
        }
        val totalSize = items.sumOf { it.sizeBytes }

        var totalSent = 0L
        var okCount = 0
        var errCount = 0
        var allHashValid = true
        val sentNames = mutableListOf<String>()
        val startTime = System.currentTimeMillis()

        try {
            // A remote device that was never paired gives null here, and the client context is
            // built without an expected fingerprint.
            val expectedFingerprint = pairedDevices[remoteDeviceId]?.certificateFingerprint
            val clientContext = SecurityUtils.createClientSslContext(expectedFingerprint)
            val client = clientContext.socketFactory.createSocket() as SSLSocket
            client.use { socket ->
                client.connect(InetSocketAddress(ipAddress, port), 10000)
                client.startHandshake()

                val output = socket.outputStream
                val stream = socket.inputStream

                // Offre de transfert
                val offer = JSONObject()
                offer.put("Type", "TRANSFER_OFFER")
                offer.put("TransferId", transferId)
                offer.put("DeviceId", deviceId)
                offer.put("DeviceName", deviceName)
                offer.put("Platform", 1)
                // Sent empty. The receiver identifies this device from the certificate presented
                // in the handshake, not from this field.
                offer.put("Fingerprint", "")
                offer.put("Files", FrameIO.filesToJsonArray(items))
                FrameIO.writeControl(output, offer)

                val ackFrame = FrameIO.readControl(stream)
                // Anything other than TRANSFER_ACCEPT, including a closed stream, ends with a
                // Rejected report that carries the receiver's reason when one was sent.
                if (ackFrame?.optString("Type") != "TRANSFER_ACCEPT") {
                    return@withContext TransferReport(
                        transferId = transferId,
                        direction = TransferDirection.Send,
                        remoteDeviceId = remoteDeviceId,
                        remoteDeviceName = ipAddress,
                        finalState = TransferState.Rejected,
                        totalFiles = items.size,
                        succeededFiles = 0,
                        failedFiles = 0,
                        totalBytesTransferred = 0,
                        averageSpeedMBps = 0.0,
                        sha256Verified = false,
                        errorMessage = ackFrame?.optString("Reason") ?: "Transfert refusé."
                    )
                }

                // One buffer is reused for every file. Each chunk sends only the first bytesRead
                // bytes of it.
                val copyBuffer = ByteArray(FrameIO.CHUNK_SIZE)

                for (fileIdx in filesToSend.indices) {
                    val (uri, relPath, fileSize) = filesToSend[fileIdx]
                    val meta = items[fileIdx]

                    var shaSum = ""
                    // The URI is opened twice, once to hash and once to send. If it cannot be
                    // opened, the hash stays empty and no bytes are streamed.
                    contentResolver.openInputStream(uri)?.use { inp ->
                        shaSum = SecurityUtils.computeSha256(inp)
                    }

                    val hdr = JSONObject()
                    hdr.put("Type", "FILE_HEADER")
                    hdr.put("FileId", meta.fileId)
                    hdr.put("RelativePath", relPath)
                    hdr.put("FileSize", fileSize)
                    hdr.put("Sha256", shaSum)
                    FrameIO.writeControl(output, hdr)

                    val fileAck = FrameIO.readControl(stream)
                    // A missing ack or offset means the file is sent from the start.
                    val resumeOff = fileAck?.optLong("ResumeOffset", 0L) ?: 0L
                    // An offset at or past the announced size means no chunks are sent for this
                    // file, and its full size is counted as sent. For example, an offset of 1000
                    // for a 1000-byte file adds 1000.
                    if (resumeOff >= fileSize) {
                        totalSent += fileSize
                    } else {
                        totalSent += resumeOff

                        contentResolver.openInputStream(uri)?.use { iStream ->
                            var skipped = 0L
                            // skip may move fewer bytes than asked, so this repeats until the
                            // offset is reached. If skip makes no progress, the loop stops and the
                            // send continues from wherever the stream is.
                            while (skipped < resumeOff) {
                                val s = iStream.skip(resumeOff - skipped)
                                if (s <= 0) break
                                skipped += s
                            }

                            var bytesRead = 0
                            while (iStream.read(copyBuffer).also { bytesRead = it } > 0) {
                                // While paused, the flags are polled every 100 ms. A cancel during
                                // the pause throws at once instead of waiting for a resume.
                                while (control.isPaused) {
                                    // On the JVM, coroutine cancellation uses this same exception
                                    // type. A cancelled caller therefore also ends in the
                                    // Cancelled branch below.
                                    if (control.isCancelled) throw java.util.concurrent.CancellationException()
                                    delay(100)
                                }
                                if (control.isCancelled) throw java.util.concurrent.CancellationException()

                                FrameIO.writeChunk(output, copyBuffer, bytesRead)
                                totalSent += bytesRead

                                reportProgress(
                                    transferId,
                                    meta.fileName,
                                    fileIdx + 1,
                                    items.size,
                                    totalSent,
                                    totalSize,
                                    startTime
                                )
                            }
                            // Flushed once per file, so all of a file's chunks are pushed out
                            // before waiting for its FILE_ACK.
                            output.flush()
                        }
                    }

                    val completeAck = FrameIO.readControl(stream)
                    // Any rejection, whether from a hash mismatch, a failed save or a missing ack,
                    // counts as an error and clears allHashValid.
                    if (completeAck?.optBoolean("Accepted", false) == true) {
                        okCount++
                        sentNames.add(meta.fileName)
                    } else {
                        errCount++
                        allHashValid = false
                    }
                }

                val elapsedSec = (System.currentTimeMillis() - startTime) / 1000.0
                // Only errors decide the state; okCount is not compared with the number of files.
                val completedState = if (errCount == 0) TransferState.Completed else TransferState.Failed
                val speedVal = totalSent / (1024.0 * 1024.0) / elapsedSec.coerceAtLeast(0.1)

                val termReport = TransferReport(
                    transferId = transferId,
                    direction = TransferDirection.Send,
                    remoteDeviceId = remoteDeviceId,
                    remoteDeviceName = ipAddress,
                    finalState = completedState,
                    totalFiles = items.size,
                    succeededFiles = okCount,
                    failedFiles = errCount,
                    totalBytesTransferred = totalSent,
                    averageSpeedMBps = speedVal,
                    sha256Verified = allHashValid,
                    fileNames = sentNames
                )
                onTransferCompleted?.invoke(termReport)
                return@withContext termReport
            }
        } catch (e: java.util.concurrent.CancellationException) {
            return@withContext TransferReport(
                transferId = transferId,
                direction = TransferDirection.Send,
                remoteDeviceId = remoteDeviceId,
                remoteDeviceName = ipAddress,
                finalState = TransferState.Cancelled,
                totalFiles = items.size,
                succeededFiles = okCount,
                failedFiles = errCount,
                totalBytesTransferred = totalSent,
                averageSpeedMBps = 0.0,
                sha256Verified = false,
                errorMessage = "Annulé"
            )
        } catch (err: Exception) {
            return@withContext TransferReport(
                transferId = transferId,
                direction = TransferDirection.Send,
                remoteDeviceId = remoteDeviceId,
                remoteDeviceName = ipAddress,
                finalState = TransferState.Failed,
                totalFiles = items.size,
                succeededFiles = okCount,
                failedFiles = errCount,
                totalBytesTransferred = totalSent,
                averageSpeedMBps = 0.0,
                sha256Verified = false,
                errorMessage = err.message
            )
        } finally {
            // Runs on every exit, so pause, resume and cancel calls made after the transfer ends
            // find no entry and do nothing.
            activeTransfers.remove(transferId)
        }
    }

    /**
     * Shared by the receive and send paths. sentBytes and totalBytes are totals for the whole
     * transfer, not for the current file.
     */
    private fun reportProgress(
        transferId: String,
        fileName: String,
        fileIndex: Int,
        totalFiles: Int,
        sentBytes: Long,
        totalBytes: Long,
        startTime: Long
    ) {
        val elapsedSec = (System.currentTimeMillis() - startTime) / 1000.0
        // The elapsed time is clamped to 0.1 s so early calls do not divide by zero. For example,
        // 1 MiB after 0 ms is reported as 10 MB/s.
        val speedVal = sentBytes / (1024.0 * 1024.0) / elapsedSec.coerceAtLeast(0.1)
        val remainingBytes = totalBytes - sentBytes
        // The ETA is the remaining MiB divided by the current speed, cut down to whole seconds.
        // For example, 100 MiB left at 5 MB/s gives 20 s. At 0.01 MB/s or less it is reported as
        // 0.
        val etaSec = if (speedVal > 0.01) (remainingBytes / (1024.0 * 1024.0) / speedVal).toLong() else 0L

        onProgressChanged?.invoke(
            TransferProgressInfo(
                transferId = transferId,
                currentFileName = fileName,
                currentFileIndex = fileIndex,
                totalFiles = totalFiles,
                bytesTransferred = sentBytes,
                totalBytes = totalBytes,
                speedMBps = Math.round(speedVal * 100.0) / 100.0,
                estimatedSecondsRemaining = etaSec,
                state = TransferState.InProgress
            )
        )
    }
}
