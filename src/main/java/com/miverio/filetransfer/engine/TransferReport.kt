package com.miverio.filetransfer.engine

/** Final summary of a transfer, success or not. */
data class TransferReport(
    val transferId: String,
    val direction: TransferDirection,
    val remoteDeviceId: String,
    val remoteDeviceName: String,
    val finalState: TransferState,
    val totalFiles: Int,
    val succeededFiles: Int,
    val failedFiles: Int,
    val totalBytesTransferred: Long,
    val averageSpeedMBps: Double,
    val sha256Verified: Boolean,
    val errorMessage: String? = null,
    val fileNames: List<String> = emptyList()
)
