/*
 * Tabs of the balance screen, in display order.
 */
package com.fenneria.ui.screens.balance

internal enum class BalanceTab { Balance, History, Promo }
