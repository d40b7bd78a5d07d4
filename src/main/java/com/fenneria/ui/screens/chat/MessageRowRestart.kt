package com.fenneria.ui.screens.chat

import androidx.compose.runtime.Composer
import coil.ImageLoader
import com.fenneria.data.ChatMessage

/** Recomposes [MessageRow] with the arguments it was last composed with. */
class MessageRowRestart(
    val message: ChatMessage,
    val isMine: Boolean,
    val imageLoader: ImageLoader,
    val onLongPress: () -> Unit,
    val onReact: (String) -> Unit,
    val onOpenProfile: () -> Unit,
    val onJumpToReply: (Int) -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * The incoming changed value is not read; the flags captured at construction are passed
     * instead, with the lowest bit set by "or 1".
     */
    override fun invoke(composer: Composer, changed: Int) {
        MessageRow(
            message,
            isMine,
            imageLoader,
            onLongPress,
            onReact,
            onOpenProfile,
            onJumpToReply,
            composer,
            changedFlags or 1,
            defaultFlags,
        )
    }
}
