package com.miverio.filetransfer

import androidx.compose.runtime.MutableState
import com.miverio.filetransfer.engine.TransferProgressInfo

/**
 * Callback : mise à jour de la progression du transfert en cours.
 * Remplace la valeur de [progressState] par la progression reçue.
 */
internal class ProgressUpdate(
        private val progressState: MutableState<TransferProgressInfo?>,
) : (TransferProgressInfo) -> Unit {
    /**
     * Each call overwrites the previous progress, so only the latest value is kept.
     */
    override fun invoke(progress: TransferProgressInfo) {
        progressState.value = progress
    }
}
