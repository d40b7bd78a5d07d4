/*
 * Serializable purchase rule record; every field except id has a default, so decoding requires
 * only id.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseRule(
    val id: Int,
    val title: String = "",
    val text: String = "",
    /// Optional custom acknowledgement checkbox label.
    val ack_label: String? = null,
    val sort_order: Int = 0,
    val is_active: Boolean = true,
)
