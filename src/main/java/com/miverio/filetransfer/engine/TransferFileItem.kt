package com.miverio.filetransfer.engine

/** One file of a TRANSFER_OFFER, as FrameIO.filesToJsonArray writes it. */
data class TransferFileItem(
    val fileId: String,
    val relativePath: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String = ""
)
