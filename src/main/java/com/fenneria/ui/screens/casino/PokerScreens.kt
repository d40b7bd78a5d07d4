/*
 * Poker screens, together with the turn-clock helpers that the Durak table also uses. The lobby
 * lists tables from vm.api and passes a tapped table's id to onOpenTable, and the history screen
 * lists the user's past hands. The table screen opens a LiveSocket of kind poker and looks the
 * table up over REST for its name and default buy-in. It buys in through pokerPlay, then starts
 * hands and sends actions through the socket. The raise amount is held by PokerTableScreen and
 * passed into pokerTableContent, which reports changes back through onRaiseChange.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenneria.AppViewModel
import com.fenneria.data.LiveSocket
import com.fenneria.data.PokerHand
import com.fenneria.data.PokerLiveState
import com.fenneria.data.PokerTable
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.TextFieldX
import com.fenneria.ui.components.fmtMoney
import com.fenneria.ui.components.rememberLiveSocket
import com.fenneria.ui.screens.news.fmtNewsDate
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How much of the turn is left: [deadline] is in epoch seconds, a turn lasts [seconds]. */
fun turnClock(deadline: Double?, seconds: Int, nowMillis: Long = System.currentTimeMillis()): TurnClockValue? {
    // There is no clock when there is no deadline or the turn length is zero or negative.
    if (deadline == null || seconds <= 0) return null
    // Time left is clamped to 0..seconds, so a stale deadline gives 0 and a far-off one gives the
    // full turn.
    val left = (deadline - nowMillis / 1000.0).coerceIn(0.0, seconds.toDouble())
    // Worked example: deadline 1000.0, now 990500 ms and a 30 s turn leave 9.5 s. That gives a
    // ratio of about 0.317 and 10 whole seconds (rounded up), and the clock is not urgent. At 4.2
    // s left, it shows 5 s and is urgent, since the urgent mark starts at 5 s or less.
    return TurnClockValue((left / seconds).toFloat(), kotlin.math.ceil(left).toInt(), left <= 5.0)
}

/** The turn clock, ticking while [deadline] stands. */
@Composable
fun rememberTurnClock(deadline: Double?, seconds: Int): TurnClockValue? {
    // The current time is held in state so that each tick recomposes and recomputes the clock.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop restarts when the deadline changes and is cancelled then. With a null deadline it
    // never runs. While a deadline stands, the clock ticks every 250 ms.
    LaunchedEffect(deadline) { while (deadline != null) { now = System.currentTimeMillis(); delay(250) } }
    return turnClock(deadline, seconds, now)
}

/**
 * Poker lobby: a link to the hand history, any load error, and a lazy list of table cards, each of
 * which opens its table by id.
 */
