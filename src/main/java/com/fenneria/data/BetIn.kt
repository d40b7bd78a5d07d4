/*
 * Serializable payload holding one bet amount as a Double, required when decoding.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class BetIn(val bet: Double)
