package com.miverio.filetransfer

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** Contenu du `LazyListScope.() -> Unit` — capture `selectedUris` ;
 *  énumère la liste courante et l'ajoute via `items` de LazyListScope. */
internal class FileListBuilder(
    private val selectedUris: MutableState<List<Triple<Uri, String, Long>>>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The state is read once so the count, content type and item content all index the same
        // list.
        val items = selectedUris.value
        // A null key makes items keyed by their position.
        lazyColumn.items(items.size, null, ItemContentType(NullContentType, items)) { index -> ItemContent(items)(this, index) }
    }
}
