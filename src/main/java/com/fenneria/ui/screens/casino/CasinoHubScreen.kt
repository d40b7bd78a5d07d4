/*
 * Shows the casino hub: the balance card, an optional exchange from the money balance into chips,
 * a daily wheel card and a two-column grid of game tiles. On first composition it fetches casino
 * settings, which supply the tile images, and public settings, which go to AppSettings.
 * AppSettings decides whether chip play and test mode are on, and that choice drives the labels,
 * the buttons and the currency used for money. The exchange dialog keeps its own amount, error and
 * busy state. It checks the amount locally first, then hands the exchange to the view model in a
 * coroutine.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenneria.AppViewModel
import com.fenneria.data.CasinoSettings
import com.fenneria.ui.AppSettings
import com.fenneria.ui.Loc
import com.fenneria.ui.components.ScreenTitle
import com.fenneria.ui.components.convertFromUsdt
import com.fenneria.ui.components.fmtDisplay
import com.fenneria.ui.components.fmtMoney
import com.fenneria.ui.components.toUsdt
import com.fenneria.ui.theme.Brand
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.launch

/**
 * The order of this list is the order of tiles in the grid. Each key is passed to onGame when the
 * tile is tapped and to imageUrlFor to find its artwork. The colour pair is the tile's background
 * gradient, which shows when no image loads.
 */
private val games = listOf(
    GameTile("trueslot", "TRUE SLOT", "🎰", listOf(Color(0xFF2962FF), Color(0xFF1A3FB8))),
    GameTile("books", "Book of Ra", "📕", listOf(Color(0xFFC99030), Color(0xFF2A1808))),
    GameTile("durak", "Дурак", "🃏", listOf(Color(0xFF11998E), Color(0xFF38EF7D))),
    GameTile("poker", "Покер", "♠️", listOf(Color(0xFFFF512F), Color(0xFFDD2476))),
    GameTile("roulette", "Рулетка", "🎯", listOf(Color(0xFFC71926), Color(0xFF330509))),
    GameTile("blackjack", "Блэкджек", "🂡", listOf(Color(0xFF0D6B40), Color(0xFF031F12))),
    GameTile("crash", "Crash", "🚀", listOf(Color(0xFF9E33FF), Color(0xFF2E0A59))),
    GameTile("olympus", "Olympus Fortune", "⚡", listOf(Color(0xFF6B17A0), Color(0xFF170433))),
    // The quick round (route game/spin): without it nothing opens GameScreen.
    GameTile("spin", "Авторский слот", "🎲", listOf(Color(0xFF2962FF), Color(0xFF0D2A7A))),
)

/**
 * Reads all balances in USDT from vm.user and converts them for display. Navigation is left to the
 * caller through onGame, onWheel and onHistory.
 */
