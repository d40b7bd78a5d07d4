/*
 * Holds a turn timer's remaining fraction, whole seconds left and urgency flag.
 */
package com.fenneria.ui.screens.casino

data class TurnClockValue(
    val remainingRatio: Float,
    val secondsLeft: Int,
    val urgent: Boolean,
)
