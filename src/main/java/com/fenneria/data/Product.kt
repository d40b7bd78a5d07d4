/*
 * Describes one catalog product as a serializable record: prices with USDT counterparts, images,
 * variants, stock, city and district links, contact operators, like and comment counts and nested
 * translations.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; id, name, description, price, stock,
 * is_active and created_at have none, so input lacking any of them fails to decode.
 */
@Serializable
data class Product(
    val id: Int,
    val name: String,
    val description: String,
    val image_url: String? = null,
    val images: List<String> = emptyList(),
    val price: Double,
    val old_price: Double? = null,
    val price_currency: String = "USDT",
    val price_usdt: Double = 0.0,
    val old_price_usdt: Double? = null,
    val variants: List<ProductVariant> = emptyList(),
    val stock: Int,
    val is_active: Boolean,
    val city_id: Int? = null,
    val district_id: Int? = null,
    val city_ids: List<Int> = emptyList(),
    val district_ids: List<Int> = emptyList(),
    val telegram_url: String? = null,
    val operator_url: String? = null,
    val operators: List<OperatorItem> = emptyList(),
    val created_at: String,
    val likes_count: Int = 0,
    val is_liked: Boolean = false,
    val comments_count: Int = 0,
    val translations: Map<String, Map<String, String>> = emptyMap()
)