@Composable
fun CasinoHubScreen(vm: AppViewModel, onGame: (String) -> Unit, onWheel: () -> Unit, onHistory: () -> Unit = {}) {
    val user by vm.user.collectAsState()
    var cs by remember { mutableStateOf<CasinoSettings?>(null) }
    // Runs once per entry into composition, one call after the other. Failures are swallowed: if
    // the casino call fails, cs stays null and every tile shows only its gradient. If the settings
    // call fails, AppSettings keeps whatever it already held.
    LaunchedEffect(Unit) { cs = runCatching { vm.api.casinoSettings() }.getOrNull()
        runCatching { vm.api.settings() }.onSuccess { AppSettings.applyPublic(it) }
    }
    val scope = rememberCoroutineScope()
    val chipPlay = AppSettings.chipPlay()
    val testMode = AppSettings.chipsTestMode.value
    val chipName = AppSettings.chipName()
    // Денежный режим = USDT; казино показываем во ВЫБРАННОЙ пользователем валюте.
    val selCur = AppSettings.currency.value
    // Test chip play always works in PLN, whatever the user picked. For example, with selCur
    // "USD", chipPlay and testMode, moneyCur becomes "PLN"; with chipPlay off it stays "USD".
    val moneyCur = if (chipPlay && testMode) "PLN" else selCur
    val moneyRate = AppSettings.rateFor(moneyCur)
    // Converts a USDT amount to moneyCur at moneyRate, then formats it with that currency.
    fun asMoney(usdt: Double): String = fmtMoney(convertFromUsdt(usdt, moneyCur, moneyRate), moneyCur)
    // With no user loaded, both balances read as 0.0, so the card shows zero and "available" in
    // the dialog is zero too.
    val balUsdt = user?.balance ?: 0.0
    val chipBal = user?.chip_balance ?: 0.0

    var showExchange by remember { mutableStateOf(false) }
    var exAmount by remember { mutableStateOf("") }
    var exErr by remember { mutableStateOf<String?>(null) }
    // While a request runs, exBusy disables both dialog buttons and blocks dismissal, so the
    // dialog cannot close mid-request.
    var exBusy by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenTitle(Loc.t("casino.title"), Loc.t("casino.subtitle"))
        Box(
            Modifier
                .padding(horizontal = 20.dp).padding(top = 4.dp, bottom = 20.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(Brand.blue, Brand.blueDark)))
                .padding(20.dp),
        ) {
            Column {
                Row(Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        Text(Loc.t("casino.your_balance"), color = Color(0xCCFFFFFF), style = MaterialTheme.typography.labelMedium)
                        // The font drops to 22sp when the chip balance shares the row, so the two
                        // columns fit side by side.
                        Text(fmtDisplay(balUsdt), color = Brand.white, fontSize = if (chipPlay) 22.sp else 32.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    if (chipPlay) Column(Modifier.weight(1f)) {
                        Text(chipName, color = Color(0xCCFFFFFF), style = MaterialTheme.typography.labelMedium)
                        Text(fmtDisplay(chipBal), color = Brand.white, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                if (chipPlay) {
                    Spacer(Modifier.size(8.dp))
                    Text(
                        if (testMode) "Тест жетоны начисляет админ. Обмена нет. После выключения режима они пропадают."
                        else "1 zł = 1 TrueCoin. Вывести нельзя. Ими можно купить товар.",
                        color = Color(0xCCFFFFFF), fontSize = 12.sp,
                    )
                    Spacer(Modifier.size(10.dp))
                    // Only one button ever shows: exchange when not in test mode, history when in
                    // test mode.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Opening the dialog clears the amount and error left over from the last
                        // attempt.
                        if (!testMode) Text("Обменять на TrueCoin", modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x33FFFFFF))
                            .clickable { exAmount = ""; exErr = null; showExchange = true }.padding(horizontal = 14.dp, vertical = 8.dp),
                            color = Brand.white, fontWeight = FontWeight.Bold)
                        if (testMode) Text("История", modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x33FFFFFF))
                            .clickable(onClick = onHistory).padding(horizontal = 14.dp, vertical = 8.dp),
                            color = Brand.white, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        if (showExchange) {
            // Confirm first turns a comma into a dot, so "12,5" parses as 12.5. Text that is
            // empty, not a number, or zero or less sets the "enter amount" error. Next the amount
            // is converted to USDT and compared with the balance, with 0.001 USDT of slack for
            // rounding. Only after both checks does it mark busy and start the request.
            AlertDialog(
                onDismissRequest = { if (!exBusy) showExchange = false },
                confirmButton = { TextButton(enabled = !exBusy, onClick = {
                    val v = exAmount.replace(',', '.').toDoubleOrNull()
                    if (v == null || v <= 0.0) { exErr = "Введите сумму"; return@TextButton }
                    // нельзя обменять больше доступного — предупреждение
                    if (toUsdt(v, moneyCur, moneyRate) > balUsdt + 0.001) { exErr = "Недостаточно zł"; return@TextButton }
                    exBusy = true; exErr = null
                    scope.launch {
                        try {
                            // Receives the amount in moneyCur, not USDT, along with that currency
                            // code. The dialog closes only when this returns without throwing.
                            vm.exchangeCoins(v, moneyCur)
                            showExchange = false
                        } catch (e: Throwable) {
                            // A failure whose message contains INSUFFICIENT is shown with the same
                            // wording as the local balance check. Any other failure shows its raw
                            // message, or a generic error if it has none.
                            exErr = if (e.message?.contains("INSUFFICIENT") == true) "Недостаточно zł"
                                    else e.message ?: "Ошибка"
                        } finally { exBusy = false }
                    }
                }) { Text(if (exBusy) "…" else "Обменять") } },
                dismissButton = { TextButton(enabled = !exBusy, onClick = { showExchange = false }) { Text("Отмена") } },
                title = { Text(if (testMode) "zł → $chipName" else "Баланс → $chipName") },
                text = {
                    val unit = if (moneyCur == "PLN") "zł" else moneyCur
                    val avail = convertFromUsdt(balUsdt, moneyCur, moneyRate) // доступный остаток в выбранной валюте
                    Column {
                        Text(
                            if (testMode) "Списываются ровно zł. 10 zł станут 10 «$chipName». Обратно, на вывод и на клад нельзя."
                            else "TrueCoin нельзя вывести и нельзя обменять обратно. Ими можно играть и покупать товар.",
                            fontSize = 13.sp,
                        )
                        Spacer(Modifier.size(6.dp))
                        Text("Доступно " + asMoney(balUsdt), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.size(10.dp))
                        OutlinedTextField(value = exAmount, onValueChange = { exAmount = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                            label = { Text("Сумма, $unit") }, singleLine = true)
                        Spacer(Modifier.size(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The presets fill in 50 or 100 without looking at the balance. A
                            // preset above the balance is caught by the check on confirm.
                            listOf(50, 100).forEach { p ->
                                Text("$p $unit", modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0x14000000))
                                    .clickable { exAmount = p.toString(); exErr = null }.padding(horizontal = 10.dp, vertical = 6.dp),
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            }
                            // Cuts the amount down to two decimals and never rounds up, so the
                            // prefilled value cannot pass the balance. For example, avail 12.349
                            // gives "12.34". toPlainString keeps the text out of exponent form,
                            // which the input filter would not accept.
                            Text("Всё", modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0x14000000))
                                .clickable { exAmount = BigDecimal.valueOf(avail).setScale(2, RoundingMode.DOWN).toPlainString(); exErr = null }.padding(horizontal = 10.dp, vertical = 6.dp),
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // The spacer and red text appear only while an error is set. Picking a
                        // preset or "all" clears it.
                        exErr?.let { Spacer(Modifier.size(8.dp)); Text(it, color = Color(0xFFD32F2F), fontSize = 12.sp) }
                    }
                },
            )
        }

        Spacer(Modifier.size(16.dp))
        // Колесо удачи — отдельный хаб (1×/день, без ставок).
        Box(
            Modifier.padding(horizontal = 20.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(Color(0xFFFFC861), Color(0xFFFF512F))))
                .clickable(onClick = onWheel).padding(16.dp),
        ) {
            Column {
                Text("🎡 Колесо удачи", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text("1× в день · без ставки", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            }
        }
        Spacer(Modifier.size(16.dp))
        // Two fixed columns. The bottom padding keeps the last row clear of whatever overlays the
        // screen's bottom edge.
        LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize().padding(bottom = 100.dp),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(games) { g ->
                val img = imageUrlFor(cs, g.key)
                Box(
                    Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(20.dp))
                        .background(Brush.linearGradient(g.grad)).clickable { onGame(g.key) },
                ) {
                    // Placed first in the Box, so the image sits under the emoji and name, and
                    // Crop fills the square tile.
                    if (img != null) AsyncImage(model = img, contentDescription = g.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                        Text(g.emoji, fontSize = 28.sp)
                        Text(g.name, color = Color.White, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}

    /**
     * Turns a tile key into its image URL from the casino settings. "trueslot" uses its own image
     * and falls back to the spin image. Every other key maps to its matching field, or to null
     * when there is none. A null cs or an unknown key always gives null.
     */
    private fun imageUrlFor(cs: CasinoSettings?, key: String): String? = when (key) {
        "trueslot" -> cs?.trueslot_image_url ?: cs?.spin_image_url; "books" -> cs?.books_image_url; "durak" -> cs?.durak_image_url
        "poker" -> cs?.poker_image_url; "roulette" -> cs?.roulette_image_url; "blackjack" -> cs?.blackjack_image_url
        "crash" -> cs?.crash_image_url; "olympus" -> cs?.olympus_image_url; "spin" -> cs?.spin_image_url; "wheel" -> cs?.wheel_image_url; else -> null
    }
