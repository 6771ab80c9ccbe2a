/*
 * Holds a paired device's identity and certificate fingerprint; the pairing time defaults to
 * construction time.
 */
package com.miverio.filetransfer.engine

data class PairedDevice(
    val deviceId: String,
    val deviceName: String,
    val platform: DevicePlatform,
    val certificateFingerprint: String,
    val pairedAtMs: Long = System.currentTimeMillis()
)
