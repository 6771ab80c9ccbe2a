package com.miverio.filetransfer

/** Associe un index de la liste à la clé de l'élément correspondant. */
class HistoryItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    /**
     * i must be a valid index into items, otherwise the list lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
