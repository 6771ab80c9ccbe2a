package com.miverio.filetransfer

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miverio.filetransfer.engine.DeviceInfo
import com.miverio.filetransfer.engine.FileTransferEngine
import com.miverio.filetransfer.engine.ReceivedFileRecord
import com.miverio.filetransfer.engine.TransferReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Module 0 : les PC trouvés jusqu'ici, le nombre de transferts, le code d'appairage et l'accès à l'envoi. */
@Composable
fun DeviceSearchContent(
    devices: MutableState<List<DeviceInfo>>,
    history: MutableState<List<TransferReport>>,
    selectedModule: MutableIntState,
    pairingCode: String
) {
    Column(Modifier.padding(16.dp)) {
        Text("PC détectés sur le réseau local", color = Gold, fontWeight = FontWeight.Bold)
        if (devices.value.isEmpty()) {
            Text("Recherche en cours...", color = TextMuted, modifier = Modifier.padding(top = 8.dp))
        }
        devices.value.forEach { device ->
            Text("• ${device.deviceName} (${device.ipAddress}:${device.port})", color = Silver, modifier = Modifier.padding(top = 8.dp))
        }
        Text("Transferts effectués : ${history.value.size}", color = MutedSilver, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        Text("Code d'appairage de ce téléphone : $pairingCode", color = Silver, modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(12.dp))
        Button(onClick = { selectedModule.intValue = 1 }, colors = ButtonDefaults.buttonColors(containerColor = Gold)) {
            Text("Choisir des fichiers à envoyer", color = BgDark, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun ReceivedHeaderContent() {
    Column(Modifier.padding(16.dp)) {
        Text("Réception depuis le PC", color = Gold, fontWeight = FontWeight.Bold)
        Text(
            "Les fichiers d'un PC appairé sont vérifiés (SHA-256) puis enregistrés dans le dossier MIVERIO.",
            color = Silver, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)
        )
    }
}

@Composable
fun EmptyStateContent() {
    Text("Ce module n'est pas encore disponible.", color = MutedSilver, modifier = Modifier.padding(16.dp))
}

@Composable
fun IpFieldLabel() { Text("Adresse IP du PC") }

@Composable
fun PortFieldLabel() { Text("Port (${FileTransferEngine.DEFAULT_PORT} par défaut)") }

@Composable
fun ConnectButtonLabel() { Text("Connecter", color = BgDark, fontWeight = FontWeight.Bold) }

/** Module 2 : chaque fichier reçu avec son nom, sa taille, son dossier et un bouton "Ouvrir". */
internal fun LazyListScope.receivedFileItems(receivedFiles: MutableState<List<ReceivedFileRecord>>, context: Context) {
    items(receivedFiles.value) { record ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(record.fileName, color = Silver, fontWeight = FontWeight.Bold)
                Text("${record.sizeBytes / 1024} Ko • ${record.relativeLocation}", color = TextMuted, fontSize = 12.sp)
            }
            Button(onClick = OpenFileAction(context, record), colors = ButtonDefaults.buttonColors(containerColor = Gold)) {
                Text("Ouvrir", color = BgDark)
            }
        }
    }
}

/** Module 3 : appairage TLS à l'adresse saisie, sans code ni empreinte ; un port vide ou non numérique vaut 47705. */
internal fun connectToManualAddress(
    scope: CoroutineScope,
    engine: FileTransferEngine,
    lanIp: MutableState<String>,
    statusMessage: MutableState<String>,
    lanPort: MutableState<String>
) {
    val ip = lanIp.value.trim()
    val port = lanPort.value.trim().toIntOrNull() ?: FileTransferEngine.DEFAULT_PORT
    statusMessage.value = "Connexion en cours à $ip:$port..."
    scope.launch {
        val (success, message) = engine.pairWithDevice(ip, port, "", null)
        statusMessage.value = if (success) "Appareil connecté : $message ($ip:$port)" else "Échec : $message"
    }
}
