/*
 * Shows one dispute as a chat: it loads the dispute through vm.api, then renders a card with the
 * description and any resolution, followed by one bubble per message. While the dispute is open, a
 * composer sends text plus at most one image or video. The attachment is uploaded as soon as it is
 * picked, and its url and kind wait in pending until send posts them with the text. A successful
 * send reloads the whole dispute, and an effect keyed on the message count then scrolls to the
 * newest bubble. All state is remembered Compose state inside DisputeScreen, and busy blocks the
 * send button while an upload or send runs.
 */
package com.fenneria.ui.screens.disputes

import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.fenneria.AppViewModel
import com.fenneria.data.DisputeMessageIn
import com.fenneria.data.DisputeMessageOut
import com.fenneria.data.DisputeOut
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.launch

/**
 * Turns a server status code into the header label; null or any unknown code gets the generic
 * label.
 */
fun disputeStatusLabel(status: String?): String = when (status) {
    "open" -> "Спор открыт"
    "in_review" -> "Спор в работе"
    "resolved" -> "Спор решён"
    "rejected" -> "Спор отклонён"
    else -> "Спор"
}

/**
 * Colour of the header status line; null, "open" and any unlisted code fall through to yellow.
 */
fun disputeStatusColor(status: String?): Color = when (status) {
    "resolved" -> Brand.green
    "rejected" -> Brand.muted
    "in_review" -> Brand.blueSoft
    else -> Brand.yellow
}

/** The picked file's bytes, a file name by its type, and its MIME type. */
private fun readUri(ctx: Context, uri: Uri): Triple<ByteArray, String, String> {
    val r = ctx.contentResolver
    // With no type from the resolver the file is treated as JPEG, and that guess also picks the
    // name below.
    val mime = r.getType(uri) ?: "image/jpeg"
    // Reads the whole file into memory; a null stream throws here, and the picker's runCatching
    // turns that into the on-screen error.
    val bytes = r.openInputStream(uri)!!.use { it.readBytes() }
    val name = when {
        mime.startsWith("video/") -> "dispute.mp4"
        mime == "image/png" -> "dispute.png"
        mime == "image/gif" -> "dispute.gif"
        else -> "dispute.jpg"
    }
    return Triple(bytes, name, mime)
}

@Composable
fun DisputeScreen(vm: AppViewModel, disputeId: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Animated images: platform ImageDecoder on API 28+, GifDecoder below
    val imageLoader = remember {
        ImageLoader.Builder(ctx)
            .components {
                if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory())
                else add(GifDecoder.Factory())
            }
            .build()
    }

    var dispute by remember { mutableStateOf<DisputeOut?>(null) }
    var input by remember { mutableStateOf("") }
    // Holds the uploaded url and "video" or "image" for the next message; a new pick replaces it,
    // so only one attachment travels per message.
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }
    // True while an upload or send coroutine runs; it disables and restyles the send button but
    // not the attach button.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // On failure the last loaded dispute stays on screen and only error changes, so a failed
    // refresh never blanks the chat.
    suspend fun reload() {
        runCatching { vm.api.dispute(disputeId) }
            .onSuccess { dispute = it; error = null }
            .onFailure { error = it.message }
    }

    // Restarts the load whenever disputeId changes.
    LaunchedEffect(disputeId) { reload() }
    // Keyed on the message count, so it runs after a reload that adds messages but not when
    // messages change without the count changing. An empty or missing list scrolls nowhere. Item 0
    // is the description, so the last message is item n.
    LaunchedEffect(dispute?.messages?.size) {
        val n = dispute?.messages?.size ?: 0
        if (n > 0) listState.animateScrollToItem(n)
    }

    // The picker returns null when the user backs out, and nothing happens then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Uploads right away, before send; on failure any earlier pending attachment is kept and
        // the error is shown.
        scope.launch {
            busy = true
            runCatching {
                val (bytes, name, mime) = readUri(ctx, uri)
                val r = vm.api.uploadChat(bytes, name, mime)
                // The kind is chosen by prefix, e.g. "video/mp4" gives (url, "video") and
                // "image/png" gives (url, "image").
                r.url to if (mime.startsWith("video")) "video" else "image"
            }.onSuccess { pending = it }.onFailure { error = it.message }
            busy = false
        }
    }

    // Needs non-blank text or an attachment: "  " alone is ignored, while an attachment alone goes
    // out with empty text.
    fun send() {
        val text = input.trim()
        if (text.isEmpty() && pending == null) return
        scope.launch {
            busy = true
            runCatching {
                // pending is read when the coroutine runs, so it is the attachment shown when the
                // request is built.
                vm.api.sendDisputeMessage(
                    disputeId, DisputeMessageIn(text, pending?.first, pending?.second)
                )
            }.onSuccess {
                // The fields are cleared only on success, so failed text and attachment stay for a
                // retry; busy stays true until the reload finishes.
                input = ""; pending = null; error = null; reload()
            }.onFailure { error = it.message }
            busy = false
        }
    }

    val d = dispute
    // Only resolved and rejected count as closed; every other status, including in_review, keeps
    // the composer.
    val closed = d?.status == "resolved" || d?.status == "rejected"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.bg)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Назад", tint = Brand.text)
            }
            Column(Modifier.weight(1f)) {
                Text(d?.order_code ?: "Спор", color = Brand.text, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
                // With no reason_label the line still ends in the separator, e.g. "Спор · " before
                // the dispute loads.
                Text(
                    "${disputeStatusLabel(d?.status)} · ${d?.reason_label ?: ""}",
                    color = disputeStatusColor(d?.status), style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // A spinner shows while nothing is loaded and no error is set; an error replaces it, and
        // the early return skips the list and composer.
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (error == null) CircularProgressIndicator(color = Brand.blue)
                else ErrorText(error)
            }
            return@Column
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This card is item 0, which is why the scroll effect targets index n for the last of
            // n messages.
            item {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Brand.surface,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text(d.description, color = Brand.text, style = MaterialTheme.typography.bodyMedium)
                        // The resolution line appears only when it has non-blank text.
                        if (!d.resolution.isNullOrBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text("Решение: ${d.resolution}", color = Brand.green,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            items(d.messages) { m -> MessageBubble(m, imageLoader) }
        }

        // A closed dispute gets this notice in place of the composer; the return ends the Column
        // here.
        if (closed) {
            Text(
                "Спор закрыт, писать больше нельзя",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 20.dp),
                color = Brand.muted,
                style = MaterialTheme.typography.bodySmall
            )
            return@Column
        }

        // Navigation-bar and IME insets keep the composer above the system bar and the keyboard.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            ErrorText(error)
            // Previews the waiting attachment; the close button only clears pending and sends no
            // request.
            pending?.let { (url, type) ->
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { MediaContent(url, type, imageLoader) }
                    IconButton(onClick = { pending = null }) { Icon(Icons.Filled.Close, "Убрать") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The system picker offers both images and videos.
                IconButton(onClick = {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                }) { Icon(Icons.Filled.AttachFile, "Файл", tint = Brand.blueSoft) }
                OutlinedTextField(
                    value = input, onValueChange = { input = it },
                    modifier = Modifier.weight(1f), placeholder = { Text("Сообщение") },
                    singleLine = false, maxLines = 4, shape = RoundedCornerShape(18.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Brand.text, unfocusedTextColor = Brand.text,
                        focusedContainerColor = Brand.surface, unfocusedContainerColor = Brand.surface,
                        cursorColor = Brand.blueSoft, focusedBorderColor = Brand.blue,
                        unfocusedBorderColor = Brand.border
                    )
                )
                Spacer(Modifier.size(8.dp))
                // Disabled and showing a small spinner while busy, which blocks a second send or a
                // send during an upload.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (busy) Brand.surface2 else Brand.blue)
                        .clickable(enabled = !busy) { send() },
                    contentAlignment = Alignment.Center
                ) {
                    if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Brand.blueSoft, strokeWidth = 2.dp)
                    else Text("➤", color = Color.White)
                }
            }
        }
    }
}

