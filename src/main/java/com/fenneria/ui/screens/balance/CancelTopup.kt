/*
 * Cancels a top-up request by id through the API and, only on success, reloads the cards, top-up
 * requests, transactions, active request and rates into the given state holders.
 */
package com.fenneria.ui.screens.balance

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.CurrencyRate
import com.fenneria.data.PaymentCard
import com.fenneria.data.TopupRequest
import com.fenneria.data.Transaction

internal suspend fun cancelTopup(
    model: AppViewModel,
    request: TopupRequest,
    cards: MutableState<List<PaymentCard>>,
    topups: MutableState<List<TopupRequest>>,
    txns: MutableState<List<Transaction>>,
    active: MutableState<TopupRequest?>,
    rates: MutableState<List<CurrencyRate>>,
    error: MutableState<String?>
) {
    runCatching {
        model.api.cancelTopup(request.id)
    }.onSuccess {
        reload(model, cards, topups, txns, active, rates)
        // The error is cleared only after the cancel succeeds; a failure keeps the exception
        // message visible.
        error.value = null
    }.onFailure { error.value = it.message }
}
