/*
 * Serializable level check whose fields fall back to 3, 0 and false when missing.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class GiveawayInfo(val min_level: Int = 3, val user_level: Int = 0, val allowed: Boolean = false)
