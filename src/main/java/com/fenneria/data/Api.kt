/*
 * Wraps the backend's REST endpoints for the app's market, account, casino, chat, support and news
 * screens behind suspend calls on one Api object. Each request goes to a path under the configured
 * server base and is sent through a single Ktor client. Most calls add a Bearer header when
 * TokenStore holds a token, and the text reply is decoded with one shared Json instance. Non-2xx
 * replies never reach the decoders, because the client's response validator turns them into
 * ApiException first. TokenStore is the only shared state: its token is read before each
 * authorised request, login and registration read its device data, and me() can overwrite the
 * token.
 */
package com.fenneria.data

import android.content.Context
import android.net.Uri
import com.fenneria.ui.AppSettings
import com.fenneria.ui.screens.casino.BjRoom
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.FileNotFoundException
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * REST-клиент к бэку.
 * baseUrl берётся из ServerConfig. Добавляем Authorization Bearer, если токен есть.
 */
class Api(val tokenStore: TokenStore) {

    /**
     * Content negotiation and the manual decoders both use this instance, so request bodies and
     * replies follow the same settings. Unknown fields in a reply are skipped instead of failing
     * the decode, and properties left at their default values are still written into request
     * bodies.
     */
    val json = Json { ignoreUnknownKeys = true; prettyPrint = false; encodeDefaults = true }

