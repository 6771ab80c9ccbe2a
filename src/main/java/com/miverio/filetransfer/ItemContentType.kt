package com.miverio.filetransfer

import android.net.Uri

/** Type de contenu d'un élément de `items` par index — capture la liste du sélecteur. */
internal class ItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Triple<Uri, String, Long>>
) : Function1<Int, Any?> {
    /**
     * Indexes the captured list, not the live state, so idx matches the count given to items.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
