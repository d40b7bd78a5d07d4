/*
 * Serializable body naming a game and the bet placed on it.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayRequest(val game: String, val bet: Double)
