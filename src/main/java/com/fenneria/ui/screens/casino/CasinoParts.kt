package com.fenneria.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenneria.ui.theme.Brand

/** The game sounds (see CasinoFx). */
enum class Fx { Card, Chip, Click, Turn, Fold, Lose, Win }

/** The close button of the full-screen games. */
@Composable
fun ExitButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick = onBack, modifier = modifier.padding(4.dp)) {
        Icon(Icons.Filled.Close, contentDescription = "Выйти", tint = Brand.text)
    }
}

/** A hand of cards with its label and total ("??" is a card face down). */
@Composable
fun HandRow(label: String, cards: List<String>, total: Int?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label + (total?.let { " · $it" } ?: ""), color = Color(0xCCFFFFFF), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            cards.forEach { c ->
                val hidden = c == "??"
                val red = c.endsWith("♥") || c.endsWith("♦")
                Box(
                    Modifier.size(width = 44.dp, height = 62.dp).clip(RoundedCornerShape(8.dp))
                        .background(if (hidden) Brand.blueDark else Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    if (!hidden) Text(c, color = if (red) Color(0xFFD32F2F) else Color.Black, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** A game action button in its own colour; dimmed when disabled. */
@Composable
fun ActionBtn(text: String, color: Color, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.height(52.dp).clip(RoundedCornerShape(14.dp))
            .background(color.copy(alpha = if (enabled) 0.9f else 0.3f))
            .border(1.dp, color, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Brand.white, fontWeight = FontWeight.Bold)
    }
}
