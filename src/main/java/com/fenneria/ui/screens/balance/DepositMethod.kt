/*
 * Each deposit option pairs the value sent to the API, a display title and a currency code.
 */
package com.fenneria.ui.screens.balance

internal enum class DepositMethod(val apiValue: String, val title: String, val currency: String) {
    UsdtTrc20("usdt_trc20", "USDT TRC20", "USDT"),
    PlnBank("pln_bank", "PLN bank", "PLN")
}
