/*
 * Blackjack screen. Bet limits and preset chips come from the casino settings, a deal sends the
 * chosen bet through dealBlackjack, and each move sends an action through act and replaces the
 * shown hand with the returned state. hand, error and busy are shared by act and dealBlackjack.
 * While busy, the move buttons are disabled and the deal button spins. When a move ends the hand,
 * act plays a win, push or loss effect and calls vm.refreshMe.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenneria.AppViewModel
import com.fenneria.data.BlackjackState
import com.fenneria.data.CasinoSettings
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.fmtDisplay
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.launch

/** Blackjack against the dealer: a bet within the casino's limits, the deal, then hit / stand / double. */
@Composable
fun BlackjackScreen(vm: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val fx = rememberCasinoFx()
    val hand = remember { mutableStateOf<BlackjackState?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var settings by remember { mutableStateOf<CasinoSettings?>(null) }
    var bet by remember { mutableStateOf<Double?>(null) }
    // Loaded once; if the call fails, settings stays null and the limits fall back to 1.0 and
    // 100.0.
    LaunchedEffect(Unit) { runCatching { vm.api.casinoSettings() }.onSuccess { settings = it } }
    val min = settings?.blackjack_min_bet ?: 1.0
    val max = settings?.blackjack_max_bet ?: 100.0
    // Preset chips are min, 2×min, 5×min and max, kept only within the limits and without repeats:
    // 1 and 100 give 1, 2, 5, 100; 10 and 30 give 10, 20, 30; 5 and 10 give 5, 10.
    val bets = listOf(min, min * 2, min * 5, max).filter { it in min..max }.distinct()
    // Until a chip is tapped, the bet is the minimum.
    val chosen = bet ?: min

    // Sends one move; busy is set and the error cleared before the request, and busy is reset
    // after both success and failure.
    fun act(action: String) {
        busy.value = true
        error.value = null
        scope.launch {
            runCatching { vm.api.blackjackAction(action) }.onSuccess { s ->
                hand.value = s
                // A hand still in play plays the card effect; "win" and "blackjack" play the win
                // effect, "push" plays the chip effect, and any other outcome plays the loss
                // effect.
                fx(if (!s.done) Fx.Card else if (s.outcome == "win" || s.outcome == "blackjack") Fx.Win else if (s.outcome == "push") Fx.Chip else Fx.Lose)
                if (s.done) vm.refreshMe()
            }.onFailure { error.value = it.message ?: "Ошибка" }
            busy.value = false
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ExitButton(onBack)
        Text("Блэкджек", color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(horizontal = 20.dp))
        // The felt table holds either the prompt or both hands with the status line between them.
        Column(
            Modifier.padding(20.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp))
                .background(Brush.radialGradient(listOf(Color(0xFF1F6E47), Color(0xFF0F3C28), Color(0xFF08231A))))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val h = hand.value
            if (h == null) {
                Text("Сделайте ставку", color = Color.White)
            } else {
                HandRow("Дилер", h.dealer, h.dealer_total)
                // Any finished outcome other than blackjack, win or push is shown as a loss in
                // red.
                val (msg, color) = when {
                    !h.done -> "Ваш ход" to Color(0xCCFFFFFF)
                    h.outcome == "blackjack" -> "БЛЭКДЖЕК! +${fmtDisplay(h.win)}" to Brand.green
                    h.outcome == "win" -> "Вы выиграли +${fmtDisplay(h.win)}" to Brand.green
                    h.outcome == "push" -> "Ничья" to Brand.yellow
                    else -> "Вы проиграли" to Brand.red
                }
                Text(msg, color = color, fontWeight = FontWeight.ExtraBold)
                HandRow("Вы", h.player, h.player_total)
            }
        }
        Spacer(Modifier.weight(1f))
        val h = hand.value
        // Move buttons show only while a hand is in progress; each also needs its can_ flag from
        // the server and no request in flight. Otherwise the chips and the deal button are shown.
        if (h != null && !h.done) {
            Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ActionBtn("Взять", Brand.blue, h.can_hit && !busy.value, Modifier.weight(1f)) { act("hit") }
                ActionBtn("Хватит", Brand.green, h.can_stand && !busy.value, Modifier.weight(1f)) { act("stand") }
                ActionBtn("Удвоить", Brand.yellow, h.can_double && !busy.value, Modifier.weight(1f)) { act("double") }
            }
        } else {
            Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chosen chip is found by exact equality, which works because chosen is either
                // min or a value taken from this same list.
                bets.forEach { b ->
                    Box(
                        Modifier.clip(RoundedCornerShape(999.dp)).background(if (b == chosen) Brand.blue else Brand.surface)
                            .clickable { bet = b }.padding(horizontal = 14.dp, vertical = 8.dp),
                    ) { Text(fmtDisplay(b), color = if (b == chosen) Brand.white else Brand.text) }
                }
            }
            Spacer(Modifier.size(12.dp))
            Box(Modifier.padding(horizontal = 20.dp)) {
                // busy is set before the launch so the button spins, and the moves stay disabled,
                // until dealBlackjack resets it.
                PrimaryButton("Раздать · ${fmtDisplay(chosen)}", onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch { dealBlackjack(vm, chosen, fx, hand, error, busy) }
                }, loading = busy.value)
            }
        }
        // Errors from both dealing and moves show here, under the controls.
        ErrorText(error.value)
        Spacer(Modifier.size(24.dp))
    }
}
