/*
 * Holds one snapshot of a running transfer's progress and derives its completion percentage from
 * the byte counts.
 */
package com.miverio.filetransfer.engine

/** Live progress snapshot exposed while a transfer is running. */
data class TransferProgressInfo(
    val transferId: String,
    val currentFileName: String,
    val currentFileIndex: Int,
    val totalFiles: Int,
    val bytesTransferred: Long,
    val totalBytes: Long,
    val speedMBps: Double,
    val estimatedSecondsRemaining: Long,
    val state: TransferState
) {
    /**
     * Zero or negative totalBytes gives 0.0, and the result is clamped to 0–100, so 25 of 200
     * bytes gives 12.5 and 150 of 100 gives 100.0.
     */
    val percentage: Double
        get() = if (totalBytes > 0) (bytesTransferred.toDouble() / totalBytes * 100.0).coerceIn(0.0, 100.0) else 0.0
}