@Composable
private fun MessageBubble(m: DisputeMessageOut, imageLoader: ImageLoader) {
    // Every non-staff message counts as the user's own and sits on the right.
    val mine = !m.is_staff
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The small 4dp corner sits at the bottom on the sender's side, giving the bubble its
        // tail.
        val bubbleShape = RoundedCornerShape(
            topStart = 18.dp, topEnd = 18.dp,
            bottomStart = if (mine) 18.dp else 4.dp,
            bottomEnd = if (mine) 4.dp else 18.dp
        )
        val bubbleBrush = if (mine)
            Brush.linearGradient(listOf(Brand.blue, Brand.blueDark))
        else
            Brush.linearGradient(listOf(Brand.surface, Brand.surface2))
        Column(
            modifier = Modifier
                .widthIn(max = 290.dp)
                .clip(bubbleShape)
                .background(bubbleBrush)
                .padding(horizontal = 14.dp, vertical = 9.dp)
        ) {
            if (m.is_staff) {
                Text("Поддержка", color = Brand.blueSoft, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall)
            }
            // Media goes above the text, and the spacer is added only when both are present.
            if (!m.media_url.isNullOrBlank()) {
                MediaContent(m.media_url, m.media_type, imageLoader)
                if (m.text.isNotBlank()) Spacer(Modifier.size(6.dp))
            }
            if (m.text.isNotBlank()) Text(m.text, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            // Characters 11 to 15 are the HH:MM of a "YYYY-MM-DDTHH:MM:SS" timestamp; the end is
            // clamped to the length, while the start is fixed at 11.
            val t = m.created_at
            if (t != null) Text(
                t.substring(11, 16.coerceAtMost(t.length)),
                color = Color.White.copy(alpha = 0.55f), style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun MediaContent(mediaUrl: String?, mediaType: String?, imageLoader: ImageLoader) {
    // A null url draws nothing.
    val url = mediaUrl?.toMediaUrl() ?: return
    // Only the exact type "video" plays in a VideoView; null and every other type are drawn as an
    // image.
    if (mediaType == "video") {
        AndroidView(
            factory = { c ->
                VideoView(c).apply {
                    setVideoURI(android.net.Uri.parse(url))
                    // Plays once, started and paused from the media controls shown on a tap.
                    setMediaController(android.widget.MediaController(c))
                    setOnPreparedListener { p -> p.isLooping = false }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 200.dp)
                .clip(RoundedCornerShape(10.dp))
        )
    } else {
        // Passing the shared loader lets GIFs animate; crossfade fades the image in once it loads,
        // and Crop fills the width up to 200dp in height.
        val ctx = LocalContext.current
        val model = coil.request.ImageRequest.Builder(ctx).data(url).crossfade(true).build()
        AsyncImage(
            model = model, contentDescription = null, imageLoader = imageLoader,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 200.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop
        )
    }
}
