/*
 * Renders the in-app chat: a tab row picks General, Giveaway or Support, and each open view polls
 * the server every three seconds while it stays composed. ChannelChat owns its messages and pinned
 * lists as MutableState and hands them to the row callbacks and to react, so a reaction or a sent
 * message swaps in the server's copy. mergeMessages keeps that list at one copy per id, sorted by
 * id, so each poll only asks for messages after the last id held. Giveaway shows its feed only
 * when the server says the user's level is allowed. Support is either the user's own thread or,
 * for admin and moderator roles, an inbox that opens one user's thread, and both use DirectThread
 * to display and send.
 */
package com.fenneria.ui.screens.chat

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.fenneria.AppViewModel
import com.fenneria.data.ChatMessage
import com.fenneria.data.DirectConversation
import com.fenneria.data.DirectMessage
import com.fenneria.data.GiveawayInfo
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.AppSettings
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.ProfileTarget
import com.fenneria.ui.components.StickerPicker
import com.fenneria.ui.components.TextFieldX
import com.fenneria.ui.components.UserProfileSheet
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The reactions offered on a long-pressed message. */
private val quickReactions = listOf("👍", "❤️", "😂", "🔥")

/** [old] and [new] as one list: one copy per id (the newer one), ordered by id. */
fun mergeMessages(old: List<ChatMessage>, new: List<ChatMessage?>): List<ChatMessage> =
    (old + new.filterNotNull()).associateBy { it.id }.values.sortedBy { it.id }

/** Toggles [emoji] on a message and puts the server's copy into both lists. */
fun react(
    scope: CoroutineScope,
    vm: AppViewModel,
    messages: MutableState<List<ChatMessage>>,
    pinned: MutableState<List<ChatMessage>>,
    messageId: Int,
    emoji: String,
) {
    // Launched in the caller's scope so the click handler returns at once; a failed API call is
    // swallowed by runCatching and leaves both lists untouched with no error shown.
    scope.launch {
        // The returned message replaces the entry with the same id by mapping; a message not
        // already in a list is not added, so this only refreshes copies already shown or pinned.
        runCatching { vm.api.toggleChatReaction(messageId, emoji) }.onSuccess { m ->
            messages.value = messages.value.map { if (it.id == m.id) m else it }
            // Pinned is updated too because the same message can sit in both lists; the next poll
            // replaces pinned wholesale anyway.
            pinned.value = pinned.value.map { if (it.id == m.id) m else it }
        }
    }
}

/**
 * Builds one Coil ImageLoader and keeps it across recompositions (remember has no key), so
 * stickers and GIFs in AsyncImage can animate without rebuilding the loader.
 */
@Composable
private fun rememberGifLoader(): ImageLoader {
    val ctx = LocalContext.current
    return remember {
        ImageLoader.Builder(ctx).components {
            // API 28 and above decode animated images with ImageDecoderDecoder; older versions
            // fall back to GifDecoder.
            if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
        }.build()
    }
}

/** The chat: the General and Giveaway channels, and Support (the staff inbox for staff roles). */
@Composable
fun ChatScreen(vm: AppViewModel) {
    // user is null until the view model has one; then myId is null, no message counts as mine, and
    // staff is false.
    val user by vm.user.collectAsState()
    // mode is remembered, not saved, so a fresh composition of the screen starts at General unless
    // a pending channel is set.
    var mode by remember { mutableStateOf(ChatMode.General) }
    // A channel asked for elsewhere (Profile's support link) opens once, then the request is cleared.
    val pending = AppSettings.pendingChatChannel.value
    // Keyed on the pending value, so each new request re-runs the effect. Matching is by enum name
    // ignoring case, e.g. "support" selects ChatMode.Support; an unknown name leaves mode
    // unchanged but still clears the request.
    LaunchedEffect(pending) {
        if (pending != null) {
            ChatMode.entries.firstOrNull { it.name.equals(pending, ignoreCase = true) }?.let { mode = it }
            AppSettings.pendingChatChannel.value = null
        }
    }
    // Only the exact role strings admin and moderator get the staff inbox; any other role, or no
    // user yet, gets the user's own support thread.
    val staff = user?.role == "admin" || user?.role == "moderator"
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One tab per ChatMode entry in declaration order; the selected tab is filled with
            // Brand.blue and drawn bold.
            ChatMode.entries.forEach { m ->
                val sel = m == mode
                Text(m.label, color = if (sel) Brand.white else Brand.text, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(if (sel) Brand.blue else Brand.surface)
                        .clickable { mode = m }.padding(horizontal = 14.dp, vertical = 8.dp))
            }
        }
        // Each branch is a different call site, so switching mode removes the previous view from
        // composition and cancels its polling loop.
        when (mode) {
            // General and Giveaway share ChannelChat; the channel string goes to the API calls and
            // keys the message and pinned state.
            ChatMode.General -> ChannelChat(vm, "general", user?.id)
            ChatMode.Giveaway -> GiveawayGate(vm) { ChannelChat(vm, "giveaway", user?.id) }
            ChatMode.Support -> if (staff) StaffInbox(vm) else SupportThread(vm)
        }
    }
}

