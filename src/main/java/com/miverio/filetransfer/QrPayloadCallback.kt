/*
 * Handles a scanned pairing payload by clearing any previous error and storing the payload as
 * pending confirmation.
 */
package com.miverio.filetransfer

import androidx.compose.runtime.MutableState

internal class QrPayloadCallback(
    private val pairingError: MutableState<String?>,
    private val pendingQr: MutableState<QrPairingPayload?>,
) : Function1<QrPairingPayload, Unit> {
    override fun invoke(payload: QrPairingPayload) {
        pairingError.value = null
        pendingQr.value = payload
    }
}
