/*
 * Bundles an ok flag with amount and balance Doubles, serializable through kotlinx.serialization.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoResult(
    val ok: Boolean,
    val amount: Double,
    val balance: Double
)
