/*
 * Describes one received file, with a nullable content Uri and a receipt time that defaults to
 * when the record is created.
 */
package com.miverio.filetransfer.engine

import android.net.Uri

data class ReceivedFileRecord(
    val fileName: String,
    val sizeBytes: Long,
    val relativeLocation: String,
    val contentUri: Uri?,
    val receivedAtMs: Long = System.currentTimeMillis()
)
