package com.fenneria.data

import kotlinx.serialization.Serializable

/** Żądanie wymiany żetonów. */
@Serializable
data class ChipExchangeIn(val amount: Double, val currency: String = "PLN")
