/*
 * Shows a two-player blackjack table that switches between a lobby and a game view depending on
 * whether a room is active. The root composable owns every piece of screen state and passes plain
 * values and callbacks down to the two private views. Network work runs in coroutines from one
 * remembered scope. The active room is re-fetched on a timer until it reports done. Actions,
 * joining, creating and leaving are delegated to task objects that receive the MutableState
 * holders directly, so those tasks can write results back into the same state the views read.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.sp
import com.fenneria.AppViewModel
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.fmtDisplay
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BlackjackPvpScreen(vm: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val fx = rememberCasinoFx()
    // The states are handed to the Pvp*Task handlers, which refresh the balance and play the sounds.
    val roomsState = remember { mutableStateOf<List<BjRoom>>(emptyList()) }
    // Delegated access for local reads and writes; the holder itself stays available to pass to
    // the task objects.
    var rooms by roomsState
    val activeRoomState = remember { mutableStateOf<BjRoom?>(null) }
    var activeRoom by activeRoomState
    // Kept as text because it comes from the chips and is parsed only when a room is created.
    var bet by remember { mutableStateOf("100") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Blank means no error.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Gates the polling loop below; setting it false ends the loop at its next check, after the
    // current delay.
    val pollingState = remember { mutableStateOf(false) }
    var polling by pollingState

    // Keyed on Unit, so the lobby list loads once when the screen enters composition; later loads
    // come from Refresh or returning to the lobby.
    LaunchedEffect(Unit) {
        loadRooms(scope, vm) { r -> rooms = r }
    }

    // Refresh the active room every 2 seconds until the game is finished
    LaunchedEffect(activeRoom?.roomId, activeRoom?.status) {
        // A change to either key cancels the running loop and starts a new one, so a room whose
        // fetched status differs restarts the 2-second cycle; once a fetched room is done, the
        // restarted effect skips the loop.
        if (activeRoom != null && !activeRoom!!.done) {
            polling = true
            while (polling) {
                delay(2000)
                activeRoom?.let { r ->
                    if (r.roomId != 0) {
                        // A failed fetch is ignored and the last known room stays on screen; a
                        // room id of 0 is never fetched.
                        runCatching { vm.api.bjPvpRoom(r.roomId) }.onSuccess { activeRoom = it }
                    }
                }
            }
        }
    }

    // A non-null active room selects the game view; null falls back to the lobby.
    if (activeRoom != null) {
        PvpGameView(
            room = activeRoom!!,
            busy = busy,
            error = error,
            onAction = { action ->
                busy = true
                error = ""
                // The sound plays only after the server accepts the action. Busy is cleared
                // whether the call succeeds or fails.
                scope.launch { PvpActionTask(vm, action, activeRoomState, fx, errorState, busyState)() }
            },
            onLeave = {
                if (activeRoom != null) scope.launch { PvpLeaveTask(vm, activeRoomState, pollingState, scope, roomsState)() }
            },
            onNewGame = { activeRoom = null; polling = false; loadRooms(scope, vm) { r -> rooms = r } },
        )
    } else {
        PvpLobbyView(
            rooms = rooms,
            bet = bet,
            busy = busy,
            error = error,
            onBetChange = { bet = it },
            onCreateRoom = {
                val a = bet.toDoubleOrNull() ?: return@PvpLobbyView
                busy = true; error = ""
                scope.launch { PvpCreateTask(vm, a, activeRoomState, errorState, busyState)() }
            },
            onJoinRoom = { id ->
                busy = true; error = ""
                scope.launch { PvpJoinTask(vm, id, activeRoomState, errorState, busyState)() }
            },
            onRefresh = { loadRooms(scope, vm) { r -> rooms = r } },
            onBack = onBack,
        )
    }
}

/**
 * Fetches the open rooms in the given scope; on failure the callback is not called and the current
 * list remains.
 */
private fun loadRooms(
    scope: CoroutineScope,
    vm: AppViewModel,
    onUpdate: (List<BjRoom>) -> Unit,
) {
    scope.launch { runCatching { vm.api.bjPvpRooms() }.onSuccess { onUpdate(it) } }
}

/** The room list into [rooms] (PvpLeaveTask reloads it this way). */
internal fun CoroutineScope.loadRooms(vm: AppViewModel, rooms: MutableState<List<BjRoom>>) = loadRooms(this, vm) { rooms.value = it }

/**
 * Same pattern for a single room by id: the callback runs only on success.
 */
private fun loadRoom(
    scope: CoroutineScope,
    vm: AppViewModel,
    onUpdate: (BjRoom) -> Unit,
    roomId: Int,
) {
    scope.launch { runCatching { vm.api.bjPvpRoom(roomId) }.onSuccess { onUpdate(it) } }
}

