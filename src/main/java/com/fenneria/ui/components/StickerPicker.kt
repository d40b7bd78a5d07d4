/*
 * Shows a fixed-height panel that loads stickers once from the view model's API and lays them out
 * in an adaptive grid. The fetched list is held in composition state: null means still loading,
 * empty means none came back or the request failed, and anything else is shown as tiles. Each tile
 * compares the user's level with the sticker's min_level. A tile that passes calls onPick, and one
 * that fails shows a toast and draws a lock overlay.
 */
package com.fenneria.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import com.fenneria.AppViewModel
import com.fenneria.data.Sticker
import com.fenneria.ui.theme.Brand

@Composable
fun StickerPicker(vm: AppViewModel, userLevel: Int, onPick: (Sticker) -> Unit) {
    val ctx = LocalContext.current
    // The null starting value is what keeps the spinner up until the first fetch sets the list.
    var stickers by remember { mutableStateOf<List<Sticker>?>(null) }
    // A single loader is remembered across recompositions so all tiles share it. API 28 and up
    // decode animated images with ImageDecoder, and older devices fall back to GifDecoder.
    val loader = remember {
        ImageLoader.Builder(ctx).components {
            if (android.os.Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
        }.build()
    }

    // The Unit key makes this run once while the picker stays in composition. Any thrown error
    // becomes an empty list, so a failed request shows the empty-state text, not an endless
    // spinner.
    LaunchedEffect(Unit) {
        stickers = runCatching { vm.api.stickers() }.getOrElse { emptyList() }
    }

    // A local copy of the delegated state lets the null and isEmpty checks below smart-cast.
    val list = stickers
    Box(
        modifier = Modifier.fillMaxWidth().height(220.dp).background(Brand.surface),
        contentAlignment = Alignment.Center,
    ) {
        when {
            list == null -> CircularProgressIndicator(Modifier.size(28.dp), color = Brand.blue)
            list.isEmpty() -> Text("Стикеров пока нет", color = Brand.muted)
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(72.dp),
                contentPadding = PaddingValues(10.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Keying tiles by sticker id keeps each tile's state tied to its sticker if the
                // list changes order.
                items(list, key = { it.id }) { s ->
                    val locked = userLevel < s.min_level
                    Box(
                        modifier = Modifier.padding(5.dp).aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.05f))
                            .clickable {
                                // The lock test is strict, so at userLevel 3 a sticker with
                                // min_level 3 is pickable while one with min_level 5 only shows a
                                // toast naming level 5.
                                if (locked) Toast.makeText(ctx, "Стикер доступен с ${s.min_level} уровня", Toast.LENGTH_SHORT).show() else onPick(s)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        AsyncImage(ImageRequest.Builder(ctx).data(s.url).crossfade(false).build(), null, modifier = Modifier.fillMaxSize().padding(6.dp), imageLoader = loader)
                        if (locked) {
                            // A translucent black layer with a lock icon covers the image on
                            // locked tiles. The image underneath still loads.
                            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)), contentAlignment = Alignment.Center) { Icon(Icons.Default.Lock, null, tint = Brand.muted) }
                        }
                    }
                }
            }
        }
    }
}
