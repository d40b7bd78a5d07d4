/*
 * Draws the blackjack lobby: a back-button row, a centred title block and two tappable cards for
 * choosing a game mode. BlackjackLobbyScreen only lays out content and passes taps to the caller's
 * onBack, onSolo and onPvp lambdas, so the caller handles navigation. Both mode cards come from
 * the private LobbyModeCard, which varies only by its text, emoji, gradient and border colour.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenneria.AppViewModel
import com.fenneria.ui.theme.Brand

@Composable
fun BlackjackLobbyScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onSolo: () -> Unit,
    onPvp: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Back button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                // The Russian string is the icon's content description, which screen readers
                // announce for the back button.
                Icon(Icons.Default.ArrowBack, "Назад", tint = Brand.text)
            }
            Spacer(Modifier.weight(1f))
        }

        // This weighted spacer and the one at the bottom take equal shares of the leftover height,
        // which centres the title and cards vertically.
        Spacer(Modifier.weight(1f))

        // Hero
        Text("♠️", fontSize = 56.sp)
        Spacer(Modifier.size(12.dp))
        Text(
            "Блэкджек",
            color = Brand.text,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge,
        )
        Text(
            "Выберите режим",
            color = Brand.muted,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The fixed 40dp gap keeps the cards well apart from the subtitle, whatever the screen
        // height.
        Spacer(Modifier.size(40.dp))

        // Solo vs AI button
        LobbyModeCard(
            title = "Против ИИ",
            description = "Классический блэкджек против дилера",
            emoji = "🤖",
            gradientColors = listOf(Color(0xFF0D3821), Color(0xFF051A11)),
            borderColor = Brand.green.copy(alpha = 0.5f),
            onClick = onSolo,
        )

        Spacer(Modifier.size(16.dp))

        // Multiplayer button
        LobbyModeCard(
            title = "Между игроками",
            description = "Создайте комнату или присоединитесь",
            emoji = "👥",
            gradientColors = listOf(Color(0xFF1A237E), Color(0xFF0D1442)),
            borderColor = Brand.blue.copy(alpha = 0.5f),
            onClick = onPvp,
        )

        Spacer(Modifier.weight(1f))
        // Fixed sizes are measured before weights, so these 80dp come out of the free space and
        // the two weighted spacers split what remains equally. The whole block therefore sits 40dp
        // above true centre; for example, 400dp of slack gives 160dp above and 160dp plus 80dp
        // below.
        Spacer(Modifier.size(80.dp))
    }
}

@Composable
private fun LobbyModeCard(
    title: String,
    description: String,
    emoji: String,
    gradientColors: List<Color>,
    borderColor: Color,
    onClick: () -> Unit,
) {
    // Modifier order sets the layout. The first padding is an outer margin outside the card. Clip
    // comes before background and clickable, so both the gradient and the ripple follow the 22dp
    // corners. The last padding sits inside the clickable area, so the card's inner margin is
    // tappable too.
    Box(
        modifier = Modifier
            .padding(horizontal = 24.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(colors = gradientColors))
            .border(1.5.dp, borderColor, RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .padding(24.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(emoji, fontSize = 36.sp)
            Spacer(Modifier.size(16.dp))
            Column {
                Text(
                    title,
                    color = Brand.white,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // At 70% alpha, the description reads as secondary to the bold white title above
                // it.
                Text(
                    description,
                    color = Brand.white.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                )
            }
        }
    }
}