    /**
     * One client serves every call below, so any change to its plugins affects every endpoint,
     * including the error mapping that callers rely on.
     */
    val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        // Values are in milliseconds. A request that takes longer than 20 seconds in total, or
        // longer than 10 seconds to connect, fails with a Ktor timeout exception rather than
        // ApiException, since no response ever reaches the validator.
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 10_000
        }
        // Every request is marked as JSON by default; login() sets form encoding for its own body
        // instead.
        defaultRequest {
            contentType(ContentType.Application.Json)
        }
        // The validator runs for every request made through this client, including those that
        // getJson and postJson execute as an HttpStatement, so the helpers below only decode 2xx
        // bodies.
        HttpResponseValidator {
            validateResponse { response ->
                // Неуспешный ответ превращаем в исключение с телом ответа
                if (!response.status.isSuccess()) {
                    // This runs before any decoding, so callers get this exception, not a JSON
                    // error, for non-2xx replies. The message is the server's detail when it sends one.
                    val status = response.status.value
                    // Reading the body and decoding it as ApiError is wrapped in runCatching, so
                    // an error body that is not JSON, or has a different shape, gives null and the
                    // fallback text. A 502 with an HTML page becomes ApiException(502, "HTTP
                    // 502"), while a 400 whose JSON carries a detail field uses that detail.
                    val detail = runCatching { json.decodeFromString<ApiError>(response.bodyAsText()).detail }.getOrNull()
                    throw ApiException(status, detail ?: "HTTP $status")
                }
            }
        }
    }

    /**
     * This is a getter, not a stored value: ServerConfig.base is read on every request, so a
     * changed server setting applies to the next call without rebuilding the client. Trailing
     * slashes are removed so that a base ending in "/" followed by a path starting with "/" does
     * not give "//".
     */
    private val baseUrl: String get() = ServerConfig.base.trimEnd('/')

    /**
     * Gives other code the same slash-trimmed base that the requests here use.
     */
    val apiBase: String get() = baseUrl

    /**
     * Turns an endpoint path into a full URL. Absolute http or https URLs pass through untouched;
     * otherwise exactly one slash joins base and path, so "api/x" and "/api/x" both give base +
     * "/api/x".
     */
    private fun abs(path: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return baseUrl + (if (path.startsWith("/")) path else "/$path")
    }

    /**
     * The token is read from TokenStore on every call, so a token stored elsewhere or by me() is
     * picked up by the next request. With no token this returns null, and the request goes out
     * without an Authorization header.
     */
    private suspend fun authHeader(): String? =
        tokenStore.get()?.let { "Bearer $it" }

    /**
     * Inline with a reified type, so each caller's declared return type picks the serializer, for
     * example List<City> for cities(). Unlike abs(), this joins the path to the base exactly as
     * given, so callers must pass paths that start with "/".
     */
    private suspend inline fun <reified T> getJson(path: String, params: Map<String, String> = emptyMap()): T {
        // Query values go through URLBuilder's parameters and are encoded there. A path that
        // already holds a query, as in chatReactions(), is parsed first, and any extra parameters
        // are appended after it.
        val url = URLBuilder(baseUrl + path).apply {
            params.forEach { (k, v) -> parameters.append(k, v) }
        }.buildString()

        // The request is assembled by hand and then executed as an HttpStatement through the same
        // client, so the client's plugins, including the error validator, still apply.
        val r = HttpRequestBuilder().apply {
            url(url)
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            method = HttpMethod.Get
        }
        // The body is read as plain text and decoded with the shared json rather than through
        // content negotiation. A 2xx body that does not match T fails with a serialization
        // exception.
        return HttpStatement(r, client).execute().bodyAsText().let { json.decodeFromString(it) }
    }

    /**
     * Used by playGame() and the news comment calls. A null body means nothing is set, so the
     * request carries no content.
     */
    private suspend inline fun <reified T> postJson(path: String, body: Any? = null): T {
        val r = HttpRequestBuilder().apply {
            url(abs(path))
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            if (body != null) setBody(body)
            method = HttpMethod.Post
        }
        // The text is read before decoding so that a blank reply is not passed to the decoder.
        val raw = HttpStatement(r, client).execute().bodyAsText()
        return if (raw.isBlank()) (Unit as T) else json.decodeFromString(raw)
    }

    private suspend inline fun <reified T> patchJson(path: String, body: Any?): T {
        val res = client.request(abs(path)) {
            method = HttpMethod.Patch
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body!!)
        }
        val text = res.bodyAsText()
        return json.decodeFromString(json.serializersModule.serializer<T>(), text)
    }

    /**
     * The response is returned, but the callers here ignore it; a failed delete still surfaces as
     * ApiException from the validator.
     */
    private suspend fun deleteJson(path: String) = client.request(abs(path)) {
        method = HttpMethod.Delete
        authHeader()?.let { header(HttpHeaders.Authorization, it) }
    }

    /**
     * Sends the credentials as a form-encoded body rather than JSON, with the device id and label
     * as headers, and adds no Authorization header. It returns the decoded TokenResponse without
     * storing the token.
     */
    suspend fun login(username: String, password: String): TokenResponse {
        val deviceId = tokenStore.deviceId()
        val res = client.post(abs("/api/auth/login")) {
            contentType(ContentType.Application.FormUrlEncoded)
            header("X-Device-Id", deviceId)
            header("X-Device-Label", tokenStore.deviceLabel)
            setBody(FormDataContent(Parameters.build { append("username", username); append("password", password) }))
        }
        // Decoding uses the explicit serializer; a 2xx body that is not a TokenResponse throws a
        // serialization exception.
        return json.decodeFromString(TokenResponse.serializer(), res.bodyAsText())
    }

    /**
     * Fills in missing device fields from TokenStore before sending, so values the caller set in
     * RegisterIn take priority over the stored ones.
     */
    suspend fun register(input: RegisterIn): TokenResponse {
        val deviceId = input.device_id ?: tokenStore.deviceId()
        val label = input.device_label ?: tokenStore.deviceLabel
        val body = input.copy(device_id = deviceId, device_label = label)
        val res = client.post(abs("/api/auth/register")) {
            // orEmpty() only matters when neither the input nor the store supplied a value; in
            // that case an empty header value is sent.
            header("X-Device-Id", body.device_id.orEmpty())
            header("X-Device-Label", body.device_label.orEmpty())
            // The completed copy, not the original input, becomes the JSON body, so the device
            // values in the body match the headers.
            setBody(body)
        }
        return json.decodeFromString(TokenResponse.serializer(), res.bodyAsText())
    }

    // ----- users -----
    suspend fun me(): User {
        // Authorization is added only when a token exists, as in the other authorised calls.
        val res = client.get(abs("/api/users/me")) { authHeader()?.let { header(HttpHeaders.Authorization, it) } }
        // A non-blank access token returned by the server replaces the stored one
        res.headers["X-Access-Token"]?.takeIf { it.isNotBlank() }?.let { tokenStore.set(it) }
        // The token header is handled before decoding, so a new token is kept even if the User
        // decode then fails.
        return json.decodeFromString<User>(res.bodyAsText())
    }

    /**
     * Sends the changes as a JSON PATCH to the same path that me() reads and returns the updated
     * user. Unlike me(), it ignores any X-Access-Token header in the reply.
     */
    suspend fun updateMe(body: UpdateMe): User {
        val res = client.patch(abs("/api/users/me")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(body)
        }
        return json.decodeFromString<User>(res.bodyAsText())
    }

    suspend fun myTransactions(): List<Transaction> {
        // No query parameters are added, so the server's whole reply is decoded as one list; no
        // paging values are sent.
        val url = URLBuilder(baseUrl + "/api/users/me/transactions").buildString()
        val res = client.get(url) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        return json.decodeFromString<List<Transaction>>(res.bodyAsText())
    }

    // Signed-in user's casino stats, referrals and worker stats, fetched with the auth header.
    suspend fun myCasinoStats(): CasinoStats = getJson("/api/users/me/casino-stats", emptyMap())
    suspend fun myReferrals(): List<UserShort> = getJson("/api/users/me/referrals", emptyMap())
    suspend fun workerMe(): WorkerStats = getJson("/api/workers/me", emptyMap())

    // user market claims

    suspend fun myClaims(): List<PurchaseClaim> = getJson("/api/claims/my", emptyMap())

    /**
     * A null body sends the POST with no content; otherwise the CreateClaim value is serialized as
     * JSON.
     */
    suspend fun createClaim(body: CreateClaim?): PurchaseClaim {
        val resp = client.post(abs("/api/claims/")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            if (body != null) setBody<Any>(body)
        }
        val t = resp.bodyAsText()
        // A blank response body is handed back as Unit
        return if (t.isBlank()) Unit as PurchaseClaim else json.decodeFromString<PurchaseClaim>(t)
    }

    suspend fun myClaimCounts(): ClaimCounts = getJson("/api/claims/counts/my", emptyMap())

    /**
     * The user id is placed in the URL path. The return inside run exits claimCounts itself with
     * the decoded counts.
     */
    suspend fun claimCounts(userId: Int): ClaimCounts {
        val url = URLBuilder(baseUrl + "/api/claims/counts/$userId").buildString()
        client.request(url) {
            authHeader()?.let { header("Authorization", it) }
            method = HttpMethod.Get
        }.run {
            return  json.decodeFromString<ClaimCounts>(bodyAsText())
        }
    }

    /**
     * Follows the same pattern as claimCounts(), fetching another user's public profile by numeric
     * id.
     */
    suspend fun userProfile(userId: Int): UserPublicProfile {
        val url = URLBuilder(baseUrl + "/api/users/profile/$userId").buildString()
        client.request(url) {
            authHeader()?.let { header("Authorization", it) }
            method = HttpMethod.Get
        }.run {
            return  json.decodeFromString<UserPublicProfile>(bodyAsText())
        }
    }

    suspend fun userProfileByUsername(username: String): UserPublicProfile {
        // URLEncoder escapes reserved characters in the username before it is placed in the path;
        // for example, "a/b" is passed as "a%2Fb".
        val url = URLBuilder(baseUrl + "/api/users/profile/by-username/${URLEncoder.encode(username, "UTF-8")}").buildString()
        client.request(url) {
            authHeader()?.let { header("Authorization", it) }
            method = HttpMethod.Get
        }.run {
            return  json.decodeFromString<UserPublicProfile>(bodyAsText())
        }
    }

    /**
     * This is a getter, so every product request uses the language selected in AppSettings at that
     * moment.
     */
    private val appLang: String get() {
        return AppSettings.lang.value
    }

    suspend fun cities(): List<City> = getJson("/api/cities/", emptyMap())

    suspend fun products(
        cityId: Int? = null,
        districtId: Int? = null,
        q: String? = null,
    ): List<Product> {
        // lang is always sent, and each filter is added only when given. For example,
        // products(cityId = 3, q = "  ") sends lang and city_id=3, and the blank search text is
        // dropped.
        val p = mutableMapOf<String, String>("lang" to appLang)
        cityId?.let { p["city_id"] = it.toString() }
        districtId?.let { p["district_id"] = it.toString() }
        q?.takeIf { it.isNotBlank() }?.let { p["q"] = it }
        return getJson("/api/products/", p)
    }

    /**
     * A single product is also fetched in the current app language.
     */
    suspend fun product(id: Int): Product = getJson("/api/products/$id", mapOf("lang" to appLang))

    // ----- Buy -----
    suspend fun buy(id: Int, variantId: Int? = null): Product {
        // The variant is added to the query by hand; with no variant, the path ends at /buy. For
        // example, buy(7, 2) posts to /api/products/7/buy?variant_id=2.
        val q = if (variantId != null) "?variant_id=$variantId" else ""
        val res: HttpResponse = client.post(abs("/api/products/$id/buy$q")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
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
        // All five values go into one JSON body. Ids passed as null are still sent, as JSON nulls,
        // because this Json writes both nulls and default values.
        val body: Any = CreateOrderIn(productId, variantId, cityId, districtId, payWith)
        val res = client.post(abs("/api/orders/create")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val raw = res.bodyAsText()
        return if (raw.isBlank()) Unit as PurchaseOrderOut
            else json.decodeFromString(PurchaseOrderOut.serializer(), raw)
    }

    /**
     * Sends the amount and the currency code together as one JSON body; the currency is "PLN"
     * unless the caller picks another.
     */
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

    suspend fun chipHistory(): List<ChipRound> =
        getJson("/api/chips/history", emptyMap())

    suspend fun myOrders(): List<PurchaseOrderOut> =
        getJson("/api/orders/my", emptyMap())

    /**
     * Deletes one of the user's own orders and returns nothing; a refusal by the server is thrown
     * as ApiException.
     */
    suspend fun deleteMyOrder(id: Int) {
        deleteJson("/api/orders/$id")
    }

    suspend fun purchaseRules(): List<PurchaseRule> =
        getJson("/api/purchase-rules/", emptyMap())

    /** Acknowledges a purchase rule, optionally for a specific order. */
    suspend fun ackPurchaseRule(ruleId: Int, orderId: Int? = null): OkResult {
        val body: Any = AckPurchaseRuleIn(ruleId, orderId)
        // The POST is built with client.request and the method is set inside the block; it behaves
        // the same as client.post.
        val resp = client.request(abs("/api/purchase-rules/ack")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
            method = HttpMethod.Post
        }
        val text = resp.bodyAsText()
        // A blank response body is taken as Unit
        return if (text.isBlank()) Unit as OkResult else json.decodeFromString(text)
    }

    /**
     * Both dispute lists are plain GETs whose element type comes from the function's declared
     * return type.
     */
    suspend fun disputeReasons(): List<DisputeReason> {
        val url = URLBuilder(baseUrl + "/api/disputes/reasons").buildString()
        val resp = client.request(url) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            method = HttpMethod.Get
        }
        return json.decodeFromString(resp.bodyAsText())
    }
    suspend fun myDisputes(): List<DisputeOut> {
        val url = URLBuilder(baseUrl + "/api/disputes/my").buildString()
        val resp = client.request(url) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            method = HttpMethod.Get
        }
        return json.decodeFromString(resp.bodyAsText())
    }

    suspend fun myDisputeCounts(): DisputeCounts =
        getJson<DisputeCounts>("/api/disputes/counts/my", emptyMap())

    suspend fun dispute(id: Int): DisputeOut =
        getJson<DisputeOut>("/api/disputes/$id", emptyMap())

    /**
     * Posts the OpenDisputeIn value as JSON and returns the dispute the server creates from it.
     */
    suspend fun openDispute(body: OpenDisputeIn): DisputeOut {
        val text = client.post(abs("/api/disputes/")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(body)
        }.bodyAsText()
        // A blank response is returned as Unit, which only fits Unit-typed results.
        return if (text.isBlank()) {
            Unit as DisputeOut
        } else {
            json.decodeFromString(DisputeOut.serializer(), text)
        }
    }

    // ===== Disputes =====
    suspend fun sendDisputeMessage(id: Int, body: DisputeMessageIn): DisputeMessageOut {
        val resp: HttpResponse = client.post(abs("/api/disputes/$id/messages")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            // The body is sent with its declared type given as Any
            setBody<Any>(body)
        }
        val text = resp.bodyAsText()
        return if (text.isBlank()) Unit as DisputeMessageOut else json.decodeFromString(DisputeMessageOut.serializer(), text)
    }

    /**
     * Posts with no body and returns the product as the server reports it afterwards, so the
     * caller can replace its copy with the reply.
     */
    suspend fun likeProduct(id: Int): Product {
        val resp: HttpResponse = client.post(abs("/api/products/$id/like")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        val text = resp.bodyAsText()
        return if (text.isBlank()) Unit as Product else json.decodeFromString(Product.serializer(), text)
    }

    suspend fun comments(productId: Int): List<CommentOut> {
        // Reads the comment list with a GET that carries the token when one exists, and decodes it
        // with an explicit list serializer.
        val resp: HttpResponse = client.get(URLBuilder(baseUrl + "/api/products/$productId/comments").buildString()) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        val text = resp.bodyAsText()
        return json.decodeFromString(ListSerializer(CommentOut.serializer()), text)
    }

    // Suspending calls that post a product comment, fetch the rank levels and fetch the user's unlocks.

    // =========================
    // PUBLIC ENDPOINTS
    // =========================
    suspend fun postComment(productId: Int, text: String): CommentOut {
        // Posts to the same path that comments() reads, with the text wrapped in SendComment.
        val path = "/api/products/$productId/comments"
        val body: Any = SendComment(text)
        val response = client.post(abs(path)) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val responseText = response.bodyAsText()
        // A blank response is treated as "no content"
        return if (responseText.isBlank()) {
            Unit as CommentOut
        } else {
            json.decodeFromString<CommentOut>(responseText)
        }
    }

    suspend fun ranks(): List<RankLevel> {
        val path = "/api/ranks/"
        return getJson(path, emptyMap())
    }

    /**
     * The path names no user, so the Bearer header is what ties this request to one.
     */
    suspend fun myUnlocks(): UserUnlocks {
        val path = "/api/ranks/my/unlocks"
        return getJson(path, emptyMap())
    }
    // Balance calls: payment cards, creating a top-up and listing the user's top-ups.
    suspend fun cards(): List<PaymentCard> = getJson("/api/balance/cards")

    /**
     * Sends the top-up input as JSON; the serializer for the decoded reply is picked from the
     * return type TopupRequest.
     */
    suspend fun createTopup(input: CreateTopup): TopupRequest {
        val r = client.post(abs("/api/balance/topup")) { authHeader()?.let { header(HttpHeaders.Authorization, it) }; setBody<Any>(input) }
        val raw = r.bodyAsText()
        return if (raw.isBlank()) Unit as TopupRequest else json.decodeFromString(serializer(), raw)
    }
    suspend fun myTopups(): List<TopupRequest> = getJson("/api/balance/topup/me")

    suspend fun myActiveTopup(): TopupRequest? {
        // Joins baseUrl directly instead of calling abs(), so this path must keep its leading "/".
        val r = client.get(baseUrl + "/api/balance/topup/me/active") {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        // trim() lets a body such as " null\n" match the literal check below.
        val text = r.bodyAsText().trim()
        // No active top-up comes back as an empty body or a literal null.
        if (text.isBlank() || text == "null") return null
        // The nullable serializer keeps the decoded type in line with the function's TopupRequest?
        // result.
        return json.decodeFromString(TopupRequest.serializer().nullable, text)
    }

    /**
     * The response body is discarded; success simply means no exception was thrown.
     */
    suspend fun cancelTopup(id: Int) {
        client.post(abs("/api/balance/topup/$id/cancel")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
    }

    suspend fun casinoSettings(): CasinoSettings = getJson("/api/casino/settings", emptyMap())

    /**
     * Posts the bet wrapped in BetIn and decodes the round's result; playGame() reaches the same
     * endpoint when req.game is "spin".
     */
    suspend fun spin(bet: Double): GameResult {
        val body: Any = BetIn(bet)
        val r = client.post(abs("/api/casino/spin")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val text = r.bodyAsText()
        return if (text.isBlank()) {
            Unit as GameResult
        } else {
            json.decodeFromString(GameResult.serializer(), text)
        }
    }
    // The three casino game calls (books, durak, poker).
    // Each one posts a bet to its endpoint and decodes the reply into a GameResult.

    // ─── casino ──────────────────────────────────────────────────────────────
    suspend fun books(bet: Double): GameResult {
        val response = client.post(abs("/api/casino/books")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(BetIn(bet))
        }
        val text = response.bodyAsText()
        // A blank reply is passed on as Unit instead of being decoded
        return if (text.isBlank()) Unit as GameResult else json.decodeFromString<GameResult>(text)
    }

    /**
     * Same request shape as books(), posting the bet to the durak game path.
     */
    suspend fun durak(bet: Double): GameResult {
        val response = client.post(abs("/api/casino/durak")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(BetIn(bet))
        }
        val text = response.bodyAsText()
        return if (text.isBlank()) Unit as GameResult else json.decodeFromString<GameResult>(text)
    }

    /**
     * Same request shape as books(), posting the bet to the poker game path.
     */
    suspend fun poker(bet: Double): GameResult {
        val response = client.post(abs("/api/casino/poker")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(BetIn(bet))
        }
        val text = response.bodyAsText()
        return if (text.isBlank()) Unit as GameResult else json.decodeFromString<GameResult>(text)
    }

    // ── casino ──

    suspend fun wheelStatus(): WheelStatus = getJson("/api/casino/wheel/status", emptyMap())

    /**
     * Unlike the bet-based games, this posts no body at all.
     */
    suspend fun wheelSpin(): GameResult {
        val r = client.post(abs("/api/casino/wheel/spin")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        val text = r.bodyAsText()
        // A blank reply is cast from Unit instead of being decoded.
        return if (text.isBlank()) Unit as GameResult else json.decodeFromString<GameResult>(text)
    }

    /** One round of a quick game: `/api/casino/{game}` with the bet, as spin/books/durak/poker post it. */
    suspend fun playGame(req: PlayRequest): GameResult = postJson("/api/casino/${req.game}", BetIn(req.bet))

    /**
     * Starts a blackjack hand with the bet wrapped in BlackjackDealIn and returns the state the
     * server deals.
     */
    suspend fun blackjackDeal(bet: Double): BlackjackState {
        val body: Any? = BlackjackDealIn(bet)
        val r = client.post(abs("/api/casino/blackjack/deal")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            if (body != null) setBody(body)
        }
        val text = r.bodyAsText()
        // A blank reply is cast from Unit instead of being decoded.
        return if (text.isBlank()) Unit as BlackjackState else json.decodeFromString<BlackjackState>(text)
    }

    // Casino calls: the blackjack action call, the blackjack PvP room creation call
    // and the PvP room listing call. Each one builds an authorised request, runs it
    // and decodes the response body with the shared Json instance.

    suspend fun blackjackAction(action: String): BlackjackState {
        // The action string is wrapped in BlackjackActionIn and sent without checking here; the
        // server decides which values are accepted.
        val response = client.post(abs("/api/casino/blackjack/action")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(BlackjackActionIn(action))
        }
        val text = response.bodyAsText()
        // A blank body is treated as Unit
        return if (text.isBlank()) Unit as BlackjackState
        else json.decodeFromString(BlackjackState.serializer(), text)
    }

    /**
     * The bet is sent as a one-entry map, so the JSON body is an object with a single "bet" field.
     */
    suspend fun bjPvpCreate(bet: Double): BjRoom {
        val response = client.post(abs("/api/blackjack-pvp/rooms/create")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(mapOf("bet" to bet))
        }
        val text = response.bodyAsText()
        // A blank body is treated as Unit
        return if (text.isBlank()) Unit as BjRoom
        else json.decodeFromString(BjRoom.serializer(), text)
    }

    /**
     * The list of available rooms is decoded with an explicit list serializer built from BjRoom.
     */
    suspend fun bjPvpRooms(): List<BjRoom> {
        val url = URLBuilder(baseUrl + "/api/blackjack-pvp/rooms/available").buildString()
        val response = client.get(url) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        val decoder = json
        return decoder.decodeFromString(ListSerializer(BjRoom.serializer()), response.bodyAsText())
    }

    /**
     * Joining posts no body: the room id is in the path, and the reply is the room as it stands
     * after the join.
     */
    suspend fun bjPvpJoin(roomId: Int): BjRoom {
        val txt = client.post(abs("/api/blackjack-pvp/rooms/join/$roomId")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        // A blank body is handed back as Unit
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        return if (txt.isBlank()) Unit as BjRoom else json.decodeFromString<BjRoom>(txt)
    }

    /**
     * Reads one room by id with a plain GET through getJson.
     */
    suspend fun bjPvpRoom(roomId: Int): BjRoom {
        return getJson<BjRoom>("/api/blackjack-pvp/rooms/$roomId", emptyMap())
    }
    suspend fun bjPvpAction(roomId: Int, action: String): BjRoom {
        // Like bjPvpCreate(), the action is sent as a one-field map, which becomes an object with
        // an "action" field.
        val body: Any = mapOf("action" to action)
        val txt = client.post(abs("/api/blackjack-pvp/rooms/$roomId/action")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }.bodyAsText()
        // A blank body is handed back as Unit
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        return if (txt.isBlank()) Unit as BjRoom else json.decodeFromString<BjRoom>(txt)
    }
    /**
     * The reply is decoded only when it has text; otherwise the call returns with nothing to read.
     */
    suspend fun bjPvpLeave(roomId: Int) {
        val txt = client.post(abs("/api/blackjack-pvp/rooms/$roomId/leave")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        if (!txt.isBlank()) json.decodeFromString<Unit>(txt)
    }

    // ------------------------------------------------------------------------
    // Poker
    // ------------------------------------------------------------------------

    suspend fun pokerTables(): List<PokerTable> =
        getJson("/api/poker/tables", emptyMap())

    /**
     * tableId selects the table in the path, and the bet is sent in PokerPlay.
     */
    suspend fun pokerPlay(tableId: Int, bet: Double): PokerHand? {
        val body: Any = PokerPlay(bet)
        val resp = client.post(abs("/api/poker/tables/$tableId/play")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val text = resp.bodyAsText()

        // Blank responses take the Unit path; this cast fails for PokerHand.
        if (text.isBlank()) return Unit as PokerHand

        return json.decodeFromString(PokerHand.serializer(), text)
    }

    suspend fun myPokerHistory(): List<PokerHand> =
        getJson("/api/poker/me/history", emptyMap())

    /**
     * Lists durak tables with a GET and decodes them with an explicit list serializer.
     */
    suspend fun durakTables(): List<DurakTable> {
        val url = URLBuilder(baseUrl + "/api/durak/tables").buildString()
        val text = client.get(url) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        return json.decodeFromString(ListSerializer(DurakTable.serializer()), text)
    }

    /**
     * A null input posts with no body; otherwise the CreateDurakTable value is sent as JSON.
     */
    suspend fun createDurakTable(input: CreateDurakTable?): DurakTable {
        val text = client.post(abs("/api/durak/tables")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            if (input != null) setBody<Any>(input)
        }.bodyAsText()
        // A blank response yields Unit, cast to the expected result type
        if (text.isBlank()) return Unit as DurakTable
        return json.decodeFromString(DurakTable.serializer(), text)
    }

    /**
     * Same pattern as createDurakTable(): the table id is in the path, and an optional DurakJoin
     * is the body.
     */
    suspend fun joinDurakTable(id: Int, body: DurakJoin?): DurakTable {
        val text = client.post(abs("/api/durak/tables/$id/join")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            if (body != null) setBody<Any>(body)
        }.bodyAsText()
        // A blank response yields Unit, cast to the expected result type
        if (text.isBlank()) return Unit as DurakTable
        return json.decodeFromString(DurakTable.serializer(), text)
    }

    // ── Durak ─────────────────────────────────────────────────────────
    suspend fun durakPlay(tableId: Int): DurakHand {
        // Plays a hand at the given table with no request body and decodes the reply as a
        // DurakHand.
        val r = client.post(abs("/api/durak/tables/$tableId/play")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        val text = r.bodyAsText()
        // A blank body is handed back as Unit rather than decoded.
        return if (text.isBlank()) Unit as DurakHand else json.decodeFromString(DurakHand.serializer(), text)
    }

    suspend fun myDurakHistory(): List<DurakHand> =
        getJson("/api/durak/me/history", emptyMap())

    // ── Chat ──────────────────────────────────────────────────────────
    suspend fun chatMessages(afterId: Int? = null, channel: String = "general"): List<ChatMessage> =
        getJson(
            "/api/chat/messages",
            buildMap {
                // after_id is sent only when given, so a first load has no such filter. For
                // example, chatMessages(afterId = 120) sends after_id=120 and channel=general.
                if (afterId != null) put("after_id", afterId.toString())
                put("channel", channel)
            }
        )

    suspend fun chatPinned(): List<ChatMessage> =
        getJson("/api/chat/pinned", emptyMap())

    // The requests that fetch the giveaway info, post a chat message and load chat reactions.

    // --- Giveaways
    suspend fun giveawayInfo(): GiveawayInfo = getJson("/api/chat/giveaway-info", emptyMap())

    // --- Chat
    suspend fun postChat(text: String, mediaUrl: String? = null, mediaType: String? = null, channel: String = "general", replyToId: Int? = null): ChatMessage? {
        // The text, media and reply fields go in the JSON body, while the channel goes in the
        // query string of the path.
        val body: Any = SendChat(text, mediaUrl, mediaType, replyToId)
        val response = client.post(abs("/api/chat/messages?channel=$channel")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val reply = response.bodyAsText()
        // A blank reply is taken as Unit, the result of calls that return nothing
        return if (reply.isBlank()) Unit as ChatMessage?
        else json.decodeFromString(ChatMessage.serializer(), reply)
    }

    /**
     * An empty id list returns at once without a request. Otherwise the ids are joined with commas
     * inside the path, so [4, 9] gives message_ids=4,9, and getJson adds no further parameters.
     */
    suspend fun chatReactions(messageIds: List<Int>): List<MessageReactionsBatch> =
        if (messageIds.isEmpty()) emptyList()
        else getJson<List<MessageReactionsBatch>>("/api/chat/reactions?message_ids=${messageIds.joinToString(",")}", emptyMap())

    /**
     * Posts the emoji to the message's reaction path; the reply is the message as the server
     * returns it after the change.
     */
    suspend fun toggleChatReaction(messageId: Int, emoji: String): ChatMessage {
        val path = "/api/chat/messages/$messageId/reactions"
        val body: Any = ChatReactionIn(emoji)
        val r = client.post(abs(path)) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val text = r.bodyAsText()
        // A blank body is treated as Unit, as for endpoints without a response.
        return if (text.isBlank()) Unit as ChatMessage
               else json.decodeFromString<ChatMessage>(text)
    }

    /** Total unread support DMs. */
    suspend fun supportUnreadCount(): Int =
        getJson<UnreadCount>("/api/dm/unread-count", emptyMap()).count

    /** Messages of the support DM, only those after [afterId] when given. */
    suspend fun supportMessages(afterId: Int? = null): List<DirectMessage> {
        // The map stays empty unless afterId is given, so a call without it fetches with no
        // filter.
        val q = buildMap<String, String> { afterId?.let { put("after_id", it.toString()) } }
        return getJson("/api/dm/messages", q)
    }

    // ── Direct messages ───────────────────────────────────────────────────

    suspend fun postSupport(text: String?, mediaUrl: String?, mediaType: String?, replyToId: Int?): DirectMessage {
        // The Authorization header is added first, then the body.
        val r = client.post(abs("/api/dm/messages")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            // The body is sent with the static type Any.
            val body: Any = SupportSend(text.orEmpty(), mediaUrl, mediaType, replyToId)
            setBody(body)
        }
        val body = r.bodyAsText()
        return if (body.isBlank()) Unit as DirectMessage else json.decodeFromString<DirectMessage>(body)
    }

    // ── Staff inbox ───────────────────────────────────────────────────────

    suspend fun staffInbox(q: String? = null): List<DirectConversation> =
        getJson("/api/dm/inbox", buildMap { if (q != null) put("q", q) })

    /**
     * Staff view of one user's support thread; after_id works the same way as in
     * supportMessages().
     */
    suspend fun staffThread(userId: Int, afterId: Int? = null): List<DirectMessage> =
        getJson("/api/dm/inbox/$userId/messages", buildMap { if (afterId != null) put("after_id", afterId.toString()) })

    /** Envoie un message dans la boîte support d'un utilisateur. */
    suspend fun postStaffSupport(userId: Int, text: String, mediaUrl: String? = null, mediaType: String? = null, replyToId: Int? = null): DirectMessage {
        // Unlike postSupport(), text is non-null here, so it is sent without an empty-text
        // fallback.
        val payload: Any = SupportSend(text, mediaUrl, mediaType, replyToId)
        val response = client.post(abs("/api/dm/inbox/$userId/messages")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(payload)
        }
        val raw = response.bodyAsText()
        @Suppress("CAST_NEVER_SUCCEEDS")
        return if (raw.isBlank()) Unit as DirectMessage else json.decodeFromString(DirectMessage.serializer(), raw)
    }

    // ── Stickers ───────────────────────────────────────────────────────────
    suspend fun stickers(): List<Sticker> = getJson("/api/stickers", emptyMap())

    // ── Uploads (multipart) ────────────────────────────────────────────────
    suspend fun uploadChat(bytes: ByteArray, fileName: String, contentType: String): UploadResponse =
        uploadMultipart("/api/uploads/chat", bytes, fileName, contentType)

    /**
     * Same multipart upload as uploadChat(), sent to the avatar path instead.
     */
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, contentType: String): UploadResponse =
        uploadMultipart("/api/uploads/avatar", bytes, fileName, contentType)

    /** Lit le contenu de l'Uri, l'envoie vers /api/uploads/chat et renvoie l'URL obtenue. */
    @Throws(FileNotFoundException::class)
    suspend fun uploadMedia(ctx: Context, uri: Uri): String {
        // When the content resolver reports no type, the upload is labelled image/jpeg.
        val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
        val stream = ctx.contentResolver.openInputStream(uri)!!
        // use() closes the stream once the whole content has been read, so the full file is held
        // in memory as one array.
        val bytes = stream.use { it.readBytes() }
        // Only image/png gets the png extension. Any other type, for example image/webp, is named
        // proof.jpg but keeps its real type in the part header.
        val ext = if (mime == "image/png") "png" else "jpg"
        // Returns only the url field from the upload reply.
        return uploadChat(bytes, "proof.$ext", mime).url
    }

    /**
     * Builds a multipart form with one part named "file". That part carries its own content type
     * and a content disposition holding the file name.
     */
    private suspend fun uploadMultipart(path:String, bytes:ByteArray, filename:String, mime:String): UploadResponse {
        val resp = client.post(abs(path)) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(MultiPartFormDataContent(formData {
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, mime)
                    append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                })
            }))
        }
        // The upload reply is decoded with its explicit serializer.
        return json.decodeFromString(UploadResponse.serializer(), resp.bodyAsText())
    }

    /**
     * The code is wrapped in PromoRedeem and posted as JSON, with the token header when a token
     * exists.
     */
    suspend fun redeemPromo(code:String): PromoResult {
        val resp = PromoRedeem(code).let { body -> client.post(abs("/api/promo/redeem")) { authHeader()?.let { header(HttpHeaders.Authorization, it) }; setBody<Any>(body) } }
        val text = resp.bodyAsText()
        // A blank body is cast as Unit, which fails for PromoResult
        return if (text.isBlank()) Unit as PromoResult else json.decodeFromString(PromoResult.serializer(), text)
    }

    /**
     * Reads the currency rates with a GET and decodes them with an explicit list serializer.
     */
    suspend fun rates(): List<CurrencyRate> {
        val url = URLBuilder(baseUrl + "/api/currency/rates").buildString()
        val resp = client.get(url) { authHeader()?.let { header(HttpHeaders.Authorization, it) } }
        return json.decodeFromString(ListSerializer(CurrencyRate.serializer()), resp.bodyAsText())
    }

    suspend fun broadcasts(): List<Broadcast> = getJson("/api/broadcast/", emptyMap())

    suspend fun broadcast(id: Int): Broadcast = getJson("/api/broadcast/${id}", emptyMap())

    /**
     * Uses the same base path as broadcasts(), with the unread subpath.
     */
    suspend fun unreadBroadcasts(): List<Broadcast> = getJson("/api/broadcast/unread", emptyMap())

    /**
     * Marks one broadcast as read; the reply body is not read.
     */
    suspend fun markBroadcastRead(id: Int) {
        client.post(abs("/api/broadcast/${id}/read")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
    }

    // Settings & content
    
    suspend fun settings(): List<AppSetting> = getJson("/api/settings/")
    
    suspend fun news(): List<NewsPost> = getJson("/api/news/")
    
    suspend fun newsPost(id: Int): NewsPost = getJson("/api/news/$id")
    
    /**
     * Posts with no body and decodes the news post the server returns after the like.
     */
    suspend fun likeNews(id: Int): NewsPost {
        val resp = client.post(abs("/api/news/$id/like")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        // A blank body yields Unit cast to the result type.
        @Suppress("CAST_NEVER_SUCCEEDS")
        return if (resp.isBlank()) Unit as NewsPost else json.decodeFromString(NewsPost.serializer(), resp)
    }

    /** A post's comments, top-level ones with their replies nested. */
    suspend fun newsComments(postId: Int): List<NewsComment> = getJson("/api/news/$postId/comments")

    /**
     * Goes through postJson. parentId is sent next to the text in SendNewsComment, and it stays
     * null for a comment that replies to nothing.
     */
    suspend fun postNewsComment(postId: Int, text: String, parentId: Int? = null): NewsComment =
        postJson("/api/news/$postId/comments", SendNewsComment(text, parentId))

    /**
     * Calls postJson with no body, so the like request carries no content.
     */
    suspend fun likeNewsComment(id: Int): NewsComment = postJson("/api/news/comments/$id/like")

    /**
     * Uses deleteJson; a non-2xx reply throws ApiException, and any other reply means the delete
     * is done.
     */
    suspend fun deleteNewsComment(id: Int) {
        deleteJson("/api/news/comments/$id")
    }
}
