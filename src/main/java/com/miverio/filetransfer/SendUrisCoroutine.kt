package com.miverio.filetransfer

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.miverio.filetransfer.engine.DeviceInfo
import com.miverio.filetransfer.engine.FileTransferEngine

/** Corps du `suspend () -> Unit` (coroutine) — envoie la liste des URIs
 *  sélectionnées ; capture engine/context/target/selectedUris. */
internal suspend fun sendUrisCoroutine(
    engine: FileTransferEngine,
    context: Context,
    target: DeviceInfo,
    selectedUris: MutableState<List<Triple<Uri, String, Long>>>
) {
    // Sends the list as it is when the coroutine runs, which may differ from the list at click
    // time.
    engine.sendUris(context.contentResolver, target.ipAddress, target.port, target.deviceId, selectedUris.value)
}
