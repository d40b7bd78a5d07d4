/*
 * Creates a PvP blackjack room with the given bet, makes it the active room and refreshes the
 * profile, or stores the failure message; busy is cleared in both cases.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel

internal class PvpCreateTask(
    private val vm:         AppViewModel,
    private val bet:        Double,
    private val activeRoom: MutableState<BjRoom?>,
    private val error:      MutableState<String>,
    private val busy:       MutableState<Boolean>,
): suspend () -> Unit {
    override suspend fun invoke() {
        runCatching {
            vm.api.bjPvpCreate(bet)
        }.onSuccess { created ->
            activeRoom.value = created
            vm.refreshMe()
        }.onFailure { error.value = it.message ?: "Ошибка" }
        busy.value = false
    }
}
