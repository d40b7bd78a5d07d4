/*
 * Serializable order request: a product id plus optional variant, city and district ids and a
 * payment choice.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderIn(
    val product_id: Int,
    val variant_id: Int? = null,
    val city_id: Int? = null,
    val district_id: Int? = null,
    val pay_with: String = "zl"
)
