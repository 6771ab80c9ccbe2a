/*
 * Builds the navigation drawer's module list as a function applied to a LazyListScope, adding one
 * NavigationDrawerItem per entry in modules. The shared selectedModuleState holds an index: an
 * item shows as selected when its index equals that value, and clicking writes its index back,
 * then launches a coroutine in scope to close the drawer, because DrawerState.close suspends.
 */
package com.miverio.filetransfer

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DrawerState
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenu du tiroir de navigation : liste scrollable des modules
 */
internal class ModuleDrawerItems(
    private val modules: List<String>,
    private val selectedModuleState: MutableIntState,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : (LazyListScope) -> Unit {
    /**
     * Called with the lazy list's scope when its content is built; an empty modules list adds no
     * items.
     */
    override fun invoke(listScope: LazyListScope) {
        // Passing indices rather than names lets the label lookup and the selection check use the
        // same position, so duplicate module names still select separately.
        listScope.items(modules.indices.toList()) { moduleIdx ->
            NavigationDrawerItem(
                label = { Text(modules[moduleIdx], fontSize = 13.sp) },
                selected = selectedModuleState.value == moduleIdx,
                onClick = {
                    selectedModuleState.value = moduleIdx
                    scope.launch { drawerState.close() }
                },
                colors = NavigationDrawerItemDefaults.colors(
                    selectedContainerColor   = Color(0xFF1E1E24),
                    selectedTextColor        = Gold,
                    unselectedTextColor      = Silver
                )
            )
        }
    }
}
