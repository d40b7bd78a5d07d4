package com.fenneria.data

import kotlinx.serialization.Serializable

/** Состояние онлайн-стола Дурака. */
@Serializable
data class DurakLiveState(
    val table_id: Int,
    val bet: Double,
    val trump: String,
    val trump_card: String? = null,
    val deck_left: Int = 0,
    val table: List<DurakTablePair> = emptyList(),
    val table_reveal: Boolean = false,
    val attacker_id: Int,
    val defender_id: Int,
    val turn_user_id: Int? = null,
    val turn_deadline: Double? = null,
    val turn_seconds: Int = 20,
    val round: Int = 1,
    val finished: Boolean = false,
    val loser_id: Int? = null,
    val pending_bito: List<Int> = emptyList(),
    val players: List<DurakLivePlayer> = emptyList(),
) {
    /** Карты на столе; пусто, пока стол вскрыт. */
    val liveTable: List<DurakTablePair>
        get() = if (table_reveal) emptyList() else table
}
