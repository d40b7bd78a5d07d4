/*
 * Serializable top-up request; currency and method fall back to their defaults when omitted.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateTopup(
    val amount: Double,
    val currency: String = "USDT",
    val method: String = "usdt_trc20"
)
