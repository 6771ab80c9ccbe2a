/*
 * Picks the pairing button label from the shared connection state. The order of the checks
 * matters: "Connexion..." is shown while connecting, even if an error is still set.
 */
package com.miverio.filetransfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/**
 * Reads both states when the label is composed, so a change to either one makes the label
 * recompose.
 */
internal class ConfirmButtonLabel(
    private val isConnecting: MutableState<Boolean>,
    private val pairingError: MutableState<String?>,
) {
    // Label of the pairing button, depending on the connection state
    val content: @Composable RowScope.() -> Unit = {
        Text(if (isConnecting.value) "Connexion..." else if (pairingError.value != null) "Réessayer" else "Confirmer et Connecter", color = BgDark, fontWeight = FontWeight.Bold)
    }
}
