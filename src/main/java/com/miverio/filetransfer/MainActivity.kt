/*
 * Starts a file-transfer server and a LAN discovery service on launch, both built with the same
 * device id and name, and shows a splash screen for 1.4 seconds before the main screen, which is
 * given both objects. Discovery advertises the engine's default port and reads the engine's
 * fingerprint after the server has been started. A lifecycle observer stops both when the activity
 * is destroyed.
 */
package com.miverio.filetransfer

import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.miverio.filetransfer.engine.FileTransferEngine
import com.miverio.filetransfer.engine.LanDiscoveryService
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Received files go into a subfolder of the app-specific external Downloads directory.
        val receivedDir = File(
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "MIVERIO_Reçus"
        )

        // The id is random on every onCreate, so a recreated activity advertises a new id, for
        // example "ANDROID-" followed by the first eight UUID characters.
        val deviceId = "ANDROID-" + UUID.randomUUID().toString().take(8)
        val deviceName = Build.MODEL ?: "Samsung Android"

        val engine = FileTransferEngine(deviceId, deviceName, receivedDir, contentResolver)
        engine.startServer()

        val discovery = LanDiscoveryService(deviceId, deviceName, FileTransferEngine.DEFAULT_PORT, engine.serverFingerprint)
        discovery.start()
        // Frees ports 47705 and 47704, so that a recreated activity can bind them again.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) { engine.stopServer(); discovery.stop() }
        })

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Gold, onPrimary = BgDark, background = BgDark, onBackground = Silver,
                    surface = CardDark, onSurface = Silver
                )
            ) {
                // remember keeps the flag across recompositions, so the splash is not shown again
                // once it is hidden.
                var showSplash by remember { mutableStateOf(true) }

                // The Unit key runs this effect once when it enters composition; after 1400 ms,
                // clearing the flag swaps the splash for the main screen.
                LaunchedEffect(Unit) {
                    delay(1400)
                    showSplash = false
                }

                if (showSplash) {
                    SplashScreen()
                } else {
                    MainAppScreen(engine, discovery)
                }
            }
        }
    }
}
