/*
 * Shows the details of a scanned QR pairing payload in a card and offers two actions: confirm the
 * pairing, or discard the payload and scan again. The caller owns all the mutable states. The
 * confirm action receives all of them, together with the coroutine scope and the engine. The retry
 * action touches only the error and pending-payload states. Both buttons are disabled while
 * isConnecting holds true.
 */
package com.miverio.filetransfer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miverio.filetransfer.engine.FileTransferEngine

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.PairingCardContent(
    payload: QrPairingPayload,
    pairingError: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
    scope: CoroutineScope,
    engine: FileTransferEngine,
    statusMessage: MutableState<String>,
    pendingQr: MutableState<QrPairingPayload?>,
    selectedModule: MutableIntState
) {
    Column(Modifier.padding(16.dp)) {
        Text("PC détecté : ${payload.deviceName}", color = Gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Adresse : ${payload.ip}:${payload.port}", color = Silver, modifier = Modifier.padding(top = 4.dp))
        // Only the first 20 characters of the fingerprint are shown; take(20) returns the whole
        // string when it is shorter, and the ellipsis is appended either way.
        Text("Empreinte TLS : ${payload.fingerprint.take(20)}...", color = MutedSilver, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        if (pairingError.value != null) {
            Text(text = "Erreur : ${pairingError.value}", color = Color(0xFFF87171), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(modifier = Modifier.height(14.dp))
        Row {
            // The confirm action is built anew on every recomposition, unlike the retry action
            // below.
            Button(
                onClick = PairDeviceAction(scope, payload, engine, isConnecting, pairingError, statusMessage, pendingQr, selectedModule),
                enabled = !isConnecting.value,
                colors = ButtonDefaults.buttonColors(containerColor = Gold)
            ) {
                // The label is derived from the connecting and error states and drawn in the
                // button's row scope.
                ConfirmButtonLabel(isConnecting, pairingError).content(this)
            }
            Spacer(modifier = Modifier.width(8.dp))
            // remember without keys keeps the first ResetPairingAction created here, along with
            // the state objects passed at that time.
            Button(
                onClick = remember { ResetPairingAction(pairingError, pendingQr) },
                enabled = !isConnecting.value,
                colors = ButtonDefaults.buttonColors(containerColor = BorderDark)
            ) {
                Text("Réessayer le scan")
            }
        }
    }
}