@Composable
private fun PvpLobbyView(
    rooms: List<BjRoom>,
    bet: String,
    busy: Boolean,
    error: String?,
    onBetChange: (String) -> Unit,
    onCreateRoom: () -> Unit,
    onJoinRoom: (Int) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding(),
        horizontalAlignment = Alignment.Start,
    ) {
        // In the lobby the exit button leaves the screen through the caller's onBack.
        ExitButton(onBack)
        Text("PvP Блэкджек", Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Brand.text)
        Text("Создайте комнату или присоединитесь", Modifier.padding(horizontal = 20.dp), color = Brand.muted)

        Spacer(Modifier.size(20.dp))

        Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Fixed chip values; a chip is highlighted when its text equals the current bet string
            // exactly.
            for (b in listOf("50", "100", "500", "1000")) {
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp))
                        .background(if (bet == b) Brand.blue else Brand.surface)
                        .clickable { onBetChange(b) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) { Text(b, color = if (bet == b) Brand.white else Brand.text) }
            }
        }

        Spacer(Modifier.size(12.dp))

        Box(Modifier.padding(horizontal = 20.dp)) {
            // Disabled and showing progress while a create, join or action call is in flight.
            PrimaryButton("Создать комнату · $bet USDT", onCreateRoom, enabled = !busy, loading = busy)
        }
        ErrorText(error)

        Spacer(Modifier.size(24.dp))

        Row(Modifier.padding(horizontal = 20.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Открытые комнаты", fontWeight = FontWeight.Bold, color = Brand.text)
            Text("Обновить", Modifier.clickable(onClick = onRefresh), color = Brand.blueSoft, fontSize = 13.sp)
        }

        Spacer(Modifier.size(8.dp))

        // An empty list, including one that never loaded, shows a placeholder instead of the list.
        if (rooms.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Text("Нет открытых комнат", color = Brand.muted)
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(rooms) { room ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Brand.surface)
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Комната ${room.code}", color = Brand.text, fontWeight = FontWeight.SemiBold)
                        // The click handler is built from onJoinRoom and this room.
                        Text("Войти", Modifier.clickable(onClick = PvpLobbyRoomClick(onJoinRoom, room)), color = Brand.blueSoft)
                    }
                }
            }
        }
    }
}

@Composable
private fun PvpGameView(
    room: BjRoom,
    busy: Boolean,
    error: String?,
    onAction: (String) -> Unit,
    onLeave: () -> Unit,
    onNewGame: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding(),
        horizontalAlignment = Alignment.Start,
    ) {
        // While the game runs the exit button leaves the room; after it is done it only returns to
        // the lobby.
        ExitButton(if (room.done) onNewGame else onLeave)

        // The early return skips the table and buttons entirely until a second player joins and
        // the status changes.
        if (room.status == "waiting") {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Brand.blue)
                    Spacer(Modifier.size(16.dp))
                    Text("Ожидание второго игрока…", color = Brand.muted)
                    Spacer(Modifier.size(8.dp))
                    Text("Код комнаты: ${room.code}", color = Brand.blueSoft, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            return
        }

        // Two layers: an outer rounded gradient rim, 10.dp of padding, then an inner clipped panel
        // with its own gradient and border; each clip precedes its background so the fills follow
        // the rounded corners.
        Column(
            Modifier
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF5A3920), Color(0xFF2A1A0E))))
                .padding(10.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Brush.radialGradient(listOf(Color(0xFF1F6E47), Color(0xFF0F3C28), Color(0xFF08231A))))
                .border(1.5.dp, Color(0x6BFFC850), RoundedCornerShape(22.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HandRow("Дилер", room.dealer_cards, room.dealer_total)
            HandRow("Соперник", room.opponent_cards, room.opponent_total)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Done cases are checked before my_turn, so a finished game never shows "your
                // turn"; any done outcome other than win, blackjack or push reads as a loss.
                val msg = when {
                    room.done && room.my_outcome == "win" -> "Вы выиграли +${fmtDisplay(room.my_win)}"
                    room.done && room.my_outcome == "blackjack" -> "БЛЭКДЖЕК! +${fmtDisplay(room.my_win)}"
                    room.done && room.my_outcome == "push" -> "Ничья"
                    room.done -> "Вы проиграли"
                    room.my_turn -> "Ваш ход"
                    else -> "Ход соперника…"
                }
                // Colours follow the same order, e.g. a done room with outcome "push" gets the
                // text "Ничья" in yellow, and any running game is muted.
                val color = when {
                    room.done && (room.my_outcome == "win" || room.my_outcome == "blackjack") -> Brand.green
                    room.done && room.my_outcome == "push" -> Brand.yellow
                    room.done -> Brand.red
                    else -> Brand.muted
                }
                Text(msg, color = color, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
            HandRow("Вы", room.my_cards, room.my_total)
        }

        // The weighted spacer takes the remaining height, pushing the buttons and error text to
        // the bottom.
        Spacer(Modifier.weight(1f))

        // Buttons appear only when the game is running, it is this player's turn and their own
        // hand is not finished; otherwise, if not done, nothing is offered while the opponent
        // plays.
        if (!room.done && room.my_turn && !room.my_done) {
            Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ActionBtn("Взять", Brand.blue, !busy, Modifier.weight(1f)) { onAction("hit") }
                ActionBtn("Хватит", Brand.green, !busy, Modifier.weight(1f)) { onAction("stand") }
            }
            // Doubling is offered only with exactly two cards, so it disappears after the first
            // hit.
            if (room.my_cards.size == 2) {
                Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                    Box(
                        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
                            .background(Brand.yellow.copy(alpha = 0.18f))
                            .border(1.dp, Brand.yellow.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                            .clickable(enabled = !busy, onClick = { onAction("double") }),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Удвоить ×2", color = Brand.yellow, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        } else if (room.done) {
            Box(Modifier.padding(horizontal = 20.dp)) {
                // Goes through onNewGame, the same path as the exit button after a finished game.
                PrimaryButton("В лобби", onNewGame, enabled = true)
            }
        }
        // Shown under either branch, so action errors stay visible in the game view.
        ErrorText(error)
        Spacer(Modifier.size(12.dp))
    }
}
