package com.fenneria.ui.screens.disputes

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.OpenDisputeIn
import com.fenneria.data.PurchaseOrderOut

private suspend fun openDisputeSubmit(
    busy: MutableState<Boolean>,
    vm: AppViewModel,
    order: PurchaseOrderOut,
    reason: MutableState<String>,
    text: MutableState<String>,
    media: MutableState<Pair<String, String>?>,
    onCreated: (Int) -> Unit,
    error: MutableState<String?>,
) {
    busy.value = true
    // Any exception from the request is caught here, so busy is always cleared below and the
    // failure message goes to error instead of escaping.
    runCatching {
        vm.api.openDispute(
            OpenDisputeIn(
                order.id,
                reason.value,
                text.value.trim(),
                media.value?.first,
                media.value?.second,
            )
        )
    }.onSuccess { onCreated(it.id) }
        .onFailure { error.value = it.message }
    busy.value = false
}
