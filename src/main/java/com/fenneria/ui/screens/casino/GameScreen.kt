/*
 * Shows one casino game chosen by `gameKey`. Casino settings are fetched once and turned into the
 * limits and multiplier for that game, and the limits are converted into the user's rated currency
 * for display. The user picks a bet from fixed chips and plays. The bet is converted to USDT for
 * `playGame`, and the answer is stored in local state and drawn by `GameVisual` from the
 * game-specific JSON. `spinning` is shared by the result area and the button, so both show
 * progress from the tap until the request finishes.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.fenneria.AppViewModel
import com.fenneria.data.CasinoSettings
import com.fenneria.data.GameResult
import com.fenneria.data.PlayRequest
import com.fenneria.ui.AppSettings
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.GlassCard
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.convertFromUsdt
import com.fenneria.ui.components.fmtAlt
import com.fenneria.ui.components.fmtDisplay
import com.fenneria.ui.components.toUsdt
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private val titles = mapOf(
    "spin" to ("🎰" to "Авторский слот"),
    "books" to ("📕" to "Книги"),
    "durak" to ("🃏" to "Дурак"),
    "poker" to ("♠ Покер" to "5 карт против дилера"),
)

/**
 * All state here is remembered in composition, so it is reset when the screen leaves and re-enters
 * composition.
 */
@Composable
fun GameScreen(vm: AppViewModel, gameKey: String, onBack: () -> Unit) {
    // Coroutines started by the play button belong to this composition and are cancelled with it.
    val scope = rememberCoroutineScope()
    // Stays null until the fetch succeeds, and while null the limits and multiplier below fall
    // back to 0.0.
    var settings by remember { mutableStateOf<CasinoSettings?>(null) }
    // Holds the bet as text in the display currency, not in USDT, and starts at "10".
    var bet by remember { mutableStateOf("10") }
    var result by remember { mutableStateOf<GameResult?>(null) }
    var spinning by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The `Unit` key makes this run once per composition. A failed fetch is swallowed, so the
    // cards keep showing fallback values and no error appears.
    LaunchedEffect(Unit) { runCatching { vm.api.casinoSettings() }.onSuccess { settings = it } }

    // An unknown key gets the dice emoji and a generic label, and later also the brand gradient,
    // zero limits and no game-specific visual.
    val (emoji, sub) = when (gameKey) {
        "spin" -> "🎰" to "Авторский слот"
        "books" -> "📕" to "Книжки"
        "durak" -> "🃏" to "Дурак"
        "poker" -> "♠" to "Покер 5 карт"
        else -> "🎲" to "Игра"
    }
    val s = settings
    // For example, before settings arrive, or for an unknown key, `min`, `max` and `mult` are all
    // 0.0.
    val min = s?.let { settingMin(it, gameKey) } ?: 0.0
    val max = s?.let { settingMax(it, gameKey) } ?: 0.0
    val mult = s?.let { settingMult(it, gameKey) } ?: 0.0
    // Without a rate for the chosen currency the screen shows and bets in USDT, at rate 1.0.
    val cur = AppSettings.ratedCurrency
    val rate = AppSettings.rateFor(cur) ?: 1.0
    val dispMin = convertFromUsdt(min, cur, rate)
    val dispMax = convertFromUsdt(max, cur, rate)

    // Each game gets a fixed two-colour gradient for the header, drawn diagonally by
    // `linearGradient`.
    val gradient = when (gameKey) {
        "spin" -> listOf(Color(0xFF2962FF), Color(0xFF1A3FB8))
        "books" -> listOf(Color(0xFF8E2DE2), Color(0xFF4A00E0))
        "durak" -> listOf(Color(0xFF11998E), Color(0xFF38EF7D))
        "poker" -> listOf(Color(0xFFFF512F), Color(0xFFDD2476))
        else -> listOf(Brand.blue, Brand.blueDark)
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, null, tint = Brand.text) }
            Spacer(Modifier.weight(1f))
        }

        Box(Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(180.dp).clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(gradient)), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(emoji, style = MaterialTheme.typography.displayLarge.copy(fontSize = TextUnit.Unspecified))
                Spacer(Modifier.size(6.dp))
                Text(sub, color = Brand.white, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
        }
        Spacer(Modifier.size(16.dp))

        Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GlassCard(Modifier.weight(1f)) {
                Text("Ставка", color = Brand.muted, style = MaterialTheme.typography.labelSmall)
                // The shown range is clamped and then truncated. `dispMin` 0.0 shows as 1,
                // `dispMax` 120.7 shows as 50, and `dispMax` 12.9 shows as 12, so the text can
                // differ from the server limits.
                Text("${dispMin.coerceAtLeast(1.0).toInt()}–${dispMax.coerceAtMost(50.0).toInt()} $cur", color = Brand.text, style = MaterialTheme.typography.titleMedium)
            }
            GlassCard(Modifier.weight(1f)) {
                Text("Множитель", color = Brand.muted, style = MaterialTheme.typography.labelSmall)
                // `format` uses the default locale, so the decimal separator may be a comma.
                // Before settings load this reads "×0.0".
                Text("×${"%.1f".format(mult)}", color = Brand.blueSoft, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
        }
        Spacer(Modifier.size(14.dp))

        // Result area
        Box(
            Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(180.dp).clip(RoundedCornerShape(20.dp)).background(Brand.surface),
            contentAlignment = Alignment.Center
        ) {
            // `spinning` is checked first so the placeholder replaces any previous result during a
            // new play. The `else` branch is reached only with a non-null result, and `!!` is
            // needed because a delegated var cannot be smart-cast.
            when {
                spinning -> Text("…", color = Brand.text, style = MaterialTheme.typography.displayLarge)
                result == null -> Text("Сделайте ставку", color = Brand.muted, style = MaterialTheme.typography.titleMedium)
                else -> GameVisual(gameKey, result!!)
            }
        }
        Spacer(Modifier.size(14.dp))

        // Bet
        Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Chips are the only way to change `bet` on this screen, so it is always one of these
            // values or the default "10".
            listOf("1", "5", "10", "25", "50").forEach { v ->
                BetChip(v) { bet = v }
            }
            Spacer(Modifier.weight(1f))
            Text("Текущая: $bet $cur", color = Brand.muted)
        }
        Spacer(Modifier.size(14.dp))

        Box(Modifier.padding(horizontal = 20.dp)) {
            // A bet that fails to parse returns before any state changes or any request is made.
            // Otherwise the amount is converted from the display currency to USDT at the same
            // `rate` used for the limits.
            PrimaryButton("Играть на $bet $cur", onClick = {
                val amount = bet.toDoubleOrNull() ?: return@PrimaryButton
                val amountUsdt = toUsdt(amount, cur, rate)
                error = null; spinning = true
                scope.launch {
                    runCatching {
                        // `result` is assigned before `refreshBalance`. If the refresh throws, the
                        // new result still shows alongside "Ошибка игры".
                        val r = vm.api.playGame(PlayRequest(game = gameKey, bet = amountUsdt))
                        result = r; vm.refreshBalance()
                    }.onFailure { error = "Ошибка игры" }
                    // Runs after both success and failure, so the button and result area leave the
                    // loading state either way.
                    spinning = false
                }
            }, loading = spinning)
        }
        // The error stays until the next tap clears it.
        ErrorText(error)
    }
}