/**
 * Fetches the giveaway info once when the gate enters composition and draws nothing until it
 * arrives; if the call fails, info stays null and the gate stays blank.
 */
@Composable
private fun GiveawayGate(vm: AppViewModel, content: @Composable () -> Unit) {
    var info by remember { mutableStateOf<GiveawayInfo?>(null) }
    LaunchedEffect(Unit) { runCatching { vm.api.giveawayInfo() }.onSuccess { info = it } }
    // An early return from a composable: nothing is emitted while info is null.
    val i = info ?: return
    // allowed comes from the server; otherwise the text shows the required minimum level and the
    // user's level from the same response.
    if (i.allowed) content()
    else Text("Канал доступен с ${i.min_level} уровня, у вас ${i.user_level}", color = Brand.muted, modifier = Modifier.padding(20.dp))
}

/**
 * Feed for one channel. A poll loop fills messages, pinned and reactions, and the list and the
 * action bar read them. The composer sends text, stickers or a picked image, and each merges the
 * server's message back into messages.
 */
@Composable
private fun ChannelChat(vm: AppViewModel, channel: String, myId: Int?) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val imageLoader = rememberGifLoader()
    val listState = rememberLazyListState()
    // messages and pinned are keyed on channel, so another channel in this position starts from
    // empty lists.
    val messages = remember(channel) { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val pinned = remember(channel) { mutableStateOf<List<ChatMessage>>(emptyList()) }
    // replyTarget is the message the next text, sticker or image answers. actionTarget is the
    // long-pressed message whose action bar is open, and profileTarget opens the profile sheet.
    val replyTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val actionTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val profileTarget = remember { mutableStateOf<ProfileTarget?>(null) }
    var text by remember { mutableStateOf("") }
    var stickers by remember { mutableStateOf(false) }
    // level starts at 0 and is passed to StickerPicker.
    var level by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    // Loaded once; on failure level stays 0.
    LaunchedEffect(Unit) { runCatching { vm.api.myUnlocks() }.onSuccess { level = it.level } }
    // Polling: new messages after the last id, the pinned ones and the reactions of those shown.
    LaunchedEffect(channel) {
        // Runs until the effect is cancelled, when channel changes or ChannelChat leaves
        // composition. Each pass makes three separate calls, and a failure in one stops neither
        // the others nor the loop.
        while (isActive) {
            // The cursor is the last message held, which has the largest id because mergeMessages
            // sorts by id; with an empty list null is passed.
            runCatching { vm.api.chatMessages(messages.value.lastOrNull()?.id, channel) }.onSuccess { fresh ->
                if (fresh.isNotEmpty()) {
                    // Duplicates resolve to the newer copy because associateBy keeps the last
                    // value per key; e.g. old ids [1,2,3] plus fresh [3',4] give [1,2,3',4].
                    messages.value = mergeMessages(messages.value, fresh)
                    // Launched only when fresh is non-empty, with the index read after the merge,
                    // so it points at the newest message; empty polls never touch the list
                    // position.
                    scope.launch(block = ScrollToItemAction(listState, messages.value.lastIndex))
                }
            }
            // Replaced wholesale each pass, so an unpin shows up on the next poll.
            runCatching { vm.api.chatPinned() }.onSuccess { pinned.value = it }
            // Only the last 50 messages held get their reactions refreshed; e.g. with 120
            // messages, the ids at indices 70 to 119 are sent. Older messages keep the reactions
            // they had when fetched or last reacted to.
            runCatching { vm.api.chatReactions(messages.value.takeLast(50).map { it.id }) }.onSuccess { batches ->
                val byId = batches.associateBy { it.message_id }
                // Each batch's reactions are copied onto the message with the same id, and
                // messages without a batch are kept as they are. This reads messages.value again,
                // so messages merged earlier in this pass are included.
                messages.value = messages.value.map { m -> byId[m.id]?.let { m.copy(reactions = it.reactions) } ?: m }
            }
            // Three seconds between passes, counted after all three calls finish.
            delay(3_000)
        }
    }
    // uri is null when the user cancels the system picker, and then nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            runCatching {
                // The mime type comes from the content resolver, or image/jpeg when it is unknown.
                // Only image/png gets the .png name; every other type is uploaded as chat.jpg with
                // its own mime.
                val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
                // The whole file is read into memory; a null stream throws, and runCatching turns
                // that into the error text.
                val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                val up = vm.api.uploadChat(bytes, if (mime == "image/png") "chat.png" else "chat.jpg", mime)
                // Upload first, then post a message with empty text and the uploaded url;
                // media_type defaults to image when the upload response has none. The reply id is
                // read after the upload finishes.
                vm.api.postChat("", up.url, up.media_type ?: "image", channel, replyTarget.value?.id)
            }.onSuccess { sent ->
                messages.value = mergeMessages(messages.value, listOf(sent))
                // The reply is cleared only on success, so a failed upload keeps it in place.
                replyTarget.value = null
            }.onFailure { error = it.message }
        }
    }

    // imePadding keeps the composer above the soft keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        // Only the first pinned message is shown; tapping it passes its id to a FeedItemScroller
        // built over the current messages.
        pinned.value.firstOrNull()?.let { p ->
            Text("📌 " + p.text, color = Brand.text, maxLines = 1, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth().background(Brand.surface2).clickable { FeedItemScroller(messages.value, scope, listState)(p.id) }
                    .padding(horizontal = 16.dp, vertical = 8.dp))
        }
        val feed = messages.value
        // ItemKeyAt maps a feed index to a message id; when it yields null, the index itself
        // becomes the key.
        val keyAt = ItemKeyAt({ (it as ChatMessage).id }, feed)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // contentType comes from ItemContentTypeAt with the shared NullContentType instance,
            // whose invoke always returns null.
            items(feed.size, key = { keyAt(it) ?: it }, contentType = ItemContentTypeAt(NullContentType.INSTANCE, feed)) { i ->
                val m = feed[i]
                // The callbacks are objects built per item from the message and the shared states;
                // onJumpToReply is built over this composition's feed snapshot.
                MessageRow(
                    m, m.user.id == myId, imageLoader,
                    onLongPress = ActionTargetSetter(m, actionTarget),
                    onReact = ReactionHandler(m, scope, vm, messages, pinned),
                    onOpenProfile = ShowProfileAction(m, profileTarget),
                    onJumpToReply = FeedItemScroller(feed, scope, listState),
                )
            }
        }
        // Action bar for the long-pressed message; every action, including ✕, closes it by
        // clearing actionTarget.
        actionTarget.value?.let { m ->
            Row(Modifier.fillMaxWidth().background(Brand.surface2).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Reply only sets replyTarget; the composer reads it when text, a sticker or an
                // image is sent.
                Text("Ответить", color = Brand.blueSoft, modifier = Modifier.clickable { replyTarget.value = m; actionTarget.value = null }.padding(6.dp))
                // A quick reaction goes through react; the bar closes before the server answers.
                quickReactions.forEach { e ->
                    Text(e, modifier = Modifier.clickable { react(scope, vm, messages, pinned, m.id, e); actionTarget.value = null }.padding(6.dp))
                }
                Spacer(Modifier.weight(1f))
                Text("✕", color = Brand.muted, modifier = Modifier.clickable { actionTarget.value = null }.padding(6.dp))
            }
        }
        // Shows the message of the last failed image upload.
        ErrorText(error)
        Column(Modifier.fillMaxWidth().background(Brand.surface).padding(horizontal = 10.dp, vertical = 8.dp).padding(bottom = 90.dp)) {
            // Reply preview; ✕ drops the reply without sending anything.
            replyTarget.value?.let { r ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("↩ ${r.user.username}: ${r.text}", color = Brand.blueSoft, maxLines = 1,
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    Text("✕", color = Brand.muted, modifier = Modifier.clickable { replyTarget.value = null }.padding(6.dp))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📎", modifier = Modifier.clickable {
                    // ImageOnly limits the system picker to images, and the chosen uri comes back
                    // to the picker callback above.
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }.padding(8.dp))
                // Toggles the sticker panel under the input row.
                Text("😊", modifier = Modifier.clickable { stickers = !stickers }.padding(8.dp))
                Box(Modifier.weight(1f)) { TextFieldX(text, { text = it }, "Сообщение") }
                Text("➤", color = Brand.blueSoft, fontWeight = FontWeight.Bold, modifier = Modifier.clickable {
                    // Input is trimmed; whitespace-only input does nothing and leaves the field as
                    // it is.
                    val t = text.trim()
                    if (t.isNotEmpty()) {
                        // The field and the reply are cleared before the send completes.
                        // TextSender gets t and the reply id, both read before launch, so clearing
                        // replyTarget on the next line does not affect it.
                        text = ""
                        scope.launch(block = TextSender(vm, t, channel, replyTarget.value?.id, messages))
                        replyTarget.value = null
                    }
                }.padding(10.dp))
            }
            // Picking a sticker closes the panel. StickerSender receives the replyTarget state
            // itself rather than an id read at this moment.
            if (stickers) StickerPicker(vm, level) { st ->
                stickers = false
                scope.launch(block = StickerSender(vm, st, channel, replyTarget, messages))
            }
        }
    }
    // Shown while profileTarget is set; dismissing clears it.
    profileTarget.value?.let { UserProfileSheet(vm.api, it) { profileTarget.value = null } }
}

