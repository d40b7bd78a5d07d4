/*
 * Plays one round of the keyed game with the given bet through the view model's API and posts the
 * result or error message into caller-held state.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.GameResult

internal suspend fun runGameRound(
  gameKey: String,
  vm: AppViewModel,
  betUsdt: Double,
  result: MutableState<GameResult?>,
  error: MutableState<String?>,
  spinning: MutableState<Boolean>,
) {
  runCatching {
    // An unknown key throws here, so it reaches onFailure with that message.
    when (gameKey) {
      "spin" -> vm.api.spin(betUsdt)
      "books" -> vm.api.books(betUsdt)
      "durak" -> vm.api.durak(betUsdt)
      "poker" -> vm.api.poker(betUsdt)
      else -> error("Неизвестная игра")
    }
  }.onSuccess {
    result.value = it
    vm.refreshMe()
  }.onFailure {
    error.value = it.message ?: "Ошибка"
  }
  // Cleared after either outcome.
  spinning.value = false
}
