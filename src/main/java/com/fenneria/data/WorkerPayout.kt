/*
 * Serializable payout record: id and amount are required, while comment and created_at may be
 * omitted.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkerPayout(
    val id: Int, val amount: Double, val comment: String = "", val created_at: String? = null
)
