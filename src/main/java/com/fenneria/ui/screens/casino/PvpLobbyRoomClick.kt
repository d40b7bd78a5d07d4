/*
 * Click handler that passes this room's id to the join callback.
 */
package com.fenneria.ui.screens.casino

internal class PvpLobbyRoomClick(
    private val onJoinRoom: (Int) -> Unit,
    private val room: BjRoom,
): () -> Unit {
    override fun invoke() {
        onJoinRoom(room.roomId)
    }
}
