/*
 * Discards the pending QR payload and any pairing error, returning pairing to its initial
 * unscanned state.
 */
package com.miverio.filetransfer

import androidx.compose.runtime.MutableState

internal class ResetPairingAction(
    private val pairingError: MutableState<String?>,
    private val pendingQr: MutableState<QrPairingPayload?>,
) : Function0<Unit> {
    override fun invoke() {
        pairingError.value = null
        pendingQr.value = null
    }
}