/**
 * A 999.dp corner radius is larger than the chip, which turns the clip into a full pill shape.
 */
@Composable
private fun BetChip(text: String, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(999.dp)).background(Brand.surface).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp)
    ) { Text(text, color = Brand.text, style = MaterialTheme.typography.labelLarge) }
}

/**
 * Reads `r.result` as a `JsonObject` whose keys depend on the game. A missing key or wrong shape
 * draws nothing, or prints "null" where the value is interpolated; for example, a durak result
 * without "trump" shows "Козырь: null".
 */
@Composable
private fun GameVisual(gameKey: String, r: GameResult) {
    // Any `win` of zero or less counts as a loss and shows "Не повезло".
    val win = r.win > 0
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        when (gameKey) {
            "spin" -> {
                val reels = ((r.result as? JsonObject)?.get("reels") as? JsonArray)
                Row {
                    // Each reel must be a JSON primitive, since `jsonPrimitive` throws for objects
                    // and arrays. A JSON null shows as "?".
                    reels?.forEach { Text(it.jsonPrimitive.contentOrNull ?: "?", style = MaterialTheme.typography.displayLarge); Spacer(Modifier.size(10.dp)) }
                }
            }
            "books" -> {
                // "grid" is expected to be an array of rows. Rows that are not arrays are skipped,
                // and each cell becomes one symbol.
                val grid = ((r.result as? JsonObject)?.get("grid") as? JsonArray)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    grid?.forEach { row ->
                        Row {
                            (row as? JsonArray)?.forEach { Text(it.jsonPrimitive.contentOrNull ?: "?", style = MaterialTheme.typography.headlineLarge); Spacer(Modifier.size(8.dp)) }
                        }
                    }
                }
            }
            "durak" -> {
                val winner = (r.result as? JsonObject)?.get("winner")?.jsonPrimitive?.contentOrNull
                val trump = (r.result as? JsonObject)?.get("trump")?.jsonPrimitive?.contentOrNull
                Text("Козырь: $trump", color = Brand.muted)
                Spacer(Modifier.size(6.dp))
                // Any winner other than exactly "player", including a missing one, shows the
                // bot-wins text.
                Text(if (winner == "player") "Вы выиграли!" else "Бот сильнее", color = Brand.text)
            }
            "poker" -> {
                // `content` is used here rather than `contentOrNull`, so a JSON null card prints
                // as "null" rather than "?". A missing hand prints "Вы: null".
                val pl = ((r.result as? JsonObject)?.get("player") as? JsonArray)?.joinToString(" ") { it.jsonPrimitive.content }
                val dl = ((r.result as? JsonObject)?.get("dealer") as? JsonArray)?.joinToString(" ") { it.jsonPrimitive.content }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Вы: $pl", color = Brand.text, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.size(6.dp))
                    Text("Дилер: $dl", color = Brand.muted, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        Spacer(Modifier.size(12.dp))
        Text(
            if (win) "+ ${fmtDisplay(r.win)}" else "Не повезло",
            color = if (win) Brand.green else Brand.red, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
        // The second amount line appears only on wins and uses `fmtAlt` beside the main
        // `fmtDisplay` value.
        if (win) Text("≈ ${fmtAlt(r.win)}", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * These helpers map the game key to its `CasinoSettings` fields. Unknown keys give 0.0.
 */
private fun settingMin(s: CasinoSettings, k: String) = when (k) {
    "spin" -> s.spin_min_bet; "books" -> s.books_min_bet; "durak" -> s.durak_min_bet; "poker" -> s.poker_min_bet; else -> 0.0
}
private fun settingMax(s: CasinoSettings, k: String) = when (k) {
    "spin" -> s.spin_max_bet; "books" -> s.books_max_bet; "durak" -> s.durak_max_bet; "poker" -> s.poker_max_bet; else -> 0.0
}
private fun settingMult(s: CasinoSettings, k: String) = when (k) {
    "spin" -> s.spin_payout_multiplier; "books" -> s.books_payout_multiplier; "durak" -> s.durak_payout_multiplier; "poker" -> s.poker_payout_multiplier; else -> 0.0
}
