/*
 * Serializable record of one game's bet, win and balance as doubles, with a free-form JSON result.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GameResult(
    val game: String,
    val bet: Double,
    val win: Double,
    val balance: Double,
    val result: JsonElement
)
