/*
 * Asks the API to deal a blackjack hand for the bet, then either stores the returned state,
 * refreshes the user and plays an effect, or puts the failure message into error; busy is reset
 * afterwards.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.BlackjackState

internal suspend fun dealBlackjack(
    model: AppViewModel,
    betUsdt: Double,
    fx: (Fx) -> Unit,
    hand: MutableState<BlackjackState?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { model.api.blackjackDeal(betUsdt) }
        .onSuccess { s ->
            hand.value = s; model.refreshMe()
            // An unfinished hand, or a finished one with any other outcome, plays Card.
            fx(if (s.done && (s.outcome == "win" || s.outcome == "blackjack")) Fx.Win
            else if (s.done && s.outcome == "lose") Fx.Lose else Fx.Card)
        }
        .onFailure { error.value = it.message ?: "Ошибка" }
    busy.value = false
}