@Composable
fun PokerLobbyScreen(vm: AppViewModel, onBack: () -> Unit, onOpenTable: (Int) -> Unit, onHistory: () -> Unit) {
    // The list is null until loaded and is drawn as empty until then.
    var tables by remember { mutableStateOf<List<PokerTable>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Tables load once; a failure shows its message and leaves the list empty.
    LaunchedEffect(Unit) { runCatching { vm.api.pokerTables() }.onSuccess { tables = it }.onFailure { error = it.message } }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ExitButton(onBack)
            Text("Покер", color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
        }
        // Below the title: the language and currency bar covers the top-right corner.
        Text("История", color = Brand.blueSoft, modifier = Modifier.clickable(onClick = onHistory).padding(horizontal = 20.dp, vertical = 8.dp))
        ErrorText(error)
        // The 110dp bottom padding keeps the last card clear of the bottom bar.
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 110.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Rows are keyed by table id, so a row keeps its state when the list changes order.
            items(tables.orEmpty(), key = { it.id }) { t ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Brand.surface).clickable { onOpenTable(t.id) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)).background(Brand.surface2)) {
                        // The picture is drawn only when toMediaUrl gives a URL; otherwise the
                        // dark square stays empty.
                        t.image_url.toMediaUrl()?.let { AsyncImage(it, t.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    }
                    Column(Modifier.weight(1f)) {
                        Text(t.name, color = Brand.text, fontWeight = FontWeight.Bold)
                        // Blind and buy-in range share one line.
                        Text("Блайнд ${fmtMoney(t.blind)} · бай-ин ${fmtMoney(t.min_buyin)}–${fmtMoney(t.max_buyin)}", color = Brand.muted, fontSize = 12.sp)
                        Text("Места ${t.seats_taken}/${t.seats_total} · онлайн ${t.online}", color = Brand.blueSoft, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * The user's past poker hands, with bet, date and result for each.
 */
@Composable
fun PokerHistoryScreen(vm: AppViewModel, onBack: () -> Unit) {
    var hands by remember { mutableStateOf<List<PokerHand>>(emptyList()) }
    // A failed load is ignored, so it shows the same empty message as having no hands.
    LaunchedEffect(Unit) { runCatching { vm.api.myPokerHistory() }.onSuccess { hands = it } }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ExitButton(onBack)
            Text("История покера", color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
        // The empty message is shown while the list is empty, including before the load finishes.
        if (hands.isEmpty()) Text("Раздач пока нет", color = Brand.muted, modifier = Modifier.padding(20.dp))
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 110.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(hands, key = { it.id }) { h ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brand.surface).padding(12.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("Ставка ${fmtMoney(h.bet)}", color = Brand.text)
                        Text(fmtNewsDate(h.created_at), color = Brand.muted, fontSize = 12.sp)
                    }
                    // A win shows the amount won; a loss shows only "Проигрыш".
                    Text(if (h.is_winner) "Выигрыш +${fmtMoney(h.win)}" else "Проигрыш", color = if (h.is_winner) Brand.green else Brand.red, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** The live poker table over LiveSocket: buy-in, start, actions, the board and the table chat. */
@Composable
fun PokerTableScreen(vm: AppViewModel, tableId: Int, onBack: () -> Unit) {
    // Buy-in requests run in this scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val socket = rememberLiveSocket(LiveSocket.Kind.poker, tableId, vm.api.tokenStore)
    val state by socket.pokerState.collectAsState()
    val me by vm.user.collectAsState()
    // The table is used only for the header name and the default buy-in.
    var table by remember { mutableStateOf<PokerTable?>(null) }
    var buyIn by remember { mutableStateOf("") }
    // Holding the raise here keeps it across recompositions of pokerTableContent. It starts at
    // 0.0, which the content raises to the minimum legal amount.
    var raise by remember { mutableStateOf(0.0) }
    // This starts false on each entry to the screen. It turns true after pokerPlay succeeds and
    // decides whether the buy-in or the start button shows.
    var seated by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // All tables are fetched and the matching id is picked. If none matches, first throws inside
    // runCatching, so the table stays null and the buy-in stays empty. The default buy-in drops
    // the fraction: a min_buyin of 150.75 gives "150".
    LaunchedEffect(tableId) { runCatching { vm.api.pokerTables().first { it.id == tableId } }.onSuccess { table = it; buyIn = it.min_buyin.toInt().toString() } }
    // A finished hand has paid out: the balance on screen follows.
    LaunchedEffect(state?.finished) { if (state?.finished == true) { vm.refreshMe(); seated = false } }

    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
        // Until the table has loaded, the header falls back to "Покер".
        LiveTableHeader(table?.name ?: "Покер", socket, error, onBack) { error = null }
        val s = state
        if (s != null) {
            // myTurn compares the server's turn user with the loaded user. myId falls back to 0
            // when no user is loaded.
            pokerTableContent(s, raise, s.turn_user_id == me?.id, { raise = it }, { socket.startGame() }, { socket.pokerBet(it) }, socket, me?.id ?: 0)
        }
        if (s == null || s.finished) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!seated) {
                    TextFieldX(buyIn, { buyIn = it }, "Бай-ин", keyboard = KeyboardType.Decimal)
                    // A decimal comma is accepted. Text that does not parse makes the button do
                    // nothing, with no error shown.
                    PrimaryButton("Сесть за стол", onClick = {
                        val a = buyIn.replace(',', '.').toDoubleOrNull() ?: return@PrimaryButton
                        error = null
                        scope.launch {
                            // After a successful buy-in, the balance is refreshed at once, since
                            // the stake has left it.
                            runCatching { vm.api.pokerPlay(tableId, a) }.onSuccess { seated = true; vm.refreshMe() }.onFailure { error = it.message }
                        }
                    })
                } else {
                    // Starting a hand goes over the socket, not REST.
                    PrimaryButton("Начать раздачу", onClick = { socket.startGame() })
                }
            }
        }
        // The chat sits below the table and the buy-in controls.
        LiveTableChat(socket)
    }
}

/** The table: board, pot, seats, and for the user whose turn it is the action section. */
@Composable
fun pokerTableContent(
    state: PokerLiveState,
    raise: Double,
    myTurn: Boolean,
    onRaiseChange: (Double) -> Unit,
    onStart: () -> Unit,
    onBet: (Double) -> Unit,
    socket: LiveSocket,
    myId: Int,
) {
    // The clock is null without a deadline, which hides both the progress bar and the seconds in
    // the action header.
    val clock = rememberTurnClock(state.turn_deadline, state.turn_seconds)
    Column(
        Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(Brush.radialGradient(listOf(Color(0xFF1F6E47), Color(0xFF0F3C28), Color(0xFF08231A)))).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Банк ${fmtMoney(state.pot)} · блайнд ${fmtMoney(state.blind)}", color = Color.White, fontWeight = FontWeight.Bold)
        // The community cards are drawn as one labelled row.
        HandRow("Стол", state.community, null)
        // Seats are drawn in the server's order, and the index is what dealer_idx is matched
        // against.
        state.seats.forEachIndexed { i, seat ->
            val status = when {
                // Folded takes precedence over all-in; any other seat shows its last_action as
                // sent.
                seat.folded -> "пас"
                seat.is_all_in -> "ва-банк"
                else -> seat.last_action
            }
            val dealer = if (i == state.dealer_idx) " (D)" else ""
            // The seat whose user has the turn is drawn in yellow.
            Text("${seat.username}$dealer · ${fmtMoney(seat.stack)} · ставка ${fmtMoney(seat.bet_in_round)} · $status",
                color = if (seat.user_id == state.turn_user_id) Brand.yellow else Color.White, fontSize = 13.sp)
            // Hole cards are shown only under the user's own seat.
            seat.hole?.takeIf { seat.is_me }?.let { HandRow("Ваши карты", it, null) }
        }
        // Unlike the Durak table, the clock is still drawn after the hand finishes if a deadline
        // is present.
        clock?.let { c ->
            LinearProgressIndicator(progress = { c.remainingRatio }, modifier = Modifier.fillMaxWidth(), color = if (c.urgent) Brand.red else Brand.green)
            Text("${c.secondsLeft} с", color = if (c.urgent) Brand.red else Color.White, fontSize = 12.sp)
        }
        if (state.finished) {
            // Each showdown line gives the player's hole cards and the label attached to their
            // hand.
            state.showdown.forEach { sd -> Text("${sd.username}: ${sd.hole.joinToString(" ")} — ${sd.label}", color = Color.White, fontSize = 13.sp) }
            // Winner names come from the seats whose user_id is in winner_ids and are joined with
            // commas.
            val winners = state.seats.filter { it.user_id in state.winner_ids }.joinToString { it.username }
            Text("Победитель: $winners +${fmtMoney(state.win_per)}", color = Brand.green, fontWeight = FontWeight.ExtraBold)
            // With no loaded user, myId is 0 here.
            if (myId in state.winner_ids) Text("Вы выиграли!", color = Brand.green)
        }
    }
    // The action area exists only on the user's turn in an unfinished hand.
    if (myTurn && !state.finished) {
        // The seat index is −1 when no seat is marked as the user's, which hides the quick bet in
        // the header.
        pokerTableSection(state, myTurn, clock?.secondsLeft ?: 0, state.seats.indexOfFirst { it.is_me }, "Ваш ход", onBet)
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val me = state.seats.firstOrNull { it.is_me }
            // The amount to call is the current bet minus the user's bet this round: 40 − 10 gives
            // "Колл 30". A missing own seat counts as 0 already bet.
            val toCall = state.current_bet - (me?.bet_in_round ?: 0.0)
            // When nothing is owed (zero or less), Check replaces Call.
            if (toCall <= 0) ActionBtn("Чек", Brand.blue, true, Modifier.weight(1f)) { socket.pokerCheck() }
            else ActionBtn("Колл ${fmtMoney(toCall)}", Brand.blue, true, Modifier.weight(1f)) { socket.pokerCall() }
            ActionBtn("Пас", Brand.red, true, Modifier.weight(1f)) { socket.pokerFold() }
            ActionBtn("Ва-банк", Brand.yellow, true, Modifier.weight(1f)) { socket.pokerAllIn() }
        }
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The smallest raise target is the current bet plus the minimum raise: 40 + 20 = 60.
            val min = state.current_bet + state.min_raise
            // The shown amount never drops below that minimum, so a stored raise of 0.0 shows 60.
            val amount = maxOf(raise, min)
            // Minus steps down by min_raise but not below the minimum: 100 becomes 80, and 70
            // becomes 60.
            Text("−", color = Brand.text, modifier = Modifier.clickable { onRaiseChange((amount - state.min_raise).coerceAtLeast(min)) }.padding(10.dp))
            Text(fmtMoney(amount), color = Brand.text, fontWeight = FontWeight.Bold)
            // Plus steps from the shown amount, not the stored raise, so the first tap from 0.0
            // with a minimum of 60 stores 80.
            Text("+", color = Brand.text, modifier = Modifier.clickable { onRaiseChange(amount + state.min_raise) }.padding(10.dp))
            // The bet sends the shown amount, which is always at least the minimum target.
            ActionBtn("Ставка", Brand.green, true, Modifier.weight(1f)) { onBet(amount) }
        }
    }
}

/** The header of the action section: whose turn, the seconds left and the seat. */
@Composable
fun pokerTableSection(
    state: PokerLiveState,
    myTurn: Boolean,
    secondsLeft: Int,
    seatIndex: Int,
    title: String,
    onBet: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A header row for the action section: title, seconds left and a quick minimum bet.
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = if (myTurn) Brand.yellow else Brand.muted, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The seconds are hidden at 0, which is also what the caller passes when there is no
        // clock.
        if (secondsLeft > 0) Text("$secondsLeft с", color = Brand.muted, fontSize = 12.sp)
        // The quick bet appears only when the user has a seat and nobody has bet this round. It
        // sends min_raise, so a min_raise of 20 bets 20.
        if (seatIndex >= 0 && state.current_bet == 0.0) {
            Text("Ставка ${fmtMoney(state.min_raise)}", color = Brand.blueSoft, modifier = Modifier.clickable { onBet(state.min_raise) }.padding(start = 12.dp))
        }
    }
}
