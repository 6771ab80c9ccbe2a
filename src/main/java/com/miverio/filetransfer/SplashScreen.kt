package com.miverio.filetransfer

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Écran de démarrage : le logo sur le fond sombre. */
@Composable
fun SplashScreen() {
    Box(Modifier.fillMaxSize().background(BgDark), contentAlignment = Alignment.Center) {
        Image(painterResource(R.drawable.logo_miverio), contentDescription = "MIVERIO", modifier = Modifier.size(160.dp))
    }
}
