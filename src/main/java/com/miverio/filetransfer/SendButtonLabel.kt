package com.miverio.filetransfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.miverio.filetransfer.engine.DeviceInfo

/** Libellé du bouton "Envoyer vers <device>" — capture `target` (nom de
 *  l'appareil affiché). */
internal class SendButtonLabel(
    private val target: DeviceInfo
) {
    @Composable
    operator fun invoke(button: RowScope) {
        // The device name comes from the target captured at construction. Another device needs
        // another label instance.
        Text(
            "Envoyer vers ${target.deviceName}",
            color = BgDark,
            fontWeight = FontWeight.Bold
        )
    }
}
