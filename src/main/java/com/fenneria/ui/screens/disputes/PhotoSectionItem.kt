package com.fenneria.ui.screens.disputes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.theme.Brand

// --- components -----------------------------------------------------------------

@Composable
private fun PhotoSection(
    urls: List<String>,
    title: String,
    onOpen: (Int) -> Unit,
) {
    Text(title, color = Brand.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(urls.size) { i ->
            val full = urls[i].toMediaUrl()
            // Entries that toMediaUrl cannot resolve are skipped, but i still counts them, so
            // onOpen gets an index into urls, not into the images shown.
            if (full != null) {
                // Clip comes before background and clickable, so both the fill and the touch
                // ripple follow the rounded 140dp square.
                AsyncImage(
                    model = full,
                    contentDescription = title,
                    modifier = Modifier
                        .size(140.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brand.surface)
                        .clickable { onOpen(i) },
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
    Spacer(Modifier.height(14.dp))
}
