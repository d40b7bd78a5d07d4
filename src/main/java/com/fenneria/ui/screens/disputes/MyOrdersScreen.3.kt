package com.fenneria.ui.screens.disputes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenneria.data.PurchaseOrderOut
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.theme.Brand

/**
 * The pair holds the photo list and the index it opens at. Null means no value is set.
 */
private fun galleryValue(
    gallery: MutableState<Pair<List<String>, Int>?>,
): Pair<List<String>, Int>? {
    return gallery.value
}

private fun setGalleryValue(
    gallery: MutableState<Pair<List<String>, Int>?>,
    value: Pair<List<String>, Int>?,
) {
    gallery.value = value
}

private fun openOrderDispute(
    onOpenDispute: (String) -> Unit,
    order: PurchaseOrderOut,
) {
    onOpenDispute(order.dispute_id)
}

@Composable
private fun PhotoSection(title: String, urls: List<String>, onOpen: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = Brand.text, fontWeight = FontWeight.SemiBold)
        // An empty list takes the row branch and renders no tiles, leaving only the title and
        // hint.
        if (urls.size == 1) {
            // If toMediaUrl returns null, no image is drawn here, but the title and hint still
            // show.
            toMediaUrl(urls[0])?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.35f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brand.surface)
                        .clickable { onOpen(0) },
                    contentScale = ContentScale.Crop,
                )
            }
        } else {
            // несколько фото — горизонтальная лента
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onOpen receives the position in urls, not a position among resolved URLs.
                items(urls.size) { i ->
                    val url = toMediaUrl(urls[i])
                    AsyncImage(
                        model = url,
                        contentDescription = "$title ${i + 1}",
                        modifier = Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Brand.surface)
                            .clickable { onOpen(i) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        Text("Нажмите, чтобы открыть", color = Brand.muted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun StatusPill(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) { Text(text, color = color, style = MaterialTheme.typography.labelSmall) }
}

private fun formatWhen(iso: String): String = runCatching {
    // 2024-05-01T12:34:56 → 01.05.2024, 12:34
    val date = iso.substringBefore('T')
    // Without a 'T' the time is empty and only the date is shown, e.g. "2024-05-01" gives
    // "01.05.2024". take(5) drops the seconds.
    val time = iso.substringAfter('T', "").take(5)
    // Destructuring throws when the date has fewer than three dash-separated parts, so runCatching
    // returns iso unchanged. Extra parts are ignored.
    val (y, m, d) = date.split("-")
    "$d.$m.$y" + (if (time.length == 5) ", $time" else "")
}.getOrElse { iso }
