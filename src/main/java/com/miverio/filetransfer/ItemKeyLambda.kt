package com.miverio.filetransfer

import android.net.Uri

/** Clé d'un élément de `items` par index, calculée par `key` sur l'élément de la liste. */
internal class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Triple<Uri, String, Long>>
) : Function1<Int, Any?> {
    /**
     * idx must be within the bounds of items, or list indexing throws.
     */
    override fun invoke(idx: Int): Any? = key(items[idx])
}
