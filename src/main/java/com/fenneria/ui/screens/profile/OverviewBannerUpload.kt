/*
 * Uploads a picked image as the profile banner, saves the returned URL with updateMe, then calls
 * refreshMe to reload the profile; uploadingBanner and bannerError report progress and failure to
 * the screen.
 */
package com.fenneria.ui.screens.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.UpdateMe

suspend fun uploadOverviewBanner(
    uploadingBanner: MutableState<Boolean>,
    bannerError: MutableState<String?>,
    context: Context,
    uri: Uri,
    model: AppViewModel
) {
    uploadingBanner.value = true
    bannerError.value = null
    runCatching {
        val cr = context.contentResolver
        val mime = cr.getType(uri) ?: "image/jpeg"
        val bytes = cr.openInputStream(uri)!!.use { it.readBytes() }
        val ext = if (mime == "image/png") "png" else "jpg"
        // The banner goes through the same upload endpoint as the avatar
        val uploaded = model.api.uploadAvatar(bytes, "banner.$ext", mime)
        // Reached only when the upload returned, since any throw above skips straight to onFailure
        // and leaves the profile unchanged.
        model.api.updateMe(UpdateMe(bannerUrl = uploaded.url))
        model.refreshMe()
    }.onFailure { bannerError.value = it.message ?: "Не удалось сохранить баннер" }
    uploadingBanner.value = false
}
