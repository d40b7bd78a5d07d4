package com.fenneria.data

import kotlinx.serialization.Serializable

/** One balance operation (top-up, purchase, promo, game …). */
@Serializable
data class Transaction(
    val id: Int,
    val amount: Double,
    val kind: String,
    val description: String = "",
    val created_at: String,
)
