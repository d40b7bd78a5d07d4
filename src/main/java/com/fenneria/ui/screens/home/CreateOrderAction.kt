/*
 * Creates a purchase order on the server and writes the result into the caller's Compose state
 * holders. On success it stores the order and its code, then opens the rules dialog if any rules
 * are loaded, otherwise the order dialog. On failure it sets an error message instead.
 */
package com.fenneria.ui.screens.home

import androidx.compose.runtime.MutableState

import com.fenneria.AppViewModel
import com.fenneria.data.City
import com.fenneria.data.District
import com.fenneria.data.Product
import com.fenneria.data.ProductVariant
import com.fenneria.data.PurchaseOrderOut
import com.fenneria.data.PurchaseRule

internal suspend fun createOrderAction(
    vm: AppViewModel,
    p: Product,
    variant: ProductVariant?,
    pickedDistrict: Pair<City, District>?,
    chipsCanBuy: Boolean,
    payMode: MutableState<String>,
    order: MutableState<PurchaseOrderOut?>,
    orderCode: MutableState<String?>,
    rules: MutableState<List<PurchaseRule>>,
    showRules: MutableState<Boolean>,
    showOrderDialog: MutableState<Boolean>,
    error: MutableState<String?>,
    orderLoading: MutableState<Boolean>
) {

    runCatching {
        // The selected pay mode is sent only when chipsCanBuy is true; otherwise the fixed "zl"
        // mode is used.
        vm.api.createOrder(
            p.id,
            variant?.id,
            pickedDistrict?.first?.id,
            pickedDistrict?.second?.id,
            if (chipsCanBuy) payMode.value else "zl"
        )
    }
        .onSuccess {
            order.value = it
            orderCode.value = it.code
            if (rules.value.isNotEmpty()) showRules.value = true
            else showOrderDialog.value = true
            if (it.stash != null) vm.refreshMe()
        }
        .onFailure { error.value = it.message ?: "Не удалось создать заказ" }
    // Reached after both success and failure, so the loading flag the caller raised is cleared
    // either way.
    orderLoading.value = false
}
