package com.fenneria.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's colours: a dark night-blue scheme with a blue accent. */
object Brand {
    val bg = Color(0xFF0A0E1A)
    val surface = Color(0xFF141A2A)
    val surface2 = Color(0xFF1C2438)
    val text = Color(0xFFF2F5FA)
    val muted = Color(0xFF8A94A8)
    val blue = Color(0xFF2F7BFF)
    val blueSoft = Color(0xFF7FB0FF)
    val blueDark = Color(0xFF1A4FB8)
    val blueGlow = Color(0xFF1E3A7A)
    val green = Color(0xFF22C55E)
    val red = Color(0xFFEF4444)
    val yellow = Color(0xFFF5C542)
    val border = Color(0xFF2A3347)
    val white = Color(0xFFFFFFFF)
}
