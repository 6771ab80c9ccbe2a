package com.miverio.filetransfer

import androidx.compose.runtime.MutableState
import com.miverio.filetransfer.engine.TransferReport

/**
 * Callback : rapport final d'une session de transfert.
 * Ajoute le rapport à l'historique et met à jour le message de statut.
 */
internal class TransferReportHandler(
        private val historyState:      MutableState<List<TransferReport>>,
        private val statusMessageState: MutableState<String>,
) : (TransferReport) -> Unit {
    override fun invoke(report: TransferReport) {
        // Newest report goes first, and nothing here trims the history.
        historyState.value       = listOf(report) + historyState.value
        // Shows the succeeded count over TotalFilesOrZero, e.g. 3 and 5 give "(3/5)".
        statusMessageState.value =
            "Transfert ${report.finalState} (${report.succeededFiles}/${TotalFilesOrZero(report)})"
    }
}
