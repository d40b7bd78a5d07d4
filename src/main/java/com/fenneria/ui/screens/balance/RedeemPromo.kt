/*
 * Redeems the trimmed promo code; on success it reports the credited amount, clears the input,
 * refreshes the user and refetches transactions.
 */
package com.fenneria.ui.screens.balance

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.Transaction
import com.fenneria.ui.components.fmtMoney

internal suspend fun redeemPromo(model: AppViewModel, promoCode: MutableState<String>, info: MutableState<String?>, txns: MutableState<List<Transaction>>, error: MutableState<String?>) {
    runCatching {
        model.api.redeemPromo(promoCode.value.trim())
    }.onSuccess { promo ->
        info.value = "+${fmtMoney(promo.amount, "USDT")} на баланс"
        promoCode.value = ""
        model.refreshMe()
        // Only the transaction list is refetched here, not the full reload used by the top-up
        // actions.
        txns.value = model.api.myTransactions()
    }.onFailure { error.value = it.message }
}
