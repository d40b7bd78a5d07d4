/*
 * Durak screens: a lobby that lists, creates and joins tables over vm.api and shows the user's
 * past games, and a live table driven by a LiveSocket of kind durak. Joining hands the table id
 * from the server's reply to onOpenTable, which leads to DurakTableScreen. On the table, the stake
 * is placed through the REST call durakPlay, and only then is the start button offered; starting
 * and every move go through the socket. When the socket state reports a finished game, the screen
 * refreshes the user's balance and resets its stake flag, so another round needs a new stake.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenneria.AppViewModel
import com.fenneria.data.CreateDurakTable
import com.fenneria.data.DurakHand
import com.fenneria.data.DurakJoin
import com.fenneria.data.DurakLiveState
import com.fenneria.data.DurakTable
import com.fenneria.data.LiveSocket
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.SecondaryButton
import com.fenneria.ui.components.TextFieldX
import com.fenneria.ui.components.fmtMoney
import com.fenneria.ui.components.rememberLiveSocket
import com.fenneria.ui.screens.news.fmtNewsDate
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.launch

/** Durak tables: the list, a new table, joining one (with the code or password it asks for), the history. */
@Composable
fun DurakLobbyScreen(vm: AppViewModel, onBack: () -> Unit, onOpenTable: (Int) -> Unit) {
    // Coroutines for button presses run in this scope and are cancelled when the lobby leaves
    // composition.
    val scope = rememberCoroutineScope()
    var tables by remember { mutableStateOf<List<DurakTable>>(emptyList()) }
    var history by remember { mutableStateOf<List<DurakHand>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // The bet is kept as typed text and parsed only when the table is created.
    var bet by remember { mutableStateOf("10") }
    // The seat count stays in 2..6 and the bot count in 1..seats−1 through the +/− controls below.
    // The defaults are 2 seats and 1 bot.
    var seats by remember { mutableStateOf(2) }
    var bots by remember { mutableStateOf(1) }
    var private by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    // The last table created here is kept so its join code can be shown.
    var created by remember { mutableStateOf<DurakTable?>(null) }
    // Only one table at a time has its code and password fields open; choosing another table moves
    // them there.
    var joining by remember { mutableStateOf<DurakTable?>(null) }
    var joinCode by remember { mutableStateOf("") }
    var joinPassword by remember { mutableStateOf("") }
    // Tables are loaded first and then history, one after the other. A failed table load sets
    // [error], while a failed history load is ignored and the previous list stays.
    suspend fun load() {
        runCatching { vm.api.durakTables() }.onSuccess { tables = it }.onFailure { error = it.message }
        runCatching { vm.api.myDurakHistory() }.onSuccess { history = it }
    }
    // The Unit key runs the first load once, when the lobby enters composition.
    LaunchedEffect(Unit) { load() }
    // The old error is cleared before each attempt. On success, navigation uses the id from the
    // server's reply rather than t.id.
    fun join(t: DurakTable, body: DurakJoin?) {
        error = null
        scope.launch { runCatching { vm.api.joinDurakTable(t.id, body) }.onSuccess { onOpenTable(it.id) }.onFailure { error = it.message } }
    }

    // The whole lobby scrolls as one column, and its 110dp bottom padding clears the bottom bar.
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 110.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ExitButton(onBack)
            Text("Дурак", color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
        // The top padding keeps the first button clear of the language and currency bar.
        Column(Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ErrorText(error)
            // The code line appears only when the created table came back with a join_code.
            created?.join_code?.let { Text("Код стола «${created?.name}»: $it", color = Brand.yellow, fontWeight = FontWeight.Bold) }
            // The form replaces the button and stays open until a create succeeds; a failure
            // leaves it open with the error above.
            if (!creating) SecondaryButton("Создать стол", { creating = true }) else {
                TextFieldX(name, { name = it }, "Название")
                TextFieldX(bet, { bet = it }, "Ставка", keyboard = KeyboardType.Decimal)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Мест: $seats", color = Brand.text)
                    // Lowering seats pulls bots down to keep bots ≤ seats−1. For example, at 4
                    // seats and 3 bots, "−" gives 3 seats and 2 bots. At 2 seats, the tap does
                    // nothing.
                    Text("−", color = Brand.blueSoft, modifier = Modifier.clickable { if (seats > 2) { seats--; bots = bots.coerceAtMost(seats - 1) } }.padding(8.dp))
                    // Six seats is the upper bound.
                    Text("+", color = Brand.blueSoft, modifier = Modifier.clickable { if (seats < 6) seats++ }.padding(8.dp))
                    Text("Ботов: $bots", color = Brand.text)
                    // At least one bot is kept.
                    Text("−", color = Brand.blueSoft, modifier = Modifier.clickable { if (bots > 1) bots-- }.padding(8.dp))
                    // Bots can go up to seats−1 only, so one seat is always left free of bots; 5
                    // seats allow at most 4 bots.
                    Text("+", color = Brand.blueSoft, modifier = Modifier.clickable { if (bots < seats - 1) bots++ }.padding(8.dp))
                }
                // Tapping the row switches between a private and an open table.
                Text(if (private) "🔒 Приватный стол" else "🌐 Открытый стол", color = Brand.text,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Brand.surface).clickable { private = !private }.padding(12.dp))
                TextFieldX(password, { password = it }, "Пароль (необязательно)")
                PrimaryButton("Создать", onClick = {
                    error = null
                    scope.launch {
                        runCatching {
                            // A decimal comma is accepted, so "12,5" becomes 12.5, and unparsable
                            // text is sent as 0.0. The name is trimmed, and a blank password is
                            // sent as null.
                            vm.api.createDurakTable(CreateDurakTable(name.trim(), bet.replace(',', '.').toDoubleOrNull() ?: 0.0, seats, bots, private, password.ifBlank { null }))
                        }.onSuccess { created = it; creating = false; load() }.onFailure { error = it.message }
                    }
                })
            }
            // Tables are drawn in the order the server returned them.
            tables.forEach { t ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Brand.surface).clickable {
                    // A private or password table opens its input fields, emptied each time,
                    // instead of joining. An open table is joined at once with a null body.
                    if (t.is_private || t.has_password) { joining = t; joinCode = ""; joinPassword = "" } else join(t, null)
                }.padding(14.dp)) {
                    Row {
                        // The lock marks a private table and the key a password table; a table can
                        // show both.
                        Text((if (t.is_private) "🔒 " else "") + (if (t.has_password) "🔑 " else "") + t.name, color = Brand.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(fmtMoney(t.bet), color = Brand.yellow, fontWeight = FontWeight.Bold)
                    }
                    Text("Места ${t.seats_taken}/${t.seats_total} · ботов ${t.bots_count} · онлайн ${t.online}", color = Brand.muted, fontSize = 12.sp)
                    // Only the table stored in joining shows its fields and the join button.
                    if (joining?.id == t.id) {
                        // A private table asks for its code, one with a password for the password: some for both.
                        if (t.is_private) TextFieldX(joinCode, { joinCode = it }, "Код стола")
                        // The password field appears only for tables that have a password.
                        if (t.has_password) TextFieldX(joinPassword, { joinPassword = it }, "Пароль")
                        // The code is trimmed and sent only for a private table. The password is
                        // sent exactly as typed, and only for a password table; the other field
                        // stays null.
                        PrimaryButton("Войти", onClick = {
                            join(t, DurakJoin(join_code = joinCode.trim().takeIf { t.is_private }, password = joinPassword.takeIf { t.has_password }))
                        })
                    }
                }
            }
            // The heading is drawn only when there is at least one past game.
            if (history.isNotEmpty()) Text("Мои игры", color = Brand.text, fontWeight = FontWeight.SemiBold)
            history.forEach { h ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface).padding(12.dp)) {
                    Text(fmtNewsDate(h.created_at) + " · " + fmtMoney(h.bet), color = Brand.text, modifier = Modifier.weight(1f))
                    // A loss is labelled "Дурак" in red instead of an amount.
                    Text(if (h.is_winner) "+${fmtMoney(h.win)}" else "Дурак", color = if (h.is_winner) Brand.green else Brand.red)
                }
            }
        }
    }
}

