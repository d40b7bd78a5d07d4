/*
 * Holds one game's key, label, emoji and gradient colors.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.ui.graphics.Color

internal data class GameTile(
  val key: String,
  val name: String,
  val emoji: String,
  val grad: List<Color>,
)
