/*
 * Holds an online count, a list of LiveSeat entries and a connection flag.
 */
package com.fenneria.ui.components

import com.fenneria.data.LiveSeat

data class LiveSocketState(val online: Int, val seats: List<LiveSeat>, val connected: Boolean)
