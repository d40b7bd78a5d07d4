/*
 * Holds one payment card or account record as an immutable kotlinx-serializable value, with
 * snake_case property names used as serialized keys.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, but id, title, is_active and created_at are
 * required.
 */
@Serializable
data class PaymentCard(
    val id: Int,
    val title: String,
    val bank: String? = null,
    val kind: String = "card",
    val number: String? = null,
    val phone: String? = null,
    val holder: String? = null,
    val currency: String = "USDT",
    val is_active: Boolean,
    val note: String? = null,
    val monthly_limit: Double = 0.0,
    val received_total: Double = 0.0,
    val created_at: String,
)
