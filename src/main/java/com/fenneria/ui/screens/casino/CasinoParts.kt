/*
 * Shared Compose pieces for the casino screens: the exit button, card and hand drawing, coloured
 * action buttons, and the header and chat blocks of a live table. Cards travel as plain strings;
 * "??" marks a face-down card, and the suit is read from the last character. LiveTableHeader and
 * LiveTableChat read a LiveSocket's state flows and call back into the same socket for reconnect,
 * clearError and sendChat. They emit their rows straight into the caller's layout, so they are
 * meant to sit inside a vertical parent. The chat block ends with spacing that clears the bottom
 * bar.
 */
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenneria.data.LiveSocket
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.LiveBadge
import com.fenneria.ui.components.TextFieldX
import com.fenneria.ui.components.collectLiveState
import com.fenneria.ui.theme.Brand

/** The game sounds (see CasinoFx). */
enum class Fx { Card, Chip, Click, Turn, Fold, Lose, Win }

/** The close button of the full-screen games. */
@Composable
fun ExitButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The 4dp padding is added to any modifier the caller passes, so a caller-supplied alignment
    // or offset still applies.
    IconButton(onClick = onBack, modifier = modifier.padding(4.dp)) {
        Icon(Icons.Filled.Close, contentDescription = "Выйти", tint = Brand.text)
    }
}

/** A hand of cards with its label and total ("??" is a card face down). */
@Composable
fun HandRow(label: String, cards: List<String>, total: Int?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The total is appended after a middle dot only when it is non-null: label "Дилер" with
        // total 17 gives "Дилер · 17", and a null total gives just "Дилер".
        Text(label + (total?.let { " · $it" } ?: ""), color = Color(0xCCFFFFFF), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Cards are drawn in list order, with each string passed to PlayingCard unchanged.
            cards.forEach { c -> PlayingCard(c) }
        }
    }
}

/** One card: its face, or its back for "??". */
@Composable
fun PlayingCard(c: String) {
    val hidden = c == "??"
    // Colour is decided by the last character alone: "10♥" and "Q♦" draw red, while "K♠" and any
    // string ending in another character draw black.
    val red = c.endsWith("♥") || c.endsWith("♦")
    Box(
        Modifier.size(width = 44.dp, height = 62.dp).clip(RoundedCornerShape(8.dp))
            .background(if (hidden) Brand.blueDark else Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // A face-down card shows only the dark background, with no text.
        if (!hidden) Text(c, color = if (red) Color(0xFFD32F2F) else Color.Black, fontWeight = FontWeight.Bold)
    }
}

/** A game action button in its own colour; dimmed when disabled. */
@Composable
fun ActionBtn(text: String, color: Color, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // When disabled, the border keeps the full colour and only the fill drops from 0.9 to 0.3
    // alpha. clickable(enabled = false) ignores taps, so onClick never fires then.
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

/** The top of a live table: exit, title, online badge, reconnect while offline, the server's or [error] to dismiss. */
@Composable
fun LiveTableHeader(title: String, socket: LiveSocket, error: String?, onBack: () -> Unit, onClearError: () -> Unit) {
    // The online count and the connected flag come from here; they feed the badge and the
    // reconnect link below.
    val live = collectLiveState(socket)
    val lastError by socket.lastError.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        ExitButton(onBack)
        Text(title, color = Brand.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        LiveBadge(live.online, live.connected, Modifier.padding(end = 16.dp))
    }
    // The reconnect link is shown only while the socket reports it is not connected.
    if (!live.connected) Text("Переподключиться", color = Brand.blueSoft, modifier = Modifier.clickable { socket.reconnect() }.padding(horizontal = 20.dp))
    (lastError ?: error)?.let { e ->
        Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The socket's own error takes precedence over the screen's [error] when both are set.
            Box(Modifier.weight(1f)) { ErrorText(e) }
            // Dismissing clears both errors. If only the shown one were cleared, the other would
            // appear in its place straight away.
            Text("✕", color = Brand.muted, modifier = Modifier.clickable { socket.clearError(); onClearError() }.padding(8.dp))
        }
    }
}

/** The table chat: the last messages and a field to send one, then room for the bottom bar. */
@Composable
fun LiveTableChat(socket: LiveSocket) {
    // Each message arriving on the socket's chat flow recomposes this block.
    val chat by socket.chat.collectAsState()
    // The draft lives only in remember, so it is lost when the table screen leaves composition.
    var chatText by remember { mutableStateOf("") }
    Text("Чат стола", color = Brand.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 20.dp))
    // Only the newest 20 messages are drawn, oldest first; earlier ones stay in the flow but are
    // not shown.
    chat.takeLast(20).forEach { m ->
        Text("${m.username}: ${m.text}", color = Brand.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp))
    }
    Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { TextFieldX(chatText, { chatText = it }, "Сообщение") }
        Text("➤", color = Brand.blueSoft, modifier = Modifier.clickable {
            // Blank drafts are ignored. Text is sent trimmed and the field is then emptied, so "
            // привет " sends "привет".
            if (chatText.isNotBlank()) { socket.sendChat(chatText.trim()); chatText = "" }
        }.padding(10.dp))
    }
    // The 110dp gap keeps the chat field from ending up under the app's bottom bar.
    Spacer(Modifier.size(110.dp))
}
