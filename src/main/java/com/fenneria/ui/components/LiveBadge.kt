/*
 * Draws a pill-shaped status badge with a small dot followed by a label. The colour comes from the
 * connection flag: Brand.green when connected, gray otherwise. A single infinite transition drives
 * both the dot's size and its fade, so the two stay in step.
 */
package com.fenneria.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenneria.ui.theme.Brand

@Composable
fun LiveBadge(online: Int, connected: Boolean, modifier: Modifier = Modifier) {
    val color = if (connected) Brand.green else Color.Gray
    val t = rememberInfiniteTransition(label = "livePulse")
    // Goes from 1 to 0.35 in 1000 ms and then reverses, so one full fade-out-and-back takes 2 s.
    val pulse by t.animateFloat(1f, 0.35f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "pulse")
    // Runs on the same transition and timing as pulse, so the dot is smallest at the moment it is
    // faintest.
    val scale by t.animateFloat(1f, 0.6f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "scale")
    // A 999.dp corner radius is larger than half the badge height, which gives fully rounded ends.
    // The fill uses the colour at 16% alpha and the border at 40%.
    Row(
        modifier.clip(RoundedCornerShape(999.dp)).background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(999.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Scale is applied in both states, but the fade only while connected. Offline, the dot
        // keeps shrinking and growing at full opacity.
        Box(
            Modifier.size(7.dp).scale(scale).alpha(if (connected) pulse else 1f).clip(CircleShape).background(color)
        )
        // The count is raised to at least 1, so online = 0 shows "LIVE · 1". When offline, the
        // count is not shown.
        Text(
            if (connected) "LIVE · ${maxOf(online, 1)}" else "OFFLINE",
            modifier = Modifier.padding(start = 6.dp),
            color = color, fontSize = 10.5.sp, fontWeight = FontWeight.ExtraBold
        )
    }
}
