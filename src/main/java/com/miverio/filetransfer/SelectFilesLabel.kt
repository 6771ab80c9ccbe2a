/*
 * Draws the picker button's text: the number of currently selected files, in bold, in the BgDark
 * color.
 */
package com.miverio.filetransfer

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/** Libellé du bouton "Sélectionner des fichiers (N)". */
internal class SelectFilesLabel(
    private val selectedUris: MutableState<List<Triple<Uri, String, Long>>>
) {
    @Composable
    operator fun invoke(button: RowScope) {
        // Reading selectedUris.value during composition makes the label recompose whenever the
        // selection list is replaced, so the count stays current.
        Text(
            "Sélectionner des fichiers (${selectedUris.value.size})",
            color = BgDark,
            fontWeight = FontWeight.Bold
        )
    }
}
