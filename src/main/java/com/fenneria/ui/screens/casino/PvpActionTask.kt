/*
 * Sends one PvP blackjack move for the active room, stores the returned room and plays effects, or
 * records the failure message; busy is cleared at the end in both cases.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel

internal class PvpActionTask(
    private val vm:          AppViewModel,
    private val action:      String,
    private val activeRoom:  MutableState<BjRoom?>,
    private val fx:          (Fx) -> Unit,
    private val error:       MutableState<String>,
    private val busy:        MutableState<Boolean>,
): suspend () -> Unit {
    override suspend fun invoke() {
        runCatching {
            // A null active room throws here and is reported through the error state, just like a
            // network failure.
            vm.api.bjPvpAction(activeRoom.value!!.roomId, action)
        }.onSuccess { updated ->
            activeRoom.value = updated
            fx(Fx.Card)
            // Only a finished round refreshes the profile and plays an outcome effect, and any
            // unrecognized outcome plays the losing effect.
            if (updated.done) {
                vm.refreshMe()
                fx(
                    when (updated.my_outcome) {
                        "win"       -> Fx.Win
                        "push"      -> Fx.Chip
                        "blackjack" -> Fx.Win
                        else        -> Fx.Lose
                    },
                )
            }
        }.onFailure { error.value = it.message ?: "Ошибка" }
        busy.value = false
    }
}
