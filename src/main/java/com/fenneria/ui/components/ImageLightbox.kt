/*
 * Shows a list of image URLs in a full-screen black dialog, one image per page of a horizontal
 * pager. A page counter sits at the top left and a close mark at the top right. Both the close
 * mark and a dialog dismiss request call onDismiss.
 */
package com.fenneria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.fenneria.ui.theme.Brand

/** Full-screen photo viewer: swipe between [images], starting at [startIndex]. */
@Composable
fun ImageLightbox(images: List<String>, startIndex: Int, onDismiss: () -> Unit) {
    // An empty list shows nothing; this also keeps coerceIn below from getting the range 0 to −1,
    // which would throw.
    if (images.isEmpty()) return
    // startIndex is clamped into the list: with 3 images, 5 opens page 2 and −1 opens page 0.
    val pager = rememberPagerState(initialPage = startIndex.coerceIn(0, images.lastIndex)) { images.size }
    // Turning off the platform default width lets the dialog fill the whole screen instead of a
    // narrower dialog window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // ContentScale.Fit shows each image whole, with black bars where its shape differs
            // from the screen.
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                AsyncImage(
                    model = images[page],
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // currentPage is zero-based, so the first image reads "1 / N".
            Text(
                "${pager.currentPage + 1} / ${images.size}",
                color = Brand.white, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(16.dp),
            )
            Text(
                "✕", color = Brand.white, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().clickable(onClick = onDismiss).padding(16.dp),
            )
        }
    }
}
