package com.miverio.filetransfer

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.miverio.filetransfer.engine.DeviceInfo
import com.miverio.filetransfer.engine.FileTransferEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler (`() -> Unit`) du bouton "Envoyer vers" — capture scope,
 *  selectedModule, engine, context, target et selectedUris ; sélectionne le
 *  module 11 puis lance l'envoi sélectionné dans la coroutine. */
internal class SendButtonClick(
    private val scope: CoroutineScope,
    private val selectedModule: MutableIntState,
    private val engine: FileTransferEngine,
    private val context: Context,
    private val target: DeviceInfo,
    private val selectedUris: MutableState<List<Triple<Uri, String, Long>>>
) : Function0<Unit> {
    override fun invoke() {
        // This is set synchronously before launch, so the module switches to 11 even if the send
        // later fails or is cancelled.
        selectedModule.intValue = 11
        // launch returns at once. Failures from sendUris reach the scope, not this click handler.
        scope.launch {
            sendUrisCoroutine(engine, context, target, selectedUris)
        }
    }
}
