package com.miverio.filetransfer

import androidx.compose.runtime.MutableState
import com.miverio.filetransfer.engine.ReceivedFileRecord

/**
 * Callback : un fichier vient d'être reçu.
 * Ajoute l'enregistrement en tête de liste pour affichage immédiat dans l'UI.
 */
internal class ReceivedFileAdd(
        private val receivedFilesState: MutableState<List<ReceivedFileRecord>>,
) : (ReceivedFileRecord) -> Unit {
    override fun invoke(rec: ReceivedFileRecord) {
        // Assigns a new list instead of mutating the old one. Newest record goes first, and
        // duplicates are kept.
        receivedFilesState.value = listOf(rec) + receivedFilesState.value
    }
}
