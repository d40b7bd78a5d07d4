/*
 * Keeps one live WebSocket to a single game table, reconnecting with doubling delays, and turns
 * incoming JSON messages into StateFlows for the UI. connect starts a loop that reads a token,
 * opens the socket, sends a ping every 25 s and sends each text frame to handleMessage until the
 * session ends, then waits and retries. Outgoing actions go through send, which writes to whatever
 * session sessionRef holds at that moment. disconnect cancels the loop, and reconnect runs
 * disconnect, clears the error and calls connect again.
 */
package com.fenneria.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/**
 * Live WebSocket for a single table (Durak or Poker).
 * Handles reconnect with backoff, bearer auth, keepalive ping, chat, start game,
 * and per-game action JSON sent to the server.
 */
class LiveSocket(
    val kind: Kind,
    val tableId: Int,
    private val tokenStore: TokenStore,
) {
    /**
     * The path value becomes the game segment of the socket URL built in wsUrl.
     */
    enum class Kind(val path: String) { durak("durak"), poker("poker") }

    /**
     * With a SupervisorJob, a failing send coroutine does not cancel the reconnect loop launched
     * in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the reconnect loop; connect checks it so that only one loop runs at a time.
     */
    private var job: Job? = null
    /**
     * Holds the open session, or null while disconnected; send reads it, so actions sent with no
     * session are dropped.
     */
    private val sessionRef = AtomicReference<DefaultWebSocketSession?>(null)

    private val _online = MutableStateFlow(0)
    private val _seats = MutableStateFlow<List<LiveSeat>>(emptyList())
    private val _chat = MutableStateFlow<List<LiveChatMsg>>(emptyList())
    private val _connected = MutableStateFlow(false)
    /**
     * The game state flows keep their last value across reconnects; only a new state message
     * replaces them.
     */
    private val _durak = MutableStateFlow<DurakLiveState?>(null)
    private val _poker = MutableStateFlow<PokerLiveState?>(null)
    /// Last connection failure or server error message, if any.
    private val _lastError = MutableStateFlow<String?>(null)

    val online: StateFlow<Int> = _online.asStateFlow()
    val seats: StateFlow<List<LiveSeat>> = _seats.asStateFlow()
    val chat: StateFlow<List<LiveChatMsg>> = _chat.asStateFlow()
    val connected: StateFlow<Boolean> = _connected.asStateFlow()
    val durakState: StateFlow<DurakLiveState?> = _durak.asStateFlow()
    val pokerState: StateFlow<PokerLiveState?> = _poker.asStateFlow()
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /// Whether a game is running; updated by `state` and per-game state messages.
    private val _gameActive = MutableStateFlow(false)
    val gameActive: StateFlow<Boolean> = _gameActive.asStateFlow()

    /**
     * Unknown keys are skipped, so decoding still succeeds when the server sends fields the data
     * classes lack.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val client = HttpClient(OkHttp) { install(WebSockets) }

    fun connect() {
        if (job?.isActive == true) return
        job = scope.launch {
            // The retry delay runs 800, 1600, 3200, 6400 and then stays at 8000 ms; a successful
            // open resets it.
            var backoff = 800L
            while (isActive) {
                val token = tokenStore.get()
                // With no token, the loop checks again every 1.2 s without raising the backoff or
                // setting an error.
                if (token.isNullOrBlank()) {
                    delay(1200)
                    continue
                }
                try {
                    // This call suspends until the session closes, so each loop pass covers one
                    // whole connection.
                    client.webSocket(
                        urlString = wsUrl(token),
                        request = { header(HttpHeaders.Authorization, "Bearer $token") },
                    ) {
                        sessionRef.set(this)
                        _connected.value = true
                        _lastError.value = null
                        backoff = 800L

                        // App-level keepalive ping every 25 s.
                        val keepalive = launch {
                            while (isActive) {
                                delay(25_000)
                                this@webSocket.send(Frame.Text("{\"type\":\"ping\"}"))
                            }
                        }

                        try {
                            // The loop ends when the server closes the channel, which leads to a
                            // delayed retry.
                            for (frame in incoming) {
                                // Only text frames carry messages; others are ignored.
                                when (frame) {
                                    is Frame.Text -> handleMessage(frame.readText())
                                    else -> {}
                                }
                            }
                        } finally {
                            keepalive.cancel()
                            sessionRef.set(null)
                            _connected.value = false
                        }
                    }
                } catch (t: Throwable) {
                    // Cancellation from disconnect is rethrown so it ends the loop instead of
                    // being stored as an error and retried.
                    if (t is CancellationException) throw t
                    sessionRef.set(null)
                    _connected.value = false
                    // With no exception message, a fixed fallback text is shown.
                    _lastError.value = t.message ?: "Нет связи со столом"
                }
                // Runs after a normal close as well as after a caught error, so both paths leave
                // the socket marked as disconnected.
                sessionRef.set(null)
                _connected.value = false
                if (!isActive) return@launch
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(8_000L)
            }
        }
    }

    /**
     * Cancelling the job cancels the running webSocket call along with it; the seats, chat, game
     * state and last error keep their values.
     */
    fun disconnect() {
        job?.cancel()
        job = null
        sessionRef.set(null)
        _connected.value = false
    }

    fun reconnect() {
        disconnect()
        _lastError.value = null
        connect()
    }

    /**
     * buildJsonObject escapes the text, so quotes or newlines in chat still give valid JSON.
     */
    fun sendChat(text: String) {
        send(buildJsonObject {
            put("type", "chat")
            put("text", text)
        }.toString())
    }

    /**
     * data goes into the message unquoted, so the caller must pass ready JSON text.
     */
    fun sendPlay(data: String) = send("""{"type":"play","data":$data}""")
    fun startGame() = send("""{"type":"start"}""")

    /**
     * Per-game actions sent to the table over the socket.
     */
    fun durakThrow(card: String) = send(buildJsonObject {
        put("type", "durak.throw")
        put("card", card)
    }.toString())
    fun durakBeat(attack: String, defense: String) = send(buildJsonObject {
        put("type", "durak.beat")
        put("attack", attack)
        put("defense", defense)
    }.toString())
    fun durakTake() = send("""{"type":"durak.take"}""")
    fun durakPass() = send("""{"type":"durak.pass"}""")
    fun pokerCheck() = send("""{"type":"poker.check"}""")
    fun pokerCall() = send("""{"type":"poker.call"}""")
    /**
     * The amount uses Double's toString, so 10 is sent as 10.0.
     */
    fun pokerBet(amount: Double) = send("""{"type":"poker.bet","amount":$amount}""")
    fun pokerFold() = send("""{"type":"poker.fold"}""")
    fun pokerAllIn() = send("""{"type":"poker.all_in"}""")

    fun clearError() { _lastError.value = null }

    /**
     * Each call starts its own coroutine, so the caller never waits; a missing session or a failed
     * write is silently ignored.
     */
    private fun send(payload: String) {
        scope.launch { kotlin.runCatching { sessionRef.get()?.send(Frame.Text(payload)) } }
    }

    private fun wsUrl(token: String): String {
        val base = ServerConfig.base.trimEnd('/')
        val wsBase = when {
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            else -> base
        }
        // The token is form-encoded so that characters such as + or & survive in the query string.
        val enc = URLEncoder.encode(token, StandardCharsets.UTF_8.name())
        return "$wsBase/ws/${kind.path}/$tableId?token=$enc"
    }

    private fun handleMessage(text: String) {
        // Text that is not a JSON object is dropped without any change to state.
        val obj = try {
            json.parseToJsonElement(text).jsonObject
        } catch (t: Throwable) { return }
        // Message types that are missing or not listed here are ignored.
        when (obj["type"]?.jsonPrimitive?.contentOrNull) {
            "state" -> parseState(obj)
            "durak_state" -> {
                // The whole message text is decoded again into the typed class; if decoding fails,
                // the previous state is kept.
                runCatching { json.decodeFromString(DurakLiveState.serializer(), text) }
                    .onSuccess {
                        _durak.value = it
                        // A state with finished set marks the game as not running.
                        _gameActive.value = !it.finished
                    }
            }
            "poker_state" -> {
                runCatching { json.decodeFromString(PokerLiveState.serializer(), text) }
                    .onSuccess {
                        _poker.value = it
                        _gameActive.value = !it.finished
                    }
            }
            "error" -> {
                // Server-side error detail is shown to the user.
                val detail = obj["detail"]?.jsonPrimitive?.contentOrNull
                // An error message without a detail sets the error to null, which clears any
                // earlier message.
                _lastError.value = detail
            }
            "play" -> { /* ignored */ }
            "pong" -> { /* ignored */ }
        }
    }

    /**
     * Each top-level field is optional: a missing field leaves its flow unchanged, and list
     * entries that lack required fields are skipped.
     */
    private fun parseState(obj: JsonObject) {
        obj["online"]?.jsonPrimitive?.content?.toIntOrNull()?.let { _online.value = it }
        obj["game_active"]?.jsonPrimitive?.contentOrNull?.let {
            // Only the exact text true sets the flag; any other value, such as 1, clears it.
            _gameActive.value = (it == "true")
        }
        // The seat list replaces the old one completely; for example, two entries where one has no
        // username give a list of one seat.
        obj["seats"]?.jsonArray?.mapNotNull { el ->
            val o = el.jsonObject
            val uid = o["user_id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@mapNotNull null
            val name = o["username"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            LiveSeat(
                user_id = uid,
                username = name,
                avatar_url = o["avatar_url"]?.jsonPrimitive?.contentOrNull,
                joined_at = o["joined_at"]?.jsonPrimitive?.contentOrNull,
            )
        }?.let { _seats.value = it }
        // A chat entry needs user_id, username, text and ts; the resulting list replaces the whole
        // chat history.
        obj["chat"]?.jsonArray?.mapNotNull { el ->
            val o = el.jsonObject
            val uid = o["user_id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@mapNotNull null
            val name = o["username"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val txt = o["text"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val ts = o["ts"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            LiveChatMsg(user_id = uid, username = name, text = txt, ts = ts)
        }?.let { _chat.value = it }
    }
}
