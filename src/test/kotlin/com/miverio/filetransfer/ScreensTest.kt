package com.miverio.filetransfer

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.hardware.Camera
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.miverio.filetransfer.stubs.PcStandIn
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

/** Keeps the camera that QrScannerView opens, so that a test can hand it preview frames. */
@Suppress("ACCIDENTAL_OVERRIDE")
@Implements(Camera::class)
class CapturingCamera : ShadowCamera() {
    companion object {
        var last: Camera? = null
        @JvmStatic @Implementation fun open(): Camera = ReflectionHelpers.callStaticMethod<Camera>(
            ShadowCamera::class.java, "open", ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0)
        ).also { last = it }
    }
}

/** The picker's provider: files of a folder, with their display names and sizes. */
class PickedFilesProvider : ContentProvider() {
    private fun file(uri: Uri) = File(System.getProperty("java.io.tmpdir"), uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val pcFolder = Files.createTempDirectory("pc").toFile()
    private val pc = PcStandIn(47706, pcFolder)

    @After fun stopPc() = pc.stop()

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun openModule(name: String) {
        // Past the splash.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNode(hasScrollToNodeAction() and hasAnySibling(hasText("MIVERIO"))).performScrollToNode(hasText(name))
        rule.onNodeWithText(name).performClick()
        rule.waitForIdle()
    }

    private fun pairManually(port: String) {
        openModule("Appairage LAN (IP)")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("127.0.0.1")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(port)
        rule.onNodeWithText("Connecter").performClick()
    }

    private fun tempFile(name: String, size: Int) =
        File(System.getProperty("java.io.tmpdir"), name).apply { writeBytes(ByteArray(size) { (it * 7 + name.length).toByte() }) }

    @Test fun startShowsSplashThenMainScreen() {
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("MIVERIO").assertExists()
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("Recherche des PC sur le réseau local...").assertExists()
        rule.onNodeWithContentDescription("MIVERIO").assertDoesNotExist()
    }

    @Test fun drawerPicksModuleAndModule5IsEmptyState() {
        openModule("Appairage QR Code")
        rule.onNodeWithText("Scannez le QR Code affiché sur Windows").assertExists()
        openModule("Paramètres")
        rule.onNodeWithText("Ce module n'est pas encore disponible.").assertExists()
    }

    @Test fun foundPcListedAndTouchFillsIp() {
        pc.start()
        waitText("• PC-WINDOWS (127.0.0.1:47706)")
        openModule("Appairage LAN (IP)")
        rule.onNodeWithText("PC-WINDOWS").performClick()
        rule.onAllNodes(hasSetTextAction())[0].assert(hasText("127.0.0.1"))
        rule.onNodeWithText("Cible sélectionnée : PC-WINDOWS").assertExists()
    }

    @Test fun manualPairingAndEmptyPortMeans47705() {
        pc.start()
        pairManually("47706")
        waitText("Appareil connecté : PC-WINDOWS (127.0.0.1:47706)")
        assertEquals(1, pc.pairedIds.size)
        // No port: the default port, where this app's own server answers.
        pairManually("")
        waitText("(127.0.0.1:47705)", substring = true)
    }

    @Config(shadows = [CapturingCamera::class])
    @Test fun qrPairingWrongCodeThenRescanAndPair() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        pc.start()
        openModule("Appairage QR Code")
        showQr(JSONObject(pc.qrPayload()).put("Code", "000000").toString())
        waitText("PC détecté : PC-WINDOWS")
        rule.onNodeWithText("Confirmer et Connecter").performClick()
        waitText("Erreur : Code d'appairage incorrect.")
        rule.onNodeWithText("Réessayer le scan").performClick()
        rule.onNodeWithText("PC détecté : PC-WINDOWS").assertDoesNotExist()
        showQr("pas un QR MIVERIO")
        rule.onNodeWithText("PC détecté : PC-WINDOWS").assertDoesNotExist()
        showQr(pc.qrPayload())
        rule.onNodeWithText("Confirmer et Connecter").performClick()
        waitText("Appareil connecté : PC-WINDOWS (Authentifié TLS)")
        rule.onNodeWithText("Sélectionner des fichiers (0)").assertExists()
    }

    /** One NV21 preview frame (the default 640x480) holding the QR code of text. */
    private fun showQr(text: String) {
        rule.waitForIdle()
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480, hints)
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        for (y in 0 until 480) for (x in 0 until 640) {
            frame[y * 640 + x] = if (x in 80 until 560 && matrix[x - 80, y]) 0 else 255.toByte()
        }
        shadowOf(CapturingCamera.last).invokePreviewCallback(frame)
        rule.waitForIdle()
    }

    @Test fun pickedFilesSentToFoundPc() {
        pc.start()
        waitText("• PC-WINDOWS (127.0.0.1:47706)")
        pairManually("47706")
        waitText("Appareil connecté : PC-WINDOWS (127.0.0.1:47706)")
        Robolectric.setupContentProvider(PickedFilesProvider::class.java, "com.miverio.test.files")
        val files = listOf(tempFile("a.txt", 300_000), tempFile("b.bin", 2_048))
        openModule("Envoyer des fichiers")
        rule.onNodeWithText("Sélectionner des fichiers (0)").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        val uris = files.map { Uri.parse("content://com.miverio.test.files/${it.name}") }
        val clip = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        waitText("• a.txt (292 Ko)")
        rule.onNodeWithText("• b.bin (2 Ko)").assertExists()
        rule.onNodeWithText("Envoyer vers PC-WINDOWS").performClick()
        waitText("Transfert Completed (2/2)")
        files.forEach { assertTrue(it.readBytes().contentEquals(File(pcFolder, it.name).readBytes())) }
    }

    @Test fun receivedFileListedAndOpened() {
        openModule("Fichiers reçus")
        val photo = tempFile("photo.jpg", 5_000)
        val answers = pc.sendFiles("127.0.0.1", 47705, listOf(photo))
        assertEquals(true, answers.single().getBoolean("Accepted"))
        waitText("photo.jpg")
        rule.onNodeWithText("4 Ko • Pictures/MIVERIO").assertExists()
        rule.onNodeWithText("Ouvrir").performClick()
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("media", view.data!!.authority)
        assertTrue(rule.activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }.contentEquals(photo.readBytes()))
    }

    @Test fun progressAndHistoryOfATransfer() {
        openModule("Progression")
        rule.onNodeWithText("Aucun transfert en cours.").assertExists()
        pc.sendFiles("127.0.0.1", 47705, listOf(tempFile("notes.txt", 600_000)))
        waitText("notes.txt (1/1)")
        openModule("Historique")
        waitText("• PC-WINDOWS : Completed (1/1) SHA-256=true")
    }
}
