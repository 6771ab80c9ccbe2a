package com.miverio.filetransfer

import android.Manifest
import android.content.Intent
import android.hardware.Camera
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
    /**
     * Static so that a test can reach the camera after the activity has opened it; each call to
     * open overwrites it.
     */
    companion object {
        var last: Camera? = null
        /**
         * The no-argument open is routed to ShadowCamera's open(int) with id 0, the same id that
         * the QR test registers through addCameraInfo(0, ...).
         */
        @JvmStatic @Implementation fun open(): Camera = ReflectionHelpers.callStaticMethod<Camera>(
            ShadowCamera::class.java, "open", ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0)
        ).also { last = it }
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Each test instance gets its own temp folder, so received files never collide between tests.
     */
    private val pcFolder = Files.createTempDirectory("pc").toFile()
    private val pc = PcStandIn(47706, pcFolder)

    @After fun stopPc() = pc.stop()

    /**
     * Each byte depends on its index and the name length, so files with different names differ: in
     * "a.txt" (length 5), byte 1 is 7 + 5 = 12. A file with the same name in java.io.tmpdir is
     * overwritten.
     */
    private fun tempFile(name: String, size: Int) =
        File(System.getProperty("java.io.tmpdir"), name).apply { writeBytes(ByteArray(size) { (it * 7 + name.length).toByte() }) }

    @Test fun startShowsSplashThenMainScreen() {
        // With auto-advance off, the splash stays on screen until advanceTimeBy moves the clock
        // 1,500 ms forward.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("MIVERIO").assertExists()
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("Recherche des PC sur le réseau local...").assertExists()
        rule.onNodeWithContentDescription("MIVERIO").assertDoesNotExist()
        // Recreated (a rotation), it binds its ports again: the old activity freed them.
        rule.activityRule.scenario.recreate()
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("Recherche des PC sur le réseau local...").assertExists()
    }

    /** The code that module 0 shows, which the PC's user types. */
    private fun phoneCode(): String {
        // The code is the last space-separated word: "Code d'appairage de ce téléphone : 123456"
        // gives "123456".
        rule.waitText("Code d'appairage de ce téléphone : ", substring = true)
        return rule.onNodeWithText("Code d'appairage", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text.substringAfterLast(' ')
    }

    @Test fun drawerPicksModuleAndModule5IsEmptyState() {
        rule.openModule("Appairage QR Code")
        rule.onNodeWithText("Scannez le QR Code affiché sur Windows").assertExists()
        rule.openModule("Paramètres")
        rule.onNodeWithText("Ce module n'est pas encore disponible.").assertExists()
    }

    @Test fun foundPcListedAndTouchFillsIp() {
        pc.start()
        rule.waitText("• PC-WINDOWS (127.0.0.1:47706)")
        rule.openModule("Appairage LAN (IP)")
        rule.onNodeWithText("PC-WINDOWS").performClick()
        // After tapping the found PC, the first editable field must hold its IP.
        rule.onAllNodes(hasSetTextAction())[0].assert(hasText("127.0.0.1"))
        rule.onNodeWithText("Cible sélectionnée : PC-WINDOWS").assertExists()
    }

    @Test fun manualPairingAndEmptyPortMeans47705() {
        pc.start()
        rule.pairManually("127.0.0.1", "47706")
        rule.waitText("Appareil connecté : PC-WINDOWS (127.0.0.1:47706)")
        assertEquals(1, pc.pairedIds.size)
        // No port: the default port, where this app's own server answers, and refuses a pairing without its code.
        rule.pairManually("127.0.0.1", "")
        rule.waitText("Échec : Code d'appairage incorrect.")
    }

    @Config(shadows = [CapturingCamera::class])
    @Test fun qrPairingWrongCodeThenRescanAndPair() {
        // The camera permission and a camera with id 0 must exist before the QR module opens, so
        // that the CapturingCamera shadow can hand out that camera.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        pc.start()
        rule.openModule("Appairage QR Code")
        showQr(JSONObject(pc.qrPayload()).put("Code", "000000").toString())
        rule.waitText("PC détecté : PC-WINDOWS")
        rule.onNodeWithText("Confirmer et Connecter").performClick()
        rule.waitText("Erreur : Code d'appairage incorrect.")
        rule.onNodeWithText("Réessayer le scan").performClick()
        rule.onNodeWithText("PC détecté : PC-WINDOWS").assertDoesNotExist()
        // Text that is not a MIVERIO payload must not produce a detected PC.
        showQr("pas un QR MIVERIO")
        rule.onNodeWithText("PC détecté : PC-WINDOWS").assertDoesNotExist()
        showQr(pc.qrPayload())
        rule.onNodeWithText("Confirmer et Connecter").performClick()
        rule.waitText("Appareil connecté : PC-WINDOWS (Authentifié TLS)")
        rule.onNodeWithText("Sélectionner des fichiers (0)").assertExists()
    }

    /** One NV21 preview frame (the default 640x480) holding the QR code of text. */
    private fun showQr(text: String) {
        // Waits first so the scanner has opened the camera, and afterwards so the decode result
        // reaches the UI.
        rule.waitForIdle()
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480, hints)
        // 640 × 480 × 3 / 2 = 460,800 bytes: a 307,200-byte luma plane, then chroma filled with
        // 128 (no colour).
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        for (y in 0 until 480) for (x in 0 until 640) {
            // The 480-wide QR is centred horizontally, covering x 80 to 559. Dark modules are luma
            // 0 and everything else is 255.
            frame[y * 640 + x] = if (x in 80 until 560 && matrix[x - 80, y]) 0 else 255.toByte()
        }
        shadowOf(CapturingCamera.last).invokePreviewCallback(frame)
        rule.waitForIdle()
    }

    @Test fun pickedFilesSentToFoundPc() {
        pc.start()
        rule.waitText("• PC-WINDOWS (127.0.0.1:47706)")
        rule.pairManually("127.0.0.1", "47706")
        rule.waitText("Appareil connecté : PC-WINDOWS (127.0.0.1:47706)")
        val files = listOf(tempFile("a.txt", 300_000), tempFile("b.bin", 2_048))
        rule.openModule("Envoyer des fichiers")
        rule.pickFiles(files)
        // 300,000 / 1,024 = 292.97, which shows as "292 Ko", so sizes are truncated rather than
        // rounded. 2,048 bytes shows as "2 Ko".
        rule.waitText("• a.txt (292 Ko)")
        rule.onNodeWithText("• b.bin (2 Ko)").assertExists()
        rule.onNodeWithText("Envoyer vers PC-WINDOWS").performClick()
        rule.waitText("Transfert Completed (2/2)")
        files.forEach { assertTrue(it.readBytes().contentEquals(File(pcFolder, it.name).readBytes())) }
    }

    @Test fun receivedFileListedAndOpened() {
        val code = phoneCode()
        rule.openModule("Fichiers reçus")
        val photo = tempFile("photo.jpg", 5_000)
        val answers = pc.sendFiles("127.0.0.1", 47705, code, listOf(photo))
        // One file gives a single FILE_ACK, which must report acceptance.
        assertEquals(true, answers.single().getBoolean("Accepted"))
        rule.waitText("photo.jpg")
        // 5,000 / 1,024 = 4.88, which shows as "4 Ko". The photo is listed under Pictures/MIVERIO.
        rule.onNodeWithText("4 Ko • Pictures/MIVERIO").assertExists()
        rule.onNodeWithText("Ouvrir").performClick()
        // "Ouvrir" must start an ACTION_VIEW whose URI has the authority "media", and reading that
        // URI must return the bytes that were sent.
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("media", view.data!!.authority)
        assertTrue(rule.activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }.contentEquals(photo.readBytes()))
    }

    @Test fun progressAndHistoryOfATransfer() {
        val code = phoneCode()
        rule.openModule("Progression")
        // Before any transfer, the progress module shows its empty state.
        rule.onNodeWithText("Aucun transfert en cours.").assertExists()
        pc.sendFiles("127.0.0.1", 47705, code, listOf(tempFile("notes.txt", 600_000)))
        rule.waitText("notes.txt (1/1)")
        rule.openModule("Historique")
        // The history entry names the sending device, the final status with its count, and the
        // SHA-256 check result.
        rule.waitText("• PC-WINDOWS : Completed (1/1) SHA-256=true")
    }
}
