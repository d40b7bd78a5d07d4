/*
 * Joins the room with the given id, makes the returned room active and refreshes the profile; on
 * failure the message goes to the error state instead, and busy is cleared either way.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel

internal class PvpJoinTask(
    private val vm:         AppViewModel,
    private val roomId:     Int,
    private val activeRoom: MutableState<BjRoom?>,
    private val error:      MutableState<String>,
    private val busy:       MutableState<Boolean>,
): suspend () -> Unit {
    override suspend fun invoke() {
        runCatching {
            vm.api.bjPvpJoin(roomId)
        }.onSuccess { joined ->
            activeRoom.value = joined
            vm.refreshMe()
        }.onFailure { error.value = it.message ?: "Ошибка" }
        busy.value = false
    }
}
