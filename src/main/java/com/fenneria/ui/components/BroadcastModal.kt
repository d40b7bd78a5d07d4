/*
 * Shows one broadcast as a centered card over a dimmed full-screen backdrop, with a cover image or
 * an accent band, the title, the text, an optional action button and a close row. The accent color
 * comes from parseHex, falling back to the brand blue. Each exit path reports the broadcast's id
 * through onDismiss: a tap on the backdrop, the action button and the close row.
 */
package com.fenneria.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenneria.data.Broadcast
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.theme.Brand

/**
 * Lowercase names that an accent string may use instead of a hex code, stored as opaque ARGB
 * longs.
 */
private val namedAccents = mapOf(
    "blue" to 0xFF3B82F6L,
    "green" to 0xFF22C55EL,
    "purple" to 0xFFA855F7L,
    "gold" to 0xFFF5A623L,
    "red" to 0xFFEF4444L,
)

/**
 * Null becomes empty, so it falls through to the fallback. The lookup is case-insensitive after
 * trimming, so " Gold " matches.
 */
private fun parseHex(hex: String?, fallback: Color): Color {
    val raw = (hex ?: "").trim()
    namedAccents[raw.lowercase()]?.let { return Color(it) }
    // Only one leading '#' is removed. "##112233" stays 7 characters long and returns the
    // fallback.
    val cleaned = raw.removePrefix("#")
    return if (cleaned.length == 6) {
        // Prefixing FF makes the color fully opaque, so "#1A2B3C" becomes 0xFF1A2B3C. Non-hex
        // characters such as "ZZZZZZ" throw and return the fallback.
        runCatching { Color(("FF$cleaned").toLong(16)) }.getOrElse { fallback }
    } else {
        fallback
    }
}

@Composable
fun BroadcastModal(item: Broadcast, onDismiss: (Int) -> Unit) {
    val context = LocalContext.current
    // Resolved once per composition and shared by the empty-cover band and the action button.
    val accent = parseHex(item.accent, Brand.blue)
    // The backdrop fills the screen, so a tap anywhere on it closes the modal.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable { onDismiss(item.id) },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 28.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Brand.surface)
                .clickable(enabled = false) {},
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // If toMediaUrl yields null, a shorter solid accent band takes the image's place.
            val cover = item.image_url?.toMediaUrl()
            if (cover != null) {
                AsyncImage(
                    model = cover,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxWidth().height(170.dp),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(90.dp)
                        .background(accent),
                )
            }
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(item.title, color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(item.text, color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
                // The button appears only when the label has visible text. A null or
                // whitespace-only label hides it even if cta_url is set.
                if (!item.cta_label.isNullOrBlank()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(accent)
                            .clickable {
                                // A missing URL skips the launch, and any failure to parse or
                                // start the view intent is swallowed. Either way the modal still
                                // dismisses on the next line.
                                item.cta_url?.let { u ->
                                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }
                                }
                                onDismiss(item.id)
                            }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(item.cta_label, color = Color.White, fontWeight = FontWeight.SemiBold)
                    }
                }
                // This close row is always shown and dismisses without opening anything.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onDismiss(item.id) }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Закрыть", color = Brand.muted, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
