/*
 * Serializable payload carrying one action as a plain String, required when decoding.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class BlackjackActionIn(val action: String)