/** The live durak table over LiveSocket: the stake, start, throwing and beating cards, take, bito, chat. */
@Composable
fun DurakTableScreen(vm: AppViewModel, tableId: Int, onBack: () -> Unit) {
    // Stake requests run in this scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The socket is keyed by game kind, table id and token store.
    val socket = rememberLiveSocket(LiveSocket.Kind.durak, tableId, vm.api.tokenStore)
    val state by socket.durakState.collectAsState()
    val me by vm.user.collectAsState()
    // This starts false on every entry to the screen. It turns true only after durakPlay succeeds,
    // and the start button depends on it.
    var staked by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A finished game has paid out: the balance on screen follows.
    LaunchedEffect(state?.finished) { if (state?.finished == true) { vm.refreshMe(); staked = false } }

    // Header, table, controls and chat scroll together as one column.
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
        // The dismiss callback clears this screen's local error alongside the socket's.
        LiveTableHeader("Дурак", socket, error, onBack) { error = null }
        val s = state
        // The table is drawn only once the socket has delivered a state. myId is null until the
        // user has loaded.
        if (s != null) DurakTableContent(s, me?.id, socket)
        // The stake or start controls show before the first state arrives and again after a game
        // finishes; they are hidden while a game is running.
        if (s == null || s.finished) {
            Box(Modifier.padding(20.dp)) {
                // The round is set up in two steps: the stake is placed over REST, and the balance
                // is refreshed at once; the game is then started over the socket.
                if (!staked) PrimaryButton("Сделать ставку", onClick = {
                    error = null
                    scope.launch { runCatching { vm.api.durakPlay(tableId) }.onSuccess { staked = true; vm.refreshMe() }.onFailure { error = it.message } }
                }) else PrimaryButton("Начать игру", onClick = { socket.startGame() })
            }
        }
        // The table chat runs below everything else and reads from the same socket.
        LiveTableChat(socket)
    }
}

