/*
 * Reads the image behind a content Uri, uploads it as the avatar and stores the returned URL in
 * avatarUrl, while the uploading and error states tell a Compose screen about progress and
 * failure.
 */
package com.fenneria.ui.screens.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel

suspend fun uploadEditProfileAvatar(
    uploading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    uri: Uri,
    model: AppViewModel,
    avatarUrl: MutableState<String>
) {
    uploading.value = true
    error.value = null
    runCatching {
        val cr = context.contentResolver
        val mime = cr.getType(uri) ?: "image/jpeg"
        val bytes = cr.openInputStream(uri)!!.use { it.readBytes() }
        val ext = if (mime == "image/png") "png" else "jpg"
        model.api.uploadAvatar(bytes, "avatar.$ext", mime)
    }.onSuccess {
        avatarUrl.value = it.url
    }.onFailure { error.value = it.message ?: "Ошибка загрузки" }
    // Cleared after either outcome, because runCatching keeps a failed read or upload from
    // escaping this function.
    uploading.value = false
}