/** One chat message: author, the message it answers, text or media, time and reactions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageRow(
    message: ChatMessage,
    isMine: Boolean,
    imageLoader: ImageLoader,
    onLongPress: () -> Unit,
    onReact: (String) -> Unit,
    onOpenProfile: () -> Unit,
    onJumpToReply: (Int) -> Unit,
) {
    // Own messages align to the end on Brand.blueDark; others align to the start on Brand.surface.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start) {
        // combinedClickable has an empty onClick, so taps do nothing and the long press goes to
        // onLongPress.
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp))
                .background(if (isMine) Brand.blueDark else Brand.surface)
                .combinedClickable(onClick = {}, onLongClick = onLongPress)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Tapping the author name calls onOpenProfile.
            Text(message.user.username, color = Brand.blueSoft, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable(onClick = onOpenProfile))
            // Quote of the answered message. When its text is blank the media type is shown, or an
            // empty string if that is also null; tapping passes the quoted id to onJumpToReply.
            message.reply_to?.let { r ->
                Text("↩ ${r.username}: ${r.text.ifBlank { r.media_type ?: "" }}", color = Brand.muted, maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 2.dp).clip(RoundedCornerShape(8.dp)).background(Brand.surface2)
                        .clickable { onJumpToReply(r.id) }.padding(horizontal = 8.dp, vertical = 4.dp))
            }
            // A deleted message hides its media and text but keeps its author, quote, time and
            // reactions.
            if (message.is_deleted) {
                Text("Сообщение удалено", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
            } else {
                // No image is drawn when media_url is null.
                message.media_url?.toMediaUrl()?.let { url ->
                    val sticker = message.media_type == "sticker"
                    AsyncImage(model = url, contentDescription = message.media_type, imageLoader = imageLoader,
                        contentScale = if (sticker) ContentScale.Fit else ContentScale.Crop,
                        modifier = Modifier.padding(vertical = 4.dp).then(if (sticker) Modifier.size(120.dp) else Modifier.fillMaxWidth().heightIn(max = 220.dp))
                            .clip(RoundedCornerShape(10.dp)))
                }
                if (message.text.isNotBlank()) Text(message.text, color = Brand.text)
            }
            // The time is the first five characters after the first T of created_at, e.g. a value
            // ending in T09:05:33Z gives 09:05. With no T, substringAfter returns the whole
            // string, so its first five characters are shown.
            Text(message.created_at.substringAfter('T').take(5), color = Brand.muted, style = MaterialTheme.typography.labelSmall)
            // Each reaction chip shows its emoji and count, highlighted when the user reacted with
            // it; a tap passes the emoji to onReact.
            if (message.reactions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                message.reactions.forEach { r ->
                    Text("${r.emoji} ${r.count}", color = if (r.reacted) Brand.white else Brand.text,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (r.reacted) Brand.blue else Brand.surface2)
                            .clickable { onReact(r.emoji) }.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
    }
}

/** The user's thread with support. */
@Composable
private fun SupportThread(vm: AppViewModel) {
    val thread = remember { mutableStateOf<List<DirectMessage>>(emptyList()) }
    LaunchedEffect(Unit) {
        while (isActive) {
            // The cursor is the last id held. New messages are appended and deduplicated by id
            // without sorting, so order follows arrival.
            runCatching { vm.api.supportMessages(thread.value.lastOrNull()?.id) }.onSuccess { fresh ->
                if (fresh.isNotEmpty()) thread.value = (thread.value + fresh).distinctBy { it.id }
                // Runs after every successful poll, including empty ones.
                vm.refreshSupportUnread()
            }
            delay(3_000)
        }
    }
    // send returns true only when postSupport succeeded. The posted message is appended at once,
    // and distinctBy keeps that first copy if a poll returns it again.
    DirectThread(thread.value, mineIsStaff = false) { t ->
        runCatching { vm.api.postSupport(t, null, null, null) }.onSuccess { thread.value = thread.value + it }.isSuccess
    }
}

