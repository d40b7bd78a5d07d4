/*
 * Shows one broadcast in full: it fetches the item by id through the view model's API, marks it
 * read, and shows loading text until the fetch succeeds. The header has a back button and the
 * title on one line. Below it, a scrolling body shows an optional image, the title, a date, the
 * text and an optional call-to-action button that opens a URL in another app.
 */
package com.fenneria.ui.screens.news

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenneria.AppViewModel
import com.fenneria.data.Broadcast
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.theme.Brand

@Composable
fun BroadcastDetailScreen(vm: AppViewModel, broadcastId: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var item by remember { mutableStateOf<Broadcast?>(null) }
    // Keyed on broadcastId, so the fetch reruns when the id changes. If the fetch fails, item
    // stays null and the loading text remains. The read mark is sent after the fetch whether or
    // not it succeeded, and its failure is ignored.
    LaunchedEffect(broadcastId) {
        runCatching { vm.api.broadcast(broadcastId) }.onSuccess { item = it }
        runCatching { vm.api.markBroadcastRead(broadcastId) }
    }
    val b = item
    // Returns early so the code below can use b as non-null.
    if (b == null) { Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Загрузка…", color = Brand.muted) }; return }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("‹", style = MaterialTheme.typography.headlineSmall) }
            // weight(1f) gives the title the row width left after the back button, and maxLines
            // cuts it to one line.
            Text(b.title, color = Brand.text, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium, maxLines = 1,
                modifier = Modifier.weight(1f))
        }
        // weight(1f) lets this column take the height below the header and scroll inside it. The
        // 110dp bottom padding leaves that much empty space after the last item.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())
            .padding(bottom = 110.dp)) {
            // The image appears only when image_url is set and toMediaUrl returns non-null. The
            // spacer sits inside let, so there is no extra gap when there is no image.
            b.image_url?.toMediaUrl()?.let {
                // With aspectRatio 1.6, a 320dp-wide image is 200dp tall. Crop fills that box and
                // trims the overflow.
                AsyncImage(model = it, contentDescription = b.title,
                    modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth()
                        .aspectRatio(1.6f).clip(RoundedCornerShape(18.dp)).background(Brand.surface),
                    contentScale = ContentScale.Crop)
                Spacer(Modifier.size(12.dp))
            }
            Text(b.title, color = Brand.text, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(horizontal = 20.dp))
            Spacer(Modifier.size(6.dp))
            Text(fmtNewsDate(b.created_at), color = Brand.muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 20.dp))
            Spacer(Modifier.size(14.dp))
            Text(b.text, color = Brand.text, style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(horizontal = 20.dp))
            // The button appears only when both label and URL are non-blank. For example, the
            // label "Open" with a blank URL shows no button.
            val cl = b.cta_label?.takeIf { it.isNotBlank() }
            val cu = b.cta_url?.takeIf { it.isNotBlank() }
            if (cl != null && cu != null) {
                Spacer(Modifier.size(20.dp))
                Box(Modifier.padding(horizontal = 20.dp)) {
                    PrimaryButton(cl, {
                        // runCatching absorbs any exception from startActivity, such as no app
                        // handling the URI, so the tap then does nothing.
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cu)))
                        }
                    })
                }
            }
        }
    }
}
