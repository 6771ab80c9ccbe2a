package com.miverio.filetransfer


/** Type de contenu par défaut des éléments de `items` : toujours null. */
internal object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null content type, so all items share one type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
