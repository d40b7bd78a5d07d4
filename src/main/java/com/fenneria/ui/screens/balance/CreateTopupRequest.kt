/*
 * Submits a new top-up request for an amount the caller has already parsed, sending the currency
 * and API value of the chosen deposit method. On success it empties the amount field and reloads
 * the screen state; on failure it stores the exception message.
 */
package com.fenneria.ui.screens.balance

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.CreateTopup
import com.fenneria.data.CurrencyRate
import com.fenneria.data.PaymentCard
import com.fenneria.data.TopupRequest
import com.fenneria.data.Transaction

internal suspend fun createTopupRequest(
    model: AppViewModel,
    amt: Double,
    depositMethod: MutableState<DepositMethod>,
    amount: MutableState<String>,
    cards: MutableState<List<PaymentCard>>,
    topups: MutableState<List<TopupRequest>>,
    txns: MutableState<List<Transaction>>,
    active: MutableState<TopupRequest?>,
    rates: MutableState<List<CurrencyRate>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    runCatching {
        val method = depositMethod.value
        model.api.createTopup(
            CreateTopup(
                amt,
                method.currency,
                method.apiValue
            )
        )
    }.onSuccess {
        // The field is cleared only on success, so a failed request keeps the typed amount for a
        // retry.
        amount.value = ""
        reload(model, cards, topups, txns, active, rates)
    }.onFailure { error.value = it.message }
    // This runs after either outcome, so the loading flag is reset every time.
    loading.value = false
}
