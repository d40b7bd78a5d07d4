package com.fenneria.ui.screens.casino

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.fenneria.data.PokerLiveState

/**
 * Holds the arguments of pokerTableSection, including its own changed and defaults bitmasks.
 * invoke passes them on in the same order.
 */
class PokerTableSectionLambda(
  private val state: PokerLiveState,
  private val flag: Boolean,
  private val value: Int,
  private val index: Int,
  private val text: String,
  private val onFirst: (Double) -> Unit,
  private val modifier: Modifier,
  private val changed: Int,
  private val defaults: Int
) : Function2<Composer, Int, Unit> {

  override fun invoke(composer: Composer, changedFlags: Int) {
    pokerTableSection(
      state,
      flag,
      value,
      index,
      text,
      onFirst,
      modifier,
      changed,
      defaults,
      composer,
      changedFlags
    )
  }

}
