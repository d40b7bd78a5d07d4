/*
 * Draws the Telegram icon in a circle of the given size with a blue-tinted shadow, and makes it
 * tappable only when a click handler is passed.
 */
package com.fenneria.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.fenneria.R

/**
 * Circular Telegram mark with a soft shadow; becomes clickable when onClick is provided.
 */
@Composable
fun TelegramMark(
    size: Dp = 20.dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // When onClick is null, no clickable modifier is added, so the mark has no ripple or click
    // semantics.
    Box(
        modifier = modifier
            .size(size)
            .shadow(
                elevation = 4.dp,
                shape = CircleShape,
                ambientColor = Color(0xFF229ED9),
                spotColor = Color(0xFF229ED9),
            )
            .clip(CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The image takes the same size as the box, so it fills the circle and is cut to its round
        // shape by the clip above.
        Image(
            painter = painterResource(R.drawable.ic_telegram),
            contentDescription = "Telegram",
            modifier = Modifier.size(size),
        )
    }
}
