package com.miverio.filetransfer

/**
 * Bundles the address, port, pairing code, fingerprint and device name for QR pairing.
 */
data class QrPairingPayload(
    val ip: String,
    val port: Int,
    val code: String,
    val fingerprint: String,
    val deviceName: String
)
