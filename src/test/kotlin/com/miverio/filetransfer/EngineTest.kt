package com.miverio.filetransfer

import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.miverio.filetransfer.engine.DevicePlatform
import com.miverio.filetransfer.engine.DeviceInfo
import com.miverio.filetransfer.engine.DuplicatePolicy
import com.miverio.filetransfer.engine.FileTransferEngine
import com.miverio.filetransfer.engine.FrameIO
import com.miverio.filetransfer.engine.LanDiscoveryService
import com.miverio.filetransfer.engine.PairedDevice
import com.miverio.filetransfer.engine.ReceivedFileRecord
import com.miverio.filetransfer.engine.SecurityUtils
import com.miverio.filetransfer.engine.TransferDirection
import com.miverio.filetransfer.engine.TransferReport
import com.miverio.filetransfer.engine.TransferState
import com.miverio.filetransfer.stubs.PcStandIn
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine and discovery as MainActivity joins them, with the PC stand-in as the peer on loopback. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
    private val dir = Files.createTempDirectory("phone").toFile()
    private val engine = FileTransferEngine("ANDROID-test", "Téléphone", File(dir, "recus"), resolver)
    private val pc = PcStandIn(47706, File(dir, "pc"))
    private val received = CopyOnWriteArrayList<ReceivedFileRecord>()
    private val reports = CopyOnWriteArrayList<TransferReport>()

    init {
        engine.onFileReceived = { received += it }
        engine.onTransferCompleted = { reports += it }
        engine.startServer()
        pc.start()
    }

    @After fun stop() {
        engine.stopServer()
        pc.stop()
    }

    private fun file(name: String, size: Int) = File(dir, name).apply { writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    private fun send(vararg files: File) = runBlocking {
        engine.sendUris(resolver, "127.0.0.1", pc.port, pc.deviceId, files.map { Triple(Uri.fromFile(it), it.name, it.length()) })
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test fun pairingIsPinnedToTheFingerprint() = runBlocking {
        val wrong = engine.pairWithDevice("127.0.0.1", pc.port, pc.code, "00".repeat(32))
        assertFalse(wrong.first)
        assertTrue(wrong.second, wrong.second.isNotEmpty())
        assertFalse(engine.isDevicePaired(pc.deviceId))
        assertEquals(Pair(true, pc.deviceName), engine.pairWithDevice("127.0.0.1", pc.port, pc.code, pc.fingerprint.uppercase()))
        assertTrue(engine.isDevicePaired(pc.deviceId))
        assertTrue(engine.deviceId in pc.pairedIds)
    }

    @Test fun sentFilesAreVerifiedAndAPartialFileResumes() {
        runBlocking { engine.pairWithDevice("127.0.0.1", pc.port, "", pc.fingerprint) }
        val small = file("petit.txt", 1_000)
        val big = file("gros.bin", 700_000)
        File(pc.folder, "gros.bin.part").writeBytes(big.readBytes().copyOf(300_000))
        val report = send(small, big)
        assertEquals(TransferState.Completed, report.finalState)
        assertEquals(2, report.succeededFiles)
        assertEquals(701_000L, report.totalBytesTransferred)
        assertTrue(report.sha256Verified)
        for (f in listOf(small, big)) assertTrue(f.readBytes().contentEquals(File(pc.folder, f.name).readBytes()))
    }

    @Test fun anUnpairedPhoneIsRejected() {
        val report = send(file("a.txt", 10))
        assertEquals(TransferState.Rejected, report.finalState)
        assertEquals("Appareil non appairé.", report.errorMessage)
    }

    @Test fun receivedFilesGoToMediaStoreByExtension() {
        // A PC without the code that the phone shows is not paired.
        val refused = pc.sendFiles("127.0.0.1", FileTransferEngine.DEFAULT_PORT, "000000", listOf(file("x.txt", 10))).single()
        assertEquals("Code d'appairage incorrect.", refused.getString("Reason"))
        assertFalse(engine.isDevicePaired(pc.deviceId))
        val answers = pc.sendFiles("127.0.0.1", FileTransferEngine.DEFAULT_PORT, engine.pairingCode, listOf(file("photo.jpg", 3_000), file("notes.txt", 500)))
        assertTrue(answers.all { it.getBoolean("Accepted") })
        waitFor { reports.size == 1 }
        assertEquals(TransferDirection.Receive, reports[0].direction)
        assertEquals(TransferState.Completed, reports[0].finalState)
        assertEquals(listOf("photo.jpg", "notes.txt"), reports[0].fileNames)
        val (photo, notes) = received.sortedBy { it.fileName != "photo.jpg" }
        assertEquals("Pictures/MIVERIO", photo.relativeLocation)
        assertTrue(photo.contentUri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertEquals("Download/MIVERIO", notes.relativeLocation)
        assertTrue(resolver.openInputStream(notes.contentUri!!)!!.use { it.readBytes() }.contentEquals(File(dir, "notes.txt").readBytes()))
    }

    /** A sender speaking raw frames (with the certificate of keys, if given): an offer from deviceId, then one file whose header claims sha256. */
    private fun rawOffer(deviceId: String, data: ByteArray, sha256: String, keys: Array<KeyManager>? = null): List<JSONObject> {
        val socket = SecurityUtils.createClientSslContext(engine.serverFingerprint, keys).socketFactory.createSocket() as SSLSocket
        socket.connect(InetSocketAddress("127.0.0.1", FileTransferEngine.DEFAULT_PORT))
        return socket.use {
            val out = it.outputStream
            val file = JSONObject().put("FileId", "f1").put("RelativePath", "x.bin").put("FileName", "x.bin").put("SizeBytes", data.size)
            FrameIO.writeControl(out, JSONObject().put("Type", "TRANSFER_OFFER").put("TransferId", "t1")
                .put("DeviceId", deviceId).put("DeviceName", "PC").put("Files", JSONArray().put(file)))
            val answer = FrameIO.readControl(it.inputStream)!!
            if (answer.getString("Type") != "TRANSFER_ACCEPT") return listOf(answer)
            FrameIO.writeControl(out, JSONObject().put("Type", "FILE_HEADER").put("FileId", "f1")
                .put("RelativePath", "x.bin").put("FileSize", data.size).put("Sha256", sha256))
            val resume = FrameIO.readControl(it.inputStream)!!
            FrameIO.writeChunk(out, data, data.size)
            out.flush()
            listOf(answer, resume, FrameIO.readControl(it.inputStream)!!)
        }
    }

    @Test fun unpairedSenderIsRefusedAndABadChecksumFailsTheFile() {
        assertEquals("TRANSFER_REJECT", rawOffer("INCONNU", ByteArray(10), "").single().getString("Type"))
        val (_, fingerprint, keys) = SecurityUtils.createServerSslContext("PC-1")
        engine.addPairedDevice(PairedDevice("PC-1", "PC", DevicePlatform.Windows, fingerprint))
        // Claiming a paired id without that PC's certificate.
        assertEquals("TRANSFER_REJECT", rawOffer("PC-1", ByteArray(10), "").single().getString("Type"))
        val ack = rawOffer("PC-1", ByteArray(100) { 1 }, SecurityUtils.computeSha256(ByteArray(100).inputStream()), keys).last()
        assertFalse(ack.getBoolean("Accepted"))
        assertEquals("Échec SHA-256", ack.getString("Reason"))
        waitFor { reports.size == 1 }
        assertEquals(TransferState.Failed, reports[0].finalState)
        assertTrue(received.isEmpty())
    }

    @Test fun destinationPathsStayInsideAndDuplicatesAreRenamed() {
        val root = File(dir, "racine").canonicalFile
        for (path in listOf("../../etc/passwd", "/etc/passwd", "..\\..\\win.ini", "C:\\Users\\x.txt", "a/./../b.txt", "..")) {
            val target = SecurityUtils.resolveSafeDestinationPath(root, path).canonicalFile
            assertTrue(path, target.path.startsWith(root.path + File.separator))
        }
        root.mkdirs()
        val photo = File(root, "photo.jpg").apply { writeText("1") }
        File(root, "photo (1).jpg").writeText("2")
        assertEquals("photo (2).jpg", SecurityUtils.applyDuplicatePolicy(photo, DuplicatePolicy.Rename)!!.name)
        assertNull(SecurityUtils.applyDuplicatePolicy(photo, DuplicatePolicy.Skip))
        assertEquals(photo, SecurityUtils.applyDuplicatePolicy(photo, DuplicatePolicy.Overwrite))
        assertEquals("neuf", SecurityUtils.applyDuplicatePolicy(File(root, "neuf"), DuplicatePolicy.Skip)!!.name)
    }

    @Test fun discoveryListsAPeerAndSkipsItsOwnAnnouncements() {
        val discovery = LanDiscoveryService(engine.deviceId, engine.deviceName, FileTransferEngine.DEFAULT_PORT, engine.serverFingerprint)
        val seen = CopyOnWriteArrayList<List<DeviceInfo>>()
        discovery.onDevicesUpdated = { seen += it }
        discovery.start()
        try {
            waitFor { seen.isNotEmpty() }
            Thread.sleep(3_500) // past the phone's own next announcement
            val peer = discovery.getDiscoveredDevices().single()
            assertEquals(listOf(pc.deviceId, "127.0.0.1", "47706", pc.fingerprint, "Windows"),
                listOf(peer.deviceId, peer.ipAddress, peer.port.toString(), peer.certificateFingerprint, peer.platform.name))
            assertTrue(seen.flatten().none { it.deviceId == engine.deviceId })
        } finally {
            discovery.stop()
        }
    }

    @Test fun pauseHoldsResumeGoesOnCancelStops() {
        runBlocking { engine.pairWithDevice("127.0.0.1", pc.port, "", pc.fingerprint) }
        val big = file("video.mp4", 3_000_000)
        val bytesSeen = CopyOnWriteArrayList<Long>()
        engine.onProgressChanged = { info ->
            if (bytesSeen.isEmpty()) {
                engine.pauseTransfer(info.transferId)
                Thread {
                    Thread.sleep(500)
                    bytesSeen += -1L // the mark of the resume
                    engine.resumeTransfer(info.transferId)
                }.start()
            }
            bytesSeen += info.bytesTransferred
        }
        assertEquals(TransferState.Completed, send(big).finalState)
        // Nothing moved while paused: the second sample comes only after the resume.
        assertEquals(-1L, bytesSeen[1])
        engine.onProgressChanged = { engine.cancelTransfer(it.transferId) }
        val cancelled = send(file("autre.mp4", 3_000_000))
        assertEquals(TransferState.Cancelled, cancelled.finalState)
        assertTrue(cancelled.totalBytesTransferred < 3_000_000)
    }
}
