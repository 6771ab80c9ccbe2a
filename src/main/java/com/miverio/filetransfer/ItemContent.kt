/*
 * Renders one row of the selected-file list by looking up the captured triple at the given index
 * and showing its name with its size in kilobytes.
 */
package com.miverio.filetransfer

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Contenu rendu pour chaque élément de la LazyColumn — capture la liste du
 *  sélecteur. */
internal class ItemContent(
    private val items: List<Triple<Uri, String, Long>>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // The Uri part is ignored, and the index must lie within the captured list.
        val (_, name, size) = items[index]
        // Integer division truncates, so 1536 bytes shows as 1 Ko and any file under 1024 bytes
        // shows as 0 Ko.
        Text("• $name (${size / 1024} Ko)", color = Silver, modifier = Modifier.padding(vertical = 4.dp))
    }
}
