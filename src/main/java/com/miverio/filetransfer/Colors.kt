package com.miverio.filetransfer

import androidx.compose.ui.graphics.Color

// Thème sombre à accent or : le texte foncé (BgDark) reste lisible sur Gold et BorderDark,
// le texte clair (Silver, MutedSilver, TextMuted) sur BgDark et CardDark.
val BgDark = Color(0xFF0F0F13)
val CardDark = Color(0xFF1B1B22)
val Gold = Color(0xFFD4AF37)
val Silver = Color(0xFFD0D0D8)
val MutedSilver = Color(0xFFA8A8B3)
val TextMuted = Color(0xFF8C8C99)
val PrimaryBlue = Color(0xFF5B9BF8)
val BorderDark = Color(0xFF9C9CA8)
