/*
 * Renders the main screen body as one Compose column whose content is picked by the integer module
 * index held in shared state. The class holds mutable state, a file picker launcher, a coroutine
 * scope, the engine and a context, all passed in from outside. `invoke` reads these states, so
 * Compose recomposes when they change, and hands them to helper composables and click handlers
 * that may write back to them. A status line sits above every module. Indexes 1 and 6 through 9
 * share the file-sending view, and any index not listed gets an empty-state card.
 */
package com.miverio.filetransfer

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miverio.filetransfer.engine.DeviceInfo
import com.miverio.filetransfer.engine.FileTransferEngine
import com.miverio.filetransfer.engine.ReceivedFileRecord
import com.miverio.filetransfer.engine.TransferProgressInfo
import com.miverio.filetransfer.engine.TransferReport
import kotlinx.coroutines.CoroutineScope

/**
 * Contenu de l'ecran principal, affiche selon le module selectionne.
 */
class MainAppScreenContent(
    private val statusMessage: MutableState<String>,
    private val selectedModule: MutableIntState,
    private val devices: MutableState<List<DeviceInfo>>,
    private val history: MutableState<List<TransferReport>>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val selectedUris: MutableState<List<Triple<Uri, String, Long>>>,
    private val scope: CoroutineScope,
    private val engine: FileTransferEngine,
    private val context: Context,
    private val receivedFiles: MutableState<List<ReceivedFileRecord>>,
    private val progress: MutableState<TransferProgressInfo?>
) {
    /**
     * Declared as an operator so a caller can use an instance like a composable function, passing
     * its own padding values.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied first and the fixed 16 dp inset second, so content sits
        // inside both.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The status text comes before the `when`, so it stays visible whatever module is
            // selected.
            Text(
                text = statusMessage.value,
                color = Silver,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            // Reading `intValue` here subscribes this composable to the module state, so writing a
            // new index swaps the whole branch below.
            when (selectedModule.intValue) {
                0 -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = CardDark)
                    ) {
                        // The search content gets the `selectedModule` holder itself, not its
                        // value, together with the engine's pairing code.
                        DeviceSearchContent(devices, history, selectedModule, engine.pairingCode)
                    }
                }
                // These five indexes show the same picker, file list and send button; nothing in
                // this branch tells them apart.
                1, 6, 7, 8, 9 -> {
                    Button(
                        onClick = OpenFilePicker(filePicker),
                        colors = ButtonDefaults.buttonColors(containerColor = Gold)
                    ) { SelectFilesLabel(selectedUris)(this) }
                    Spacer(Modifier.height(12.dp))
                    // Weight 1f gives the file list only the height left in the column, which
                    // keeps the send button below it on screen.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        FileListBuilder(selectedUris)(this)
                    }
                    // The send button appears only when there is at least one device and at least
                    // one picked file. If either list is empty, the button is not composed at all.
                    if (devices.value.isNotEmpty() && selectedUris.value.isNotEmpty()) {
                        // Only the first device is offered as the target. With three devices
                        // listed, the label and click handler both use `devices.value[0]`.
                        val device = devices.value.first()
                        Button(
                            onClick = SendButtonClick(scope, selectedModule, engine, context, device, selectedUris),
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Gold)
                        ) { SendButtonLabel(device)(this) }
                    }
                }
                2 -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = CardDark)
                        ) { ReceivedHeaderContent() }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "Fichiers reçus (${receivedFiles.value.size}) :",
                            color = Gold,
                            fontWeight = FontWeight.Bold
                        )
                        // The weighted list takes the space left under the header card and count
                        // text, and scrolls inside it.
                        LazyColumn(modifier = Modifier.weight(1f)) {
                            receivedFileItems(receivedFiles, context)
                        }
                    }
                }
                3 -> {
                    // These holders are remembered inside the branch, so they live only while
                    // module 3 stays selected. Leaving and coming back resets the IP to its prefix
                    // and the port to empty.
                    val lanIp = remember { mutableStateOf("192.168.1.") }
                    val lanPort = remember { mutableStateOf("") }
                    OutlinedTextField(
                        value = lanIp.value,
                        onValueChange = { lanIp.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { IpFieldLabel() }
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = lanPort.value,
                        onValueChange = { lanPort.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { PortFieldLabel() }
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = { connectToManualAddress(scope, engine, lanIp, statusMessage, lanPort) },
                        colors = ButtonDefaults.buttonColors(containerColor = Gold)
                    ) { ConnectButtonLabel() }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Appareils LAN détectés (touchez pour sélectionner) :",
                        color = Gold,
                        fontWeight = FontWeight.Bold
                    )
                    LazyColumn {
                        // The device list receives the same `lanIp` holder that the IP field
                        // edits, along with the status message holder.
                        DeviceListBuilder(devices, lanIp, statusMessage)(this)
                    }
                }
                4 -> {
                    // Bloc QR Code
                    val qrPayload = remember { mutableStateOf<QrPairingPayload?>(null) }
                    val qrError = remember { mutableStateOf<String?>(null) }
                    val qrScanning = remember { mutableStateOf(false) }

                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "Scannez le QR Code affiché sur Windows",
                            modifier = Modifier.padding(bottom = 12.dp),
                            color = Silver
                        )
                        // With no payload yet the scanner fills the remaining height; once
                        // QrPayloadCallback sets one, the scanner leaves the composition and the pairing
                        // card replaces it.
                        if (qrPayload.value == null) {
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .border(2.dp, Gold, RoundedCornerShape(12.dp)),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Each decoded payload goes to a `QrPayloadCallback` built with
                                // the error and payload holders. Setting the payload holder is
                                // what drives the switch to the pairing card.
                                QrScannerView { payload -> QrPayloadCallback(qrError, qrPayload)(payload) }
                            }
                        } else {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = CardDark)
                            ) {
                                // The `!!` relies on the null check just above, since this is its
                                // else branch. The card also gets the payload holder and
                                // `selectedModule`, so it can clear one or change the other.
                                PairingCardContent(qrPayload.value!!, qrError, qrScanning, scope, engine, statusMessage, qrPayload, selectedModule)
                            }
                        }
                    }
                }
                10 -> {
                    LazyColumn {
                        // History entries come from the shared history state, which is the same
                        // list the device search card in module 0 receives.
                        HistoryLazyListContent(history)(this)
                    }
                }
                11 -> {
                    // Reading the nullable progress once into a local lets the null check
                    // smart-cast it. The three lines below then all show the same snapshot.
                    val info = progress.value
                    if (info != null) {
                        Text(
                            text = "${info.currentFileName} (${info.currentFileIndex}/${info.totalFiles})",
                            color = Gold,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        // The bar's fraction is computed by `ProgressFraction` from the whole
                        // progress record rather than from a field here.
                        LinearProgressIndicator(
                            progress = ProgressFraction(info),
                            modifier = Modifier.fillMaxWidth(),
                            color = Gold
                        )
                        Spacer(Modifier.height(8.dp))
                        // Speed and remaining time are printed as raw values, with no rounding or
                        // unit conversion beyond the fixed labels.
                        Text(
                            "${info.speedMBps} Mo/s • Restant : ${info.estimatedSecondsRemaining}s",
                            color = Silver
                        )
                    } else {
                        // A null progress value is treated as no transfer running, which is the
                        // state before any transfer or after one clears it.
                        Text("Aucun transfert en cours.", color = MutedSilver)
                    }
                }
                else -> {
                    // Any index without its own branch, including negative values and 5, falls
                    // through to this card.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = CardDark)
                    ) { EmptyStateContent() }
                }
            }
        }
    }
}
