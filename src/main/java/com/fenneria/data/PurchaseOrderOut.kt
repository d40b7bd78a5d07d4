/*
 * Holds one purchase order's product details, amount, status, timestamps and optional stash and
 * dispute references as a serializable value.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent, but id, code, product_name, amount, status
 * and created_at have no defaults and must be present.
 */
@Serializable
data class PurchaseOrderOut(
    val id: Int,
    val code: String,
    val product_id: Int? = null,
    val product_name: String,
    val product_image: String? = null,
    val product_images: List<String> = emptyList(),
    val product_description: String = "",
    val variant_label: String? = null,
    val amount: Double,
    val status: String,
    val is_auto: Boolean = false,
    val created_at: String,
    val confirmed_at: String? = null,
    val stash: StashOut? = null,
    val dispute_id: Int? = null,
    val dispute_status: String? = null,
)
