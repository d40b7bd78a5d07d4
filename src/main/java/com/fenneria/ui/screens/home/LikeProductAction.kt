/*
 * Likes a product on the server and replaces the displayed product with the returned one; failures
 * leave the state unchanged.
 */
package com.fenneria.ui.screens.home

import androidx.compose.runtime.MutableState

import com.fenneria.AppViewModel
import com.fenneria.data.Product

internal suspend fun likeProductAction(
    vm: AppViewModel,
    p: Product,
    product: MutableState<Product>
) {

    runCatching { vm.api.likeProduct(p.id) }
        .onSuccess { product.value = it }
}
