package com.miverio.filetransfer

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miverio.filetransfer.engine.FileTransferEngine
import com.miverio.filetransfer.engine.LanDiscoveryService
import com.miverio.filetransfer.engine.ReceivedFileRecord
import com.miverio.filetransfer.engine.TransferProgressInfo
import com.miverio.filetransfer.engine.TransferReport
import kotlinx.coroutines.launch

/** Les 12 modules du tiroir, dans l'ordre des index sur lesquels MainAppScreenContent aiguille. */
private val MODULES = listOf(
    "Recherche d'appareils", "Envoyer des fichiers", "Fichiers reçus", "Appairage LAN (IP)",
    "Appairage QR Code", "Paramètres", "Envoyer des photos", "Envoyer des vidéos",
    "Envoyer de la musique", "Envoyer des documents", "Historique", "Progression"
)

/** Écran principal : états, sélecteur de fichiers, tiroir de navigation et rappels du moteur. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainAppScreen(engine: FileTransferEngine, discovery: LanDiscoveryService) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val statusMessage = remember { mutableStateOf("Recherche des PC sur le réseau local...") }
    val selectedModule = remember { mutableIntStateOf(0) }
    val devices = remember { mutableStateOf(discovery.getDiscoveredDevices()) }
    val history = remember { mutableStateOf(listOf<TransferReport>()) }
    val selectedUris = remember { mutableStateOf(listOf<Triple<Uri, String, Long>>()) }
    val receivedFiles = remember { mutableStateOf(listOf<ReceivedFileRecord>()) }
    val progress = remember { mutableStateOf<TransferProgressInfo?>(null) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Each picked URI becomes (uri, display name, size) as the picker's provider reports them.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        selectedUris.value = uris.map { uri ->
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) Triple(uri, c.getString(0), c.getLong(1)) else null }
                ?: Triple(uri, uri.lastPathSegment ?: "fichier", 0L)
        }
    }

    LaunchedEffect(engine, discovery) {
        discovery.onDevicesUpdated = DevicesUpdate(devices)
        engine.onProgressChanged = ProgressUpdate(progress)
        engine.onFileReceived = ReceivedFileAdd(receivedFiles)
        engine.onTransferCompleted = TransferReportHandler(history, statusMessage)
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = BgDark) {
                Text("MIVERIO", color = Gold, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
                LazyColumn { ModuleDrawerItems(MODULES, selectedModule, scope, drawerState)(this) }
            }
        }
    ) {
        Scaffold(
            containerColor = BgDark,
            topBar = {
                TopAppBar(
                    title = { Text("MIVERIO Transfert", color = Gold, fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(Icons.Rounded.Menu, contentDescription = "Menu", tint = Gold)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = BgDark)
                )
            }
        ) { padding ->
            MainAppScreenContent(
                statusMessage, selectedModule, devices, history, filePicker, selectedUris,
                scope, engine, context, receivedFiles, progress
            )(padding)
        }
    }
}
