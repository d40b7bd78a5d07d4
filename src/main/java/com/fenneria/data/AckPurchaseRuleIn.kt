/*
 * Serializable body carrying a rule id and an optional order id.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class AckPurchaseRuleIn(val rule_id: Int, val order_id: Int? = null)
