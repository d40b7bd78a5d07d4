package com.fenneria.ui.screens.casino

import androidx.compose.runtime.Composer
import com.fenneria.data.LiveSocket
import com.fenneria.data.PokerLiveState

/**
 * Holds the arguments of pokerTableContent so Compose can call it later. invoke passes them on in
 * the same order.
 */
class PokerTableContentLambda(
  private val state: PokerLiveState,
  private val amount: Double,
  private val flag: Boolean,
  private val onFirst: (Double) -> Unit,
  private val onSecond: () -> Unit,
  private val onThird: (Double) -> Unit,
  private val socket: LiveSocket,
  private val index: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changedFlags: Int) {
    pokerTableContent(
      state,
      amount,
      flag,
      onFirst,
      onSecond,
      onThird,
      socket,
      index,
      composer,
      changedFlags
    )
  }
}
