/*
 * Requests a spin from the server, animates the wheel onto the returned sector, shows the win
 * text, refreshes the user and wheel status, and reports failures through the error state.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.fenneria.AppViewModel
import com.fenneria.data.WheelStatus
import com.fenneria.ui.components.fmtAlt
import com.fenneria.ui.components.fmtDisplay

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

suspend fun spinWheel(vm: AppViewModel, sectors: List<JsonObject>, angle: Animatable<Float, AnimationVector1D>, resultText: MutableState<String>, status: MutableState<WheelStatus?>, error: MutableState<String?>, spinning: MutableState<Boolean>) {
    runCatching { vm.api.wheelSpin() }.onSuccess { res ->
        val sweep = 360f / sectors.size.coerceAtLeast(1)
        val idx = ((res.result as? JsonObject)?.get("sector_index")?.jsonPrimitive?.intOrNull ?: 0)
        // Six full turns, stopping at the middle of the chosen sector
        val target = 360f * 6 - (idx * sweep + sweep / 2f)
        angle.snapTo(0f); angle.animateTo(target, tween(4500))
        resultText.value = if (res.win > 0) "Поздравляем! +${fmtDisplay(res.win)} (≈ ${fmtAlt(res.win)})" else "В этот раз пусто"
        vm.refreshMe(); runCatching { vm.api.wheelStatus() }.onSuccess { status.value = it }
    }.onFailure { error.value = it.message ?: "Ошибка" }
    // Reached whether the spin call succeeded or failed, clearing the spinning flag.
    spinning.value = false
}
