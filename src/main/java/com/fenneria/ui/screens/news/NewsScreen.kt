package com.fenneria.ui.screens.news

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenneria.AppViewModel
import com.fenneria.data.NewsPost
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.Loc
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.ScreenTitle
import com.fenneria.ui.theme.Brand
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

private val newsDateFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/** An ISO timestamp as «dd.MM.yyyy HH:mm» in the device's zone; anything else as it is. */
fun fmtNewsDate(iso: String): String =
    runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(newsDateFmt) }
        .getOrDefault(iso)

/** The news feed (the start tab): pinned posts first, as the server orders them. */
@Composable
fun NewsScreen(vm: AppViewModel, onOpenArticle: (Int) -> Unit) {
    var posts by remember { mutableStateOf<List<NewsPost>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { vm.api.news() }.onSuccess { posts = it }.onFailure { error = it.message }
    }
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ScreenTitle(Loc.t("news.title"), Loc.t("news.subtitle")) }
        item { Box(Modifier.padding(horizontal = 20.dp)) { ErrorText(error) } }
        val list = posts
        if (list != null && list.isEmpty()) {
            item { Text(Loc.t("news.empty"), color = Brand.muted, modifier = Modifier.padding(horizontal = 20.dp)) }
        }
        items(list.orEmpty(), key = { it.id }) { post ->
            // Each card keeps its own copy, so a like updates just that card.
            val p = remember(post) { mutableStateOf(post) }
            NewsCard(vm, p) { onOpenArticle(post.id) }
        }
    }
}

@Composable
private fun NewsCard(vm: AppViewModel, p: MutableState<NewsPost>, onOpen: () -> Unit) {
    val post = p.value
    val scope = rememberCoroutineScope()
    Column(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(Brand.surface).clickable(onClick = onOpen),
    ) {
        post.cover_url?.toMediaUrl()?.let {
            AsyncImage(model = it, contentDescription = post.title, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f).background(Brand.surface2))
        }
        Column(Modifier.padding(14.dp)) {
            if (post.is_pinned) {
                Text("📌 " + Loc.t("news.pinned"), color = Brand.yellow, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.size(4.dp))
            }
            Text(post.title, color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            val excerpt = post.excerpt?.takeIf { it.isNotBlank() } ?: post.body.take(160)
            if (excerpt.isNotBlank()) {
                Spacer(Modifier.size(4.dp))
                Text(excerpt, color = Brand.muted, style = MaterialTheme.typography.bodyMedium, maxLines = 3)
            }
            Spacer(Modifier.size(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(fmtNewsDate(post.created_at), color = Brand.muted, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f))
                LikeChip(post.is_liked, post.likes_count) { scope.launch { likePost(vm, post, p) } }
                Spacer(Modifier.size(8.dp))
                Text("💬 ${post.comments_count}", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A heart with a count; filled when the user has liked it. */
@Composable
internal fun LikeChip(liked: Boolean, count: Int, onClick: () -> Unit) {
    Text(
        (if (liked) "♥ " else "♡ ") + count,
        color = if (liked) Brand.red else Brand.muted,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
    )
}
