/*
 * Pairs with the device described by a scanned QR payload inside a coroutine, updating shared UI
 * state around the suspending engine call. On success it clears the pending payload and switches
 * selectedModule to 1. On failure it keeps the payload and records the error so the user can
 * retry.
 */
package com.miverio.filetransfer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.miverio.filetransfer.engine.FileTransferEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PairDeviceAction(
    private val scope: CoroutineScope,
    private val payload: QrPairingPayload,
    private val engine: FileTransferEngine,
    private val isConnecting: MutableState<Boolean>,
    private val pairingError: MutableState<String?>,
    private val statusMessage: MutableState<String>,
    private val pendingQr: MutableState<QrPairingPayload?>,
    private val selectedModule: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // Set before the engine call so the button label shows the connecting text and any
            // previous error disappears.
            isConnecting.value = true
            pairingError.value = null
            statusMessage.value = "Connexion en cours à ${payload.ip}:${payload.port}..."
            
            // The engine returns a success flag and an optional error message, which are
            // destructured here.
            val (success, error) = engine.pairWithDevice(payload.ip, payload.port, payload.code, payload.fingerprint)
            
            // Cleared before branching, so both outcomes leave the connecting state.
            isConnecting.value = false
            if (success) {
                statusMessage.value = "Appareil connecté : ${payload.deviceName} (Authentifié TLS)"
                pendingQr.value = null
                selectedModule.intValue = 1
            } else {
                // A null error falls back to a generic text, and the status message reuses the
                // stored value so the two always match.
                pairingError.value = error ?: "Erreur inconnue"
                statusMessage.value = "Échec : ${pairingError.value}"
            }
        }
    }
}
