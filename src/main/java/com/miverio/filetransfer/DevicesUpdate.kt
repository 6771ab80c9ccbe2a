package com.miverio.filetransfer

import androidx.compose.runtime.MutableState
import com.miverio.filetransfer.engine.DeviceInfo

// ─────────────────────────────────────────────────────────────────────────────
//  Callbacks de la logique métier
// ─────────────────────────────────────────────────────────────────────────────
/**
 * Callback : mise à jour de la liste des appareils découverts.
 * Met à jour l'état Compose via [devicesState].
 */
internal class DevicesUpdate(private val devicesState: MutableState<List<DeviceInfo>>) :
        (List<DeviceInfo>) -> Unit {
    /**
     * Replaces the whole list instead of merging, so devices missing from the new list leave the
     * UI and an empty list clears it.
     */
    override fun invoke(devices: List<DeviceInfo>) {
        devicesState.value = devices
    }
}
