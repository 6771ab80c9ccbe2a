/*
 * Renders the transfer history as lazy-list rows, one text line per report, when passed as the
 * content lambda of a lazy list. It reads the shared history state each time the content is built.
 */
package com.miverio.filetransfer

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.miverio.filetransfer.engine.TransferReport

class HistoryLazyListContent(private val history: MutableState<List<TransferReport>>) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The list is captured once per call, so every row indexes the same list even if the state
        // is later replaced.
        val list = history.value
        // Passing null as the key keeps the default position-based item keys.
        scope.items(list.size, null) { val report = list[it]; Text(text = "• ${report.remoteDeviceName} : ${report.finalState} (${report.succeededFiles}/${report.totalFiles}) SHA-256=${report.sha256Verified}", modifier = Modifier.padding(vertical = 4.dp), color = Silver) }
    }
}
