/*
 * Leaves the active PvP room, then clears the local room, stops polling and reloads the room list.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class PvpLeaveTask(
    private val vm:         AppViewModel,
    private val activeRoom: MutableState<BjRoom?>,
    private val polling:    MutableState<Boolean>,
    private val scope:      CoroutineScope,
    private val rooms:      MutableState<List<BjRoom>>,
): suspend () -> Unit {
    override suspend fun invoke() {
        // Leave errors, including a null active room, are swallowed so the local cleanup below
        // always runs.
        runCatching { vm.api.bjPvpLeave(activeRoom.value!!.roomId) }
        activeRoom.value = null
        polling.value    = false
        scope.loadRooms(vm, rooms)
    }
}
