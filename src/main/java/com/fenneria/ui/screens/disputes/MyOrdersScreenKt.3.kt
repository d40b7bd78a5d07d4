package com.fenneria.ui.screens.disputes

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import kotlinx.coroutines.launch

// Picker callback of the open-dispute dialog: uploads the chosen file in the background
// and keeps its url and type; does nothing when the picker was cancelled.
private fun pickDisputeMedia(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>, ctx: Context, vm: AppViewModel, media: MutableState<Pair<String, String>?>, error: MutableState<String?>, uri: Uri?) {
    uri?.let {
        scope.launch {
            busy.value = true
            error.value = null
            try {
                // On failure the earlier media stays, because this assignment is skipped.
                media.value = vm.uploadDisputeMedia(ctx, it)
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                // Reset in finally so a failed upload never leaves the dialog stuck busy.
                busy.value = false
            }
        }
    }
}
