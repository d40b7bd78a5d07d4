package com.fenneria.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale

/**
 * Photo thumbnail loaded at a capped resolution, so the image is not decoded
 * at its full size. Shows nothing when the url is null or blank.
 */
@Composable
fun ThumbImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    maxPx: Int = 480,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Returns before any layout is emitted, so the modifier's size takes no space when there is no
    // url.
    if (url.isNullOrBlank()) return
    val context = LocalContext.current
    // The request is rebuilt only when url or maxPx changes.
    val model = remember(url, maxPx) {
        // With FILL, a 4000×3000 photo and maxPx 480 decode to about 640×480. INEXACT allows a
        // size that is not exact.
        ImageRequest.Builder(context)
            .data(url)
            .size(maxPx)
            .scale(Scale.FILL)
            .precision(Precision.INEXACT)
            .allowHardware(true)
            .crossfade(false)
            .build()
    }
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
    )
}
