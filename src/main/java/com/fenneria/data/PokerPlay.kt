/*
 * Serializable wrapper for one bet amount, which has no default and so must be present when
 * decoding.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class PokerPlay(val bet: Double)
