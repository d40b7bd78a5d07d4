/*
 * Serializable claim payload; omitted fields default to a zero-amount purchase without proof.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateClaim(
    val claim_type: String = "purchase",
    val amount: Double = 0.0,
    val description: String = "",
    val proof_url: String? = null
)
