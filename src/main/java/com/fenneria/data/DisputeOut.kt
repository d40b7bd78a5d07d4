/*
 * Describes one dispute on an order as a serializable record, carrying its status, refund flag,
 * timestamps, unread count, optional stash and messages.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys; defaults let a payload holding only id and order_id
 * decode with status "open", reason "other" and no messages.
 */
@Serializable
data class DisputeOut(
    val id: Int,
    val order_id: Int,
    val order_code: String? = null,
    val product_name: String? = null,
    val amount: Double = 0.0,
    val reason: String = "other",
    val reason_label: String = "",
    val description: String = "",
    val status: String = "open",
    val resolution: String = "",
    val refunded: Boolean = false,
    val created_at: String? = null,
    val last_message_at: String? = null,
    val closed_at: String? = null,
    val unread: Int = 0,                    // jumlah pesan belum dibaca
    val stash: DisputeStashOut? = null,
    val messages: List<DisputeMessageOut> = emptyList(),
)
