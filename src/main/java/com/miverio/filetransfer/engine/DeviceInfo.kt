/*
 * Describes a device found on the network, with its address, port and platform; the pairing flag
 * and last-seen time are mutable.
 */
package com.miverio.filetransfer.engine

/**
 * The default for lastSeenMs is the time the instance is created.
 */
data class DeviceInfo(
    val deviceId               : String,
    val deviceName             : String,
    val platform               : DevicePlatform,
    val ipAddress              : String,
    val port                   : Int,
    val certificateFingerprint : String  = "",
    var isPaired               : Boolean = false,
    var lastSeenMs             : Long    = System.currentTimeMillis()
)
