package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

// This file shows part 8 of 30 of the Api class. This part holds the purchase,
// order creation and chip exchange calls, which post to the backend and decode the reply.
// Members used here and declared elsewhere in the class:
//   val json: Json
//   val client: HttpClient
//   private fun abs(path: String): String
//   private suspend fun authHeader(): String?
class Api {

    // ----- Buy -----
    suspend fun buy(id: Int, variantId: Int? = null): Product {
        // Only a non-null variantId adds a query, so buy(5) posts to "/api/products/5/buy" and
        // buy(5, 2) to "/api/products/5/buy?variant_id=2".
        val q = if (variantId != null) "?variant_id=$variantId" else ""
        val res: HttpResponse = client.post(abs("/api/products/$id/buy$q")) {
            // The Authorization header is sent only when authHeader() returns non-null; otherwise
            // the request goes out without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        // The body is read as text first so a blank reply is caught before decoding; non-blank
        // text that does not match Product makes decodeFromString throw.
        val raw = res.bodyAsText()
        // A blank reply is cast from Unit, which fails at runtime
        return if (raw.isBlank()) Unit as Product
            else json.decodeFromString(Product.serializer(), raw)
    }

    // ----- Create order -----
    suspend fun createOrder(
        productId: Int,
        variantId: Int? = null,
        cityId: Int? = null,
        districtId: Int? = null,
        payWith: String = "zl"
    ): PurchaseOrderOut {
        // Null ids are passed into CreateOrderIn as they are.
        val body: Any = CreateOrderIn(productId, variantId, cityId, districtId, payWith)
        val res = client.post(abs("/api/orders/create")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val raw = res.bodyAsText()
        return if (raw.isBlank()) Unit as PurchaseOrderOut
            else json.decodeFromString(PurchaseOrderOut.serializer(), raw)
    }

    suspend fun exchangeChips(amount: Double, currency: String = "PLN"): ChipExchangeOut {
        val body: Any = ChipExchangeIn(amount, currency)
        val res = client.post(abs("/api/chips/exchange")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val raw = res.bodyAsText()
        return if (raw.isBlank()) Unit as ChipExchangeOut
            else json.decodeFromString(ChipExchangeOut.serializer(), raw)
    }

}
