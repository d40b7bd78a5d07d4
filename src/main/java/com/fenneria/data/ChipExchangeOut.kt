/*
 * Serializable record of balance, chip balance and name; test_mode defaults to true, can_buy to
 * false.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class ChipExchangeOut(
    val balance: Double,
    val chip_balance: Double,
    val name: String,
    val test_mode: Boolean = true,
    val can_buy: Boolean = false,
)