/** Staff: the users' support threads, a search, and one thread to answer. */
@Composable
private fun StaffInbox(vm: AppViewModel) {
    var q by remember { mutableStateOf("") }
    var inbox by remember { mutableStateOf<List<DirectConversation>>(emptyList()) }
    var open by remember { mutableStateOf<DirectConversation?>(null) }
    val o = open
    // Only the list or one thread is composed at a time; opening a thread cancels the inbox poll,
    // and going back starts it again.
    if (o == null) {
        // Keyed on q, so each keystroke cancels the running loop and starts one that fetches at
        // once with the new query; a blank query is sent as null.
        LaunchedEffect(q) {
            while (isActive) {
                runCatching { vm.api.staffInbox(q.ifBlank { null }) }.onSuccess { inbox = it }
                delay(3_000)
            }
        }
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            TextFieldX(q, { q = it }, "Поиск")
            LazyColumn(contentPadding = PaddingValues(top = 8.dp, bottom = 110.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by user id, one per user.
                items(inbox, key = { it.user.id }) { c ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brand.surface).clickable { open = c }.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(c.user.username, color = Brand.text, fontWeight = FontWeight.SemiBold)
                            Text(c.last_message?.text.orEmpty(), color = Brand.muted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                        }
                        // The unread badge appears only for counts above zero.
                        if (c.unread > 0) Text(c.unread.toString(), color = Brand.white,
                            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Brand.red).padding(horizontal = 7.dp, vertical = 2.dp))
                    }
                }
            }
        }
    } else {
        // Thread state is keyed on the user id, so opening another user starts empty. The poll
        // uses the same cursor and dedup as SupportThread but does not refresh any unread count.
        val thread = remember(o.user.id) { mutableStateOf<List<DirectMessage>>(emptyList()) }
        LaunchedEffect(o.user.id) {
            while (isActive) {
                runCatching { vm.api.staffThread(o.user.id, thread.value.lastOrNull()?.id) }.onSuccess { fresh ->
                    if (fresh.isNotEmpty()) thread.value = (thread.value + fresh).distinctBy { it.id }
                }
                delay(3_000)
            }
        }
        Column {
            // The back label clears open, which returns to the list.
            Text("‹ " + o.user.username, color = Brand.text, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { open = null }.padding(horizontal = 16.dp, vertical = 6.dp))
            // Replies go to this user through postStaffSupport; on success the message is appended
            // and send reports true.
            DirectThread(thread.value, mineIsStaff = true) { t ->
                runCatching { vm.api.postStaffSupport(o.user.id, t) }.onSuccess { thread.value = thread.value + it }.isSuccess
            }
        }
    }
}