/**
 * Draws the felt with trump, deck, players, the attack and defence pairs and the turn clock. Below
 * it come the user's hand and the take/bito button. Moves go straight to the socket without any
 * check on the client.
 */
@Composable
private fun DurakTableContent(s: DurakLiveState, myId: Int?, socket: LiveSocket) {
    // This is null when the state has no deadline or a non-positive turn length, which hides the
    // progress bar.
    val clock = rememberTurnClock(s.turn_deadline, s.turn_seconds)
    // Looks up a player's username by id; an unknown or null id gives an empty string.
    val name = { id: Int? -> s.players.firstOrNull { it.user_id == id }?.username.orEmpty() }
    // Open attacks are the ones not yet beaten; pairs without an attack card are dropped.
    val open = s.liveTable.filter { it.defense == null }.mapNotNull { it.attack }
    // Whenever the open list changes, for example after a beat, the selection resets to the first
    // open attack. A tap on another pair can then change it.
    var target by remember(open) { mutableStateOf(open.firstOrNull()) }
    // iDefend is true when the server names this user as defender. It decides whether a hand tap
    // beats or throws and which action button shows.
    val iDefend = s.defender_id == myId
    val myTurn = s.turn_user_id == myId
    Column(
        Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(Brush.radialGradient(listOf(Color(0xFF1F6E47), Color(0xFF0F3C28), Color(0xFF08231A)))).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Trump suit, trump card, cards left in the deck and the round number share one line.
        Text("Козырь ${s.trump} (${s.trump_card.orEmpty()}) · в колоде ${s.deck_left} · раунд ${s.round}", color = Color.White, fontSize = 13.sp)
        Text("Ходит ${name(s.attacker_id)} · отбивается ${name(s.defender_id)}", color = Color(0xCCFFFFFF), fontSize = 12.sp)
        // Other players show either "вышел" or only how many cards they hold; their cards are not
        // listed.
        s.players.filter { !it.is_me }.forEach { p ->
            Text("${p.username}: " + if (p.out) "вышел" else "${p.hand_size} карт", color = Color.White, fontSize = 13.sp)
        }
        // Players who have called bito are listed by name.
        if (s.pending_bito.isNotEmpty()) Text("Бито: " + s.pending_bito.joinToString { name(it) }, color = Brand.yellow, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            s.liveTable.forEach { pair ->
                Column(Modifier.clickable { pair.attack?.takeIf { pair.defense == null }?.let { target = it } }) {
                    // The selected open attack gets a "▼" marker above it, and each pair shows the
                    // attack card first, then the defence card if any.
                    HandRow(if (pair.attack == target && pair.defense == null) "▼" else "", listOfNotNull(pair.attack, pair.defense), null)
                }
            }
        }
        // The clock is hidden once the game is finished, even if a deadline is still set.
        clock?.takeIf { !s.finished }?.let { c ->
            LinearProgressIndicator(progress = { c.remainingRatio }, modifier = Modifier.fillMaxWidth(), color = if (c.urgent) Brand.red else Brand.green)
            // The clock line names whose turn it is, or says it is the user's own turn.
            Text((if (myTurn) "Ваш ход · " else "Ход: ${name(s.turn_user_id)} · ") + "${c.secondsLeft} с", color = Color.White, fontSize = 12.sp)
        }
        // The loser's name is red when the loser is the user and green otherwise.
        if (s.finished) Text("Дурак: ${name(s.loser_id)}", color = if (s.loser_id == myId) Brand.red else Brand.green, fontWeight = FontWeight.ExtraBold)
    }
    // The hand is empty when no player is marked as the user.
    val hand = s.players.firstOrNull { it.is_me }?.hand.orEmpty()
    // A long hand scrolls sideways instead of wrapping.
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        hand.forEach { card ->
            Box(Modifier.clip(RoundedCornerShape(8.dp)).border(1.dp, Brand.border, RoundedCornerShape(8.dp)).clickable {
                // A tap throws the card, or, when defending, beats the chosen attack with it.
                val attack = target
                // While defending with an open attack selected, a tap sends a beat; otherwise it
                // sends a throw. This includes a defender tapping when no attack is open.
                if (iDefend && attack != null) socket.durakBeat(attack, card) else socket.durakThrow(card)
            }) { PlayingCard(card) }
        }
    }
    // No action buttons are shown once the game is finished.
    if (!s.finished) Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The defender's Take is enabled only while some attack is unbeaten. For everyone else,
        // Bito is enabled only when the table has cards and all of them are beaten.
        if (iDefend) ActionBtn("Взять", Brand.red, open.isNotEmpty(), Modifier.weight(1f)) { socket.durakTake() }
        else ActionBtn("Бито", Brand.green, s.liveTable.isNotEmpty() && open.isEmpty(), Modifier.weight(1f)) { socket.durakPass() }
    }
}
