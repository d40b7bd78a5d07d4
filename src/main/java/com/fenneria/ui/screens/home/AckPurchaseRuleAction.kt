/*
 * Acknowledges a purchase rule on the server with the current order's id, or null when there is no
 * order; any failure is silently discarded.
 */
package com.fenneria.ui.screens.home

import androidx.compose.runtime.MutableState

import com.fenneria.AppViewModel
import com.fenneria.data.PurchaseOrderOut
import com.fenneria.data.PurchaseRule

internal suspend fun ackPurchaseRuleAction(
    vm: AppViewModel,
    rule: PurchaseRule,
    order: MutableState<PurchaseOrderOut?>
) {

    runCatching { vm.api.ackPurchaseRule(rule.id, order.value?.id) }
}
