package com.miverio.filetransfer

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

/** Lanceur de sélecteur de fichiers système (tout type de fichier). */
class OpenFilePicker(private val filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>) : () -> Unit {
    override fun invoke() { filePicker.launch(arrayOf("*/*")) }
}
