/*
 * Serializable request body holding the bet for a blackjack deal.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class BlackjackDealIn(val bet: Double)
