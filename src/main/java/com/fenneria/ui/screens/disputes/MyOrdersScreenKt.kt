package com.fenneria.ui.screens.disputes

import androidx.compose.foundation.lazy.items
import com.fenneria.AppViewModel
import com.fenneria.data.PurchaseOrderOut
import kotlinx.coroutines.launch

suspend fun loadMyOrders(
    vm: AppViewModel,
    openOrderId: Int?,
    orders: androidx.compose.runtime.MutableState<List<PurchaseOrderOut>>,
    error: androidx.compose.runtime.MutableState<String?>,
    didAutoOpen: androidx.compose.runtime.MutableState<Boolean>,
    opened: androidx.compose.runtime.MutableState<PurchaseOrderOut?>,
) {
    runCatching { vm.api.myOrders() }
        .onSuccess { list ->
            orders.value = list
            error.value = null
            // The requested order is opened only once, on the first successful load.
            if (!didAutoOpen.value && openOrderId != null) {
                // If no loaded order has the requested id, nothing opens, but the flag is still
                // set, so later reloads do not try again.
                opened.value = list.firstOrNull { it.id == openOrderId }
                didAutoOpen.value = true
            }
        }
        .onFailure { e ->
            orders.value = emptyList()
            // A failed load empties the list, so the error row and the empty row both show.
            error.value = e.message
        }
}

private fun backOrClearOpened(
    onBack: () -> Unit,
    opened: androidx.compose.runtime.MutableState<PurchaseOrderOut?>,
) {
    // Back first closes an open order and only leaves the screen when none is open.
    if (opened.value != null) opened.value = null else onBack()
}

private fun selectDispute(
    current: PurchaseOrderOut?,
    disputeFor: androidx.compose.runtime.MutableState<PurchaseOrderOut?>,
) {
    disputeFor.value = current
}

private fun androidx.compose.foundation.lazy.LazyListScope.buildOrderList(
    list: List<PurchaseOrderOut>,
    error: androidx.compose.runtime.MutableState<String?>,
    opened: androidx.compose.runtime.MutableState<PurchaseOrderOut?>,
    deleteFor: androidx.compose.runtime.MutableState<PurchaseOrderOut?>,
) {
    if (error.value != null) item { ErrorItem(error) }
    if (list.isEmpty()) item { EmptyItem() }
    items(list) { o ->
        OrderRowItem(
            o,
            onDelete = { deleteFor.value = it },
            onClick = { opened.value = it },
        )
    }
    // The footer divider only follows real rows, never the empty row.
    if (list.isNotEmpty()) item { FooterDividerItem() }
}

private fun onDisputeConfirmed(
    scope: kotlinx.coroutines.CoroutineScope,
    vm: AppViewModel,
    openOrderId: Int?,
    orders: androidx.compose.runtime.MutableState<List<PurchaseOrderOut>>,
    error: androidx.compose.runtime.MutableState<String?>,
    didAutoOpen: androidx.compose.runtime.MutableState<Boolean>,
    opened: androidx.compose.runtime.MutableState<PurchaseOrderOut?>,
    disputeFor: androidx.compose.runtime.MutableState<PurchaseOrderOut?>,
    order: PurchaseOrderOut,
    onOpenDispute: (Int) -> Unit,
    id: Int,
) {
    disputeFor.value = null
    // The reload runs without being awaited, so onOpenDispute is called before the refreshed list
    // arrives.
    scope.launch { loadMyOrders(vm, openOrderId, orders, error, didAutoOpen, opened) }
    onOpenDispute(id)
}