/** A DM thread with a composer; [send] answers whether the message went out. */
@Composable
private fun DirectThread(thread: List<DirectMessage>, mineIsStaff: Boolean, send: suspend (String) -> Boolean) {
    val scope = rememberCoroutineScope()
    val listState: LazyListState = rememberLazyListState()
    var text by remember { mutableStateOf("") }
    // Scrolls whenever the message count changes, so both poll appends and sends scroll. An empty
    // thread is skipped because lastIndex would be -1.
    LaunchedEffect(thread.size) { if (thread.isNotEmpty()) listState.animateScrollToItem(thread.lastIndex) }
    Column(Modifier.fillMaxSize().imePadding()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(thread, key = { it.id }) { m ->
                val staffSent = m.sender.role == "admin" || m.sender.role == "moderator"
                val mine = staffSent == mineIsStaff
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                    Column(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp))
                        .background(if (mine) Brand.blueDark else Brand.surface).padding(horizontal = 12.dp, vertical = 8.dp)) {
                        // Staff messages carry this label on both sides of the thread.
                        if (staffSent) Text("Поддержка", color = Brand.blueSoft, style = MaterialTheme.typography.labelSmall)
                        Text(m.text, color = Brand.text)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().background(Brand.surface).padding(horizontal = 10.dp, vertical = 8.dp).padding(bottom = 90.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { TextFieldX(text, { text = it }, "Сообщение") }
            Text("➤", color = Brand.blueSoft, fontWeight = FontWeight.Bold, modifier = Modifier.clickable {
                val t = text.trim()
                // The field is cleared only after send reports success, so failed text stays in
                // place.
                if (t.isNotEmpty()) scope.launch { if (send(t)) text = "" }
            }.padding(10.dp))
        }
    }
}
