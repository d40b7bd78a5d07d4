package com.fenneria.data

class Api {

    suspend fun chipHistory(): List<ChipRound> =
        getJson("/api/chips/history", emptyMap())

    suspend fun myOrders(): List<PurchaseOrderOut> =
        getJson("/api/orders/my", emptyMap())

    suspend fun deleteMyOrder(id: Int) {
        deleteJson("/api/orders/$id")
    }

    /**
     * The path keeps its trailing slash, unlike the other endpoints here.
     */
    suspend fun purchaseRules(): List<PurchaseRule> =
        getJson("/api/purchase-rules/", emptyMap())

}
