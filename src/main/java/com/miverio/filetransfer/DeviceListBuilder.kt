/*
 * Fills a lazy list with one clickable card per discovered device, showing an icon, the device
 * name and its IP address. The builder is a function object taking a LazyListScope, so it can be
 * passed where list content is expected. It reads devices.value each time it is invoked. Tapping a
 * card writes into state shared with the rest of the screen: the manual IP value and the status
 * message.
 */
package com.miverio.filetransfer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miverio.filetransfer.engine.DeviceInfo

internal class DeviceListBuilder(
    private val devices: MutableState<List<DeviceInfo>>,
    private val manualIp: MutableState<String>,
    private val statusMessage: MutableState<String>,
) : Function1<LazyListScope, Unit> {
    /**
     * An empty device list adds no items, so the list shows nothing for devices.
     */
    override fun invoke(scope: LazyListScope) {
        // No key is given, so items are tracked by their position in the list rather than by
        // device identity.
        scope.items(devices.value) { device ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clickable {
                        // Selecting a device overwrites any value already held in the manual IP
                        // state with that device's address.
                        manualIp.value = device.ipAddress
                        // The name is interpolated after the colon, e.g. a device named Bureau
                        // gives "Cible sélectionnée : Bureau".
                        statusMessage.value = "Cible sélectionnée : ${device.deviceName}"
                    },
                colors = CardDefaults.cardColors(containerColor = CardDark)
            ) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A 40dp circle filled with PrimaryBlue at 20% alpha, with the icon centred
                    // inside it.
                    Box(
                        modifier = Modifier.size(40.dp).background(PrimaryBlue.copy(alpha = 0.2f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Rounded.Computer, contentDescription = "PC", tint = PrimaryBlue)
                    }
                    Spacer(Modifier.width(16.dp))
                    // The name sits above the address, and the address uses smaller muted text.
                    Column {
                        Text(device.deviceName, color = Color.White, fontWeight = FontWeight.Bold)
                        Text(device.ipAddress, color = TextMuted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
