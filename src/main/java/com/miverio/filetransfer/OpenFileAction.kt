package com.miverio.filetransfer

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.miverio.filetransfer.engine.ReceivedFileRecord

/** Handler de "Ouvrir" pour un fichier reçu — construit un Intent ACTION_VIEW
 *  sur l'URI du fichier ; capture `context` et `record` (l'élément de la liste). */
internal class OpenFileAction(
    private val context: Context,
    private val record: ReceivedFileRecord
) : Function0<Unit> {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(record.contentUri, record.contentUri?.let(context.contentResolver::getType) ?: "*/*")
            // Lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // With no viewer for the file, a short message says so.
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(context, "Aucune application pour ouvrir ce fichier.", Toast.LENGTH_SHORT).show()
        }
    }
}
