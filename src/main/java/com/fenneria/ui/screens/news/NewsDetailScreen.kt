package com.fenneria.ui.screens.news

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenneria.AppViewModel
import com.fenneria.data.NewsComment
import com.fenneria.data.NewsPost
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.Loc
import com.fenneria.ui.components.TextFieldX
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.launch

/** Loads a post's comments into [comments]; a failure keeps the old list. */
suspend fun reloadComments(model: AppViewModel, postId: Int, comments: MutableState<List<NewsComment>>) {
    runCatching { model.api.newsComments(postId) }.onSuccess { comments.value = it }
}

/** One post: its text and images, a like, and the comments with replies. */
@Composable
fun NewsDetailScreen(vm: AppViewModel, id: Int, onBack: () -> Unit) {
    val post = remember { mutableStateOf<NewsPost?>(null) }
    LaunchedEffect(id) { runCatching { vm.api.newsPost(id) }.onSuccess { post.value = it } }
    val loaded = post.value
    if (loaded == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Загрузка…", color = Brand.muted) }
        return
    }
    // From here on the post is known, so the actions work on a non-null state.
    val p = remember { mutableStateOf(loaded) }
    val comments = remember { mutableStateOf<List<NewsComment>>(emptyList()) }
    val commentText = remember { mutableStateOf("") }
    val replyingTo = remember { mutableStateOf<NewsComment?>(null) }
    val scope = rememberCoroutineScope()
    val me by vm.user.collectAsState()
    LaunchedEffect(id) { reloadComments(vm, id, comments) }
    val n = p.value

    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("‹", style = MaterialTheme.typography.headlineSmall, color = Brand.text) }
            Text(n.title, color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, modifier = Modifier.weight(1f))
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            (listOfNotNull(n.cover_url) + n.images).mapNotNull { it.toMediaUrl() }.forEach {
                AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(18.dp)).background(Brand.surface))
                Spacer(Modifier.size(10.dp))
            }
            Text(n.title, color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.size(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(fmtNewsDate(n.created_at), color = Brand.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                LikeChip(n.is_liked, n.likes_count) { scope.launch { likePost(vm, n, p) } }
            }
            Spacer(Modifier.size(12.dp))
            Text(n.body, color = Brand.text, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.size(20.dp))
            Text(Loc.t("news.comments") + " · ${n.comments_count}", color = Brand.text, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.size(8.dp))
            if (comments.value.isEmpty()) Text(Loc.t("news.no_comments"), color = Brand.muted, style = MaterialTheme.typography.bodySmall)
            comments.value.forEach { c ->
                CommentItem(c, me?.id, n.allow_comments,
                    onLike = { cid -> scope.launch { likeComment(vm, cid, id, comments) } },
                    onReply = { replyingTo.value = it },
                    onDelete = { cid -> scope.launch { deleteComment(vm, cid, id, comments, p) } })
                c.replies.forEach { r ->
                    Box(Modifier.padding(start = 24.dp)) {
                        CommentItem(r, me?.id, false,
                            onLike = { cid -> scope.launch { likeComment(vm, cid, id, comments) } },
                            onReply = {},
                            onDelete = { cid -> scope.launch { deleteComment(vm, cid, id, comments, p) } })
                    }
                }
            }
            Spacer(Modifier.size(16.dp))
        }
        if (!n.allow_comments) {
            Text(Loc.t("news.comments_off"), color = Brand.muted, modifier = Modifier.padding(20.dp).padding(bottom = 90.dp))
        } else {
            Column(Modifier.fillMaxWidth().background(Brand.surface).padding(horizontal = 16.dp, vertical = 10.dp).padding(bottom = 90.dp)) {
                replyingTo.value?.let { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(Loc.t("news.reply_to") + " @" + r.user.username, color = Brand.blueSoft,
                            style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        Text("✕", color = Brand.muted, modifier = Modifier.clickable { replyingTo.value = null }.padding(6.dp))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        TextFieldX(commentText.value, { commentText.value = it }, label = Loc.t("news.write_comment"))
                    }
                    Text(Loc.t("news.send"), color = Brand.blueSoft, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            val text = commentText.value.trim()
                            if (text.isNotEmpty()) scope.launch {
                                postComment(vm, id, text, replyingTo.value?.id, commentText, replyingTo, comments, p)
                            }
                        }.padding(12.dp))
                }
            }
        }
    }
}

@Composable
private fun CommentItem(
    c: NewsComment,
    myId: Int?,
    canReply: Boolean,
    onLike: (Int) -> Unit,
    onReply: (NewsComment) -> Unit,
    onDelete: (Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(Brand.surface).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.user.username, color = Brand.blueSoft, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(fmtNewsDate(c.created_at), color = Brand.muted, style = MaterialTheme.typography.labelSmall)
        }
        Text(if (c.is_deleted) "Комментарий удалён" else c.text, color = if (c.is_deleted) Brand.muted else Brand.text)
        if (!c.is_deleted) Row(verticalAlignment = Alignment.CenterVertically) {
            LikeChip(c.is_liked, c.likes_count) { onLike(c.id) }
            if (canReply) Text(Loc.t("news.reply"), color = Brand.muted, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clickable { onReply(c) }.padding(8.dp))
            if (c.user.id == myId) Text(Loc.t("news.delete"), color = Brand.red, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clickable { onDelete(c.id) }.padding(8.dp))
        }
    }
}
