package com.fenneria.ui.screens.disputes

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel

private suspend fun uploadMediaPicked(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    vm: AppViewModel,
    media: MutableState<Pair<String, String>?>,
    error: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        val r = context.contentResolver
        // Falls back to image/jpeg when the type is unknown, which also picks the .jpg name.
        val mime = r.getType(uri) ?: "image/jpeg"
        // A null stream throws inside runCatching and shows up as an error.
        val bytes = r.openInputStream(uri)!!.use { it.readBytes() }
        val name = when {
            // Any video is named .mp4 whatever its actual container.
            mime.startsWith("video/") -> "dispute.mp4"
            mime == "image/gif" -> "dispute.gif"
            mime == "image/png" -> "dispute.png"
            else -> "dispute.jpg"
        }
        vm.api.uploadChat(bytes, name, mime)
    }.onSuccess { u ->
        media.value = u.url to (u.media_type ?: "image")
    }.onFailure { error.value = it.message }
    busy.value = false
}
