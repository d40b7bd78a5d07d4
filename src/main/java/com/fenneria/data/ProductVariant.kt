package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, label and price; other fields take their defaults when absent.
 */
@Serializable
data class ProductVariant(
    val id: Int,
    val label: String,
    val weight_g: Double? = null,
    val price: Double,
    val old_price: Double? = null,
    val price_usdt: Double = 0.0,
    val old_price_usdt: Double? = null,
    val stock: Int = 0,
    val is_active: Boolean = true,
    val sort: Int = 0,
    val district_stock: List<DistrictStock> = emptyList()
) {
    // Falls back to the overall stock when no district is given or there is no per-district data;
    // a district missing from the per-district data counts as out of stock.
    fun stockIn(districtId: Int?): Int {
        if (districtId == null) return stock
        if (district_stock.isEmpty()) return stock
        // With duplicate entries for one district, the first one wins.
        return district_stock.firstOrNull { it.district_id == districtId }?.stock ?: 0
    }
}
