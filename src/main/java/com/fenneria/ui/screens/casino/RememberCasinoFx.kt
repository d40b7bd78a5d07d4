/*
 * Gives composables one function that plays a casino sound and, for some effects, a haptic pulse.
 * The sound engine lives as long as the composition and is released when it is disposed.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback

// Звук и тактильный отклик для событий игр.
@Composable
fun rememberCasinoFx(): (Fx) -> Unit {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val engine = remember { CasinoFx(ctx) }
    DisposableEffect(engine) { onDispose { engine.release() } }
    return remember(engine, haptic) {
        { fx: Fx ->
            engine.play(fx)
            // Win and Lose get a long-press pulse, and Card, Chip and Turn get a lighter one;
            // Click and Fold play sound only.
            val kind = when (fx) {
                Fx.Win, Fx.Lose -> HapticFeedbackType.LongPress
                Fx.Card, Fx.Chip, Fx.Turn -> HapticFeedbackType.TextHandleMove
                else -> null
            }
            if (kind != null) runCatching { haptic.performHapticFeedback(kind) }
        }
    }
}
