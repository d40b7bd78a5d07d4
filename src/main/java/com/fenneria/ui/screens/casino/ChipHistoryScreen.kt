/*
 * Shows a scrollable list of past rounds played with test currency. On first composition it
 * fetches the rounds once through the view model's API and keeps the list and a failure flag in
 * remembered state. It then draws one card per round with the game title from gameTitle, a
 * shortened timestamp, the bet and the net result. A failed request shows an error line, and an
 * empty successful result shows a placeholder.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenneria.AppViewModel
import com.fenneria.data.ChipRound
import com.fenneria.ui.components.GlassCard
import com.fenneria.ui.components.ScreenTitle
import com.fenneria.ui.components.fmtDisplay
import com.fenneria.ui.theme.Brand
import kotlin.math.abs

@Composable
fun ChipHistoryScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The list starts empty and failed starts false, so the placeholder text shows while the
    // request is still pending.
    var rounds by remember { mutableStateOf<List<ChipRound>>(emptyList()) }
    var failed by remember { mutableStateOf(false) }
    // The Unit key runs the fetch once when the screen enters composition rather than on every
    // recomposition; runCatching turns any thrown exception into failed = true and leaves rounds
    // unchanged.
    LaunchedEffect(Unit) {
        runCatching { vm.api.chipHistory() }
            .onSuccess {
                rounds = it
                failed = false
            }
            .onFailure { failed = true }
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().background(Brand.bg.copy(alpha = .3f)),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onBack) { Icon(Icons.Filled.ArrowBack, "Назад", tint = Brand.text) }
            ScreenTitle("История", "Тестовые TrueCoin")
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            if (failed) Text("Не удалось загрузить историю", color = Brand.muted, fontSize = 14.sp)
            // This condition and the one above never both hold, so at most one status line shows.
            if (rounds.isEmpty() && !failed) Text("Пока нет игр за тестовые TrueCoin", color = Brand.muted, fontSize = 14.sp)
            rounds.forEach { r ->
                val net = r.win - r.bet
                GlassCard {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Text(gameTitle(r.game), color = Brand.text, fontWeight = FontWeight.Bold)
                            // Replaces the ISO-style 'T' separator with a space and keeps the
                            // first 16 characters, which is the date plus hours and minutes;
                            // shorter strings are kept whole.
                            Text(r.created_at.replace('T', ' ').take(16), color = Brand.muted, fontSize = 11.sp)
                            Text("Ставка ${fmtDisplay(r.bet)}", color = Brand.muted, fontSize = 11.sp)
                        }
                        Text(
                            when {
                                // The ±0.001 band treats tiny floating-point differences as zero.
                                // Only gains are coloured green, and losses show a minus sign in
                                // front of the absolute value.
                                net > .001 -> "+${fmtDisplay(net)}"
                                net < -.001 -> "−${fmtDisplay(abs(net))}"
                                else -> fmtDisplay(0.0)
                            },
                            color = if (net > .001) Brand.green else Brand.muted,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
            Spacer(Modifier.height(80.dp))
        }
    }
}

/**
 * Unknown keys fall through and are shown as the raw key.
 */
private fun gameTitle(key: String): String = when (key) {
    "olympus" -> "Olympus"
    "roulette" -> "Рулетка"
    "spin" -> "TRUE SLOT"
    "books" -> "Book of Ra"
    "crash" -> "Crash"
    "durak" -> "Дурак"
    "poker" -> "Покер"
    "wheel" -> "Колесо удачи"
    "blackjack" -> "Блэкджек"
    else -> key
}
